/*
 * Stand-in for Unity's UnityPlayerActivity (the Unity host can't be had here): a plain Activity
 * that the game's activity extends. It renders nothing.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
