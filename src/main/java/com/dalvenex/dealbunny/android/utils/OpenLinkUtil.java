package com.dalvenex.dealbunny.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.dalvenex.dealbunny.android.MainActivity;

/**
 * Opens the links tapped in a detail page that leave the app's own pages: web links to other
 * hosts (shops, offers) go to the browser, mailto: to the mail app and market: to the store.
 */
public class OpenLinkUtil {

    /**
     * Returns true when the link was handed to another app. Returns false for everything else,
     * e.g. the pages of the app's own portals, which the WebView loads itself, and opbunny: links,
     * which the caller handles.
     */
    public static boolean open(Context context, String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
        if (scheme.equals("mailto") || scheme.equals("market")) {
            return startView(context, uri);
        }
        if ((scheme.equals("http") || scheme.equals("https")) && !isPortalHost(uri.getHost())) {
            return startView(context, uri);
        }
        return false;
    }

    private static boolean isPortalHost(String host) {
        return host != null && MainActivity.apiClient != null
                && (host.equalsIgnoreCase(Uri.parse(MainActivity.apiClient.mainURL).getHost())
                || host.equalsIgnoreCase(Uri.parse(MainActivity.apiClient.gutscheinbunnyURL).getHost()));
    }

    private static boolean startView(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("OpenLinkUtil", Log.getStackTraceString(e));
        }
        return true;
    }
}
