// Stand-in for the game screen. The Cocos engine and the game's scripts are not part of this
// source, so a plain activity takes their place; the start screen opens it.
package org.cocos2dx.javascript;

import android.app.Activity;

public class AppActivity extends Activity {
}
