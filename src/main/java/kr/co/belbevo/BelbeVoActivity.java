/*
 * Sets that layout as its content in onCreate and adds no behaviour beyond a plain Activity.
 */
package kr.co.belbevo;

import android.app.Activity;
import android.os.Bundle;

/**
 * Holds only the activity_belbevo layout.
 */
public class BelbeVoActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_belbevo);
    }
}
