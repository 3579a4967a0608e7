/*
 * Gathers the app's shared helpers around one Context. Every preference read or write goes through
 * getPreferences, the private file named by R.string.appName, which the theme, tip, help and
 * release-notes methods also read. Most dialog helpers build an AlertDialog.Builder and pass it to
 * show, which displays it only when the context is an Activity and otherwise toasts the message.
 * startActivity likewise adds FLAG_ACTIVITY_NEW_TASK outside an Activity. A date listener must be
 * set with onDateSetListener before showDatePicker can deliver anything.
 */
package com.solsazo.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Preferences, texts, themes and the dialogs of the list apps, for the context it is made with.
 * Dialogs need an Activity; with any other context the message is shown as a toast.
 */
public class ApplicationUtility {
    /**
     * Passed to showConfirmationDialog, which builds its Yes and No buttons without reading the
     * value.
     */
    public enum DialogButtonType { YesNo }

    /**
     * Weights without trailing zeros ("2.5", "1000"); the point is always ".", so the text can be
     * read back with Double.parseDouble.
     */
    public static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * Value of Preferences.APP_THEME that selects AppTheme_Light; any value other than this and
     * the custom one gives the dark theme.
     */
    private static final String LIGHT_THEME = "light";
    /**
     * Boolean key that showHelpFirstTime sets to true; while it is unset the help is shown.
     */
    private static final String HELP_SHOWN = "helpShown";
    /**
     * Int key holding the versionCode whose release notes were last shown; it reads as 0 while
     * unset.
     */
    private static final String RELEASE_NOTES_VERSION = "releaseNotesVersion";
    /**
     * Request code passed to requestPermissions, which the activity sees again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 1;

    /**
     * Whether this is an Activity decides between dialog and toast, and whether started intents
     * need FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;
    /**
     * Read inside the picker's callback, so the listener in place when the date is picked gets it,
     * not the one set when the picker opened.
     */
    private OnDateSetListener onDateSetListener;

    public ApplicationUtility(Context context) {
        this.context = context;
    }

    /**
     * Each check compares the running API level with a fixed platform level and is true for that
     * level and every later one.
     */
    public static boolean isAndroidFroyo() {
        return Build.VERSION.SDK_INT >= 8;
    }

    public static boolean isAndroidHoneyCombAndAbove() {
        return Build.VERSION.SDK_INT >= 11;
    }

    public static boolean isAndroidIceCreamAndAbove() {
        return Build.VERSION.SDK_INT >= 14;
    }

    public static boolean isAndroidJellyBeanAndAbove() {
        return Build.VERSION.SDK_INT >= 16;
    }

    /**
     * This build is not made for the Amazon store.
     */
    public static boolean isAmazon() {
        return false;
    }

    /**
     * At most two decimals: 2.456 gives "2.46" and 1000.0 gives "1000".
     */
    public static String doubleToString(double value) {
        return DECIMAL_FORMAT.format(value);
    }

    /**
     * True for the "lite" flavour, read from the app's generated BuildConfig.
     */
    public boolean isLiteVersion() {
        try {
            // Loads <package>.BuildConfig by reflection and reads its static FLAVOR field; any
            // failure counts as lite, so loadAds then shows the banner.
            return "lite".equals(Class.forName(context.getPackageName() + ".BuildConfig").getField("FLAVOR").get(null));
        } catch (Exception e) {
            return true;
        }
    }

    /* BEGIN preferences and resources */
    public SharedPreferences getPreferences() {
        // Preferences.onCreate points the settings screen at this same file name, so both see the
        // same values.
        return context.getSharedPreferences(context.getString(R.string.appName), Context.MODE_PRIVATE);
    }

    public void savePreferences(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a following read
        // through getPreferences already sees the value.
        getPreferences().edit().putString(key, value).apply();
    }

