/*
 * Main screen of the packing list app: it shows the checklists stored as XML files, opens one in
 * the PackingList screen, and handles creating, renaming, deleting, sending, downloading and
 * recovering lists, plus editing the location and luggage sets. onCreate seeds default files,
 * registers sync and save listeners that both call refreshList, then may open a list at once from
 * a shortcut extra or from the last remembered name. Opening a list runs openListOnRunListener
 * through a LongWaitingThread behind a progress dialog, and onActivityResult refreshes the rows
 * when that screen returns. The fields lists, currentList and selectedFileIndex are shared by the
 * row click, the context menu and the dialogs, and onPrepareDialog must run before renameList
 * because it sets previousListName. Syncing happens in onStart only on a fresh start that opened
 * no list directly, and in onStop only after a save.
 */
package com.solsazo.packinglist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.FileUtility;
import com.solsazo.common.LongWaitingThread;
import com.solsazo.common.OnContinueButtonClickListener;
import com.solsazo.common.OnFinishedListener;
import com.solsazo.common.OnListSavedListener;
import com.solsazo.common.OnListsSyncedListener;
import com.solsazo.common.OnRunListener;
import com.solsazo.services.ContentResolverHelper;
import com.solsazo.services.ListContent;
import com.solsazo.services.OnAfterLoginListener;
import com.solsazo.services.ParameterHelper;
import com.solsazo.services.UriHelper;

import java.util.ArrayList;
import java.util.Collections;

