package android.support.v4.app;

import android.app.Activity;

/**
 * Replacement for the one member of the support library that is used; the library is not served
 * here. Callers check for API 23 first.
 */
public class ActivityCompat {

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode)
	{
		// Needs API 23; the support library also answers on older devices.
		activity.requestPermissions(permissions, requestCode);
	}
}