    public void savePreferences(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public void deletePreferences(String key) {
        getPreferences().edit().remove(key).apply();
    }

    public String getText(int resId) {
        return context.getString(resId);
    }

    /**
     * The colour stored by the colour preference ("#RRGGBB"), or the given colour resource.
     */
    public int getColor(String key, int defaultColorResId) {
        String color = getPreferences().getString(key, null);
        // A stored value is parsed as colour text, so "#FF0000" gives opaque red 0xFFFF0000. An
        // unset key falls back to the resource colour.
        return (color != null) ? Color.parseColor(color) : context.getResources().getColor(defaultColorResId);
    }

    public int getPixels(int dp) {
        // Scales by the display density and truncates, so 8 dp at density 1.5 gives 12 px and at
        // density 2.625 gives 21 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public double parseDouble(String fieldName, String text, double defaultValue) {
        try {
            // Trims first, so " 2.5 " gives 2.5. Text that is not a number, such as "" or "abc",
            // gives defaultValue.
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int parseInt(String fieldName, String text, int defaultValue) {
        try {
            // "12" gives 12, while "1.5" or a value outside the int range throws
            // NumberFormatException and falls back to defaultValue.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int getVersionCode(String packageName) {
        try {
            // Flag 0 asks for no extra package details. A package that is not installed gives 0.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
    /* END preferences and resources */

    /* BEGIN themes */
    private String getTheme() {
        // An unset key means the custom theme.
        return getPreferences().getString(Preferences.APP_THEME, Preferences.CUSTOM_THEME);
    }

    public boolean isCustomTheme() {
        return getTheme().equals(Preferences.CUSTOM_THEME);
    }

    /**
     * Only the light theme has a light action bar; the custom theme has the dark one of AppTheme.
     */
    public boolean isLightTheme() {
        return getTheme().equals(LIGHT_THEME);
    }

    public void setActivityTheme(Activity activity) {
        // Must run before the activity's views are inflated (Preferences.onCreate calls it before
        // super.onCreate) for the style to apply.
        if (isCustomTheme())
            activity.setTheme(R.style.AppTheme);
        else if (isLightTheme())
            activity.setTheme(R.style.AppTheme_Light);
        else
            activity.setTheme(R.style.AppTheme_Dark);
    }

    public int getThemeAccentColor() {
        TypedValue typedValue = new TypedValue();
        // Passing true follows attribute references down to the final colour, whose ARGB value
        // data then holds; the theme read is the context's own.
        context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        return typedValue.data;
    }

    /**
     * The window keeps the background of the manifest theme when the theme is changed after
     * super.onCreate, so the background of the chosen theme is set here.
     */
    public void setBackground(Activity activity) {
        TypedValue typedValue = new TypedValue();
        // When the theme defines no colorBackground, the window keeps its current background.
        if (activity.getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true))
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(typedValue.data));
    }

    /**
     * Shows the "get full version" banner below the activity's layout in the lite build.
     */
    public void loadAds(Activity activity) {
        if (!isLiteVersion())
            return;
        // The activity's layout must already be set, since its first child of the content frame is
        // the view moved into the wrapper.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View layout = content.getChildAt(0);
        content.removeView(layout);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the layout all the height the banner below does not take;
        // calling this again would wrap the wrapper too.
        linearLayout.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        linearLayout.addView(new CustomAdView(activity), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        content.addView(linearLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the overflow menu button also on devices with a menu key.
     */
    public void getOverflowMenu() {
        try {
            // Clears the platform's private menu-key flag on this context's ViewConfiguration by
            // reflection, so the action bar treats the device as having no menu key.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(ViewConfiguration.get(context), false);
        } catch (Exception e) {
            // the platform has no such field; its own overflow behaviour stays
        }
    }

    public void hideSoftKeyboard(Activity activity) {
        // Keeps the keyboard hidden whenever the window next gains focus; the call below also
        // closes one already open for the focused view.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View view = activity.getCurrentFocus();
        if (view != null)
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showSoftKeyboard(Activity activity) {
        // Without a focused view nothing is shown; SHOW_IMPLICIT marks the request as not made
        // directly by the user, so the system may decline it.
        View view = activity.getCurrentFocus();
        if (view != null)
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
    /* END themes */

    /* BEGIN permissions */
    /**
     * True when the storage permission is granted; otherwise it is requested from the activity,
     * which gets the answer in onRequestPermissionsResult.
     */
    public boolean checkPermissionForStorage(Activity activity) {
        // When false is returned the caller must stop; the answer arrives later and one entry of
        // its grant results can be passed to checkRequestPermissionResult.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;
        ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        return false;
    }

    public void checkRequestPermissionResult(int grantResult) {
        // A grant does nothing; only a refusal shows the storage-denied message.
        if (grantResult != PackageManager.PERMISSION_GRANTED)
            showAlertDialog(R.string.commonMessageStoragePermissionDenied);
    }
    /* END permissions */

    /* BEGIN dialogs */
    private AlertDialog.Builder createDialog(String title, String message) {
        // A null title gives a dialog with the message only; callers add their buttons before
        // passing it to show.
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message);
    }

    /**
     * Dialogs need an Activity; with another context (the application's) the message is toasted.
     */
    private void show(AlertDialog.Builder builder, String message) {
        if (context instanceof Activity)
            builder.show();
        else
            showBasicToast(Toast.LENGTH_LONG, message);
    }

    public void showAlertDialog(String message) {
        // OK has no listener, so it only dismisses.
        show(createDialog(null, message).setPositiveButton(R.string.labelOK, null), message);
    }

    public void showAlertDialog(int messageResId) {
        showAlertDialog(getText(messageResId));
    }

    public void showAlertDialog(int messageResId, DialogInterface.OnClickListener onOk) {
        String message = getText(messageResId);
        // onOk runs only on OK, not when the dialog is cancelled with back. When the message is
        // toasted instead, it never runs.
        show(createDialog(null, message).setPositiveButton(R.string.labelOK, onOk), message);
    }

    public void showAlertDialog(int titleResId, int messageResId, DialogInterface.OnClickListener onYes) {
        showAlertDialog(getText(titleResId), getText(messageResId), onYes);
    }

    public void showAlertDialog(String title, String message, DialogInterface.OnClickListener onYes) {
        // Yes runs onYes, while No has no listener and only closes.
        showAlertDialog(title, message, getText(R.string.labelYes), getText(R.string.labelNo), onYes, null);
    }

    public void showAlertDialog(int titleResId, int messageResId, int positiveResId, int negativeResId, DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        showAlertDialog(getText(titleResId), getText(messageResId), getText(positiveResId), getText(negativeResId), onPositive, onNegative);
    }

    public void showAlertDialog(String title, String message, String positiveLabel, String negativeLabel, DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        // Core of the two-button dialogs. Without an Activity only the message is toasted, so the
        // title, buttons and both listeners are dropped.
        show(createDialog(title, message).setPositiveButton(positiveLabel, onPositive).setNegativeButton(negativeLabel, onNegative), message);
    }

    public void showConfirmationDialog(int titleResId, int messageResId, DialogButtonType buttonType, DialogInterface.OnClickListener onYes) {
        showConfirmationDialog(getText(titleResId), getText(messageResId), buttonType, onYes);
    }

    /**
     * YesNo is the only button set: Yes runs the listener, No closes the dialog.
     */
    public void showConfirmationDialog(String title, String message, DialogButtonType buttonType, DialogInterface.OnClickListener onYes) {
        showAlertDialog(title, message, getText(R.string.labelYes), getText(R.string.labelNo), onYes, null);
    }

    public void showDeleteDialog(String label, String name, DialogInterface.OnClickListener onDelete) {
        // The name is formatted into the delete message; Delete runs onDelete and Cancel only
        // closes.
        showAlertDialog(label, context.getString(R.string.commonMessageDelete, name), getText(R.string.labelDelete), getText(R.string.labelCancel), onDelete, null);
    }

    public void showListDialog(int titleResId, CharSequence[] items, DialogInterface.OnClickListener onClick) {
        showListDialog(getText(titleResId), items, onClick);
    }

    public void showListDialog(String title, CharSequence[] items, DialogInterface.OnClickListener onClick) {
        // onClick receives the tapped item's index as which. Without an Activity only the title is
        // toasted, so no item can be picked.
        show(new AlertDialog.Builder(context).setTitle(title).setItems(items, onClick), title);
    }

    /**
     * OK runs onOk; it reads the choices from the dialog's list view.
     */
    public void showMultiChoiceListDialog(int titleResId, CharSequence[] items, boolean[] checkedItems, DialogInterface.OnMultiChoiceClickListener onClick, DialogInterface.OnClickListener onOk) {
        String title = getText(titleResId);
        // checkedItems sets the starting ticks and is updated by the dialog as the user ticks;
        // Cancel does not restore it.
        show(new AlertDialog.Builder(context).setTitle(title).setMultiChoiceItems(items, checkedItems, onClick)
                .setPositiveButton(R.string.labelOK, onOk).setNegativeButton(R.string.labelCancel, null), title);
    }

    /**
     * Shows the tip with a "do not show again" box; continuing, or a tip turned off before, runs
     * onContinue. The box starts checked when dontShowAgain is true.
     */
    public void showTips(String message, final String key, boolean dontShowAgain, final OnContinueButtonClickListener onContinue) {
        // The key defaults to true, which means show. Once it is saved as false, or when there is
        // no Activity to host the dialog, onContinue runs at once.
        if (!getPreferences().getBoolean(key, true) || !(context instanceof Activity)) {
            onContinue.OnButtonClickListener();
            return;
        }
        final CheckBox checkBox = new CheckBox(context);
        checkBox.setText(R.string.commonLabelDontShowAgain);
        checkBox.setChecked(dontShowAgain);
        // Only Continue calls onContinue; leaving with back runs nothing, and the tip shows again
        // next time.
        new AlertDialog.Builder(context).setMessage(message).setView(checkBox)
                .setPositiveButton(R.string.commonLabelContinue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saving false makes the check at the top skip this tip from then on; an
                        // unchecked box writes nothing.
                        if (checkBox.isChecked())
                            savePreferences(key, false);
                        onContinue.OnButtonClickListener();
                    }
                }).show();
    }

    public void showBasicToast(int duration, String text) {
        Toast.makeText(context, text, duration).show();
    }

    public void showToast(View view, String title, String message) {
        // Uses the view's context rather than the utility's; title and message share one short
        // toast on two lines.
        Toast.makeText(view.getContext(), title + "\n" + message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A note under its name, shown below the anchor until the user touches outside it.
     */
    public void showPopupWindow(View anchor, String title, String text) {
        TextView textView = new TextView(anchor.getContext());
        textView.setText(title + "\n\n" + text);
        textView.setTextColor(Color.BLACK);
        textView.setBackgroundColor(Color.rgb(255, 255, 224));
        textView.setPadding(getPixels(8), getPixels(8), getPixels(8), getPixels(8));
        // Focusable true lets the popup take touches and back presses; with the background
        // drawable set next, a touch outside dismisses it.
        PopupWindow popupWindow = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(anchor);
    }

    public void onDateSetListener(OnDateSetListener onDateSetListener) {
        // Replaces any earlier listener; null stops delivery.
        this.onDateSetListener = onDateSetListener;
    }

    /**
     * The chosen date goes to the listener last given to onDateSetListener.
     */
    public void showDatePicker(DateTime dateTime) {
        new DatePickerDialog(context, new android.app.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // With no listener set the pick is dropped. Otherwise year, month and day are
                // passed to DateTime exactly as the picker reports them.
                if (onDateSetListener != null)
                    onDateSetListener.onDateSet(new DateTime(year, month, dayOfMonth));
            }
        }, dateTime.getYear(), dateTime.getMonth(), dateTime.getDayOfMonth()).show();
    }

    public void showHTMLView(int rawResId) {
        WebView webView = new WebView(context);
        // The raw resource is read whole as text and rendered as UTF-8 HTML with no base URL.
        webView.loadDataWithBaseURL(null, new FileUtility(context).readFileToString(rawResId), "text/html", "utf-8", null);
        show(new AlertDialog.Builder(context).setView(webView).setPositiveButton(R.string.labelOK, null), "");
    }

    /**
     * Shows the help page on the first start only; returns true when it was shown.
     */
    public boolean showHelpFirstTime(int rawResId) {
        // The flag is saved right after show, even when a toast stood in for the dialog, so every
        // later call returns false.
        if (getPreferences().getBoolean(HELP_SHOWN, false))
            return false;
        showHTMLView(rawResId);
        savePreferences(HELP_SHOWN, true);
        return true;
    }

    /**
     * Shows the release notes once for each version of the app.
     */
    public void showReleaseNotes(int rawResId) {
        int versionCode = getVersionCode(context.getPackageName());
        // Say 5 is stored and 6 is installed: the notes show and 6 is stored, so the next call
        // returns here. With nothing stored the default 0 differs and the notes show.
        if (getPreferences().getInt(RELEASE_NOTES_VERSION, 0) == versionCode)
            return;
        showHTMLView(rawResId);
        getPreferences().edit().putInt(RELEASE_NOTES_VERSION, versionCode).apply();
    }

    public void showAbout() {
        String versionName = "";
        try {
            // If the lookup fails, versionName stays "" and the message shows an empty version.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        String message = context.getString(R.string.commonMessageVersion, versionName);
        show(createDialog(getText(R.string.appName), message).setPositiveButton(R.string.labelOK, null), message);
    }
    /* END dialogs */

    /* BEGIN intents */
    public void showWebSite(String title, String url) {
        // When no app can view the URL, context.startActivity throws ActivityNotFoundException.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the e-mail apps with the text and, when a path is given, that file attached.
     */
    public void sendEmail(String to, String subject, String body, String attachmentPath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // EXTRA_EMAIL takes an array even for one address; without it the user enters the
        // recipient.
        if (to != null)
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // An empty path is treated like null; otherwise the file is attached by its file: URI.
        if (attachmentPath != null && !attachmentPath.isEmpty())
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(attachmentPath)));
        // The chooser, titled with the subject, lists the apps that accept text/plain sends.
        startActivity(Intent.createChooser(intent, subject));
    }

    private void startActivity(Intent intent) {
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, or the
        // platform throws.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    /* END intents */
}
