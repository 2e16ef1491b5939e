/*
 * Runs the launch screen that gates the game behind consent and the game-center SDK login, then
 * hands off to AppActivity. On create it either shows a first-run consent panel or, if consent was
 * stored earlier, goes straight to SDK agreement, login and a recurring permission notice. It then
 * builds the reminder dialog and wires up the checkbox, the start button and the policy links.
 * Consent state lives in three private SharedPreferences files: the first-run flag, the notice
 * flag with its counter, and the checkbox state. The back key and the exit button both go through
 * the SDK exit prompt, which ends the process when confirmed.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dooson.kungfu.quickgame.mi.R;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnExitListner;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

public class MainActivity extends Activity {
    private static final String PRIVACY_FILE = "privacy_file";
    private static final String PRIVACY_KEY = "privacy_key";
    /**
     * Counter kept in the same file as PRIVACY_KEY; applyUserRights raises it by one on every call
     * and uses it to decide when to show the notice.
     */
    private static final String PRIVACY_NUM = "privacy_NUM";
    private static final String AGREE_KEY = "agree_key";
    private static final String AGREE_FILE = "agree_file";
    /**
     * First-run flag: true once the panel's agree button has been pressed, and read by
     * initPrivacyPanel to skip the panel on later launches.
     */
    private static final String FIRST_LOGIN_FILE = "agree_file1";
    private static final String FIRST_LOGIN_KEY = "agree_key1";
    private static String TAG = "精武踢馆";
    /**
     * Static reference assigned at the end of onCreate, so it points at the most recently created
     * instance.
     */
    public static MainActivity Instance;
    private Button startBtn;
    private CheckBox privacyCheckBox;
    private TextView privacy;
    private TextView agreement;
    private WebView webView;

    private RelativeLayout privacyPanel;
    private Button agreeBtn;
    private Button unAgreeBtn;
    private TextView dialog_privacy;
    private TextView dialog_agreement;
    /**
     * Static, so the account from a successful login outlives this activity instance; it stays
     * null until login code 0 arrives.
     */
    private static MiAccountInfo accountInfo;

    private SharedPreferences privacyPreferences;
    private SharedPreferences agreePreferences;
    private SharedPreferences firstLoginPrivacy;
    /**
     * Built once in initDialog and reused by showDialog, so repeated start clicks never create new
     * dialogs.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setExitClickListener and the other findViewById calls, or
        // those lookups return null and the listener setup throws.
        setContentView(R.layout.login_activity);
        Log.d(TAG, "MainActivity");
        setExitClickListener();
        firstLoginPrivacy = getSharedPreferences(FIRST_LOGIN_FILE, Context.MODE_PRIVATE);
        boolean firstPrivacy = firstLoginPrivacy.getBoolean(FIRST_LOGIN_KEY, false);
        // onCreate already runs on the UI thread, so runOnUiThread executes this immediately, and
        // the panel or the SDK login starts before the dialog and listeners are set up.
        runOnUiThread(()->initPrivacyPanel());

        Log.d(TAG, "MainActivityMiCommplatform.:" + MiCommplatform.getInstance());
        initDialog();
        initDataAndSetListener();
        Instance = this;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "MainAcitvity onDestory1");
        super.onDestroy();
        Log.d(TAG, "MainAcitvity onDestory2");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        Log.d(TAG, "MainAcitvity onKeyDown:4");
        switch (keyCode) {
            // Returning true consumes Back, so the activity is not finished by default; only a
            // confirmed SDK exit ends the app.
            case KeyEvent.KEYCODE_BACK:
                onExitGame();
                return true;
        }

        return super.onKeyDown(keyCode, keyEvent);
    }


    /**
     * Shows the full-width permission notice at the bottom unless it was accepted or the call
     * falls off the three-call cycle. It is reached only after consent, either from the first-run
     * panel or directly on a later launch.
     */
    private void applyUserRights() {

        privacyPreferences = this.getSharedPreferences(PRIVACY_FILE, Context.MODE_PRIVATE);
        boolean privacyAgreed = privacyPreferences.getBoolean(MainActivity.PRIVACY_KEY, false);

        int privacyNum = privacyPreferences.getInt(MainActivity.PRIVACY_NUM, 0);
        // num is taken from the count before incrementing: stored 0 gives 0 (show), stored 1 or 2
        // gives 1 or 2 (skip), stored 3 gives 0 (show), so an unaccepted notice appears on calls
        // 1, 4, 7 and so on.
        int num = privacyNum % 3;
        SharedPreferences.Editor editor = privacyPreferences.edit();
        // The pre-increment changes the local value, so the count written next is one higher than
        // the one read.
        Log.d(TAG, "PRIVACY_NUM2:" + ++privacyNum);
        editor.putInt(MainActivity.PRIVACY_NUM, privacyNum);
        editor.apply();
        Log.d(TAG, "PRIVACY_KEY:" + privacyAgreed);
        Log.d(TAG, "PRIVACY_NUM:" + privacyNum);
        // Once PRIVACY_KEY is true, the counter still grows but the notice never shows again.
        if (privacyAgreed || num != 0) {
            Log.d(TAG, "已经同意权限");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("用户须知");
            builder.setMessage("在使用本应用的过程中，我们将联网并向您申请以下权限：\n" +
                    "获取手机号、IMEI、传感器\n" +
                    "读写设备上的照片及文件\n");
            builder.setIcon(R.mipmap.ic_launcher);
            // Not cancelable, so Back or an outside tap cannot dismiss it; one of the two buttons
            // must be pressed.
            builder.setCancelable(false);

            //设置正面按钮
            builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "同意");
                    SharedPreferences.Editor editor = privacyPreferences.edit();
                    editor.putBoolean(MainActivity.PRIVACY_KEY, true);
                    editor.apply();
                    dialog.dismiss();

                }

            });
            //设置反面按钮
            builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Log.d(TAG, "不同意");
                    SharedPreferences.Editor editor = privacyPreferences.edit();
                    // Storing false keeps the notice eligible, but it reappears only on a call
                    // where num is 0 again.
                    editor.putBoolean(MainActivity.PRIVACY_KEY, false);
                    editor.apply();
                    dialog.dismiss();
                }
            });
            //显示对话框
            AlertDialog alertDialog = builder.create();

            // Gravity and width must be set on the created dialog's window before show; a width
            // equal to the display width stretches it edge to edge.
            alertDialog.getWindow().setGravity(Gravity.BOTTOM);
            WindowManager m = getWindowManager();
            Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
            WindowManager.LayoutParams p = alertDialog.getWindow().getAttributes();  //获取对话框当前的参数值
            p.width = d.getWidth();    //宽度设置为屏幕的宽度

            alertDialog.getWindow().setAttributes(p);     //设置生效
            alertDialog.show();
        }
    }

    /**
     * Binds the login views, restores the checkbox from AGREE_FILE and wires the start, checkbox
     * and policy-link listeners.
     */
    private void initDataAndSetListener() {

        startBtn = findViewById(R.id.startBtn);
        privacyCheckBox = findViewById(R.id.privacyCheckbox);
        privacy = findViewById(R.id.privacy);
        agreement = findViewById(R.id.agreement);
        webView = findViewById(R.id.webView);

        agreePreferences = this.getSharedPreferences(AGREE_FILE, Context.MODE_PRIVATE);
        boolean agreeStatus = agreePreferences.getBoolean(AGREE_KEY, false);
        Log.d(TAG, "AGREE_KEY:" + agreeStatus);
        // The state is restored before the change listener is registered below, so this restore
        // does not write the preference back.
        privacyCheckBox.setChecked(agreeStatus);
        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, " startBtn.setOnClickListener");
                if (privacyCheckBox.isChecked()) {
                    Intent intent = new Intent(MainActivity.this, AppActivity.class);
                    MainActivity.this.startActivity(intent);
                    // Finishing removes this screen from the back stack, so Back inside
                    // AppActivity does not return to it.
                    finish();
                } else {
                    Log.d(TAG, " dialog.show()");
                    showDialog();
                }
            }
        });
        // Also fires when the reminder dialog's buttons call setChecked, so both paths persist the
        // state through this one listener.
        privacyCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "privacyCheckBox.setOnCheckedChangeListenerisChecked:" + isChecked);
                SharedPreferences.Editor editor;
                if (isChecked) {
                    editor = agreePreferences.edit();
                    editor.putBoolean(MainActivity.AGREE_KEY, true);
                } else {
                    editor = agreePreferences.edit();
                    editor.putBoolean(MainActivity.AGREE_KEY, false);
                }
                editor.apply();
            }
        });
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "privacy.setOnClickListener");
                Intent intent = new Intent(MainActivity.this, PrivacyActivity.class);
                // The "key" extra tells PrivacyActivity which document to open: "privacy" here,
                // "agreement" below.
                intent.putExtra("key", "privacy");
                MainActivity.this.startActivity(intent);
            }
        });
        agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "agreement.setOnClickListener");
                Intent intent = new Intent(MainActivity.this, PrivacyActivity.class);
                intent.putExtra("key", "agreement");
                MainActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * 准备对话框内容
     */
    private void initDialog() {
        // Creates, but does not show, the reminder that asks the user to tick the consent box; its
        // buttons act on privacyCheckBox, which exists once initDataAndSetListener has run.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("请先勾选同意《隐私政策》和《用户协议》");

        builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Setting the checkbox triggers its change listener, which stores AGREE_KEY as
                // true; the user still has to press start again.
                privacyCheckBox.setChecked(true);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("不同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                privacyCheckBox.setChecked(false);
                dialog.dismiss();
            }
        });
        // Cancelable, so dismissing with Back or an outside tap leaves the checkbox as it was.
        builder.setCancelable(true);
        dialog = builder.create();
    }

    /**
     * Chooses between the direct SDK path for users who agreed before and the animated first-run
     * panel whose buttons record the choice.
     */
    private void initPrivacyPanel(){
        // Read again here rather than passed in, so the panel always follows the stored flag.
        firstLoginPrivacy = getSharedPreferences(FIRST_LOGIN_FILE, Context.MODE_PRIVATE);
        boolean firstPrivacy = firstLoginPrivacy.getBoolean(FIRST_LOGIN_KEY, false);
        Log.d(TAG,"initPrivacyPanel");
        privacyPanel = findViewById(R.id.privacyPannel);
        if(firstPrivacy){
            privacyPanel.setVisibility(View.INVISIBLE);
            // The SDK is told the user agreed before login is requested, in the same order as the
            // agree button below.
            MiCommplatform.getInstance().onUserAgreed(this);
            MiCommplatform.getInstance().miLogin(MainActivity.this, loginProcessListener);
            applyUserRights();
        }else{
            // Scales from 0.5 to 1.0 on both axes around the panel's centre (pivot 0.5 of its own
            // size), so it grows from half size to full over 250 ms.
            Animation scaleAnimation = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(250);
            privacyPanel.setVisibility(View.VISIBLE);
            privacyPanel.startAnimation(scaleAnimation);
            agreeBtn = findViewById(R.id.agreeBtn);
            unAgreeBtn = findViewById(R.id.unAgreeBtn);
            dialog_privacy = findViewById(R.id.dialog_privacy);
            dialog_agreement = findViewById(R.id.dialog_agreement);
            agreeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, " agreeBtn.setOnClickListener");
                    MiCommplatform.getInstance().onUserAgreed(MainActivity.this);
                    MiCommplatform.getInstance().miLogin(MainActivity.this, loginProcessListener);
                    privacyPanel.setVisibility(View.INVISIBLE);
                    // Stored only after login is requested; from the next launch on, the true flag
                    // takes the direct branch above.
                    SharedPreferences.Editor editor = firstLoginPrivacy.edit();
                    editor.putBoolean(FIRST_LOGIN_KEY, true);
                    editor.apply();
                    applyUserRights();
                }
            });
            unAgreeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, " unAgreeBtn.setOnClickListener");
                    privacyPanel.setVisibility(View.INVISIBLE);
                    SharedPreferences.Editor editor = firstLoginPrivacy.edit();
                    editor.putBoolean(FIRST_LOGIN_KEY, false);
                    editor.apply();
                    // The flag stays false, so the panel shows again on the next launch; killing
                    // the process skips the normal lifecycle callbacks.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }

            });
            dialog_privacy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "privacy.setOnClickListener");
                    Intent intent = new Intent(MainActivity.this, PrivacyActivity.class);
                    intent.putExtra("key", "privacy");
                    MainActivity.this.startActivity(intent);
                }
            });
            dialog_agreement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "agreement.setOnClickListener");
                    Intent intent = new Intent(MainActivity.this, PrivacyActivity.class);
                    intent.putExtra("key", "agreement");
                    MainActivity.this.startActivity(intent);
                }
            });
        }

    }
    /**
     * 显示对话框
     */
    private void showDialog() {
        // The null and isShowing checks keep quick repeated start clicks from stacking the same
        // dialog.
        if (null != dialog) {
            if (!dialog.isShowing()){
                dialog.show();
            }
        }

    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Resolves the string resource first, so a missing id throws from getString rather than
     * showing an empty toast.
     */
    private void toast(int resId) {
        Toast.makeText(this, getResources().getString(resId), Toast.LENGTH_SHORT).show();
    }

    private void onExitGame() {
        // Hands exit to the SDK prompt; the process is killed only for code 10001, so any other
        // code leaves the activity running.
        MiCommplatform.getInstance().miAppExit(this, new OnExitListner() {

            @Override
            public void onExit(int code) {
                // 10001: exit confirmed by the Xiaomi SDK
                if (code == 10001) {
                    Log.d(TAG, " MainAcitvity onKeyDown != MiErrorCode.MI_XIAOMI_EXIT");
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        });

    }

    /**
     * Handles login results with four known codes; any other code matches no case and is ignored
     * without feedback.
     */
    private OnLoginProcessListener loginProcessListener = new OnLoginProcessListener() {
        @Override
        public void finishLoginProcess(int code, MiAccountInfo info) {
            switch (code) {
                // login success
                case 0: {
                    String uid = "";
                    uid += info.getUid();
                    // Stored in the static field so it outlives this activity after the start
                    // button finishes it.
                    accountInfo = info;
                    toast("登录成功");
                    break;
                }
                // login failed
                case -102: {
                    toast("登陆失败");
                    break;
                }
                // login already in progress
                case -18006: {
                    toast("正在执行，请不要重复操作");
                    break;
                }
                // login cancelled
                case -12: {
                    toast("取消登录");
                    break;
                }
            }
        }
    };

    /**
     * Lets the exit button follow the same SDK exit path as the Back key.
     */
    private void setExitClickListener() {
        Log.d(TAG, " MainAcitvity setExitClickListener");

        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, " MainAcitvity setExitClickListener onClick");
                onExitGame();
            }
        });
    }
}
