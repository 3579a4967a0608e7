/*
 * Lets the user browse folders and then either back up the app's data folder into a new
 * timestamped folder under the shown directory, or restore by copying the shown directory into the
 * data folder. showDirectory fills two parallel lists, one of row labels and one of full paths,
 * and onListItemClick uses the row position to look up the path and descend into it. The mode
 * comes from the "isBackup" extra or from saved state. It decides whether plain files are listed
 * and which copy the action button runs. Each copy runs on a LongWaitingThread behind a progress
 * dialog and reports back through the shared error field.
 */
package com.solsazo.common;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * BackupRestoreFileBrowser, used by backup and restore
 */
public class BackupRestoreFileBrowser extends ListActivity {

    private List<String> items = null;
    /**
     * Written by the worker thread and read in the finished callback; null or empty means the copy
     * succeeded.
     */
    private String error;
    private String buttonLabel, backupLocation;
    private FileUtility fileUtility;
    private ProgressDialog dialogWaiting = null;
    /**
     * Full path for each row of items at the same index, so both lists must always be filled
     * together.
     */
    private List<String> pathes = null;
    /**
     * The "../" row is left out only when the shown path equals this exact string.
     */
    private String root = "/";
    private TextView myPath;
    private Button buttonBackupRestore, buttonCancel;
    private boolean isBackup;
    private ApplicationUtility applicationUtility;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        applicationUtility = new ApplicationUtility(this);

        if (ApplicationUtility.isAndroidHoneyCombAndAbove()) {
            super.onCreate(savedInstanceState);
            applicationUtility.setActivityTheme(this);
        }
        else {
            applicationUtility.setActivityTheme(this);
            super.onCreate(savedInstanceState);
        }

        setTitle(R.string.labelSelectFolder);
        setContentView(R.layout.file_browser);

        fileUtility = new FileUtility(BackupRestoreFileBrowser.this);

        // Saved state wins over the intent extras, so a recreated screen keeps its mode; with no
        // intent, the method returns before any views or listeners are set up.
        Bundle bundle = savedInstanceState;
        if (savedInstanceState == null) {
            if (getIntent() != null)
                bundle = getIntent().getExtras();
            else
                return;
        }

        isBackup = bundle.getBoolean("isBackup");

        buttonBackupRestore = (Button) findViewById(R.id.buttonBackup);
        buttonCancel = (Button) findViewById(R.id.buttonCancel);
        myPath = (TextView) findViewById(R.id.path);
        buttonLabel = isBackup ? applicationUtility.getText(R.string.labelBackup) : applicationUtility.getText(R.string.labelRestore);

        File backupFolder = new File(DataHelper.BACKUP_FULLPATH);
        // Browsing starts in the existing backup folder, otherwise at the external storage root.
        showDirectory((backupFolder.exists() ? backupFolder : Environment.getExternalStorageDirectory()).getPath());

        View.OnClickListener buttonBackupListener = new View.OnClickListener() {
            public void onClick(View v) {
                backupFiles();
            }
        };

        View.OnClickListener buttonRestoreListener = new View.OnClickListener() {
            public void onClick(View v) {
                restoreFiles();
            }
        };

