/*
 * Works out where the app keeps its XML list files and offers helpers to list, find, read and
 * name-check them and to test free space. The constructor fills the static paths PATH, FULLPATH
 * and BACKUP_FULLPATH. The static getFiles methods and other classes read these paths, so a
 * DataHelper must be built first. Listing, duplicate checks and lookups all go through getFiles on
 * FULLPATH.
 */
package com.solsazo.common;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class DataHelper {
    public static String PATH;
    public static String FULLPATH;
    public static String BACKUP_FULLPATH;

    protected final File root;
    protected final File backupRoot = Environment.getExternalStorageDirectory();
    protected OnListSavedListener onListSavedListener = null;
    protected ApplicationUtility applicationUtility;

    public DataHelper(Context context) {
        applicationUtility = new ApplicationUtility(context);
        // getExternalFilesDir returns null when storage is unavailable; the static paths then keep
        // whatever values they had before.
        root = context.getExternalFilesDir(null);

        if (root == null) {
            if (context instanceof Activity) {
                applicationUtility.showAlertDialog(R.string.messageFailToSaveList);
                ((Activity) context).finish();
            }
            return;
        }

        PATH = context.getString(R.string.path);
        // For example, root "/a/files" and a path string of "Lists" give "/a/files/Lists/"; an
        // external storage path of "/sd" gives a BACKUP_FULLPATH of "/sd/Lists/Backup/".
        FULLPATH = root.getPath() + File.separator + PATH + File.separator;
        BACKUP_FULLPATH = backupRoot.getPath() + File.separator + PATH + File.separator + "Backup" + File.separator;
    }

    public void setOnListSavedListener(OnListSavedListener listener) {
        onListSavedListener = listener;
    }

    public static ArrayList<String> getFiles() {
        return getFiles(FULLPATH);
    }

    /**
     * Returns null when the folder cannot be listed. Names starting with "system_" are skipped,
     * and each name is cut at its last dot, so "a.b.xml" gives "a.b".
     */
    public static ArrayList<String> getFiles(String folder) {
        File[] fileList = new File(folder).listFiles();
        ArrayList<String> list = null;

        if (fileList != null) {
            list = new ArrayList<String>();
            for (int i = 0; i < fileList.length; i++) {
                String fileName = fileList[i].getName();
                // The test uses contains, not endsWith, and the name is cut at its last dot, so
                // "a.xml.bak" is listed as "a.xml".
                if (!fileName.startsWith("system_") && fileName.length() > 0 && fileName.contains(".xml"))
                    list.add(fileName.substring(0, fileName.lastIndexOf('.')));
            }
        }

        return list;
    }

    public String getFileLastModified(String listName) {
        // Resolves against root and not FULLPATH, using listName exactly as given; returns "" when
        // the file does not exist.
        File file = new File(root.getPath() + File.separator + listName);

        if (file.exists()) {
            DateTime lastModified = new DateTime(file.lastModified());
            return DateTime.format(DateTime.DateTimeFormatType.LongDateTime, lastModified);
        }

        return "";
    }

    /**
     * Adds ".xml" and a trailing separator if they are missing, so ("/d", "x") reads "/d/x.xml".
     * Lines are joined without line breaks, and any exception returns whatever was read so far,
     * possibly "".
     */
    protected String readContentFromFile(String folder, String filename) {
        if (!filename.endsWith(".xml"))
            filename = filename + ".xml";

        if (!folder.endsWith(File.separator))
            folder = folder + File.separator;

        StringBuilder text = new StringBuilder();

        try {
            File path = new File(folder + filename);

            // Read text from file
            FileInputStream fis = new FileInputStream(path);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);

            String line;
            while ((line = br.readLine()) != null)
                text.append(line);

            br.close();
        }
        catch (Exception e) {
        }

        return text.toString();
    }

    public boolean checkFileName(String title) {
        // check title
        Pattern unsafeChars = Pattern.compile("[*?\\\\/^.:<>\\\"|]");
        if (title.trim().equals("")) {
            applicationUtility.showAlertDialog(applicationUtility.getText(R.string.messageMissingListName));
            return false;
        }
        else if (unsafeChars.matcher(title).find()) {
            applicationUtility.showAlertDialog(applicationUtility.getText(R.string.messageSpecialCharacterInListName));
            return false;
        }
        else if (findFileName(title) >= 0) {
            applicationUtility.showAlertDialog(applicationUtility.getText(R.string.messageDuplicateListName));
            return false;
        }

        return true;
    }

    /**
     * Exact, case-sensitive match; the index follows the unsorted listFiles order, and -1 means no
     * match or an unreadable folder.
     */
    public int findFileName(String title) {
        ArrayList<String> files = getFiles();

        if (files != null && files.size() > 0) {
            for (int i = 0; i < files.size(); i++)
                if (files.get(i).equals(title))
                    return i;
        }

        return -1;
    }

    public int findFileNameIgnoreCase(String title) {
        ArrayList<String> files = getFiles();

        if (files != null && files.size() > 0) {
            for (int i = 0; i < files.size(); i++)
                if (files.get(i).equalsIgnoreCase(title))
                    return i;
        }

        return -1;
    }

    public long getExternalStorageAvailableSpace() {
        StatFs statFs = new StatFs(root.getPath());
        // The cast makes the multiplication happen in long; 4096 bytes times 1,000,000 blocks
        // would overflow int.
        return (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
    }

    public boolean checkAvailableSpace(String content) {
        // Compares the character count against free bytes while keeping a 1000-byte margin.
        if (content.length() < getExternalStorageAvailableSpace() - 1000L)
            return true;
        else {
            applicationUtility.showAlertDialog(R.string.messageFailToSaveListNoSpace);
            return false;
        }
    }
}
