/*
 * Holds app-wide state and helpers for the packing-list app: statically cached, sorted location
 * and luggage attribute lists, plus cloud-connector and purchase flags decided once in onCreate.
 * The spinner adapters, findAttribute and getLocation all read those cached lists, which are
 * loaded from DataHelper on first use, when empty, or on request. Activities also call in here to
 * toggle the hide-checked and undo bars, to format weights, and to open weather or flight web
 * searches. The list-header dialog shares currentList and currentButton with its callbacks, so the
 * list last passed in is the one saved on OK. Syncing hooks move list content through DataHelper.
 */
package com.solsazo.packinglist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;
import com.solsazo.common.ListApplication;
import com.solsazo.common.OnDateSetListener;
import com.solsazo.services.ParameterHelper;
import com.solsazo.services.UriHelper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Packing List Android Application Main Class.
 */
public class PackingListApplication extends ListApplication {

    /**
     * Static cache shared by every caller. Null or empty triggers a reload from DataHelper.
     */
    private static ArrayList<Attribute> locations;
    private static ArrayList<Attribute> luggages;
    /**
     * Set by prepareListDetailDialog and editListHeader. The OK callback saves whichever list was
     * set last.
     */
    private Checklist currentList;
    /**
     * The date button most recently clicked. The date-set callback writes its result into this
     * button's text.
     */
    private Button currentButton;
    private DataHelper dataHelper;
    public static boolean inMassChangeMode = false;
    /**
     * True only if the connector's content provider could be acquired during onCreate.
     */
    private static boolean hasCloudConnector;
    public static boolean needPurchaseCloudConnector;
    public static boolean needPurchaseNoAds;

    /**
     * Returns the cached list itself, sorted in place on every call, so callers share and see each
     * other's changes. If DataHelper.loadAttribute returns null, null is returned and is loaded
     * again on the next call.
     */
    public static ArrayList<Attribute> getLocations(boolean reload) {
        if (locations == null || locations.size() <= 0 || reload) {
            // Attribute list ATTRIBUTE_LOCATION holds locations; refreshAttributeSpinnerAdapter uses
            // the same id for this list.
            locations = DataHelper.loadAttribute(Attribute.ATTRIBUTE_LOCATION);
        }
        if (locations != null) {
            Collections.sort(locations);
        }
        return locations;
    }

    /**
     * Replaces the cache. A non-empty list is then returned sorted by the next getLocations(false)
     * without reloading.
     */
    public static void setLocations(ArrayList<Attribute> value) {
        locations = value;
    }

    /**
     * Same caching rule as getLocations, using attribute list ATTRIBUTE_LUGGAGE.
     */
    public static ArrayList<Attribute> getLuggages(boolean reload) {
        if (luggages == null || luggages.size() <= 0 || reload) {
            luggages = DataHelper.loadAttribute(Attribute.ATTRIBUTE_LUGGAGE);
        }
        if (luggages != null) {
            Collections.sort(luggages);
        }
        return luggages;
    }

    public static void setLuggages(ArrayList<Attribute> value) {
        luggages = value;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        PROVIDER_NAME = "com.solsazo.packinglistcloudconnector";
        CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/" + UriHelper.URI_LIST);
        LIST_TYPE = "Packinglist";
        // Built after super.onCreate, using the context field that the base class provides.
        dataHelper = new DataHelper(context);

        // The cloud connector counts as installed only when its content provider can be acquired.
        // The client is released at once; only whether it could be acquired is kept.
        ContentProviderClient cloudConnectorClient = getContentResolver().acquireContentProviderClient(PROVIDER_NAME);
        hasCloudConnector = cloudConnectorClient != null;
        if (cloudConnectorClient != null)
            cloudConnectorClient.release();
        // Lite version: both purchase flags are true. Full version without the connector: only
        // needPurchaseCloudConnector is true. Full version with it: both are false.
        needPurchaseCloudConnector = isLiteVersion || !hasCloudConnector;
        needPurchaseNoAds = isLiteVersion;
    }

    /**
     * Fills the adapter from the cached attribute list before setting the dropdown layout. Call
     * refreshAttributeSpinnerAdapter later to repopulate the same adapter.
     */
    public static ArrayAdapter<CharSequence> getAttributeSpinnerAdapter(Context context, int listId) {
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_item);
        refreshAttributeSpinnerAdapter(listId, adapter);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Any listId other than ATTRIBUTE_LOCATION or ATTRIBUTE_LUGGAGE leaves the adapter empty. If
     * the loaded list is null, the loop throws.
     */
    public static void refreshAttributeSpinnerAdapter(int listId, ArrayAdapter<CharSequence> adapter) {
        // Clearing first keeps repeated refreshes from adding duplicate names.
        adapter.clear();
        ArrayList<Attribute> attributes = new ArrayList<Attribute>();
        switch (listId) {
            case Attribute.ATTRIBUTE_LOCATION:
                attributes = getLocations(false);
                break;
            case Attribute.ATTRIBUTE_LUGGAGE:
                attributes = getLuggages(false);
                break;
            default:
                break;
        }
        for (Attribute attribute : attributes) {
            adapter.add(attribute.getName());
        }
    }

