/*
 * Shows a settings screen whose main page reads and writes the "wrj_preference" shared preferences
 * file. The activity adds a GeneralPreferenceFragment on first creation. That fragment checks for
 * a Wi-Fi camera on a background task and fetches the camera's name, firmware version and Wi-Fi
 * settings over HTTP. It posts the results to the UI thread through a Handler, or shows stored
 * values when no camera is found. It also switches the app locale when the language item changes,
 * formats the camera's SD card on a worker thread when that item is clicked, and keeps summaries
 * matched to stored values through a listener registered in onResume and removed in onPause. The
 * notification and sync fragments show a stored value as a summary through one shared static
 * listener.
 */
package com.seldenia;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.meltaRel.Beans.Constants;
import com.meltaRel.Beans.DeviceModeInfo;
import com.meltaRel.confusion.MCamCommand;
import com.meltaRel.confusion.MUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Preference activity that hosts the settings fragments; only the fragments named in
 * isValidFragment may be shown in it.
 */
public class SettingsActivity2 extends AppCompatPreferenceActivity {
    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
        // Always returns true, so the new value is kept; a null value leaves the summary as it
        // was. For a list whose values are "15","30" and whose entries are "15 min","30 min", the
        // value "30" gives index 1 and the summary "30 min".
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            if (value != null) {
                String stringValue = value.toString();

                if (preference instanceof ListPreference) {
                    // For list preferences, look up the correct display value in
                    // the preference's 'entries' list.
                    ListPreference listPreference = (ListPreference) preference;
                    // Returns -1 when no value matches, which clears the summary below.
                    int index = listPreference.findIndexOfValue(stringValue);

                    preference.setSummary(
                            index >= 0
                                    ? listPreference.getEntries()[index]
                                    : null);

                } else if (preference instanceof RingtonePreference) {
                    // For ringtone preferences, look up the correct display value
                    // using RingtoneManager.
                    if (TextUtils.isEmpty(stringValue)) {
                        // Empty values correspond to 'silent' (no ringtone).
                        preference.setSummary(R.string.pref_ringtone_silent);

                    } else {
                        Ringtone ringtone = RingtoneManager.getRingtone(
                                preference.getContext(), Uri.parse(stringValue));

                        // Any non-empty string is parsed as a URI, so a value that names no
                        // ringtone lands in the null branch.
                        if (ringtone == null) {
                            // Clear the summary if there was a lookup error.
                            preference.setSummary(null);
                        } else {
                            // Set the summary to reflect the new ringtone display
                            // name.
                            String name = ringtone.getTitle(preference.getContext());
                            preference.setSummary(name);
                        }
                    }

                } else {
                    // For all other preferences, set the summary to the value's
                    // simple string representation.
                    preference.setSummary(stringValue);
                }
            }
            return true;
        }
    };

    /**
     * Helper method to determine if the device has an extra-large screen.
     */
    private static boolean isXLargeScreen(Context context) {
        // The mask keeps only the screen size class from screenLayout. XLARGE is the largest size
        // constant, so the comparison holds only for extra-large screens.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    private void setupActionBar() {
        // Checked for null so that a window without an action bar skips the up arrow and title
        // instead of failing.
        ActionBar actionBar = getActionBarCompat();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("设置");
        }
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #summaryListener
     */
    private static void bindSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryListener);

        // Trigger the listener immediately with the preference's
        // current value.
        summaryListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Any fragment name outside this list is refused, so an incoming intent cannot make the
        // activity show some other fragment class.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || SyncPreferenceFragment.class.getName().equals(fragmentName)
                || NotificationPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();

        // On re-creation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy on the content view.
        if (savedInstanceState == null) {
            GeneralPreferenceFragment fragment = new GeneralPreferenceFragment();
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit();
        }
        }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // Two-pane layout is used only on extra-large screens.
        return isXLargeScreen(this);
    }

    /**
     * This fragment shows general preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener{
        /**
         * Summaries for these three items come from the camera when it is reachable, and otherwise
         * from the stored values.
         */
        private EditTextPreference deviceNamePref;
        private EditTextPreference devicePasswordPref;
        private Preference deviceVersionPref;
        private SharedPreferences wrjPreferences;
        private ListPreference languagePref;
        /**
         * Never assigned in the code shown.
         */
        CharSequence lastSummary;
        /**
         * Created when the fragment is built on the UI thread, so the runnables posted to it
         * update the preference views on that thread.
         */
        Handler handler = new Handler();
        /**
         * Written once by the background task in loadPreferences. Until that task finishes it
         * stays false, and clicks on the format item do nothing.
         */
        boolean wifiCamFound = false;
        DeviceModeInfo deviceModeInfo;
        private MCamCommand camCommand;
        /**
         * Set by fetchDeviceName on the background thread and read by the runnable it posts.
         */
        String versionSummary;

        String apSsid;
        String apPassword;

        /**
         * Written by the format thread and read by the runnable that thread posts, which then
         * shows the matching toast.
         */
        boolean formatSucceeded = false;

        /**
         * Takes the configuration from the application context's resources, so the locale change
         * is not tied to this fragment's activity.
         */
        private void setAppLocale(Locale locale) {
            Log.e("TAG", "333333333333");
            // Applies the locale to this app's resources; the app's screens opened afterwards take it
            // from the saved choice.
            Resources resources = getActivity().getApplicationContext().getResources();
            Configuration config = resources.getConfiguration();
            config.locale = locale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
        private void loadPreferences(){
            // This is the same file name that onCreate sets on the preference manager, so the
            // fallback summaries below read what this screen stores.
            wrjPreferences = getActivity().getApplicationContext().getSharedPreferences("wrj_preference", Context.MODE_PRIVATE);

            deviceNamePref = (EditTextPreference) findPreference("device_name_key");
            devicePasswordPref = (EditTextPreference) findPreference("device_password_key");
            deviceVersionPref = findPreference("device_version_key");

            // The key comes from a string resource, and the summary starts as the entry label for
            // the stored value.
            languagePref = (ListPreference) findPreference(getString(R.string.key_language_str));
            CharSequence entry = languagePref.getEntry();
            String value = entry.toString();
            languagePref.setSummary(languagePref.getEntry());
            // The fragment handles changes to this item itself; the other items are tracked only
            // through onSharedPreferenceChanged.
            languagePref.setOnPreferenceChangeListener(GeneralPreferenceFragment.this);

            // Query the camera in the background, then show its details (or the stored ones) on the UI thread
            new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... params) {
                    wifiCamFound = MUtils.findWifiCam();
                    if (wifiCamFound) {
                        try {
                            // fetchDeviceName handles all of its own exceptions. fetchWifiConfig
                            // lets anything other than JSONException through, and this catch
                            // absorbs it, leaving apSsid and apPassword as they were.
                            versionSummary = fetchDeviceName();
                            fetchWifiConfig();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The network work stays on the background thread. Only the setSummary calls
                    // are handed to the handler and run on the UI thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (wifiCamFound) {
                                    deviceNamePref.setSummary(apSsid);
                                    devicePasswordPref.setSummary(apPassword);
                                    deviceVersionPref.setSummary(versionSummary);
                                } else {
                                    // The second argument is shown when the file has no value for
                                    // that key.
                                    deviceNamePref.setSummary(wrjPreferences.getString("device_name_key", "Glimpse"));
                                    devicePasswordPref.setSummary(wrjPreferences.getString("device_password_key", "Default/null"));
                                    deviceVersionPref.setSummary(wrjPreferences.getString("device_version_key", "Default"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // The task's result is not used; all output goes through the posted runnable.
                    return null;
                }
            }.execute(new String[0]);
        }

        /**
         * Makes a blocking HTTP GET, so it must run off the UI thread. For app version "1.2" and a
         * reply whose Version is "3.0", it returns "1.2 / Firmware 3.0". A failed request, a reply
         * that is not JSON or a missing key leaves the result "NULL".
         */
        public String fetchDeviceName() {
            String result = MUtils.get("http://" + Constants.DEVICE_IP + ":80/SkyEye/DeviceName.ncgi");
            String name = "NULL";
            try {
                JSONObject json = new JSONObject(result);
                String rtsp = json.get("RTSP").toString();
                String version = json.get("Version").toString();
                name = String.format("%s / Firmware %s", getAppVersionName(), version);
                rtsp.equals("VGA_MJ");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return name;
        }

        /**
         * Also blocking. A reply that is not JSON, or that lacks either key, throws JSONException.
         * Defaults are then filled in only for fields that are still empty, so values from an
         * earlier successful fetch are kept.
         */
        public void fetchWifiConfig() {
            String result = MUtils.get("http://" + Constants.DEVICE_IP + "/SkyEye/param.cgi?action=list&group=wifi");
            try {
                JSONObject json = new JSONObject(result);
                apSsid = json.get("AP_SSID").toString();
                apPassword = json.get("AP_AUTH_KEY").toString();
            } catch (JSONException e) {
                if (apSsid == null || apSsid.length() == 0) {
                    apSsid = "Glimpse";
                }
                if (apPassword == null || apPassword.length() == 0) {
                    apPassword = "default/null";
                }
            }
        }

        /**
         * Returns an empty string if the package manager cannot find this app's own package.
         */
        public String getAppVersionName() {
            String versionName;
            try {
                PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                versionName = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                versionName = "";
            }
            return versionName;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Kept for the format action in onPreferenceTreeClick.
            camCommand = MCamCommand.getInstance();
            // Must come before addPreferencesFromResource so that the items read and write
            // "wrj_preference" instead of the default file. loadPreferences must come after it,
            // because it looks up the items the resource adds.
            getPreferenceManager().setSharedPreferencesName("wrj_preference");
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);
            loadPreferences();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // The up arrow closes the activity instead of going back to a parent screen.
            if (id == android.R.id.home) {
                getActivity().finish();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onPause() {
            super.onPause();
            // This is the same file that onResume registers on, so the listener is active only
            // while the fragment is resumed.
            if (isAdded()) {
                SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("wrj_preference", Context.MODE_PRIVATE);
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Only the language item is registered with this listener. Returning true lets the
            // value be stored, which then triggers onSharedPreferenceChanged.
            if(preference == languagePref){
                Log.e("TAG", "1111111111111");
                ListPreference lp = (ListPreference) preference;
                lp.setSummary(lp.getEntries()[lp.findIndexOfValue((String) newValue)]);
                String str = (String) newValue;
                Log.e("str", str);
                // Value "1" selects Simplified Chinese and "2" selects English; any other value
                // updates the summary but leaves the locale alone.
                if(str.equals("1")){//中文
                    Log.e("TAG", "2222222222");
                    setAppLocale(Locale.SIMPLIFIED_CHINESE);
                }else if(str.equals("2")) {//英文
                    Log.e("TAG", "2222222222");
                    setAppLocale(Locale.ENGLISH);
                }
            }
            return true;
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Only the format item triggers work here, and only if the camera was found in
            // loadPreferences. Every click is still passed to the superclass.
            if(preference.getKey().equals("format_card_key")) {
                if(wifiCamFound){
                    // The format call is synchronous, so it runs on its own thread instead of the
                    // UI thread, and its result is shown through the handler once it is known.
                    final Context appContext = getActivity().getApplicationContext();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The result goes into a field so that the posted runnable can choose
                            // which toast to show.
                            formatSucceeded = camCommand.onFormatSDSync();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(formatSucceeded){
                                        Toast.makeText(appContext, "格式化完成", Toast.LENGTH_SHORT).show();
                                    }else{
                                        Toast.makeText(appContext, "无SD卡", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public void onResume() {
            super.onResume();
            if (isAdded()) {
                SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("wrj_preference", Context.MODE_PRIVATE);
                // Registration is paired with the unregister call in onPause on the same file.
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Keeps the text item summaries matched to stored values. Changes to the two boolean
            // items are only logged. Any other key, the format item's included, updates nothing.
            Log.w("TAG", "onSharedPreferenceChanged: " + key);

            if(key.equals("device_name_key")){
                String value = sharedPreferences.getString(key, "Gplise");
                deviceNamePref.setSummary(value);
                Log.w("name", "set 设置");
            }else if(key.equals("device_password_key")){
                String value = sharedPreferences.getString(key, "12345678");
                devicePasswordPref.setSummary(value);
            }else if(key.equals("device_version_key")){
                String value = sharedPreferences.getString(key, "V_NULL");
                deviceVersionPref.setSummary(value);
            }else if(key.equals("local_record_key")){
                boolean value = sharedPreferences.getBoolean(key, true);
                Log.w("TAG", "onSharedPreferenceChanged: " + value);
            }else if(key.equals("backup_pic_key")){
                boolean value = sharedPreferences.getBoolean(key, true);
                Log.w("TAG", "onSharedPreferenceChanged: " + value);
            }else if(!key.equals("format_card_key") && key.equals("key_language_str")){
                String value = sharedPreferences.getString(key, "");
                // Shows the stored raw value instead of its entry label.
                languagePref.setSummary(value);
            }
            sharedPreferences.edit().apply();
        }
    }

    /**
     * This fragment shows notification preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NotificationPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_notification);
            setHasOptionsMenu(true);

            // Bind the summary of the ringtone preference to its value.
            bindSummaryToValue(findPreference("notifications_new_message_ringtone"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // The up arrow opens a new SettingsActivity2 instead of finishing this one.
                startActivity(new Intent(getActivity(), SettingsActivity2.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows data and sync preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SyncPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_data_sync);
            setHasOptionsMenu(true);

            // Bind the summary of the sync frequency preference to its value.
            bindSummaryToValue(findPreference("sync_frequency"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Like the notification fragment, the up arrow starts a new settings activity.
                startActivity(new Intent(getActivity(), SettingsActivity2.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
