/*
 * Base Application that holds shared app state and runs list syncing, login, list selection,
 * backup and restore for the app's activities. onCreate must run first. It sets the singleton, the
 * context and the utility objects that the other methods use, and it leaves notificationUtility
 * null in lite builds. Credentials are kept in preferences and reloaded on every getter call.
 * Selected list names are stored per key through ListDBAdapter, and each method here opens and
 * closes its own adapter. A sync runs in two LongWaitingThread stages: an optional fetch of the
 * server's lists, then one upload per list. Subclasses supply the content to upload and take in
 * what the server returns.
 */
package com.solsazo.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.widget.ListView;
import android.widget.Toast;

import com.solsazo.services.ContentResolverHelper;
import com.solsazo.services.ListContent;
import com.solsazo.services.LoginDialog;
import com.solsazo.services.OnAfterLoginListener;
import com.solsazo.services.OnLoginListener;
import com.solsazo.services.ParameterHelper;
import com.solsazo.services.UriHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.StringTokenizer;

public abstract class ListApplication extends Application {
    /**
     * Request code passed to startActivityForResult by restoreLists, so the calling activity's
     * onActivityResult can recognise the restore result.
     */
    public static final int RESTORE = 40;
    /**
     * Separator of the older preference format, in which a key's selected names were stored as one
     * string such as "A|B".
     */
    public static final String DELIMITER = "|";
    /**
     * Set in onCreate, so getInstance returns null until the application has been created.
     */
    private static Application singleton;
    /**
     * Net count of startActivity minus stopActivity calls, read back through getActivityCounter.
     */
    protected static int activityCounter = 0;

    /**
     * Provider settings used by login and sync. The name and type start empty, and the URI starts
     * null.
     */
    public static Uri CONTENT_URI;
    public static String PROVIDER_NAME = "";
    public static String LIST_TYPE = "";
    public static boolean listSaved = false;
    public static boolean isLiteVersion = false;
    public static boolean is24HourFormat = false;

    /**
     * Guard that lets only one sync run at a time. It is set before the first worker starts and
     * cleared only in the last stage's finally block.
     */
    private boolean autoSyncStarted = false;

    protected Context context;
    protected String userId;
    protected String password;
    protected NotificationUtility notificationUtility;
    protected FileUtility fileUtility;
    protected ApplicationUtility applicationUtility;
    /**
     * List of server lists. Replaced on the worker thread when a sync fetches the latest lists,
     * then passed to the upload stage.
     */
    protected ArrayList<ListContent> lists = new ArrayList<ListContent>();

    public void setOnListSyncedListener(OnListSyncedListener onListSyncedListener) {
        this.onListSyncedListener = onListSyncedListener;
    }
    private OnListSyncedListener onListSyncedListener = null;
    
    public void setOnListsSyncedListener(OnListsSyncedListener onListsSyncedListener) {
        this.onListsSyncedListener = onListsSyncedListener;
    }
    private OnListsSyncedListener onListsSyncedListener = null;
    
    public void setOnListSelectedListener(OnListSelectedListener onListSelectedListener) {
        this.onListSelectedListener = onListSelectedListener;
    }
    private OnListSelectedListener onListSelectedListener = null;

	public static void startActivity() {
		activityCounter++;
	}
	
	public static void stopActivity() {
		activityCounter--;
	}
	
	public static int getActivityCounter() {
		return activityCounter;
	}

    /**
     * Returns the content to upload for one list file and may fill in fields of parameterHelper.
     * Called on the worker thread once per list being synced.
     */
    public abstract String getListContentForSyncing(String fileName, ParameterHelper parameterHelper);
    /**
     * Receives the server's content and creator of a list that synced successfully. Called from
     * the finish stage.
     */
    public abstract void setListContentFromSyncing(String content, ParameterHelper parameterHelper, String createdBy);

    public FileUtility getFileUtility() {
        return fileUtility;
    }

