/*
 * Stand-in for Unity's UnityPlayerActivity, which comes with the Unity engine and is not served or
 * rebuilt here: a plain Activity, so that ActUpActivity builds and runs without the game.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty here; Unity's class creates the game view as content.
 */
public class UnityPlayerActivity extends Activity {
}
