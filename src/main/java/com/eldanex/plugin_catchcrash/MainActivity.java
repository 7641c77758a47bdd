/*
 * An activity whose only behavior is showing the activity_main layout once it is created.
 */
package com.eldanex.plugin_catchcrash;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Android requires this superclass call and throws an exception if it is skipped.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

}