    /**
     * Reloads the id from preferences on every call and caches it in the field. A missing id comes
     * back as the empty string, not null.
     */
    public String getUserId_2() {
        userId = applicationUtility.getPreferences().getString("UserId","");
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
        applicationUtility.savePreferences("UserId", userId);
    }

    /**
     * Same as the user id: re-read from preferences on each call, with "" as the default.
     */
    public String getPassword() {
        password = applicationUtility.getPreferences().getString("Password","");
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
        applicationUtility.savePreferences("Password", password);
    }
    
    public static Application getInstance() {
        return singleton;
    }

    /**
     * Runs before any other member is used. Every helper built here is needed by the methods
     * below.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        singleton = this;
        context = getApplicationContext();
        applicationUtility = new ApplicationUtility(context);
        fileUtility = new FileUtility(context);
        isLiteVersion = applicationUtility.isLiteVersion();
        if (!isLiteVersion) {
            // Only full builds get a notification utility. Code that uses it here checks for null
            // or passes it on as it is.
            notificationUtility = new NotificationUtility(context);
        }
        // Read once at startup, so the flag keeps the device's clock setting from that moment.
        is24HourFormat = DateFormat.is24HourFormat(context);
    }

    /**
     * Pre-fills the dialog with the stored credentials and saves whatever the user enters. Nothing
     * runs after the login.
     */
    public void login(Activity activity) {
        LoginDialog loginDialog = new LoginDialog(activity, CONTENT_URI, getContentResolver());
        if (this.getUserId_2() != null)
            loginDialog.setDefault(this.getUserId_2(),this.getPassword());

        loginDialog.SetOnLoginListener(new OnLoginListener() {
            @Override
            public void onLogin(String userId, String password) {
                ListApplication.this.setUserId(userId);
                ListApplication.this.setPassword(password);
            }
        });
        loginDialog.show();
    }

    /**
     * With no stored user id, the callback runs only after the user logs in through the dialog.
     * Otherwise it runs at once on the calling thread.
     */
    public void checkForLogin(Activity activity, final OnAfterLoginListener onAfterLoginListener) {
        if (this.getUserId_2() == null || this.getUserId_2().equalsIgnoreCase("")) {
            LoginDialog loginDialog = new LoginDialog(activity, CONTENT_URI, getContentResolver());
            loginDialog.SetOnLoginListener(new OnLoginListener() {
                @Override
                public void onLogin(String userId, String password) {
                    ListApplication.this.setUserId(userId);
                    ListApplication.this.setPassword(password);
                    onAfterLoginListener.onAfterLogin();
                }
            });
            loginDialog.show();
        } else {
            onAfterLoginListener.onAfterLogin();
        }
    }

    public void addSelectedListNames(String listKey, String listName) {
        ListDBAdapter listDbAdapter = new ListDBAdapter(context);
        listDbAdapter.open();
        listDbAdapter.insertListName(listKey, listName);
        listDbAdapter.close();
    }

    /**
     * Replaces every stored name of the key with the given list. The existence check drops
     * repeats, so ["A","A"] leaves one row.
     */
    public void updateSelectedListNames(String listKey, ArrayList<String> listNames) {
        ListDBAdapter listDbAdapter = new ListDBAdapter(context);
        listDbAdapter.open();
        listDbAdapter.removeListNamesByKey(listKey);
        for (String listName : listNames) {
            if(!listDbAdapter.listExists(listKey, listName))
                listDbAdapter.insertListName(listKey, listName);
        }
        listDbAdapter.close();
    }

    public boolean isListSelected(String listKey, String listName) {
        boolean result = false;

        ListDBAdapter listDbAdapter = new ListDBAdapter(context);
        listDbAdapter.open();
        result = listDbAdapter.listExists(listKey, listName);
        listDbAdapter.close();

        return result;
    }

    public ArrayList<String> getSelectedListNames(String listKey) {
        return getSelectedListNames(listKey,true);
    }

