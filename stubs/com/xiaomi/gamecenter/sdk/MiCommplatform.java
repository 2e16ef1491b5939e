// Stand-in for the game-center SDK's entry point, which no package registry serves: it lets
// MainActivity's agreement, sign-in and exit flows run without the phone maker's service.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.os.Process;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

public class MiCommplatform {
    /** Confirms the exit, as the SDK does when the player agrees to leave. */
    private static final int EXIT_CONFIRMED = 10001;

    private static final MiCommplatform INSTANCE = new MiCommplatform();

    private int loginCode = 0;

    public static MiCommplatform getInstance() {
        return INSTANCE;
    }

    /** The stand-in keeps no user data, so the agreement needs no record here. */
    public void onUserAgreed(Activity activity) {
    }

    /** Sets the code that the next sign-ins answer with; only tests call this. */
    public void setLoginCode(int code) {
        loginCode = code;
    }

    /** Answers at once: code 0 signs in the device's local user, any other code carries no account. */
    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        MiAccountInfo account = loginCode == 0 ? new MiAccountInfo(String.valueOf(Process.myUid())) : null;
        listener.finishLoginProcess(loginCode, account);
    }

    public void miAppExit(Activity activity, OnExitListner listener) {
        listener.onExit(EXIT_CONFIRMED);
    }
}
