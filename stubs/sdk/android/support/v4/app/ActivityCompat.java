// Stand-in for the Android support library (v4) ActivityCompat: the permission request goes to
// the framework, which answers through Activity.onRequestPermissionsResult.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat
{
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode)
	{
		activity.requestPermissions(permissions, requestCode);
	}
}