    /**
     * Pulls in any names still in the older preference format first, so the database query sees
     * them.
     */
    public ArrayList<String> getSelectedListNames(String listKey, boolean checkIfListExists) {
        migrateSelectedListNames(listKey);

        ListDBAdapter listDbAdapter = new ListDBAdapter(context);
        listDbAdapter.open();

        ArrayList<String> listNames = listDbAdapter.getListNames(listKey);

        if (checkIfListExists) {
            // Walks backwards so that remove(i) shifts only entries already checked. With [A,B,C]
            // and B missing, removing index 1 leaves A at index 0, which is visited next.
            for (int i = listNames.size() - 1; i >= 0; i--) {
                String listName = listNames.get(i);
                // A name stays selected only while "<name>.xml" exists under DataHelper.FULLPATH.
                // Otherwise it is also deleted from the database.
                if (!fileUtility.fileExists(DataHelper.FULLPATH, listName + ".xml")) {
                    listDbAdapter.removeListName(listKey, listName);
                    listNames.remove(i);
                }
            }
        }

        listDbAdapter.close();
        return listNames;
    }

    /**
     * One-time move of names from a preference string into the database. StringTokenizer treats
     * "A||B" as two tokens, A and B, so empty names are skipped.
     */
    private void migrateSelectedListNames(String listKey) {
        String listNames = applicationUtility.getPreferences().getString(listKey,"");
        if (listNames != null && !listNames.equalsIgnoreCase("")) {
            ListDBAdapter listDbAdapter = new ListDBAdapter(context);
            listDbAdapter.open();

            StringTokenizer listNameToken = new StringTokenizer(listNames, DELIMITER);
            int count = listNameToken.countTokens();
            for (int i = 0; i < count; i++) {
                String listName = listNameToken.nextToken();
                if(!listDbAdapter.listExists(listKey, listName))
                    listDbAdapter.insertListName(listKey, listName);
            }

            listDbAdapter.close();

            // Removing the preference makes later calls skip the migration.
            applicationUtility.deletePreferences(listKey);
        }
    }

    /**
     * The new name is inserted only if at least one row with the old name was removed, so renaming
     * an unselected list adds nothing.
     */
    public void renameSelectedListNames(String listKey, String oldListName, String newListName) {
        ListDBAdapter listDbAdapter = new ListDBAdapter(context);
        listDbAdapter.open();
        if (listDbAdapter.removeListName(listKey, oldListName)) {
            listDbAdapter.insertListName(listKey, newListName);
        }
        listDbAdapter.close();
    }

    public void deleteSelectedListNames(String listKey, String listName) {
        ListDBAdapter listDbAdapter = new ListDBAdapter(context);
        listDbAdapter.open();
        listDbAdapter.removeListName(listKey, listName);
        listDbAdapter.close();
    }

    public void deleteSelectedListNamesByKey(String listKey){
        ListDBAdapter listDbAdapter = new ListDBAdapter(context);
        listDbAdapter.open();
        listDbAdapter.removeListNamesByKey(listKey);
        listDbAdapter.close();
    }

    public void cancelSyncNotification() {
        if (notificationUtility != null)
            notificationUtility.cancelSyncNotification();
    }
    
    /**
     * Syncs the lists chosen for auto-sync, with no single list required to be among them.
     */
    public void syncLists(Activity activity, boolean manualSync, boolean showProgress, boolean getLatest) {
    	syncLists(activity, manualSync, showProgress, getLatest, null);
    }
    
    public void syncLists(Activity activity, boolean manualSync, boolean showProgress, boolean getLatest, String selectedListName) {
    	syncLists(activity, manualSync, showProgress, getLatest,selectedListName,Preferences.SELECTED_LISTS_FOR_AUTOSYNC);
    }

