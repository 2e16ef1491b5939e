/*
 * Displays one of two fixed texts in a single TextView, picked by the string extra that the start
 * screen's links put on the intent.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.dooson.kungfu.quickgame.mi.R;

/**
 * Shows the user agreement when the extra "key" is "agreement", otherwise the privacy policy.
 */
public class PrivacyActivity extends Activity {
    private static String TAG = "PrivacyActivity";
    private TextView privacyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_activity);
        String key = getIntent().getStringExtra("key");
        Log.d(TAG, "key:" + key);
        privacyText = findViewById(R.id.privacyText);
        // Comparing from the literal side means a missing extra, where key is null, falls through
        // to the privacy policy instead of throwing.
        if ("agreement".equals(key)) {
            privacyText.setText(R.string.user_agreement);
        } else {
            privacyText.setText(R.string.privacy_policy);
        }
    }
}
