// Stand-in for the Android support library (v4) FragmentActivity: nothing in the app extends or
// calls it; it is here only because Glide 3.8.0 names it (Glide.with overloads, instanceof checks).
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity
{
}
