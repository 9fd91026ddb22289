package com.dalvenex.dealbunny.android.fragments;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.TestUtil;
import com.dalvenex.dealbunny.android.api.WpApiClient;
import com.dalvenex.dealbunny.android.network.LoginResponse;
import com.dalvenex.dealbunny.android.utils.JacksonUtil;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

/** Steps the tests of the account and credit screens share. */
final class FragmentsTestUtil {

    private FragmentsTestUtil() {
    }

    /**
     * A view of the side menu's header, found also while the menu is closed and its scroll view
     * is detached.
     */
    static View menuView(int id) {
        return MainActivity.navigationMenu.getScrollViewLeftMenu().findViewById(id);
    }

    /** Waits until the main container shows a resumed fragment of the given type. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T waitForScreen(final MainActivity activity, final Class<T> type) {
        final Fragment[] found = new Fragment[1];
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = activity.getSupportFragmentManager().findFragmentById(
                        activity.getDealbunnyFragmentManager().getMainContainerViewId());
                return type.isInstance(found[0]) && found[0].isResumed();
            }
        });
        return (T) found[0];
    }

    static void waitForToast(final String text) {
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Registers a new account with the server and logs it in as the app does; ends on the profile. */
    static void logInNewUser(final MainActivity activity, String name, String password) {
        MainActivity.apiClient.userRegister(name, name + "@example.org", password, password, true, new WpApiClient.WpApiInterface() {
            @Override
            public void success(JSONObject result) {
                activity.doLogin(JacksonUtil.fromString(result.toString(), LoginResponse.class).getData(), "login");
            }

            @Override
            public void failed(int code, Exception e, Object result) {
                throw new AssertionError(e);
            }
        });
        waitForScreen(activity, ProfileFragment.class);
    }

    /** All texts shown in a dialog, title and items included. */
    static String textOf(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        collectText(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Reads a page of the replacement server, as a WebView would load it. */
    static String download(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
