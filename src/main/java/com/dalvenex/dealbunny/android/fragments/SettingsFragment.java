/*
 * Shows and edits the push-notification settings and stores them in the shared preferences held by
 * MainActivity. After every change it sends the full set to the server. onCreateView inflates a
 * header with four switches, two night-time labels and the push id, and places it above a list of
 * deal alarm keywords whose delete buttons rewrite the stored keyword list. Each change commits to
 * preferences first and then calls sendSettingsToServer, which rereads preferences and
 * MainActivity.searchAlarmKeys rather than this fragment's fields, so the commit has to come
 * first. The static isNightTime and getFormatedTime work from preferences or plain numbers and
 * need no fragment instance.
 */
package com.dalvenex.dealbunny.android.fragments;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dalvenex.dealbunny.android.MainActivity;
import com.dalvenex.dealbunny.android.R;
import com.dalvenex.dealbunny.android.api.WpApiClient;
import com.dalvenex.dealbunny.android.utils.JacksonUtil;
import com.dalvenex.dealbunny.android.views.adapter.DealKeyListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {

    /**
     * Preference keys. The same keys and defaults are read in onCreateView, isNightTime and
     * sendSettingsToServer: push and sound on, all deals and night time off, and a window from
     * 22:00 to 08:00. A default changed in one place must be changed in all three.
     */
    public static final String KEY_PUSH_ALL_DEALS = "EINSTELLUNGEN_PUSH_ALL_DEALS";
    public static final String KEY_PUSH = "EINSTELLUNGEN_PUSH";
    public static final String KEY_PUSH_SOUND = "EINSTELLUNGEN_PUSH_SOUND";
    public static final String KEY_PUSH_NIGHTTIME = "EINSTELLUNGEN_PUSH_NIGHTTIME";
    public static final String KEY_PUSH_NIGHTTIME_FROM_HOUR = "EINSTELLUNGEN_PUSH_NIGHTTIME_FROM_HOUR";
    public static final String KEY_PUSH_NIGHTTIME_FROM_MINUTES = "EINSTELLUNGEN_PUSH_NIGHTTIME_FROM_MINUTES";
    public static final String KEY_PUSH_NIGHTTIME_TO_HOUR = "EINSTELLUNGEN_PUSH_NIGHTTIME_TO_HOUR";
    public static final String KEY_PUSH_NIGHTTIME_TO_MINUTES = "EINSTELLUNGEN_PUSH_NIGHTTIME_TO_MINUTES";
    public static final String KEY_DEAL_KEYS = "EINSTELLUNGEN_DEAL_KEYS";

    private Calendar calendar;
    private TextView nightTimeFromTextView;
    private TextView nightTimeToTextView;
    private TextView pushIdTextView;
    private final SimpleDateFormat timeSimpleDateFormat = new SimpleDateFormat("HH:mm");

    /**
     * Current night-time window, loaded from preferences in onCreateView and updated by the
     * pickers; these values also set the picker's initial time.
     */
    private int nightTimeFromHour;
    private int nightTimeFromMinutes;

    private int nightTimeToHour;
    private int nightTimeToMinutes;

    private DealKeyListAdapter dealKeyListAdapter;


    /**
     * Shared by both night-time labels; the clicked view's id decides whether the start or the end
     * of the window is edited.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.settings_nighttime_from:
                    showTimePickerNightTimeFrom();
                    break;
                case R.id.settings_nighttime_to:
                    showTimePickerNightTimeTo();
                    break;
            }
        }
    };


    public SettingsFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);


        // Inflated without a parent because the ListView takes it over through addHeaderView
        // below.
        final View settingsHeaderView = inflater.inflate(R.layout.settings_header, null);
        final SwitchCompat pushSettingSwitch = (SwitchCompat) settingsHeaderView.findViewById(R.id.settings_push);
        final SwitchCompat soundSettingSwitch = (SwitchCompat) settingsHeaderView.findViewById(R.id.settings_sound);
        final SwitchCompat allDealsSettingSwitch = (SwitchCompat) settingsHeaderView.findViewById(R.id.settings_all_deals);
        final SwitchCompat nightTimeSettingSwitch = (SwitchCompat) settingsHeaderView.findViewById(R.id.settings_nighttime);
        nightTimeFromTextView = (TextView) settingsHeaderView.findViewById(R.id.settings_nighttime_from);
        nightTimeToTextView = (TextView) settingsHeaderView.findViewById(R.id.settings_nighttime_to);
        pushIdTextView = (TextView) settingsHeaderView.findViewById(R.id.settings_push_id);

        // Shows the stored push registration id, or "0" when none is stored.
        pushIdTextView.setText(MainActivity.prefs.getString("REGID", "0"));
        // Tapping the id opens an app chooser for a send intent prefilled with the id, so the user
        // can mail it to support.
        pushIdTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/html");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "Push-ID an dealbunny senden");
                i.putExtra(Intent.EXTRA_TEXT, "Push-ID: " + MainActivity.prefs.getString("REGID", "0"));
                startActivity(Intent.createChooser(i, "Send Email"));
            }
        });

        //Loading settings
        pushSettingSwitch.setChecked(MainActivity.prefs.getBoolean(KEY_PUSH, true));
        // The switches get their stored state before their listeners are attached, so loading the
        // screen neither writes back nor sends to the server.
        soundSettingSwitch.setChecked(MainActivity.prefs.getBoolean(KEY_PUSH_SOUND, true));
        nightTimeSettingSwitch.setChecked(MainActivity.prefs.getBoolean(KEY_PUSH_NIGHTTIME, false));
        allDealsSettingSwitch.setChecked(MainActivity.prefs.getBoolean(KEY_PUSH_ALL_DEALS, false));

        nightTimeFromTextView.setOnClickListener(onClickListener);
        nightTimeToTextView.setOnClickListener(onClickListener);

        //Checked listener
        pushSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // commit writes synchronously, so the new value is already in preferences when
                // sendSettingsToServer reads it on the next line; the other three switches keep
                // the same order.
                MainActivity.editor.putBoolean(KEY_PUSH, isChecked).commit();
                sendSettingsToServer();
            }
        });

        soundSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                MainActivity.editor.putBoolean(KEY_PUSH_SOUND, isChecked).commit();
                sendSettingsToServer();
            }
        });

        nightTimeSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                MainActivity.editor.putBoolean(KEY_PUSH_NIGHTTIME, isChecked).commit();
                sendSettingsToServer();
            }
        });

        allDealsSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                MainActivity.editor.putBoolean(KEY_PUSH_ALL_DEALS, isChecked).commit();
                sendSettingsToServer();
            }
        });


        //Night TIme
        nightTimeFromHour = MainActivity.prefs.getInt(KEY_PUSH_NIGHTTIME_FROM_HOUR, 22);
        // Without stored values the window is 22:00 to 08:00.
        nightTimeFromMinutes = MainActivity.prefs.getInt(KEY_PUSH_NIGHTTIME_FROM_MINUTES, 0);
        nightTimeToHour = MainActivity.prefs.getInt(KEY_PUSH_NIGHTTIME_TO_HOUR, 8);
        nightTimeToMinutes = MainActivity.prefs.getInt(KEY_PUSH_NIGHTTIME_TO_MINUTES, 0);

        // E.g. a stored 22 and 0 show as "22:00".
        nightTimeFromTextView.setText(getFormatedTime(nightTimeFromHour, nightTimeFromMinutes));
        nightTimeToTextView.setText(getFormatedTime(nightTimeToHour, nightTimeToMinutes));

        final ListView dealKeysListView = (ListView) view.findViewById(R.id.settings_deal_keys_list);

        // Passing false makes the header unselectable, so list clicks on it are ignored. It is
        // added before setAdapter, which older ListView versions require for headers.
        dealKeysListView.addHeaderView(settingsHeaderView, null, false);
        // The adapter starts from the keyword list held in MainActivity, and the delete listener
        // writes the adapter's updated list back there.
        dealKeyListAdapter = new DealKeyListAdapter(MainActivity.searchAlarmKeys);
        dealKeyListAdapter.setOnItemButtonClickListener(dealKeysDeleteClickListener);

        dealKeysListView.setAdapter(dealKeyListAdapter);


        return view;
    }

    /**
     * Each row's delete button carries its row index as an Integer tag; clicks with any other tag
     * do nothing. The remaining keywords are stored as a JSON string through JacksonUtil, or as an
     * empty string when the adapter returns null. MainActivity.searchAlarmKeys is updated before
     * sendSettingsToServer, because that list is what gets sent as keywords.
     */
    private View.OnClickListener dealKeysDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (v.getTag() instanceof Integer){
                int index = (Integer) v.getTag();
                //Update view
                dealKeyListAdapter.removeItem(index);
                //Update shared preferences
                ArrayList<String> updatedKeyList = dealKeyListAdapter.getDealAlarmKeys();

                if (updatedKeyList != null){
                    String keyString = JacksonUtil.toString(updatedKeyList);
                    MainActivity.editor.putString(KEY_DEAL_KEYS, keyString);
                    MainActivity.searchAlarmKeys = updatedKeyList;
                } else {
                    MainActivity.editor.putString(KEY_DEAL_KEYS, "");
                    if (MainActivity.searchAlarmKeys != null) MainActivity.searchAlarmKeys.clear();
                }
                // A single commit covers both branches.
                MainActivity.editor.commit();

                //Update server
                sendSettingsToServer();
            }
        }
    };



    @Override
    public void onResume() {
        super.onResume();
        // Switches the shared action bar from the logo to the settings title; onPause switches it
        // back.
        MainActivity.action_logo.setVisibility(View.GONE);
        MainActivity.action_title.setVisibility(View.VISIBLE);
        MainActivity.action_title.setText(R.string.title_settings);

    }

    @Override
    public void onPause() {
        super.onPause();
        MainActivity.action_logo.setVisibility(View.VISIBLE);
        MainActivity.action_title.setVisibility(View.GONE);
        // Hide Softkeyboard
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to hide the keyboard from, so it returns
        // early.
        final View v = getActivity().getCurrentFocus();
        if (v == null) {
            return;
        } else {
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * Opens the picker at the current start time. On confirm it updates the fields, commits hour
     * and minute together, refreshes the label and sends all settings.
     */
    private void showTimePickerNightTimeFrom(){
        showTimePicker(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
                nightTimeFromHour = hourOfDay;
                nightTimeFromMinutes = minute;

                MainActivity.editor.putInt(KEY_PUSH_NIGHTTIME_FROM_HOUR, hourOfDay).putInt(KEY_PUSH_NIGHTTIME_FROM_MINUTES, minute).commit();
                nightTimeFromTextView.setText(getFormatedTime(nightTimeFromHour, nightTimeFromMinutes));
                sendSettingsToServer();
            }
        }, nightTimeFromHour, nightTimeFromMinutes);
    }

    /**
     * Same flow as the start picker, applied to the end of the window.
     */
    private void showTimePickerNightTimeTo(){
        showTimePicker(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
                nightTimeToHour = hourOfDay;
                nightTimeToMinutes = minute;
                MainActivity.editor.putInt(KEY_PUSH_NIGHTTIME_TO_HOUR, hourOfDay).putInt(KEY_PUSH_NIGHTTIME_TO_MINUTES, minute).commit();
                nightTimeToTextView.setText(getFormatedTime(nightTimeToHour, nightTimeToMinutes));
                sendSettingsToServer();
            }
        }, nightTimeToHour, nightTimeToMinutes);
    }


    /**
     * Sets only hour and minute on a calendar for the current date and formats them as zero-padded
     * HH:mm, e.g. (8, 5) gives "08:05". The default lenient Calendar rolls over out-of-range
     * input, so (25, 0) gives "01:00".
     */
    public static String getFormatedTime(int hourOfDay, int minute){
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");
        return fmt.format(cal.getTime());
    }

    /**
     * The final true selects 24-hour mode, matching the HH:mm labels.
     */
    private void showTimePicker(TimePickerDialog.OnTimeSetListener listener, int hourOfDay, int minute){
        TimePickerDialog picker = new TimePickerDialog(
                getActivity(),
                listener,
                hourOfDay,
                minute,
                true
        );
        picker.show();
    }


    /**
     * Returns true only when night time is enabled and the current moment lies inside the stored
     * window; null preferences or a disabled switch give false. Both bounds are placed on today's
     * date, so a window whose end comes before its start is treated as crossing midnight.
     */
    public static boolean isNightTime(SharedPreferences prefs) {
        if (prefs == null) return false;
        if (!prefs.getBoolean(KEY_PUSH_NIGHTTIME, false)) return false;

        int nightTimeFromHour = prefs.getInt(KEY_PUSH_NIGHTTIME_FROM_HOUR, 22);
        int nightTimeFromMinutes = prefs.getInt(KEY_PUSH_NIGHTTIME_FROM_MINUTES, 0);
        int nightTimeToHour = prefs.getInt(KEY_PUSH_NIGHTTIME_TO_HOUR, 8);
        int nightTimeToMinutes = prefs.getInt(KEY_PUSH_NIGHTTIME_TO_MINUTES, 0);

        DateTime nightTimeFromDateTime = DateTime.now().withHourOfDay(nightTimeFromHour).withMinuteOfHour(nightTimeFromMinutes);
        DateTime nightTimeToDateTime = DateTime.now().withHourOfDay(nightTimeToHour).withMinuteOfHour(nightTimeToMinutes);

        //night time spans midnight and ends on the day after
        if (nightTimeToDateTime.isBefore(nightTimeFromDateTime)){
            // E.g. for 22:00 to 08:00: at 23:30 the start has passed, and at 06:00 the end is
            // still ahead, so both give true; at 12:00 neither holds and the result is false.
            return (nightTimeFromDateTime.isBeforeNow() || nightTimeToDateTime.isAfterNow());
        }

        // A same-day window needs both conditions, e.g. for 13:00 to 15:00, 14:00 gives true and
        // 16:00 gives false.
        return (nightTimeFromDateTime.isBeforeNow() && nightTimeToDateTime.isAfterNow());
    }


    /**
     * Builds the complete settings map from preferences, adds the keyword list and the window as
     * HH:mm strings, and hands it to pushSaveTokenMetaData; the outcome is only logged. It reads
     * no fields, so it can run without this fragment.
     */
    public static void sendSettingsToServer(){
        Map<String, Object> params = new HashMap<>();
        params.put("pushAllItems", MainActivity.prefs.getBoolean(KEY_PUSH_ALL_DEALS, false));
        params.put("nighttimeActivated", MainActivity.prefs.getBoolean(KEY_PUSH_NIGHTTIME, false));
        params.put("pushActivated", MainActivity.prefs.getBoolean(KEY_PUSH, true));
        params.put("soundActivated", MainActivity.prefs.getBoolean(KEY_PUSH_SOUND, true));
        // Keywords come from MainActivity rather than from preferences, so callers must update
        // that list before calling.
        params.put("keywords", MainActivity.searchAlarmKeys);

        final int nightTimeFromHour = MainActivity.prefs.getInt(KEY_PUSH_NIGHTTIME_FROM_HOUR, 22);
        final int nightTimeFromMinutes = MainActivity.prefs.getInt(KEY_PUSH_NIGHTTIME_FROM_MINUTES, 0);
        final int nightTimeToHour = MainActivity.prefs.getInt(KEY_PUSH_NIGHTTIME_TO_HOUR, 8);
        final int nightTimeToMinutes = MainActivity.prefs.getInt(KEY_PUSH_NIGHTTIME_TO_MINUTES, 0);


        params.put("nighttime_from", getFormatedTime(nightTimeFromHour, nightTimeFromMinutes));
        params.put("nighttime_to", getFormatedTime(nightTimeToHour, nightTimeToMinutes));

        MainActivity.apiClient.pushSaveTokenMetaData(params, new WpApiClient.WpApiInterface() {
            @Override
            public void success(final JSONObject response) {
                Log.i("Settings", "Settings transmitted. " + response.toString());
            }

            @Override
            public void failed(final int errorCode, final Exception e, final Object response) {
                Log.e("Settings", e.getLocalizedMessage());
            }
        });
    }


    /**
     * Fetches the settings stored for the push token and logs them.
     */
    private void loadSettingsByPushToken(){

        // The response is only logged and failures are dropped; the settings screen is not changed
        // either way.
        MainActivity.apiClient.pushGetAllTokenMeta(new WpApiClient.WpApiInterface() {
            @Override
            public void success(final JSONObject response) {
                Log.i("DEALBUNNY:", response.toString());
            }

            @Override
            public void failed(final int errorCode, final Exception e, final Object response) {

            }
        });
    }
}