public class MainMenuActivity extends AppCompatActivity {
    /**
     * Context menu item ids count up from Menu.FIRST; EDIT is also the dialog id passed to
     * showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int EDIT = Menu.FIRST;
    private static final int DELETE = Menu.FIRST + 1;
    private static final int RENAME = Menu.FIRST + 2;
    private static final int SEND = Menu.FIRST + 3;
    private static final int WEATHER = Menu.FIRST + 4;
    private static final int FLIGHT = Menu.FIRST + 5;
    /**
     * SETTINGS, ATTRIBUTE_LIST and EDIT_LIST are request codes for startActivityForResult, matched
     * in onActivityResult next to PackingListApplication.RESTORE.
     */
    private static final int SETTINGS = Menu.FIRST + 21;
    private static final int ATTRIBUTE_LIST = Menu.FIRST + 23;
    protected static final int EDIT_LIST = Menu.FIRST + 22;
    private ListView listView;
    /**
     * The list the next action works on; it is set by a row click, the context menu,
     * checkAndOpenList, newList or renameList before openList or a dialog reads it.
     */
    protected Checklist currentList;
    /**
     * Rebuilt by refreshList in sorted order; list view positions index straight into it, so it
     * must stay the same object the adapter was built over.
     */
    private ArrayList<Checklist> lists;
    /**
     * Static, yet replaced with a new helper each time onCreate runs.
     */
    private static DataHelper dataHelper;
    /**
     * Minus one means no row chosen; renameList does nothing until a row sets this, and it
     * survives recreation through onSaveInstanceState.
     */
    private int selectedFileIndex = -1;
    protected ApplicationUtility applicationUtility;
    private FileUtility fileUtility;
    private String displayMessage = "";
    /**
     * Old name of the list being renamed, captured in onPrepareDialog; renameList uses it as the
     * source file name and puts it back if the file rename fails.
     */
    private String previousListName;
    /**
     * Written by the background step of downloadList and read by its finish callback and the pick
     * dialog that follows.
     */
    private ArrayList<ListContent> listContentArray = new ArrayList<ListContent>();
    /**
     * Written on the download thread and read in the finish callback, so it is reset to false
     * before each download starts.
     */
    private boolean isSuccess = false;
    private ContentResolverHelper contentResolverHelper;
    private ListAdapter listAdapter;
    private PackingListApplication packingListApplication;
    /**
     * Set in onRestart and cleared in onStart, so returning from another screen starts this
     * activity without a sync.
     */
    private boolean isRestarting = false;
    /**
     * Set once checkAndOpenList opens a list, which keeps onStart from syncing while that list
     * screen is coming up.
     */
    private boolean openListDirect = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The helper is created before super.onCreate, and the theme is applied before
        // setContentView because a theme set after inflation does not restyle views already built.
        applicationUtility = new ApplicationUtility(this);
        super.onCreate(savedInstanceState);
        applicationUtility.setActivityTheme(this);
        setContentView(R.layout.main_menu);
        applicationUtility.setBackground(this);
        packingListApplication = (PackingListApplication) PackingListApplication.getInstance();
        dataHelper = new DataHelper(this);
        listView = (ListView) findViewById(R.id.list);
        fileUtility = new FileUtility(this);
        // finish is called only from the alert's button handler, so the activity closes after the
        // user dismisses the message.
        if (DataHelper.FULLPATH == null) {
            applicationUtility.showAlertDialog(R.string.messageFailToLoadList, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
        // The folder is created first so that the seed files below have somewhere to be written.
        fileUtility.createApplicationPath(DataHelper.FULLPATH);
        // Load default files
        if (!fileUtility.fileExists(DataHelper.FULLPATH, "system_location.xml")) {
            fileUtility.createFileFromApp(DataHelper.FULLPATH, "system_location.xml", R.raw.location, true);
        }
        // A missing luggage file marks a first run; only then are the sample lists and the master
        // list written, so a sample deleted later is not brought back here, only through the
        // recover menu item.
        if (!fileUtility.fileExists(DataHelper.FULLPATH, "system_luggage.xml")) {
            fileUtility.createFileFromApp(DataHelper.FULLPATH, "system_luggage.xml", R.raw.luggage, true);

            if (!fileUtility.fileExists(DataHelper.FULLPATH, "International Trip Packing List.xml")) {
                fileUtility.createFileFromApp(DataHelper.FULLPATH, "International Trip Packing List.xml", R.raw.internationaltrip, true);
            }
            if (!fileUtility.fileExists(DataHelper.FULLPATH, "Survival Kit.xml")) {
                fileUtility.createFileFromApp(DataHelper.FULLPATH, "Survival Kit.xml", R.raw.survivalkit, true);
            }
            if (!fileUtility.fileExists(DataHelper.FULLPATH, "International Trip Packing List.xml")) {
                fileUtility.createFileFromApp(DataHelper.FULLPATH, "International Trip Packing List.xml", R.raw.internationaltrip, true);
            }
            if (!fileUtility.fileExists(DataHelper.FULLPATH, "Packing List For Traveling With Kids.xml")) {
                fileUtility.createFileFromApp(DataHelper.FULLPATH, "Packing List For Traveling With Kids.xml", R.raw.packinglistkids, true);
            }
            // The master list is written with no existence check, so on a first run it always
            // replaces any file of that name.
            fileUtility.createFileFromApp(DataHelper.FULLPATH, "packingmasterlist.xml", R.raw.packingmasterlist, true);
        }
        packingListApplication.setDisplayTitleAndIcon(this, applicationUtility.getText(R.string.appName), "", R.mipmap.packinglist, false);
        // Bound to the app's provider; downloadList uses it to fetch list names and list contents.
        contentResolverHelper = new ContentResolverHelper(this, PackingListApplication.CONTENT_URI, PackingListApplication.PROVIDER_NAME);
        // Both listeners rebuild the rows so files changed by a sync or a save show at once; the
        // save listener also raises listSaved so onStop pushes the change.
        packingListApplication.setOnListsSyncedListener(new OnListsSyncedListener() {
            @Override
            public void onListsSynced() {
                refreshList();
            }
        });
        dataHelper.setOnListSavedListener(new OnListSavedListener() {
            @Override
            public void onListSaved() {
                refreshList();
                PackingListApplication.listSaved = true;
            }
        });
        // Long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        // The rows must be loaded before checkAndOpenList, which searches lists for the name.
        refreshList();
        loadAds();
        // A shortcut passes the list name as the listName extra, and the literal text null counts
        // as no name; for example listName Survival Kit opens that list, and a name with no match
        // shows the no longer exists alert.
        Bundle extras = getIntent().getExtras();
        String listName = "";
        if (extras != null) {
            listName = extras.getString("listName");
            if (listName != null && !listName.equalsIgnoreCase("null")) {
                if (!checkAndOpenList(listName))
                    applicationUtility.showAlertDialog("List - " + listName + " no longer exists. You may remove the shortcut or re-create the list.");
            }
        }
        // With no usable list name, a fresh start reopens the list the user last opened, if it
        // still exists, and may show help or release notes.
        if (extras == null || listName == null || listName.equalsIgnoreCase("null")) {
            // On recreation only the selected index comes back; no list is reopened and no help is
            // shown.
            if (savedInstanceState != null) {
                selectedFileIndex = savedInstanceState.getInt("selectedFileIndex", -1);
            } else {
                // Reopens the list remembered by openListOnRunListener; release notes appear only
                // when showHelpFirstTime returns false.
                checkAndOpenList(applicationUtility.getPreferences().getString(Preferences.SELECTED_FILE_NAME, ""));
                if (!applicationUtility.showHelpFirstTime(R.raw.help))
                    applicationUtility.showReleaseNotes(R.raw.releasenotes);
            }
        }
        applicationUtility.getOverflowMenu();
    }

    /**
     * Protected so a subclass can change how ads are loaded.
     */
    protected void loadAds() {
        applicationUtility.loadAds(this);
    }

    // Open the list with the given name if it exists
    private boolean checkAndOpenList(String listName) {
        // Matching ignores case and the first match wins, so survival kit opens Survival Kit; with
        // no match currentList is left unchanged and false is returned.
        boolean found = false;
        for (Checklist list : lists) {
            if (list.getName().equalsIgnoreCase(listName)) {
                currentList = list;
                found = true;
                break;
            }
        }
        if (found) {
            openListDirect = true; // directly open list, we will refresh when back from PackingList Activity
            // Opened as an existing list, so the list screen gets newList false.
            openList(false);
            return true;
        }
        return false;
    }

    @Override
    protected void onStart() {
        // Sync lists unless restarting or opening a list directly
        if (!isRestarting && !openListDirect) {
            packingListApplication.syncLists(this, false, true, true, null);
        }
        isRestarting = false;
        super.onStart();
    }

    @Override
    protected void onRestart() {
        isRestarting = true;
        super.onRestart();
    }

    @Override
    protected void onStop() {
        // Sync if a list was saved
        if (PackingListApplication.listSaved) {
            // Runs only after a save raised the flag, and clears it so the next stop does not sync
            // again.
            packingListApplication.syncLists(this, false, false, false, null);
            PackingListApplication.listSaved = false;
        }
        super.onStop();
    }

    /**
     * Rebuilds the rows from the files; if getCheckLists returns null, the previous lists and
     * adapter stay in place.
     */
    private void refreshList() {
        lists = dataHelper.getCheckLists(DataHelper.PATH);
        if (lists != null) {
            // Name order uses Checklist's own ordering for Collections.sort, and date order is the
            // default when no preference is saved.
            if (applicationUtility.getPreferences().getBoolean(Preferences.SORT_LISTS_BY_NAME, false)) {
                Collections.sort(lists);
            } else {
                Collections.sort(lists, new ListCompareByDate());
            }
            // A fresh adapter over the newly sorted lists keeps a row position equal to its index
            // in lists.
            listAdapter = new ListAdapter(this, R.layout.list, lists);
            listView.setAdapter(listAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The position indexes lists directly because the adapter was built over that
                    // same list.
                    selectedFileIndex = position;
                    currentList = lists.get(selectedFileIndex);
                    openList(false);
                }
            });
        }
    }

    /**
     * The progress dialog is shown first, the open runs through LongWaitingThread, and the finish
     * callback dismisses the dialog only if it is still showing.
     */
    private void openList(final boolean newList) {
        final ProgressDialog dialog = ProgressDialog.show(this, "", applicationUtility.getText(R.string.messageLoadingPleaseWait), true);
        LongWaitingThread waitingThread = new LongWaitingThread(new OnRunListener() {
            @Override
            public void OnRun() {
                openListOnRunListener(newList);
            }
        }, new OnFinishedListener() {
            @Override
            public void OnFinished() {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        });
        waitingThread.start();
    }

    /**
     * Needs currentList set; its name is saved as the remembered list so the next cold start
     * reopens it, and EDIT_LIST makes onActivityResult refresh the rows on return.
     */
    protected void openListOnRunListener(boolean newList) {
        Intent myIntent = new Intent(this, PackingList.class);
        myIntent.putExtra("newList", newList);
        applicationUtility.savePreferences(Preferences.SELECTED_FILE_NAME, currentList.getName());
        startActivityForResult(myIntent, EDIT_LIST);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only a real index is stored; when the key is absent onCreate reads back the default of
        // minus one.
        if (selectedFileIndex >= 0)
            outState.putInt("selectedFileIndex", selectedFileIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.mainmenu_options, menu);
        // With the cloud purchase missing, the sync submenu is emptied, so tapping syncLists
        // reaches onOptionsItemSelected, which shows the purchase prompt.
        if (PackingListApplication.needPurchaseCloudConnector)
            menu.findItem(R.id.syncLists).getSubMenu().clear();
        MenuItem sortMenuItem = menu.findItem(R.id.sortList);
        // The dark icon is used on the light theme so it stays visible.
        if (applicationUtility.isLightTheme())
            sortMenuItem.setIcon(R.drawable.ic_sort_24dp_dark);
        else
            sortMenuItem.setIcon(R.drawable.ic_sort_24dp);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch falls through to return true, ids not listed here included.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.newList) {
            // The tip comes first, then showDialog; onCreateDialog builds the name dialog once and
            // onPrepareDialog clears its text on every showing.
            applicationUtility.showTips(applicationUtility.getText(R.string.messageNewListPrompt), "showNewListPrompt", false, new OnContinueButtonClickListener() {
                @Override
                public void OnButtonClickListener() {
                    showDialog(R.id.newList);
                }
            });
        } else if (item.getItemId() == R.id.editLocation) {
            // The attribute type passed here comes back in the result and picks which set
            // onActivityResult replaces.
            editAttribute(Attribute.ATTRIBUTE_LOCATION, PackingListApplication.getLocations(false));
        } else if (item.getItemId() == R.id.editLuggage) {
            editAttribute(Attribute.ATTRIBUTE_LUGGAGE, PackingListApplication.getLuggages(false));
        } else if (item.getItemId() == R.id.recoverMasterList) {
            reloadMasterLists();
        } else if (item.getItemId() == R.id.sortListByDate) {
            // The rows are sorted in place and the choice is saved so later refreshList calls keep
            // the same order.
            Collections.sort(lists, new ListCompareByDate());
            applicationUtility.savePreferences(Preferences.SORT_LISTS_BY_NAME, false);
            listAdapter.notifyDataSetChanged();
        } else if (item.getItemId() == R.id.sortListByName) {
            Collections.sort(lists);
            applicationUtility.savePreferences(Preferences.SORT_LISTS_BY_NAME, true);
            listAdapter.notifyDataSetChanged();
        } else if (item.getItemId() == R.id.syncLists) {
            // The item itself only prompts for purchase; when the connector is present its submenu
            // entries do the work.
            if (PackingListApplication.needPurchaseCloudConnector)
                promptForPurchase();
        } else if (item.getItemId() == R.id.login) {
            packingListApplication.login(this);
        } else if (item.getItemId() == R.id.downloadList) {
            // The download starts only after checkForLogin calls back.
            packingListApplication.checkForLogin(this, new OnAfterLoginListener() {
                @Override
                public void onAfterLogin() {
                    downloadList();
                }
            });
        } else if (item.getItemId() == R.id.chooseListsForAutoSync) {
            // A connector version code below 2 cannot handle this feature, so the user is told to
            // update and nothing else happens.
            if (applicationUtility.getVersionCode("com.solsazo.packinglistcloudconnector") < 2) {
                applicationUtility.showAlertDialog("This feature requires Packing List Cloud Connector 1.0.1+. Please update the Cloud Connector.");
                return true;
            }
            packingListApplication.checkForLogin(this, new OnAfterLoginListener() {
                @Override
                public void onAfterLogin() {
                    packingListApplication.chooseListsFor(MainMenuActivity.this, Preferences.SELECTED_LISTS_FOR_AUTOSYNC, R.string.labelEnableAutoSyncForLists);
                }
            });
        } else if (item.getItemId() == R.id.syncAll) {
            // Sync of every list needs both the Yes answer and a login.
            applicationUtility.showConfirmationDialog(R.string.labelSyncAll, R.string.messageSyncAllPrompt, ApplicationUtility.DialogButtonType.YesNo, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    packingListApplication.checkForLogin(MainMenuActivity.this, new OnAfterLoginListener() {
                        @Override
                        public void onAfterLogin() {
                            packingListApplication.syncLists(MainMenuActivity.this, true, true, true, null, "");
                        }
                    });
                }
            });
        } else if (item.getItemId() == R.id.backup) {
            packingListApplication.backupLists(this);
        } else if (item.getItemId() == R.id.restore) {
            packingListApplication.restoreLists(this);
        } else if (item.getItemId() == R.id.settings) {
            showSettings();
        } else if (item.getItemId() == R.id.help) {
            applicationUtility.showHTMLView(R.raw.help);
        } else if (item.getItemId() == R.id.releaseNotes) {
            applicationUtility.showHTMLView(R.raw.releasenotes);
        } else if (item.getItemId() == R.id.about) {
            applicationUtility.showAbout();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are empty when the request was cancelled
        if (grantResults.length > 0)
            applicationUtility.checkRequestPermissionResult(grantResults[0]);
    }

    /**
     * The three arrays run in parallel: names[i] is rebuilt from fileIds[i], so item 1 maps to the
     * international trip file and item 2 to the survival kit file.
     */
    private void reloadMasterLists() {
        final CharSequence[] listNames = {"packingmasterlist.xml", "International Trip Packing List.xml", "Survival Kit.xml", "Packing List For Traveling With Kids.xml"};
        final boolean[] selectedMasterLists = {false, false, false, false};
        final int[] fileIds = {R.raw.packingmasterlist, R.raw.internationaltrip, R.raw.survivalkit, R.raw.packinglistkids};
        // The per-item listener is empty; the chosen items are read from the dialog's ListView
        // when OK is pressed, not from selectedMasterLists.
        applicationUtility.showMultiChoiceListDialog(R.string.labelRecoverSystemList, listNames, selectedMasterLists, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ListView listView = ((AlertDialog) dialog).getListView();
                for (int i = 0; i < listView.getCount(); i++) {
                    if (listView.isItemChecked(i)) {
                        // Each checked item overwrites its file with the bundled copy; checking
                        // items 0 and 2, for example, rewrites the master list and Survival Kit.
                        fileUtility.createFileFromApp(DataHelper.FULLPATH, listNames[i].toString(), fileIds[i], true);
                    }
                }
                // The rows are refreshed after the rewrite so recovered lists appear.
                refreshList();
            }
        });
    }

    /**
     * Type ATTRIBUTE_LOCATION means locations and type ATTRIBUTE_LUGGAGE means luggage.
     * onActivityResult uses the same values to decide which set to replace.
     */
    private void editAttribute(int type, ArrayList<Attribute> attributes) {
        // The set goes out as a parcelable list with its type, and onActivityResult reads both
        // extras back from the result intent.
        Intent myIntent = new Intent(MainMenuActivity.this, AttributeList.class);
        Bundle extras = new Bundle();
        extras.putParcelableArrayList("attributes", attributes);
        myIntent.putExtras(extras);
        myIntent.putExtra("attributeType", type);
        startActivityForResult(myIntent, ATTRIBUTE_LIST);
    }

    private void showSettings() {
        // Returning from settings reaches the SETTINGS case, which rebuilds the screen.
        startActivityForResult(new Intent(this, Preferences.class), SETTINGS);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        // The row position comes from the menu info; a negative position ends the handler before
        // any field changes.
        final int index = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        // Ignore invalid position
        if (index < 0) return true;
        // The row is recorded before the switch because the dialogs and renameList read
        // currentList and selectedFileIndex later.
        selectedFileIndex = index;
        currentList = lists.get(index);
        switch (item.getItemId()) {
            case EDIT:
                // onCreateDialog builds the header editor for currentList and onPrepareDialog
                // fills it each time.
                showDialog(EDIT);
                break;
            case DELETE:
                if (index >= 0) {
                    // On confirm the XML file goes first, then the provider's cache row for the
                    // list id when the connector is present, then the row at the index taken when
                    // the menu opened.
                    applicationUtility.showDeleteDialog(applicationUtility.getText(R.string.labelList), currentList.getName(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            fileUtility.deleteXmlFile(DataHelper.FULLPATH, currentList.getName());
                            if (!PackingListApplication.needPurchaseCloudConnector)
                                MainMenuActivity.this.getContentResolver().delete(Uri.withAppendedPath(PackingListApplication.CONTENT_URI, UriHelper.URI_ID + "/" + currentList.getId()), "cache='true'", null);
                            lists.remove(index);
                            listAdapter.notifyDataSetChanged();
                        }
                    });
                }
                break;
            case RENAME:
                // onPrepareDialog fills the field with the current name and records it as
                // previousListName.
                showDialog(R.id.renameList);
                break;
            case SEND:
                dataHelper.sendList(lists.get(index));
                break;
            case WEATHER:
                // Weather and flight lookups are gated on the no-ads purchase and show the
                // purchase prompt instead.
                if (PackingListApplication.needPurchaseNoAds) {
                    promptForPurchase();
                    break;
                }
                packingListApplication.checkWeather(applicationUtility, lists.get(index).getDestination());
                break;
            case FLIGHT:
                if (PackingListApplication.needPurchaseNoAds) {
                    promptForPurchase();
                    break;
                }
                packingListApplication.checkFlight(applicationUtility, lists.get(index).getFlightInfo());
                break;
        }
        return true;
    }

    protected void promptForPurchase() {
        applicationUtility.showHTMLView(R.raw.purchaseprompt);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result reaches the switch, including cancelled ones, so each case decides for
        // itself whether resultCode matters.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // After a restore the rows and both attribute sets are reloaded from the restored
            // files.
            case PackingListApplication.RESTORE:
                refreshList();
                PackingListApplication.getLocations(true);
                PackingListApplication.getLuggages(true);
                break;
            case SETTINGS:
                // On Honeycomb and later the activity is recreated so theme and background changes
                // apply; older versions only redraw the rows.
                if (ApplicationUtility.isAndroidHoneyCombAndAbove())
                    recreate();
                else if (listAdapter != null) listAdapter.notifyDataSetChanged();
                break;
            case ATTRIBUTE_LIST:
                // Only an OK result is applied; the type picks which in-memory set is replaced,
                // and the values are saved with saveAttribute in either case.
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();
                    ArrayList<Attribute> values = extras
                            .getParcelableArrayList("attributes");
                    int attributeType = extras.getInt("attributeType");
                    switch (attributeType) {
                        case Attribute.ATTRIBUTE_LOCATION:
                            PackingListApplication.setLocations(values);
                            break;
                        case Attribute.ATTRIBUTE_LUGGAGE:
                            PackingListApplication.setLuggages(values);
                            break;
                    }
                    dataHelper.saveAttribute(values, attributeType);
                }
                break;
            case EDIT_LIST:
                // The list screen may have changed the file, so the rows are reloaded.
                refreshList();
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The item ids here are the cases handled in onContextItemSelected.
        menu.add(0, EDIT, 0, applicationUtility.getText(R.string.labelEdit));
        menu.add(0, DELETE, 0, applicationUtility.getText(R.string.labelDelete));
        menu.add(0, RENAME, 0, applicationUtility.getText(R.string.labelRename));
        menu.add(0, SEND, 0, applicationUtility.getText(R.string.labelSend));
        menu.add(0, WEATHER, 0, applicationUtility.getText(R.string.titleCheckWeather));
        menu.add(0, FLIGHT, 0, applicationUtility.getText(R.string.titleCheckFlight));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: onCreateDialog builds one per id and onPrepareDialog
        // refreshes it each time it is shown; ids not handled here return null.
        if (id == R.id.newList) {
            return editListName(R.id.newList);
        } else if (id == R.id.renameList) {
            return editListName(R.id.renameList);
        } else if (id == EDIT) {
            return packingListApplication.editListHeader(this, applicationUtility, dataHelper, currentList);
        } else
            return null;
    }

    /**
     * The name is changed in memory before the file rename. previousListName comes from
     * onPrepareDialog. For example, renaming "Trip" to "Beach" renames Trip.xml to Beach.xml. The
     * provider row is updated only when that rename succeeds and the list has an id; when it
     * fails, the old name is put back and nothing else changes.
     */
    private void renameList(String file) {
        // With no row selected the rename does nothing.
        if (selectedFileIndex >= 0) {
            // currentList is taken again from the selected index, which is the row the dialog was
            // opened for.
            currentList = lists.get(selectedFileIndex);
            currentList.setName(file);
            if (fileUtility.renameFile(DataHelper.FULLPATH, previousListName + ".xml", file + ".xml")) {
                // Update content provider if exists
                if (!PackingListApplication.needPurchaseCloudConnector && currentList.getId() != null && !currentList.getId().equalsIgnoreCase("")) {
                    ContentResolver cr = MainMenuActivity.this.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("listname", file);
                    cr.update(Uri.withAppendedPath(PackingListApplication.CONTENT_URI, UriHelper.URI_ID + "/" + currentList.getId()), values, "cache='true'", null);
                }
            } else {
                currentList.setName(previousListName);
                return;
            }
            // When the remembered list is the one renamed, the preference follows it to the new
            // name.
            if (applicationUtility.getPreferences().getString(Preferences.SELECTED_FILE_NAME, "").equalsIgnoreCase(previousListName))
                applicationUtility.savePreferences(Preferences.SELECTED_FILE_NAME, file);
            // Update selected lists for Autosync if exists
            packingListApplication.renameSelectedListNames(Preferences.SELECTED_LISTS_FOR_AUTOSYNC, previousListName, file);
            // The flag makes onStop sync the rename.
            PackingListApplication.listSaved = true;
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * One layout serves both new and rename; the id picks the title and what OK does with the
     * typed name.
     */
    private AlertDialog editListName(final int id) {
        View layout = LayoutInflater.from(this).inflate(R.layout.simple_edit, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainMenuActivity.this);
        if (id == R.id.newList) {
            builder.setTitle(applicationUtility.getText(R.string.labelNewList));
        } else if (id == R.id.renameList) {
            builder.setTitle(applicationUtility.getText(R.string.labelRenameList));
        }
        builder.setView(layout);
        final AlertDialog dialog = builder.create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, applicationUtility.getText(R.string.labelOK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface alertDialog, int which) {
                        EditText fileName = (EditText) ((AlertDialog) alertDialog).findViewById(R.id.simpleEditText);
                        // When checkFileName rejects the text, the click does nothing further and
                        // no list is created or renamed.
                        if (!dataHelper.checkFileName(fileName.getText().toString()))
                            return;
                        final String newFileName = fileName.getText().toString();
                        if (id == R.id.newList) {
                            // The auto-sync question is asked only when the connector is present
                            // and a user id is stored; otherwise the list is created at once.
                            String userId = packingListApplication.getUserId_2();
                            if (!PackingListApplication.needPurchaseCloudConnector && userId != null && !userId.equalsIgnoreCase("")) {
                                applicationUtility.showAlertDialog(R.string.labelEnableAutoSyncForLists, R.string.messageAutoSyncNewList, R.string.labelYes, R.string.labelNo,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String selectedLists = applicationUtility.getPreferences().getString(Preferences.SELECTED_LISTS_FOR_AUTOSYNC, "");
                                                // Names are joined with a pipe: an empty setting
                                                // becomes Beach, and a setting of Trip becomes
                                                // Trip|Beach.
                                                if (!selectedLists.equalsIgnoreCase("")) selectedLists = selectedLists + "|";
                                                selectedLists = selectedLists + newFileName;
                                                applicationUtility.savePreferences(Preferences.SELECTED_LISTS_FOR_AUTOSYNC, selectedLists);
                                                newList(newFileName);
                                            }
                                        }, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                newList(newFileName);
                                            }
                                        });
                            } else {
                                newList(newFileName);
                            }
                        } else if (id == R.id.renameList) {
                            renameList(newFileName);
                        }
                    }
                });
        // Cancel has no action of its own; the dialog closes.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, applicationUtility.getText(R.string.labelCancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return dialog;
    }

    /**
     * The list is saved to a file first, then a new in-memory Checklist is appended at the end of
     * lists, whatever the sort order, and opened as a new list.
     */
    private void newList(String file) {
        Checklist newList = new Checklist(file);
        dataHelper.saveList(file, newList);
        currentList = new Checklist(file);
        lists.add(currentList);
        openList(true);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == R.id.renameList) {
            // The field gets the current name and previousListName captures it for renameList.
            EditText fileName = (EditText) ((AlertDialog) dialog).findViewById(R.id.simpleEditText);
            // currentList may be null here
            if (currentList != null) {
                fileName.setText(currentList.getName());
                previousListName = currentList.getName();
            }
        } else if (id == R.id.newList) {
            EditText fileName = (EditText) ((AlertDialog) dialog).findViewById(R.id.simpleEditText);
            // The field is cleared because a managed dialog keeps the text from its last showing.
            fileName.setText("");
        } else if (id == EDIT) {
            // The header dialog is filled from currentList each time it is shown.
            packingListApplication.prepareListDetailDialog(dialog, currentList);
        }
    }

    /**
     * Two steps: list names are fetched through LongWaitingThread, then a pick dialog calls the
     * overload below with the chosen entry.
     */
    private void downloadList() {
        final ProgressDialog dialog = ProgressDialog.show(this, "", applicationUtility.getText(R.string.messageGetListsFromServer), true);
        final String userId = packingListApplication.getUserId_2();
        final String password = packingListApplication.getPassword();
        LongWaitingThread waitingThread = new LongWaitingThread(new OnRunListener() {
            @Override
            public void OnRun() {
                listContentArray = contentResolverHelper.getListsName(userId, password, PackingListApplication.LIST_TYPE, "");
            }
        }, new OnFinishedListener() {
            @Override
            public void OnFinished() {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                // A null result closes the progress dialog and shows nothing more.
                if (listContentArray == null)
                    return;
                CharSequence[] list = new CharSequence[listContentArray.size()];
                int i = 0;
                for (ListContent listContent : listContentArray) {
                    String listName = listContent.getListName();
                    // A list made by another user gets a by suffix with the creator, so Camping by
                    // another user shows as Camping by followed by that user id.
                    if (listContent.getCreatedBy() != null && !listContent.getCreatedBy().equalsIgnoreCase(userId))
                        listName = listName + " by " + listContent.getCreatedBy();
                    // Labels keep the order of listContentArray, so the tapped index maps straight
                    // back to its entry.
                    list[i++] = listName;
                }
                applicationUtility.showListDialog(R.string.titlePickListToDownload, list,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                downloadList(userId, password, listContentArray.get(which));
                            }
                        });
            }
        });
        waitingThread.start();
    }

    /**
     * parameterHelper is filled by contentResolverHelper.downloadList with the list name, target
     * file name, content and any failure text, and pos records whether a file of that name already
     * exists.
     */
    private void downloadList(final String userId, final String password, final ListContent selectedList) {
        final ProgressDialog dialog = ProgressDialog.show(this, "", applicationUtility.getText(R.string.messageDownloadListFromServer), true);
        final ParameterHelper parameterHelper = new ParameterHelper();
        // Reset before the thread starts because the finish callback reads it.
        isSuccess = false;
        LongWaitingThread waitingThread = new LongWaitingThread(new OnRunListener() {
            @Override
            public void OnRun() {
                // A negative pos means no file with this name existed before the download.
                parameterHelper.pos = dataHelper.findFileNameIgnoreCase(selectedList.getListName());
                isSuccess = contentResolverHelper.downloadList(userId, password, selectedList, parameterHelper);
            }
        }, new OnFinishedListener() {

            @Override
            public void OnFinished() {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                if (isSuccess) {
                    // Remove old file if list name is different from
                    // file name AND file is created by current user
                    if (!parameterHelper.listName.equalsIgnoreCase("") && !parameterHelper.listName.equalsIgnoreCase(parameterHelper.fileName) && userId.equalsIgnoreCase(selectedList.getCreatedBy())) {
                        // The loop runs backwards so that removing a row does not shift the rows
                        // still to be checked.
                        for (int pos = lists.size() - 1; pos >= 0; pos--)
                            if (lists.get(pos).getName().equalsIgnoreCase(parameterHelper.listName)) lists.remove(pos);
                        listAdapter.notifyDataSetChanged();
                        fileUtility.deleteXmlFile(DataHelper.FULLPATH, parameterHelper.listName);
                    }
                    Checklist newList = new Checklist(parameterHelper.fileName);
                    // Save as cache if user is not the creator
                    if (dataHelper.setContentFromSyncing(parameterHelper.fileName, selectedList.getListID(), parameterHelper.listContent, newList, !userId.equalsIgnoreCase(selectedList.getCreatedBy()))) {
                        // A new name is appended to the rows; an existing file is reloaded through
                        // refreshList so its row shows the new content.
                        if (parameterHelper.pos < 0) {
                            lists.add(newList);
                            listAdapter.notifyDataSetChanged();
                        } else {
                            refreshList();
                        }
                        // The downloaded list becomes the remembered one for the next cold start.
                        applicationUtility.savePreferences(Preferences.SELECTED_FILE_NAME, newList.getName());
                        displayMessage = applicationUtility.getText(R.string.messageListIsDownloaded);
                    } else {
                        displayMessage = applicationUtility.getText(R.string.messageListIsDownloadedButFailedToSave);
                    }
                } else {
                    // The failure text is placed in front of the reason the download returned.
                    displayMessage = applicationUtility.getText(R.string.messageFailToDownloadList) + parameterHelper.displayMessage;
                }
                // The message is shown only when it is not empty.
                if (displayMessage != null && !displayMessage.equalsIgnoreCase(""))
                    applicationUtility.showAlertDialog(displayMessage);
            }
        });
        waitingThread.start();
    }
}
