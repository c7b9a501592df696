package com.lorsalin.aav_client;

import android.app.Activity;
import android.os.Bundle;

/**
 * Spinner shown while the viewer connects and logs in. The viewer closes it once the first frame
 * buffer exists, or when it is destroyed.
 */
public class LoadingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        // Registers itself in a static field so ViewerActivity, which starts it, can finish it
        // later.
        ViewerActivity.loadingActivity = this;
    }
}
