// Plain stand-in for com.bugsense.trace.BugSenseHandler (a crash-reporting service; its library is
// not served by the registry and the service is not rebuilt). Written from its caller MainActivity:
// starting a session reports nothing anywhere.
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {
    public static void initAndStartSession(Context context, String apiKey) {
    }
}
