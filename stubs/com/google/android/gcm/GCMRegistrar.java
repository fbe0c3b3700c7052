package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Plain stand-in for the GCM client library, which is not had here. It asks the device's GCM
 * service package for a registration; the id that service hands back is kept in its preferences.
 */
public final class GCMRegistrar {

	private static final String GSF_PACKAGE = "com.google.android.gsf";

	public static void checkDevice(Context context)
	{
		try {
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	public static String getRegistrationId(Context context)
	{
		// Unlike the GCM library, this keeps the id after an app update.
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).getString("regId", "");
	}

	public static void register(Context context, String senderIds)
	{
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", senderIds);
		context.startService(intent);
	}
}
