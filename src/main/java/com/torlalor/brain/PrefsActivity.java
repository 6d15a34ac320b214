/*
 * The settings screen: a themed activity that hosts a PreferenceFragment built from
 * R.xml.preferences inside its own toolbar layout. The fragment colours category headers through
 * PrefsCategory.setColor and writes human-readable summaries for the notification light and tone.
 * It also flags changes to notification settings. Its change listener runs only between onResume
 * and onPause, and any flagged change is pushed to BrainUtils.rotateNotifyChannel when the
 * fragment pauses. The activity publishes itself in the static instance field only while it is
 * resumed.
 */
package com.torlalor.brain;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class PrefsActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Non-null only between onResume and onPause of the current screen; it is cleared on pause, so
     * callers must check for null.
     */
    public static PrefsActivity instance = null;

    /**
     * Reloads the toolbar icon from BrainUtils, so it reflects settings changed since the activity
     * was created; onResume calls it.
     */
    public void refreshIcon () {
        ImageView toolbarIcon = (ImageView) findViewById(R.id.toolbar_icon);
        if (toolbarIcon != null) {
            toolbarIcon.setImageResource(BrainUtils.getToolbarIcon(this));
            toolbarIcon.invalidate();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean dark = BrainUtils.isDarkTheme(this);
        // The theme must be set before super.onCreate and setContentView, or the inflated views
        // would keep the default style.
        setTheme(dark ? R.style.dark_AppTheme : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prefs);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
            if (toolbarTitle != null) {
                toolbarTitle.setText(R.string.menu_settings);
            }
            ImageView toolbarIcon = (ImageView) findViewById(R.id.toolbar_icon);
            if (toolbarIcon != null) {
                // The toolbar icon and the back arrow both act as Up by calling onBackPressed,
                // like the home menu item below.
                toolbarIcon.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        onBackPressed();
                    }
                });
            }
            ImageView prefsUp = (ImageView) findViewById(R.id.toolbar_back);
            if (prefsUp != null) {
                prefsUp.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        onBackPressed();
                    }
                });
            }
        }
        // replace rather than add, so a recreated activity ends up with one settings fragment in
        // the container.
        getFragmentManager().beginTransaction()
            .replace(R.id.container, new SettingsFragment(), "tagPrefsActivity")
            .commit();
    }


    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override protected void onPause () {
        instance = null;
        super.onPause();
   }


    @Override protected void onResume () {
        super.onResume();
        // Colouring the status bar needs API 21; older devices keep the system bar unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(BrainUtils.getThemeColor(this, R.attr.clrStatusbarBkgnd));
        }
        refreshIcon();
        instance = this;
    }




    public static class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Set whenever the light, tone or vibrate setting changes, and consumed once in onPause so
         * the channel is rotated at most once per visit.
         */
        boolean needsRefresh = false;
        /**
         * Tone summary seen at the last onCreate or onResume, used to detect a tone change made
         * while listening was off.
         */
        String lastToneSummary;

        /**
         * Maps the stored light value to its display name through two parallel resource arrays; an
         * unknown or missing value yields an empty summary.
         */
        private String getLightLabel () {
            String value = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("pref_key_notify_light", "");
            String returnValue = "";
            String[] names = getActivity().getResources().getStringArray(R.array.notify_light_names);
            String[] values = getActivity().getResources().getStringArray(R.array.notify_light_values);
            for (int x=0; x<values.length; x++) {
                if (values[x].equals(value)) {
                    returnValue = names[x];
                    break;
                }
            }
            return returnValue;
        }


        /**
         * Empty means no sound, and both the literal default and the system default notification
         * URI mean the standard sound. Any other URI is looked up among notification ringtones; if
         * it isn't found or has no title, the raw URI string becomes the summary.
         */
        private String getToneLabel () {
            String toneUri = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("pref_key_notify_tone", "default");
            if (toneUri.isEmpty()) {
                return getString(R.string.sound_none);
            }
            else if (toneUri.equals("default") || toneUri.equals(Settings.System.DEFAULT_NOTIFICATION_URI.toString())) {
                return getString(R.string.sound_standard);
            }
            String toneName = "";
            RingtoneManager rm = new RingtoneManager(getActivity());
            rm.setType(RingtoneManager.TYPE_NOTIFICATION);
            int pos = rm.getRingtonePosition(Uri.parse(toneUri));
            if (pos >= 0) {
                Ringtone ringtone = rm.getRingtone(pos);
                if (ringtone != null) {
                    toneName = ringtone.getTitle(getActivity());
                }
            }
            return toneName != null && !toneName.isEmpty() ? toneName : toneUri;
        }


        @Override public void onCreate (Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            // The two dummy categories get a transparent colour, which PrefsCategory turns into a
            // short header with an invisible background and text.
            PreferenceCategory cat = (PreferenceCategory) findPreference("pref_key_dummy");
            if (cat != null) {
                if (cat instanceof PrefsCategory) {
                    ((PrefsCategory) cat).setColor(Color.TRANSPARENT);
                }
            }
            cat = (PreferenceCategory) findPreference("pref_key_dummy2");
            if (cat != null) {
                if (cat instanceof PrefsCategory) {
                    ((PrefsCategory) cat).setColor(Color.TRANSPARENT);
                }
            }
            // Fixed palette entries from Item with a null mapping, so these headers do not follow
            // the user's category colour order.
            cat = (PreferenceCategory) findPreference("pref_key_display");
            if (cat != null) {
                if (cat instanceof PrefsCategory) {
                    ((PrefsCategory) cat).setColor(Item.colorForIndex(7, null));
                }
            }
            cat = (PreferenceCategory) findPreference("pref_key_notify_cat");
            if (cat != null) {
                if (cat instanceof PrefsCategory) {
                    ((PrefsCategory) cat).setColor(Item.colorForIndex(5, null));
                }
            }
            cat = (PreferenceCategory) findPreference("pref_key_cat_handling");
            if (cat != null) {
                if (cat instanceof PrefsCategory) {
                    ((PrefsCategory) cat).setColor(Item.colorForIndex(6, null));
                }
            }
            // The explanation entry is display-only text: disabled and not selectable, so tapping
            // it does nothing.
            Preference pref = findPreference("pref_key_notify_explanation");
            if (pref != null) {
                pref.setEnabled(false);
                pref.setSelectable(false);
            }
            // Replaces the literal default with the real system default URI, so the stored value
            // is always a parsable URI once this screen has opened. getToneLabel treats both forms
            // as the standard sound.
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_key_notify_tone", "default")
                    .equals("default")) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putString("pref_key_notify_tone", Settings.System.DEFAULT_NOTIFICATION_URI.toString())
                        .apply();
            }
            lastToneSummary = getToneLabel();
            pref = findPreference("pref_key_notify_tone");
            if (pref != null) {
                pref.setSummary(lastToneSummary);
            }
            pref = findPreference("pref_key_notify_light");
            if (pref != null) {
                pref.setSummary(getLightLabel());
            }
            pref = findPreference("pref_key_half_row");
            // The half-row option looks enabled only while the complete-row option is on;
            // onSharedPreferenceChanged keeps this in step afterwards.
            if (pref instanceof PrefCheckBox) {
                boolean fullRowEnabled =
                        PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .getBoolean("pref_key_complete_row", false);
                ((PrefCheckBox) pref).setEnabledAppearance(fullRowEnabled);
            }
        }

        @Override public void onPause () {
            // Notification changes are applied once on leaving the screen instead of on every
            // toggle.
            if (needsRefresh) {
                BrainUtils.rotateNotifyChannel(getActivity());
                needsRefresh = false;
            }
            // Unregistering here pairs with registering in onResume, so no callbacks arrive while
            // the fragment is paused.
            getPreferenceScreen().getSharedPreferences().
                    unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override public void onResume () {
            super.onResume();
            Activity activity = this.getActivity();
            Preference preference = findPreference("pref_key_fastscroll");
            if (preference != null) {
                // Fast scroll is usable only when BrainUtils.checkLicense returns true; otherwise
                // the entry is greyed out and cannot be tapped.
                boolean enable = BrainUtils.checkLicense(activity, false);
                preference.setEnabled(enable);
                preference.setSelectable(enable);
            }
            preference = findPreference("pref_key_notify_tone");
            if (preference != null) {
                // Listening was off while paused, so a tone changed in that time is caught by
                // comparing its new summary with the one saved before.
                String currentToneSummary = getToneLabel();
                if (!currentToneSummary.equals(lastToneSummary)) {
                    needsRefresh = true;
                }
                lastToneSummary = currentToneSummary;
                preference.setSummary(currentToneSummary);
            }
            getPreferenceScreen().getSharedPreferences().
                    registerOnSharedPreferenceChangeListener(this);
        }

        /**
         * Only four keys have an effect here; any other key is ignored. Light, tone and vibrate
         * mark the notification setup for refresh, and light and tone also get their summaries
         * rewritten.
         */
        @Override public void onSharedPreferenceChanged (SharedPreferences sharedPreferences, String key) {
            if (key.equals("pref_key_complete_row")) {
                boolean fullRowEnabled =
                        sharedPreferences.getBoolean(key, false);
                Preference pref = findPreference("pref_key_half_row");
                if (pref instanceof PrefCheckBox) {
                    ((PrefCheckBox) pref).setEnabledAppearance(fullRowEnabled);
                }
            }
            else if (key.equals("pref_key_notify_light")) {
                needsRefresh = true;
                Preference pref = findPreference("pref_key_notify_light");
                if (pref != null) {
                    pref.setSummary(getLightLabel());
                }
            }
            else if (key.equals("pref_key_notify_tone")) {
                needsRefresh = true;
                Preference pref = findPreference("pref_key_notify_tone");
                if (pref != null) {
                    pref.setSummary(getToneLabel());
                }
            }
            else if (key.equals("pref_key_notify_vibrate")) {
                needsRefresh = true;
            }
        }
    }
}
