/*
 * Verifies that each settings change is saved both to the app's shared preferences and to the push
 * service's metadata for this device's token. Setup stores two alarm keywords before the app
 * starts and waits for the push token. The test then toggles four switches, sets both ends of the
 * night-time window with the time picker, deletes one keyword, and restarts the activity to check
 * that the keyword list comes back. waitForStored polls the service's getTokenMetaData call until
 * a key holds the expected value, because the changes reach the server asynchronously.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.TestUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.download;
import static com.dalvenex.dealbunny.android.fragments.FragmentsTestUtil.waitForScreen;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private ActivityController<MainActivity> controller;

    @Before
    public void startApp() {
        // Two deal alarm keywords saved earlier, e.g. from a search
        RuntimeEnvironment.getApplication().getSharedPreferences("com.opngo.dealbunny.android", Context.MODE_PRIVATE)
                .edit().putString(SettingsFragment.KEY_DEAL_KEYS, "[\"Kaffee\",\"Jacke\"]").commit();
        controller = TestUtil.startApp();
        // The push service knows the device once the start's registration has been answered.
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // TOKEN appears in the preferences once registration has been answered, and
                // waitForStored later sends it as token_id.
                return MainActivity.prefs.contains("TOKEN");
            }
        });
    }

    @After
    public void destroyActivity() {
        controller.pause().stop().destroy();
    }

    @Test
    public void eachSwitchTimeAndKeywordChangeIsStoredAndSentToThePushService() throws Exception {
        MainActivity.itemSettings.performClick();
        final View view = waitForScreen(controller.get(), SettingsFragment.class).getView();
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The switch may not be in the view right after the screen appears, so its
                // presence is polled.
                return view.findViewById(R.id.settings_push) != null;
            }
        });
        assertEquals(MainActivity.getRegistrationId(), text(view, R.id.settings_push_id));

        // The four arrays run in parallel: entry i gives the switch, its preference key, the
        // server's metadata key and the expected state after one click.
        int[] switches = {R.id.settings_push, R.id.settings_sound, R.id.settings_nighttime, R.id.settings_all_deals};
        String[] prefKeys = {SettingsFragment.KEY_PUSH, SettingsFragment.KEY_PUSH_SOUND,
                SettingsFragment.KEY_PUSH_NIGHTTIME, SettingsFragment.KEY_PUSH_ALL_DEALS};
        String[] metaKeys = {"pushActivated", "soundActivated", "nighttimeActivated", "pushAllItems"};
        boolean[] after = {false, false, true, true};
        for (int i = 0; i < switches.length; i++) {
            view.findViewById(switches[i]).performClick();
            // getBoolean's default is the opposite of the expected value, so a switch that wrote
            // nothing to the preferences fails here.
            assertEquals(after[i], MainActivity.prefs.getBoolean(prefKeys[i], !after[i]));
            waitForStored(metaKeys[i], after[i]);
        }

        view.findViewById(R.id.settings_nighttime_from).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime followed by a click on the positive button mimics a user choosing a time and
        // confirming it.
        picker.updateTime(23, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server stores the time as hours and minutes joined by a colon.
        waitForStored("nighttime_from", "23:30");
        assertEquals("23:30", text(view, R.id.settings_nighttime_from));

        view.findViewById(R.id.settings_nighttime_to).performClick();
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 6:15 is stored as "06:15", with the hour zero-padded to two digits.
        waitForStored("nighttime_to", "06:15");
        // The preferences keep hours and minutes as separate ints. Here the start hour 23 and the
        // end minutes 15 are checked.
        assertEquals(23, MainActivity.prefs.getInt(SettingsFragment.KEY_PUSH_NIGHTTIME_FROM_HOUR, 0));
        assertEquals(15, MainActivity.prefs.getInt(SettingsFragment.KEY_PUSH_NIGHTTIME_TO_MINUTES, 0));

        // The keyword rows follow the header; scrolled to, the delete icon of "Kaffee" removes it.
        final ListView list = (ListView) view.findViewById(R.id.settings_deal_keys_list);
        // Scrolling by the first child's height moves the header up so the keyword rows are laid
        // out.
        list.scrollListBy(list.getChildAt(0).getHeight());
        // The first keyword sits at adapter position headerCount, so its child index is
        // headerCount minus the first visible position. With one header scrolled off, that is 1 -
        // 1 = 0.
        View row = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        assertEquals("Kaffee", text(row, R.id.dealkeylist_entry_key));
        row.findViewById(R.id.dealkeylist_entry_delete).performClick();
        // The server keeps the remaining keywords as a JSON array string.
        waitForStored("keywords", "[\"Jacke\"]");
        assertEquals(Arrays.asList("Jacke"), MainActivity.searchAlarmKeys);
        assertEquals("[\"Jacke\"]", MainActivity.prefs.getString(SettingsFragment.KEY_DEAL_KEYS, null));

        // The next start restores the keywords as left.
        controller.pause().stop().destroy();
        controller = TestUtil.startApp();
        // The new activity reads the preferences again and refills the static keyword list from
        // them.
        assertEquals(Arrays.asList("Jacke"), MainActivity.searchAlarmKeys);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits until the push service holds the value under the key in this device's meta data. */
    private static void waitForStored(final String key, final Object value) {
        TestUtil.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONObject meta = new JSONObject(download("http://push.service-host.example/api?action=getTokenMetaData&token_id="
                        + MainActivity.prefs.getString("TOKEN", null))).getJSONObject("data");
                // Comparing string forms lets a JSON boolean true match the Boolean true, and a
                // stored time match its string.
                return meta.has(key) && String.valueOf(value).equals(meta.get(key).toString());
            }
        });
    }
}
