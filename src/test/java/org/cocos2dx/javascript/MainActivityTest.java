/*
 * Drives MainActivity, PrivacyActivity and AppActivity under Robolectric, checking the first-run
 * privacy panel, the sign-in after agreement, the recurring notice dialog, the start button's
 * agreement prompt and the exit flow. Helpers launch through the manifest's launcher intent and
 * read the SharedPreferences files the activity writes: agree_file1 records agreement, while
 * privacy_file holds the notice count and answer. Sign-in answers come from MiCommplatform's
 * shared instance, whose login code a test may change and the After method restores. Dialogs and
 * toasts are read through Robolectric shadows, so each check looks at the latest one shown.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dooson.kungfu.quickgame.mi.R;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as the launcher does: through the manifest's launcher entry. */
    static ActivityController<MainActivity> launcher() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher entry stops pointing at MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent);
    }

    static MainActivity launch() {
        // setup takes the activity through create, start, resume and visible, unlike the
        // create-only launch in the first test.
        return launcher().setup().get();
    }

    static SharedPreferences prefs(String file) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    static MainActivity launchAfterFirstRun() {
        // commit writes synchronously, so the flag is stored before the activity reads it; the
        // launch then behaves like any run after agreement was given.
        prefs("agree_file1").edit().putBoolean("agree_key1", true).commit();
        return launch();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static void assertOpensPrivacy(Activity activity, int link, String key) {
        click(activity, link);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(key, next.getStringExtra("key"));
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles the main looper so work the button click posts there, such as the listener
        // callback and dismissal, runs before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean noticeShownBy(Runnable launch) {
        // Comparing with the dialog that was latest before the launch keeps a notice left over
        // from an earlier launch from counting.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        launch.run();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        return notice != before && notice.isShowing()
                && "用户须知".equals(shadowOf(notice).getTitle().toString());
    }

    @After
    public void answerSignInWithSuccess() {
        // The shared MiCommplatform instance keeps its login code between tests, so success is
        // restored after any test that changed it.
        MiCommplatform.getInstance().setLoginCode(0);
    }

    @Test
    public void firstLaunchGrowsPrivacyPanelFromItsCentreOverLoginScreen() {
        // Create only: the panel and start button are already visible, and no sign-in toast
        // appears before agreement.
        MainActivity activity = launcher().create().get();
        View panel = activity.findViewById(R.id.privacyPannel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startBtn).getVisibility());
        assertNull("no sign-in before agreement", ShadowToast.getLatestToast());

        // Sizes the animation as a 200 by 100 view in a 400 by 400 parent. The first
        // getTransformation call fixes the start time, so time 1000 samples the opening frame.
        panel.getAnimation().initialize(200, 100, 400, 400);
        Transformation start = new Transformation();
        panel.getAnimation().getTransformation(1000, start);
        float[] centre = {100, 50};
        float[] corner = {0, 0};
        // At that frame the centre (100, 50) maps to itself and the corner (0, 0) to (50, 25).
        // That is a half-size scale pivoted on the centre: 100 + 0.5 × (0 − 100) = 50 and 50 + 0.5
        // × (0 − 50) = 25.
        start.getMatrix().mapPoints(centre);
        start.getMatrix().mapPoints(corner);
        assertEquals(100, centre[0], 0.01);
        assertEquals(50, centre[1], 0.01);
        assertEquals(50, corner[0], 0.01);
        assertEquals(25, corner[1], 0.01);
    }

    @Test
    public void panelLinksOpenPrivacyPagesAndKeepPanel() {
        MainActivity activity = launch();
        assertOpensPrivacy(activity, R.id.dialog_privacy, "privacy");
        assertOpensPrivacy(activity, R.id.dialog_agreement, "agreement");
        // Opening either page must leave the start activity running beneath it.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void agreeSignsInHidesPanelSavesFlagAndRunsNotice() {
        MainActivity activity = launch();
        // One click both signs in and shows the notice; the flag in agree_file1 is what lets later
        // launches skip the panel.
        assertTrue(noticeShownBy(() -> click(activity, R.id.agreeBtn)));
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.privacyPannel).getVisibility());
        assertTrue(prefs("agree_file1").getBoolean("agree_key1", false));
    }

    @Test
    public void disagreeHidesPanelKeepsFlagFalseAndEndsProcess() {
        MainActivity activity = launch();
        click(activity, R.id.unAgreeBtn);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.privacyPannel).getVisibility());
        // Reading with default true shows that false was actually written, not just left unset.
        assertFalse(prefs("agree_file1").getBoolean("agree_key1", true));
        // Declining ends the process without signing in, so no toast appears.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void laterLaunchSkipsPanelSignsInAndRunsNotice() {
        MainActivity[] activity = new MainActivity[1];
        // A one-element array lets the lambda hand back the activity it launched.
        assertTrue(noticeShownBy(() -> activity[0] = launchAfterFirstRun()));
        assertEquals(View.INVISIBLE, activity[0].findViewById(R.id.privacyPannel).getVisibility());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noticeShowsOnEveryThirdCallUntilAccepted() {
        // Each launch raises privacy_NUM by one, and the notice shows on counts 1, 4, 7 and so on,
        // where the count minus one divides by 3.
        assertTrue(noticeShownBy(MainActivityTest::launchAfterFirstRun));
        assertFalse(noticeShownBy(MainActivityTest::launchAfterFirstRun));
        assertFalse(noticeShownBy(MainActivityTest::launchAfterFirstRun));
        assertTrue(noticeShownBy(MainActivityTest::launchAfterFirstRun));
        // The negative button records a refusal but keeps the count, so the notice comes back
        // later.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prefs("privacy_file").getBoolean("privacy_key", true));
        assertEquals(4, prefs("privacy_file").getInt("privacy_NUM", 0));

        // Setting 6 makes the next launch count 7, a showing count.
        prefs("privacy_file").edit().putInt("privacy_NUM", 6).commit();
        assertTrue(noticeShownBy(MainActivityTest::launchAfterFirstRun));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs("privacy_file").getBoolean("privacy_key", false));
        // After the positive answer, count 10 would qualify but the notice stays silent.
        prefs("privacy_file").edit().putInt("privacy_NUM", 9).commit();
        assertFalse(noticeShownBy(MainActivityTest::launchAfterFirstRun));
    }

    @Test
    public void signInCodesToastTheirMessagesAndOnlySuccessKeepsAccount() throws Exception {
        // accountInfo is static, so it is cleared by reflection to start with no account and read
        // the same way after each sign-in.
        Field account = MainActivity.class.getDeclaredField("accountInfo");
        account.setAccessible(true);
        account.set(null, null);
        // Each failure code must show its own message and leave no account behind.
        int[] codes = {-102, -18006, -12};
        String[] messages = {"登陆失败", "正在执行，请不要重复操作", "取消登录"};
        for (int i = 0; i < codes.length; i++) {
            MiCommplatform.getInstance().setLoginCode(codes[i]);
            launchAfterFirstRun();
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
            assertNull(account.get(null));
        }
        MiCommplatform.getInstance().setLoginCode(0);
        launchAfterFirstRun();
        // Code 0 stores the account MiCommplatform.miLogin builds, whose uid is this process's
        // uid.
        assertEquals(String.valueOf(Process.myUid()), ((MiAccountInfo) account.get(null)).getUid());
    }

    @Test
    public void checkboxKeepsItsStateAcrossLaunches() {
        ((CheckBox) launch().findViewById(R.id.privacyCheckbox)).setChecked(true);
        // Each launch builds a new activity, so the checked state must be kept outside the
        // instance to survive.
        assertTrue(((CheckBox) launch().findViewById(R.id.privacyCheckbox)).isChecked());
        ((CheckBox) launch().findViewById(R.id.privacyCheckbox)).setChecked(false);
        assertFalse(((CheckBox) launch().findViewById(R.id.privacyCheckbox)).isChecked());
    }

    @Test
    public void startButtonAsksForAgreementThenOpensGameScreen() {
        MainActivity activity = launch();
        CheckBox checkbox = activity.findViewById(R.id.privacyCheckbox);
        // With the box unchecked, Start shows the "提示" prompt and opens nothing.
        click(activity, R.id.startBtn);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(prompt).getTitle().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        checkbox.setChecked(true);
        // Declining clears the box even though it was checked just before.
        press(prompt, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(checkbox.isChecked());

        click(activity, R.id.startBtn);
        // The second prompt reuses the same dialog instance.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        press(prompt, AlertDialog.BUTTON_POSITIVE);
        assertTrue(checkbox.isChecked());
        // With the box checked, Start opens AppActivity and finishes the start screen.
        click(activity, R.id.startBtn);
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(Robolectric.buildActivity(AppActivity.class, game).setup().get().isFinishing());
    }

    @Test
    public void startScreenLinksOpenPrivacyPages() {
        assertOpensPrivacy(launch(), R.id.agreement, "agreement");
        assertOpensPrivacy(launch(), R.id.privacy, "privacy");
    }

    @Test
    public void privacyPageShowsTextChosenByKey() {
        Context app = RuntimeEnvironment.getApplication();
        for (String key : new String[] {"privacy", "agreement"}) {
            Intent intent = new Intent(app, PrivacyActivity.class).putExtra("key", key);
            TextView text = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get()
                    .findViewById(R.id.privacyText);
            int shown = key.equals("privacy") ? R.string.privacy_policy : R.string.user_agreement;
            assertEquals(app.getString(shown), text.getText().toString());
        }
        // The two texts must differ, or the loop could not tell which one was shown.
        assertNotEquals(app.getString(R.string.privacy_policy), app.getString(R.string.user_agreement));
    }

    @Test
    public void backKeyAndExitButtonEndTheProcessThroughExitFlow() {
        MainActivity activity = launch();
        // Back is consumed and runs the exit flow; MiCommplatform.miAppExit answers at once with
        // its confirmation code, and the process ends.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Clearing the record keeps the back key's kill from satisfying the exit-button check.
        ShadowProcess.clearKilledProcesses();
        click(activity, R.id.btn_exit);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
