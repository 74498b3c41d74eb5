// Stand-in for the Android support library (v4) Fragment: nothing in the app extends or calls
// it; it is here only because Glide 3.8.0 names it (Glide.with overloads, its support fragment).
package android.support.v4.app;

public class Fragment
{
}