    /**
     * The key picks the names to sync. The auto-sync key uses the stored selection, pruned of
     * missing files, and any other key uses every file from DataHelper.getFiles().
     */
    public void syncLists(Activity activity, boolean manualSync, boolean showProgress, boolean getLatest, String selectedListName, String key) {
        // No sync without a stored user id. A second request while one is running also returns
        // here.
        if (this.getUserId_2() == null || this.getUserId_2().equalsIgnoreCase("")) return;
        if (autoSyncStarted) return;

        final ArrayList<String> selectedListNames = (key.equalsIgnoreCase(Preferences.SELECTED_LISTS_FOR_AUTOSYNC)) ? getSelectedListNames(key) : DataHelper.getFiles();
        if (selectedListNames == null || selectedListNames.size() <= 0) {
            return;
        }

        // The given name only decides whether the sync runs, matched without regard to case. When
        // it is found, every name in the list is still synced.
        if (selectedListName != null) {
        	boolean found = false;
            for (String listName : selectedListNames) {
                if (listName.equalsIgnoreCase(selectedListName)) {
                	found = true;
                	break;
                }
            }
            
            if (!found)
        		return;
        }

        final ContentResolverHelper contentResolverHelper = new ContentResolverHelper(context, CONTENT_URI, PROVIDER_NAME);
        // First stage: optionally fetch the server's lists on the worker. Its finish handler then
        // starts the upload stage with that result.
        LongWaitingThread longWaitingThread = new LongWaitingThread(new OnRunListener() {
            @Override
            public void OnRun() {
                autoSyncStarted = true;
                if (getLatest)
                    lists = contentResolverHelper.getListsName(ListApplication.this.getUserId_2(), ListApplication.this.getPassword(), LIST_TYPE, "");
            }
        }, new OnFinishedListener() {
            @Override
            public void OnFinished() {
                syncLists(lists, selectedListNames, activity, contentResolverHelper, manualSync, showProgress, getLatest);
            }
        });
        // Set before the worker starts, so a second request made meanwhile returns at the guard.
        autoSyncStarted = true;
        longWaitingThread.start();
    }

    // sync results, filled on the worker thread and read when the sync has finished
    private ArrayList<ParameterHelper> syncResults;

