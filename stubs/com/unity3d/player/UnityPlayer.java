package com.unity3d.player;

import android.util.Log;

/**
 * Plain stand-in for Unity's player, which is not had here: it logs the message that the game
 * would receive.
 */
public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.d("Unity", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
	}
}
