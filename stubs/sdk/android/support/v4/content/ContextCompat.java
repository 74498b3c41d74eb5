// Stand-in for the Android support library (v4) ContextCompat: the permission check the app
// makes, handed to the framework.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat
{
	public static int checkSelfPermission(Context context, String permission)
	{
		return context.checkSelfPermission(permission);
	}
}