    /**
     * Second stage: upload each list on the worker, then process the results on the finish
     * handler's thread.
     */
    private void syncLists(final ArrayList<ListContent> lists, final ArrayList<String> listNamesToBeSynced, final Activity activity, final ContentResolverHelper contentResolverHelper, final boolean manualSync, final boolean showProgress, final boolean getLatest) {
        // A progress dialog is shown only when asked for and when the activity exists and isn't
        // finishing. Otherwise it is null.
        final ProgressDialog progressDialog = (activity != null && !activity.isFinishing() && showProgress) ? ProgressDialog.show(activity, "", applicationUtility.getText(R.string.messageSyncListToServer), true) : null;
        // Built from the activity so that alert dialogs use an activity context. It is null when
        // no activity is given.
        final ApplicationUtility activityUtility = (activity != null) ? new ApplicationUtility(activity) : null;
        LongWaitingThread longWaitingThread = new LongWaitingThread(new OnRunListener() {
            @Override
            public void OnRun() {
                autoSyncStarted = true;
                // The result list is reused across syncs and cleared here so a new run doesn't
                // carry old entries.
                if (syncResults == null)
                    syncResults = new ArrayList<ParameterHelper>();
                else
                    syncResults.clear();

                for (String listName : listNamesToBeSynced) {
                    ParameterHelper parameterHelper = new ParameterHelper();
                    parameterHelper.listName = listName;
                    parameterHelper.listContent = getListContentForSyncing(listName, parameterHelper);

                    // Fills parameterHelper with the outcome, such as success, list id and
                    // message, which the finish stage reads.
                    contentResolverHelper.syncList(getUserId_2(), getPassword(), LIST_TYPE, parameterHelper, getLatest, lists, notificationUtility);

                    syncResults.add(parameterHelper);
                }
            }
        }, new OnFinishedListener() {
            @Override
            public void OnFinished() {
                try {
                    // Runs after OnRun has returned, so every result from the loop is present.
                    if (syncResults != null && syncResults.size() > 0) {
                        // Collects the non-empty messages of all lists, one per line, for a single
                        // alert at the end.
                        String displayMessage = "";
                        for (ParameterHelper parameterHelper : syncResults) {
                            if (parameterHelper.displayMessage != null && !parameterHelper.displayMessage.equalsIgnoreCase(""))
                                displayMessage += parameterHelper.displayMessage + "\n";

                            if (parameterHelper.isSuccess) {
                                // Reads the synced list's row back from the content provider by
                                // its id, to get the server content and its creator.
                                Cursor contentProviderCursor = context.getContentResolver().query(
                                        Uri.withAppendedPath(CONTENT_URI, UriHelper.URI_ID + "/" + parameterHelper.listId),
                                        null,
                                        "cache='true'",
                                        null,
                                        ""
                                );
                                if (contentProviderCursor.moveToFirst()) {
                                    String listContent = contentProviderCursor.getString(contentProviderCursor.getColumnIndex("serveroriginalxmlcontent"));
                                    String createdBy = contentProviderCursor.getString(contentProviderCursor.getColumnIndex("createdby"));
                                    setListContentFromSyncing(listContent, parameterHelper, createdBy);
                                    
                                    if (onListSyncedListener != null)
                                    	onListSyncedListener.onListSynced(parameterHelper.listName);
                                }

                                if (contentProviderCursor != null)
                                    contentProviderCursor.close();
                            }
                        }

                        if (onListsSyncedListener != null) {
                        	onListsSyncedListener.onListsSynced();
                        }
                        
                        // The combined message is shown only for manual syncs. Automatic syncs
                        // stay silent.
                        if (displayMessage != null && !displayMessage.equalsIgnoreCase("") && activity != null && manualSync && activityUtility != null) {
                            activityUtility.showAlertDialog(displayMessage);
                        }
                    }
                } catch (Exception e) {
                    // Any exception while processing the results ends up in one failure alert with
                    // the exception text, if an activity is available.
                    if (activity != null && activityUtility != null)
                        activityUtility.showAlertDialog(activityUtility.getText(R.string.messageFailToUploadList) + "\n\n" + e.getMessage());
                } finally {
                    // The finally block always dismisses the dialog, cancels the sync notification
                    // and clears the guard, so the next sync can start.
                    if (activity != null && !activity.isFinishing() && showProgress && progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    cancelSyncNotification();
                    autoSyncStarted = false;
                }

            }
        });
        longWaitingThread.start();
    }

    /**
     * Only the auto-sync key triggers an action: a manual sync with progress that doesn't fetch
     * the server's lists first.
     */
    public void chooseListsForAction(Activity activity, String key) {
        if (key.equalsIgnoreCase(Preferences.SELECTED_LISTS_FOR_AUTOSYNC)) {
            syncLists(activity, true, true, false);
        }
    }

    /**
     * Shows every list file, sorted, in a multi-choice dialog with the key's current selection
     * checked. Confirming saves the checked names, runs the key's action and notifies the
     * listener.
     */
    public void chooseListsFor(Activity activity, final String key, int titleResourceId) {
        ArrayList<String> files = DataHelper.getFiles();
        if (files == null || files.size() <= 0) return;
        // Natural string order, so upper-case names sort before lower-case ones.
        Collections.sort(files);

        ApplicationUtility activityUtility = new ApplicationUtility(activity);
        final CharSequence[] listNames = new CharSequence[files.size()];
        boolean[] checkedItems = new boolean[files.size()];

        ArrayList<String> selectedListNames = getSelectedListNames(key);
        for (int i = 0; i < files.size(); i++) {
            listNames[i] = files.get(i);

            // A file is pre-checked when a stored name matches it without regard to case. Files
            // with no match keep the array's default of false.
            if (selectedListNames != null && selectedListNames.size() > 0) {
                for (String listName : selectedListNames) {
                    if (files.get(i).equalsIgnoreCase(listName)) {
                        checkedItems[i] = true;
                        break;
                    }
                }
            } else {
                checkedItems[i] = false;
            }
        }

        activityUtility.showMultiChoiceListDialog(titleResourceId, listNames, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
        // Checkbox changes are read only when the dialog is confirmed, so nothing happens per
        // click.
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Reads the checked state from the dialog's ListView, whose rows follow the order
                // of listNames.
                ListView list = ((AlertDialog) dialog).getListView();
                ArrayList<String> selectedListNames = new ArrayList<String>();
                for (int i = 0; i < list.getCount(); i++) {
                    if (list.isItemChecked(i)) {
                        if (!selectedListNames.contains(listNames[i]))
                            selectedListNames.add(listNames[i].toString());
                    }
                }
                updateSelectedListNames(key, selectedListNames);

                chooseListsForAction(activity, key);
                
                if (onListSelectedListener != null) {
                	onListSelectedListener.onListSelected();
                }
            }
        });
    }

    public void backupLists(final Activity activity) {
        final ApplicationUtility activityUtility = new ApplicationUtility(activity);
        if (!activityUtility.checkPermissionForStorage(activity))
            return;
        activityUtility.showAlertDialog(
                activityUtility.getText(R.string.labelBackup) + " -> " + activityUtility.getText(R.string.labelLocalStorage),
                DataHelper.BACKUP_FULLPATH,
                activityUtility.getText(R.string.labelBackup),
                activityUtility.getText(R.string.labelSelectFolder),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The folder name gets a timestamp, so each backup goes into a new folder.
                        String dateFormat = DateTime.format(DateTime.DateTimeFormatType.DateTimeFolderName, DateTime.now());
                        final String backupDestination = DataHelper.BACKUP_FULLPATH
                                + File.separator
                                + activityUtility.getText(R.string.path) + "-" + dateFormat;
                        // copyDirectory returns a non-empty string on failure, and that text is
                        // shown in the alert.
                        final String result = fileUtility.copyDirectory(DataHelper.FULLPATH, backupDestination);
                        if (result != null && !result.isEmpty()) {
                            activityUtility.showAlertDialog(activityUtility.getText(R.string.messageBackupFailed) + "\n" + result);
                        } else {
                            activityUtility.showBasicToast(Toast.LENGTH_LONG, activityUtility.getText(R.string.messageBackupComplete) + "\n" + backupDestination);
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(activity, BackupRestoreFileBrowser.class);
                        intent.putExtra("isBackup", true);
                        // Started from the Application context, which isn't an activity, so a new
                        // task is needed.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
        );
    }

    /**
     * Opens the file browser in restore mode. The result goes back to the given activity under
     * request code RESTORE.
     */
    public void restoreLists(final Activity activity) {
        if (!applicationUtility.checkPermissionForStorage(activity))
            return;

        Intent intent = new Intent(activity, BackupRestoreFileBrowser.class);
        intent.putExtra("isBackup", false);
        activity.startActivityForResult(intent, RESTORE);
    }
    
    /**
     * On newer platforms the activity must be an AppCompatActivity. The up arrow and the home icon
     * are shown as alternatives.
     */
    public void setDisplayTitleAndIcon(Activity activity, String title, String subTitle, int iconResId, boolean displayHomeAsUp) {
        if (ApplicationUtility.isAndroidIceCreamAndAbove()) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(displayHomeAsUp);
                actionBar.setDisplayShowHomeEnabled(!displayHomeAsUp);
                actionBar.setIcon(iconResId);
                actionBar.setTitle(title);
                actionBar.setSubtitle(subTitle);
            }
        } else {
            // Older platforms join the two into one title: "Lists" and "Work" give "Lists - Work",
            // and an empty subtitle leaves just "Lists".
            activity.setTitle(title + (!subTitle.isEmpty() ? " - " : "") + subTitle);
        }
    }
}