        View.OnClickListener buttonCancelListener = new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        };

        // On Ice Cream Sandwich and above the buttons swap roles: the first cancels and the second
        // runs the backup or restore.
        if (ApplicationUtility.isAndroidIceCreamAndAbove()) {
            buttonBackupRestore.setText(R.string.labelCancel);
            buttonCancel.setText(buttonLabel);
            buttonBackupRestore.setOnClickListener(buttonCancelListener);
            buttonCancel.setOnClickListener(isBackup ? buttonBackupListener : buttonRestoreListener);
        }
        else {
            buttonBackupRestore.setText(buttonLabel);
            buttonBackupRestore.setOnClickListener(isBackup ? buttonBackupListener : buttonRestoreListener);
            buttonCancel.setOnClickListener(buttonCancelListener);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate through savedInstanceState when the activity is recreated.
        outState.putBoolean("isBackup", isBackup);
        super.onSaveInstanceState(outState);
    }

    private void showDirectory(String dirPath) {
        myPath.setText(dirPath);
        items = new ArrayList<String>();
        pathes = new ArrayList<String>();
        File f = new File(dirPath);

        // listFiles gives null for an unreadable path or a non-folder, and then only the "../" row
        // is shown.
        File[] files = f.listFiles();
        if (!dirPath.equals(root)) {
            items.add("../");
            // For example "/sdcard/Lists" adds "/sdcard" as the target of "../".
            pathes.add(f.getParent());
        }

        // The folder entries are sorted once, by name ignoring case, before both lists are filled,
        // so pathes and items line up by position; "../" stays first.
        final StringCompareIgnoreCase stringCompareIgnoreCase = new StringCompareIgnoreCase();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File lhs, File rhs) {
                    return stringCompareIgnoreCase.compare(lhs.getName(), rhs.getName());
                }
            });
            for (int i = 0; i < files.length; i++) {
                File file = files[i];

                // Backup shows only folders, since the backup is always written into a folder.
                if (file.isDirectory()) {
                    pathes.add(file.getPath());
                    items.add(file.getName() + "/");
                }
                else if (!isBackup) {
                    // restore lists files as well as folders
                    pathes.add(file.getPath());
                    items.add(file.getName());
                }
            }
        }

        ArrayAdapter<String> fileList = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items);
        setListAdapter(fileList);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position matches pathes because showDirectory adds to pathes and items in the same
        // order.
        File file = new File(pathes.get(position));

        // Taps on files or unreadable folders do nothing; restore always copies the folder that is
        // currently shown, not a tapped file.
        if (file.isDirectory())
            if (file.canRead())
                showDirectory(pathes.get(position));

    }

    private void backupFiles() {
        // The target is the shown folder plus the R.string.path text, a dash and the current time
        // in folder-name format, so each backup gets a new folder.
        backupLocation = myPath.getText() + File.separator + applicationUtility.getText(R.string.path) + "-"
                + DateTime.format(DateTime.DateTimeFormatType.DateTimeFolderName, DateTime.now());

        dialogWaiting = ProgressDialog.show(BackupRestoreFileBrowser.this, applicationUtility.getText(R.string.labelBackup), applicationUtility
                .getText(R.string.messagePleaseWait), true);

        // On success a toast shows the location and the screen closes; on failure an alert shows
        // the error and the user stays on the browser.
        new LongWaitingThread(new OnRunListener() {
            @Override
            public void OnRun() {
                // copyDirectory returns null or empty on success.
                error = fileUtility.copyDirectory(DataHelper.FULLPATH, backupLocation);
            }
        }, new OnFinishedListener() {
            @Override
            public void OnFinished() {
                dialogWaiting.dismiss();

                if (error == null || error.isEmpty()) {
                    applicationUtility.showBasicToast(Toast.LENGTH_LONG, applicationUtility.getText(R.string.messageBackupComplete) + "\n"
                            + backupLocation);
                    finish();
                }
                else {
                    applicationUtility.showAlertDialog(applicationUtility.getText(R.string.messageBackupFailed) + "\n" + error);
                }
            }
        }).start();
    }

    private void restoreFiles() {
        // The copy starts only when the confirmation dialog calls this listener, because a restore
        // writes into DataHelper.FULLPATH.
        applicationUtility.showConfirmationDialog(R.string.labelRestore, R.string.messageRestorePrompt, ApplicationUtility.DialogButtonType.YesNo,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogWaiting = ProgressDialog.show(BackupRestoreFileBrowser.this, applicationUtility.getText(R.string.labelRestore),
                                applicationUtility.getText(R.string.messagePleaseWait), true);

                        new LongWaitingThread(new OnRunListener() {
                            @Override
                            public void OnRun() {
                                // The source is whatever folder myPath shows when the worker
                                // thread runs.
                                error = fileUtility.copyDirectory(myPath.getText().toString(), DataHelper.FULLPATH);
                            }
                        }, new OnFinishedListener() {
                            @Override
                            public void OnFinished() {
                                dialogWaiting.dismiss();

                                if (error == null || error.isEmpty()) {
                                    applicationUtility.showBasicToast(Toast.LENGTH_LONG, applicationUtility.getText(R.string.messageRestoreComplete));
                                    finish();
                                }
                                else {
                                    applicationUtility.showAlertDialog(applicationUtility.getText(R.string.messageRestoreFailed) + "\n" + error);
                                }
                            }
                        }).start();
                    }
                });
    }
}
