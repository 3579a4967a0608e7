package com.solsazo.common;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * Settings screen base. It keeps its values in the same preferences file that
 * ApplicationUtility.getPreferences() reads, the one named by R.string.appName.
 */
@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity {
    /**
     * CUSTOM_THEME is also what ApplicationUtility assumes when APP_THEME is unset.
     */
    public static String APP_THEME = "appTheme";
    public static String CUSTOM_THEME = "custom";
    public static String INACTIVE_ITEM_TEXT_COLOR = "inactiveItemTextColorPref";
    public static String MANUAL_SORT_MODE = "manualSortMode";
    public static String SELECTED_LISTS_FOR_AUTOSYNC = "selectedListsForAutoSync";
    public static String SHOW_CALENDAR_IN_DATEPICKER = "showCalendarInDatePicker";

    /**
     * Null until onCreate has run.
     */
    protected ApplicationUtility applicationUtility;

    // Shows the entry the user picked in a list preference under its title.
    private Preference.OnPreferenceChangeListener showEntryAsSummary = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            ListPreference listPreference = (ListPreference) preference;
            // A value missing from the entry values gives index -1 and throws. Returning true lets
            // the new value be saved.
            listPreference.setSummary(listPreference.getEntries()[listPreference.findIndexOfValue((String) newValue)]);
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applicationUtility = new ApplicationUtility(this);
        // Set before super.onCreate so the screen is inflated with the chosen theme.
        applicationUtility.setActivityTheme(this);
        super.onCreate(savedInstanceState);
        // Must come before the subclass adds its preferences, so they load from and save to
        // this file.
        getPreferenceManager().setSharedPreferencesName(getString(R.string.appName));
    }

    /**
     * Selects the stored value, or defaultValue; with showValueAsSummary the chosen entry is
     * shown under the title.
     */
    protected void setListPreferenceForString(String key, String defaultValue, boolean showValueAsSummary) {
        ListPreference listPreference = (ListPreference) findPreference(key);
        listPreference.setValue(applicationUtility.getPreferences().getString(key, defaultValue));
        if (showValueAsSummary) {
            listPreference.setSummary(listPreference.getEntry());
            listPreference.setOnPreferenceChangeListener(showEntryAsSummary);
        }
    }

    /**
     * A two-entry list whose first entry stands for true and the second for false. The key is
     * stored as a boolean (default true), because every reader uses getBoolean; the list itself
     * must not persist (android:persistent="false").
     */
    protected void setListPreferenceForBoolean(final String key, int entriesResId) {
        ListPreference listPreference = (ListPreference) findPreference(key);
        listPreference.setEntries(entriesResId);
        // Entry 0 maps to "true" and entry 1 to "false".
        listPreference.setEntryValues(new CharSequence[] {Boolean.toString(true), Boolean.toString(false)});
        listPreference.setValue(Boolean.toString(applicationUtility.getPreferences().getBoolean(key, true)));
        listPreference.setSummary(listPreference.getEntry());
        listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Saved by hand as a boolean, because a list preference would store the string
                // "true".
                applicationUtility.savePreferences(key, Boolean.parseBoolean((String) newValue));
                return showEntryAsSummary.onPreferenceChange(preference, newValue);
            }
        });
    }

    protected void setCheckBoxPreference(String key, boolean defaultValue) {
        ((CheckBoxPreference) findPreference(key)).setChecked(applicationUtility.getPreferences().getBoolean(key, defaultValue));
    }

    /**
     * Shows the chosen colour, or "default" while none is stored. Nothing is written until the
     * user picks a colour, so an unset key keeps meaning "use the theme's colour".
     */
    protected void setColorPreference(String key, int defaultColorResId) {
        ListPreference listPreference = (ListPreference) findPreference(key);
        if (applicationUtility.getPreferences().contains(key))
            listPreference.setSummary(listPreference.getEntry());
        else
            listPreference.setSummary(getString(R.string.commonLabelDefaultColor, String.format("#%06X", 0xFFFFFF & getResources().getColor(defaultColorResId))));
        // After a pick, the summary shows the chosen entry.
        listPreference.setOnPreferenceChangeListener(showEntryAsSummary);
    }

    protected void setEnabledPrefrence(String key, boolean enabled) {
        findPreference(key).setEnabled(enabled);
    }
}
