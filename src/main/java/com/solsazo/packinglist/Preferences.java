/*
 * Shows the packing-list settings screen and defines the preference keys that the app reads
 * elsewhere. In the restricted case, when needPurchaseNoAds is set, the color settings and the
 * quantity edit icon setting are disabled. Otherwise six of the color settings are enabled only
 * while the app theme is the custom one, and all twelve colors get their resource colors. onStart
 * and onStop report the screen's visibility to PackingListApplication.
 */
package com.solsazo.packinglist;

import android.os.Bundle;

@SuppressWarnings("deprecation")
public class Preferences extends com.solsazo.common.Preferences {

    /**
     * The string values are the stored keys. Renaming one would leave values already saved under
     * the old key unread.
     */
    public static String SHOW_QUANTITY = "showQuantity";
    public static String SHOW_EDITBOX = "showEditBox";
    public static String SELECTED_FILE_NAME = "selectedFileName";
    public static String SHOW_LOCATION = "showLocation";
    public static String SHOW_LOCATION_ICON = "showLocationIcon";
    public static String SHOW_QUANTITY_EDIT_ICON = "showQuantityEditIcon";
    public static String SHOW_WEIGHT = "showWeight";
    public static String WEIGHT_OPTION = "weightOption";
    public static String ITEM_TEXT_COLOR = "itemTextColorPref";
    public static String ITEM_BACKGROUND_COLOR = "itemBackgroundColorPref";
    public static String LIST_TEXT_COLOR = "listTextColorPref";
    public static String LIST_BACKGROUND_COLOR = "listBackgroundColorPref";
    public static String CATEGORY_TEXT_COLOR = "regularCategoryTextColorPref";
    public static String CATEGORY_BACKGROUND_COLOR = "regularCategoryBackgroundColorPref";
    public static String PARTIAL_TEXT_COLOR = "partialTextColorPref";
    public static String PARTIAL_BACKGROUND_COLOR = "partialBackgroundColorPref";
    public static String CHECKED_TEXT_COLOR = "checkedTextColorPref";
    public static String CHECKED_BACKGROUND_COLOR = "checkedBackgroundColorPref";
    public static String CHECKED_ITEM_TEXT_COLOR = "checkedItemTextColorPref";
    public static String SHOW_ACTIVE_ONLY = "showActiveOnly";
    public static String CAP_WORDS = "capWords";
    /**
     * Stored as "hidePackedItems". updateHidePackedItems reads it with a default of false.
     */
    public static String HIDE_CHECKED_ITEMS = "hidePackedItems";
    public static String AUTO_SYNC_NEW_LIST = "autoSyncNewList";
    public static String ALWAYS_EXPAND_ALL = "alwaysExpandAll";
    public static String LIST_GROUP_BY_LOCATION = "listGroupByLocation";
    public static String HIDE_CATEGORY = "hideCategory";
    public static String SORT_LISTS_BY_NAME = "sortListsByName";
    /**
     * PackingListApplication reads this with a default of true, which matches the true passed
     * below.
     */
    public static String SHOW_UNDO_BAR = "showUndoBar";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference);

        setListPreferenceForString(APP_THEME, CUSTOM_THEME, true);
        // Covers all twelve color keys, including the partial, checked and inactive ones that the
        // other branch never toggles.
        if (PackingListApplication.needPurchaseNoAds) {
            findPreference(LIST_BACKGROUND_COLOR).setEnabled(false);
            findPreference(LIST_TEXT_COLOR).setEnabled(false);
            findPreference(ITEM_BACKGROUND_COLOR).setEnabled(false);
            findPreference(ITEM_TEXT_COLOR).setEnabled(false);
            findPreference(CATEGORY_BACKGROUND_COLOR).setEnabled(false);
            findPreference(CATEGORY_TEXT_COLOR).setEnabled(false);
            findPreference(PARTIAL_BACKGROUND_COLOR).setEnabled(false);
            findPreference(PARTIAL_TEXT_COLOR).setEnabled(false);
            findPreference(CHECKED_BACKGROUND_COLOR).setEnabled(false);
            findPreference(CHECKED_TEXT_COLOR).setEnabled(false);
            findPreference(INACTIVE_ITEM_TEXT_COLOR).setEnabled(false);
            findPreference(CHECKED_ITEM_TEXT_COLOR).setEnabled(false);
        } else {
            // With no stored theme, the default is the custom theme, so the custom colors start
            // enabled.
            String theme = applicationUtility.getPreferences().getString(APP_THEME, CUSTOM_THEME);
            boolean bCustom = theme.equalsIgnoreCase(CUSTOM_THEME);
            // Only the list, item and category colors follow the theme. The partial, checked and
            // inactive colors stay as they are.
            setEnabledPrefrence(LIST_BACKGROUND_COLOR, bCustom);
            setEnabledPrefrence(LIST_TEXT_COLOR, bCustom);
            setEnabledPrefrence(ITEM_BACKGROUND_COLOR, bCustom);
            setEnabledPrefrence(ITEM_TEXT_COLOR, bCustom);
            setEnabledPrefrence(CATEGORY_BACKGROUND_COLOR, bCustom);
            setEnabledPrefrence(CATEGORY_TEXT_COLOR, bCustom);

            setColorPreference(LIST_BACKGROUND_COLOR, R.color.group_background);
            setColorPreference(LIST_TEXT_COLOR, R.color.normal_text);
            setColorPreference(ITEM_BACKGROUND_COLOR, R.color.child_background);
            setColorPreference(ITEM_TEXT_COLOR, R.color.normal_text);
            setColorPreference(CATEGORY_BACKGROUND_COLOR, R.color.group_background);
            setColorPreference(CATEGORY_TEXT_COLOR, R.color.normal_text);
            setColorPreference(PARTIAL_BACKGROUND_COLOR, R.color.group_background_selected);
            setColorPreference(PARTIAL_TEXT_COLOR, R.color.normal_text);
            setColorPreference(CHECKED_BACKGROUND_COLOR, R.color.group_background_checked);
            setColorPreference(CHECKED_TEXT_COLOR, R.color.normal_text);
            setColorPreference(INACTIVE_ITEM_TEXT_COLOR, R.color.inactive_text);
            setColorPreference(CHECKED_ITEM_TEXT_COLOR, R.color.normal_text);
        }
        setCheckBoxPreference(SHOW_ACTIVE_ONLY, false);
        setCheckBoxPreference(SHOW_LOCATION, true);
        setCheckBoxPreference(SHOW_LOCATION_ICON, true);
        setCheckBoxPreference(SHOW_QUANTITY, true);
        setCheckBoxPreference(SHOW_EDITBOX, true);
        setCheckBoxPreference(SHOW_WEIGHT, true);
        // When restricted, the quantity edit icon setting is only disabled and is not given a
        // value.
        if (PackingListApplication.needPurchaseNoAds) {
            setEnabledPrefrence(SHOW_QUANTITY_EDIT_ICON, false);
        } else {
            setCheckBoxPreference(SHOW_QUANTITY_EDIT_ICON, true);
        }
        setListPreferenceForBoolean(WEIGHT_OPTION, R.array.listPrefArrayWeightOption);
        setCheckBoxPreference(CAP_WORDS, false);
        setCheckBoxPreference(ALWAYS_EXPAND_ALL, false);
        setCheckBoxPreference(LIST_GROUP_BY_LOCATION, false);
        setCheckBoxPreference(HIDE_CATEGORY, false);
        setCheckBoxPreference(SHOW_UNDO_BAR, true);
    }

    @Override
    protected void onStart() {
        // Each start call is paired with the stop call in onStop, and each is made before the
        // matching super call.
        PackingListApplication.startActivity();
        super.onStart();
    }

    @Override
    protected void onStop() {
        PackingListApplication.stopActivity();
        super.onStop();
    }
}
