// Stand-in for the vendor's monitoring agent, whose artifacts no registry here serves:
// only the one call that the SDK makes, logging through android.util.Log.
package com.newrelic.agent.android.instrumentation;

import android.util.Log;

public class LogInstrumentation {
    public static int d(String tag, String msg) {
        return Log.d(tag, msg);
    }
}