    /**
     * Case-insensitive and returns the first match. A null name returns null without reading the
     * list, and no match also gives null.
     */
    public static Attribute findAttribute(ArrayList<Attribute> list, String attributeName) {
        Attribute result = null;
        if (attributeName != null) {
            for (Attribute attribute : list) {
                if (attribute.getName().equalsIgnoreCase(attributeName)) {
                    result = attribute;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Searches the cached locations case-insensitively and casts the match, so every entry must be
     * a Location. A null name never matches, because equalsIgnoreCase(null) is false, so it
     * returns null.
     */
    public static Location getLocation(String attributeName) {
        Location result = null;
        ArrayList<Attribute> locations = getLocations(false);
        if (locations != null) {
            for (Attribute attribute : locations) {
                if (attribute.getName().equalsIgnoreCase(attributeName)) {
                    result = (Location) attribute;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * With HIDE_CHECKED_ITEMS on, the menu item offers to show all items and the undo bar layout
     * is shown, with its inner undo section hidden when SHOW_UNDO_BAR is off. Otherwise the layout
     * is removed with GONE. Either argument may be null.
     */
    public void updateHidePackedItems(MenuItem item, RelativeLayout layout) {
        if (applicationUtility.getPreferences().getBoolean(Preferences.HIDE_CHECKED_ITEMS, false)) {
            if (item != null) item.setTitle(R.string.labelShowAllItems);
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);
                if (!applicationUtility.getPreferences().getBoolean(Preferences.SHOW_UNDO_BAR, true)) {
                    RelativeLayout undoLinearLayoutInside = layout.findViewById(R.id.undoLinearLayoutInside);
                    undoLinearLayoutInside.setVisibility(View.GONE);
                }
            }
        } else {
            if (item != null) item.setTitle(R.string.labelHideCheckedItems);
            if (layout != null) layout.setVisibility(View.GONE);
        }
    }

    public void displayUndoBar(CategoryItemAdapter adapter, RelativeLayout layout, boolean undo) {
        // Acts only when the undo bar preference is on and updateHidePackedItems has made the
        // layout visible.
        if (applicationUtility.getPreferences().getBoolean(Preferences.SHOW_UNDO_BAR, true) && layout.getVisibility() == View.VISIBLE) {
            TextView textViewCheckedItem = layout.findViewById(R.id.textViewCheckedItem);
            RelativeLayout undoLinearLayoutInside = layout.findViewById(R.id.undoLinearLayoutInside);
            if (!undo) {
                // Shows the most recently checked item, the last in checkedItems, only right after
                // a check. INVISIBLE keeps the bar's space, whereas GONE would shift the layout.
                if (adapter.justChecked && adapter.checkedItems != null && adapter.checkedItems.size() > 0) {
                    undoLinearLayoutInside.setVisibility(View.VISIBLE);

                    String checkedItemName = adapter.checkedItems.get(adapter.checkedItems.size() - 1).getName();
                    // A name longer than 30 characters becomes its first 27 plus "...", so it is
                    // exactly 30. For example, a 35-character name is cut to 27 characters plus
                    // the dots.
                    if (checkedItemName.length() > 30) checkedItemName = checkedItemName.substring(0, 27) + "...";
                    textViewCheckedItem.setText(checkedItemName);
                } else
                    undoLinearLayoutInside.setVisibility(View.INVISIBLE);
            } else {
                // Undo clears the adapter's record, so a later non-undo call hides the section
                // until something is checked again.
                adapter.justChecked = false;
                adapter.checkedItems = null;
                undoLinearLayoutInside.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Imperial example: pounds 2.5, ounces 10 gives ounces 10 + 0.5*16 = 18 and pounds 2. Then 18
     * % 16 = 2, so pounds becomes 3 and the text is "3 lb 2 oz". All-zero input returns "". A
     * whole-pound result keeps a trailing space, as in "3 lb ".
     */
    public static String getWeightText(boolean isImperial, double pounds, double ounces, double grams) {
        String text = "";
        if (isImperial) {
            ounces = ounces + (pounds - Math.floor(pounds)) * 16;
            pounds = Math.floor(pounds);
            if (ounces >= 16) {
                double saveOunces = ounces % 16;
                pounds += (ounces - saveOunces) / 16;
                ounces = saveOunces;
            }
            if (pounds > 0) text = ApplicationUtility.DECIMAL_FORMAT.format(pounds) + " lb ";
            if (ounces > 0) text = text + ApplicationUtility.DECIMAL_FORMAT.format(ounces) + " oz";
        } else {
            if (grams > 0) {
                // Exactly 1000 g takes the plain branch and gives "1000 g". 2500 gives kg 2 and gr
                // 500, so "2 kg 500 g". 2000.5 gives "2 kg 0.5 g", with digits as DECIMAL_FORMAT
                // renders them.
                if (grams > 1000) {
                    double kg = Math.floor(grams / 1000);
                    text = ApplicationUtility.DECIMAL_FORMAT.format(kg) + " kg ";
                    double gr = grams - kg * 1000;
                    if (gr > 0) text += ApplicationUtility.DECIMAL_FORMAT.format(gr) + " g";
                } else
                    text = ApplicationUtility.DECIMAL_FORMAT.format(grams) + " g";
            }
        }
        return text;
    }

    @Override
    public String getListContentForSyncing(String listName, ParameterHelper params) {
        Checklist list = new Checklist(listName);
        dataHelper.loadList(listName, list);
        params.listId = list.getId();
        return dataHelper.getContentForSyncing(DataHelper.FULLPATH, listName);
    }

    @Override
    public void setListContentFromSyncing(String tempPath, ParameterHelper params, String syncedUserId) {
        // The final flag is true when the synced user id differs, case-insensitively, from this
        // user's id.
        dataHelper.setContentFromSyncing(params.listName, params.listId, tempPath, new Checklist(), getUserId_2().equalsIgnoreCase(syncedUserId) == false);
    }

    /**
     * Null opens a plain weather search. A value with ';' lists its trimmed parts and searches the
     * chosen one. Anything else is URL-encoded and searched directly. For example, "Paris; Rome"
     * offers "Paris" and "Rome", while "Paris;" splits to one entry and still shows the dialog.
     */
    public void checkWeather(final ApplicationUtility applicationUtility, final String destination) {
        if (destination != null) {
            if (destination.contains(";")) {
                String[] destinations = destination.split(";");
                final CharSequence[] sequencesChar = new CharSequence[destinations.length];
                for (int i = 0; i < destinations.length; i++) {
                    sequencesChar[i] = destinations[i].trim();
                }
                applicationUtility.showListDialog(applicationUtility.getText(R.string.titleChooseDestination), sequencesChar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        String destination = sequencesChar[item].toString().trim();
                        applicationUtility.showWebSite(applicationUtility.getText(R.string.titleCheckWeatherFor) + destination, "http://www.google.com/search?q=weather+" + Uri.encode(destination));
                    }
                });
            } else {
                applicationUtility.showWebSite(applicationUtility.getText(R.string.titleCheckWeatherFor) + destination, "http://www.google.com/search?q=weather+" + Uri.encode(destination));
            }
        } else {
            applicationUtility.showWebSite(applicationUtility.getText(R.string.titleCheckWeather), "http://www.google.com/search?q=weather+");
        }
    }

    /**
     * Same three cases as checkWeather, applied to flight info with its own titles and a flight
     * search.
     */
    public void checkFlight(final ApplicationUtility applicationUtility, final String flightInfo) {
        if (flightInfo != null) {
            if (flightInfo.contains(";")) {
                String[] flightInfos = flightInfo.split(";");
                final CharSequence[] sequencesChar = new CharSequence[flightInfos.length];
                for (int i = 0; i < flightInfos.length; i++) {
                    sequencesChar[i] = flightInfos[i].trim();
                }
                applicationUtility.showListDialog(applicationUtility.getText(R.string.titleChooseFlight), sequencesChar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        String flightInfo = sequencesChar[item].toString().trim();
                        applicationUtility.showWebSite(applicationUtility.getText(R.string.titleCheckFlightFor) + flightInfo, "http://www.google.com/search?q=flight+" + Uri.encode(flightInfo));
                    }
                });
            } else {
                applicationUtility.showWebSite(applicationUtility.getText(R.string.titleCheckFlightFor) + flightInfo, "http://www.google.com/search?q=flight+" + Uri.encode(flightInfo));
            }
        } else {
            applicationUtility.showWebSite(applicationUtility.getText(R.string.titleCheckFlight), "http://www.google.com/search?q=flight+");
        }
    }

    /**
     * Fills an already created dialog from the list, showing missing dates as blank button text.
     * Setting currentList here makes the OK callback save this list. A null list leaves the dialog
     * untouched.
     */
    public void prepareListDetailDialog(Dialog dialog, final Checklist list) {
        if (list == null) return;
        currentList = list;
        AlertDialog alertDialog = (AlertDialog) dialog;

        alertDialog.setTitle(currentList.getName());

        Button buttonDepartureDate = alertDialog.findViewById(R.id.buttonDepartureDate);
        Button buttonReturnDate = alertDialog.findViewById(R.id.buttonReturnDate);
        EditText editTextDestination = alertDialog.findViewById(R.id.editTextDestination);
        EditText editTextFlightInfo = alertDialog.findViewById(R.id.editTextFlightInfo);
        EditText editTextNote = alertDialog.findViewById(R.id.editTextNote);
        if (currentList.getDepartureDate() != null)
            buttonDepartureDate.setText(DateTime.format(DateTime.DateTimeFormatType.LongDate, currentList.getDepartureDate()));
        else buttonDepartureDate.setText("");
        if (currentList.getReturnDate() != null)
            buttonReturnDate.setText(DateTime.format(DateTime.DateTimeFormatType.LongDate, currentList.getReturnDate()));
        else buttonReturnDate.setText("");
        editTextDestination.setText(currentList.getDestination());
        editTextFlightInfo.setText(currentList.getFlightInfo());
        editTextNote.setText(currentList.getNote());
    }

    /**
     * Date buttons and clear buttons change only the button texts. The dates, read back from
     * those texts, and the text fields are saved only on OK.
     */
    public AlertDialog editListHeader(Activity activity, final ApplicationUtility applicationUtility, final DataHelper dataHelper, final Checklist list) {
        // A null list yields no dialog.
        if (list == null) return null;
        currentList = list;
        LayoutInflater factory = LayoutInflater.from(activity);
        View textEntryView = factory.inflate(R.layout.list_detail, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(currentList.getName());
        builder.setView(textEntryView);
        AlertDialog dialog = builder.create();

        final Button buttonDepartureDate = textEntryView.findViewById(R.id.buttonDepartureDate);
        final Button buttonReturnDate = textEntryView.findViewById(R.id.buttonReturnDate);
        ImageButton buttonDepartureDateClear = textEntryView.findViewById(R.id.buttonDepartureDateClear);
        ImageButton buttonReturnDateClear = textEntryView.findViewById(R.id.buttonReturnDateClear);

        buttonDepartureDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentButton = buttonDepartureDate;
                // A blank button opens the picker at today. Otherwise the LongDate text shown is
                // parsed back to its date.
                applicationUtility.showDatePicker(buttonDepartureDate.getText().toString().equalsIgnoreCase("") ? DateTime.today() : DateTime.parse(DateTime.DateTimeFormatType.LongDate, buttonDepartureDate.getText().toString()));
            }
        });
        buttonReturnDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentButton = buttonReturnDate;
                applicationUtility.showDatePicker(buttonReturnDate.getText().toString().equalsIgnoreCase("") ? DateTime.today() : DateTime.parse(DateTime.DateTimeFormatType.LongDate, buttonReturnDate.getText().toString()));
            }
        });

        buttonDepartureDateClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buttonDepartureDate.setText("");
            }
        });
        buttonReturnDateClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buttonReturnDate.setText("");
            }
        });

        // The callback writes the picked date into whichever date button was clicked last.
        applicationUtility.onDateSetListener(new OnDateSetListener() {
            @Override
            public void onDateSet(DateTime datetime) {
                currentButton.setText(DateTime.format(DateTime.DateTimeFormatType.LongDate, datetime));
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, applicationUtility.getText(R.string.labelOK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                EditText editTextDestination = alertDialog.findViewById(R.id.editTextDestination);
                EditText editTextFlightInfo = alertDialog.findViewById(R.id.editTextFlightInfo);
                EditText editTextNote = alertDialog.findViewById(R.id.editTextNote);
                listSaved = true;
                currentList.setDestination(editTextDestination.getText().toString());
                currentList.setFlightInfo(editTextFlightInfo.getText().toString());
                currentList.setNote(editTextNote.getText().toString());
                // Blank button text saves a null date. Otherwise the LongDate text is parsed, so
                // the text format and parse format must match.
                currentList.setDepartureDate(buttonDepartureDate.getText().toString().equalsIgnoreCase("") ? null : DateTime.parse(DateTime.DateTimeFormatType.LongDate, buttonDepartureDate.getText().toString()));
                currentList.setReturnDate(buttonReturnDate.getText().toString().equalsIgnoreCase("") ? null : DateTime.parse(DateTime.DateTimeFormatType.LongDate, buttonReturnDate.getText().toString()));
                // Saved under the list's current name, after every field has been copied into it.
                dataHelper.saveList(currentList.getName(), currentList);
            }
        });

        // Cancel does nothing beyond closing the dialog, so no edits are kept.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, applicationUtility.getText(R.string.labelCancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        return dialog;
    }
}
