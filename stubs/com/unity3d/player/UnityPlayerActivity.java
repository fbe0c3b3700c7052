package com.unity3d.player;

import android.app.Activity;

/**
 * Plain stand-in for Unity's player activity, which is not had here.
 */
public class UnityPlayerActivity extends Activity {
}
