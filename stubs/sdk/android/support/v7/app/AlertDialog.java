// Stand-in for the Android support library (appcompat v7) AlertDialog: its Builder is the
// framework's android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog
{
	private AlertDialog()
	{
	}

	/**
	 * Its create() gives android.app.AlertDialog, unlike appcompat's Builder.
	 */
	public static class Builder extends android.app.AlertDialog.Builder
	{
		public Builder(Context context)
		{
			super(context);
		}
	}
}
