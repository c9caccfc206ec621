/*
 * Collects diagnostic logs into per-session folders under the app's external storage directory,
 * and does so only while RVSLogCaptureManager reports capture mode enabled. initializeAppLog must
 * run first: it stores the context, creates the id-to-folder map and asks for old logs to be
 * cleared. begin maps a caller's folder id to a new folder named after the current time. log then
 * appends timestamped lines to that folder's log.txt, and addFile writes byte arrays beside it,
 * until end drops the mapping. isLogFile and isLogFolder let other code recognize these outputs.
 */
package jp.co.velralio.tamago.clicker.controller.util.app;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.tamago.clicker.controller.rvs.RVSLogCaptureManager;
import jp.co.velralio.tamago.clicker.controller.util.resource.ExternalDataUtils;

/** App Log Singleton class */
public class AppLog {
    private static final String TAG = AppLog.class.getSimpleName();
    /**
     * Date format for folder name
     * */
    public static final String FOLDER_DATE_FORMAT = "yyyyMMddkkmmss";
    /**
     * folder name format
     * */
    public static final String FOLDER_NAME_FORMAT = "%s";

    private static final String LOG_DATE_FORMAT = "[yyyy-MM-dd kk:mm:ss]";
    private static final String LOG_MSG_FORMAT = "%s %s\r\n";

    private Context context;
    /**
     * Maps each caller-supplied folder id to its timestamp folder name; an id is active exactly
     * while it has an entry here.
     */
    private Map<String,String> logMap;

    /**
     * Returns singleton class instance
     * */
    public static AppLog getInstance() {
        // The instance is created lazily, but it is unusable until initializeAppLog has set
        // context and logMap.
        if (_instance == null) {
            _instance = new AppLog();
        }
        return _instance;
    }

    private static AppLog _instance = null;

    private AppLog() {
    }

    /**
     * Init method
     * */
    public void initializeAppLog(Context context) {
        this.context = context;
        logMap = new HashMap<>();
        clearLogFiles(context);
    }

    /**
     * Begin the log 
     * */
    public void begin(String folderId) {
        if (!RVSLogCaptureManager.sharedInstance().isLogCaptureModeEnabled()) {
            return;
        }
        // A second begin for an id that is still active is ignored, so the id keeps its first
        // folder.
        if (folderId == null || folderId.isEmpty() || logMap.containsKey(folderId)) {
            return;
        }

        // Names have one-second resolution, so two ids begun in the same second share one folder
        // and one log.txt.
        String dateFolder = String.format(FOLDER_NAME_FORMAT,
                DateFormat.format(FOLDER_DATE_FORMAT, new Date()).toString());
        // The id is registered only if the folder exists, so a failed creation makes later log and
        // addFile calls for it do nothing.
        if (createFolder(dateFolder)) {
            logMap.put(folderId, dateFolder);
        }
    }

    /**
     * End Log
     * */
    public void end(String folderId) {
        if (!RVSLogCaptureManager.sharedInstance().isLogCaptureModeEnabled()) {
            return;
        }
        if (folderId == null || folderId.isEmpty() || !logMap.containsKey(folderId)) {
            return;
        }
        logMap.remove(folderId);
    }

    /**
     * Writes log by format
     * */
    public void log(String folderId, String format, Object... args) {
        if (!RVSLogCaptureManager.sharedInstance().isLogCaptureModeEnabled()) {
            return;
        }
        if (folderId == null || folderId.isEmpty() || !logMap.containsKey(folderId)) {
            return;
        }
        String dateFolder = logMap.get(folderId);
        String basePath = ExternalDataUtils.getAppExternalStorageDirectory(context);
        String fullPath = basePath + "/" + dateFolder;
        File file = new File(fullPath, "log.txt");

        // Opening in append mode adds to log.txt; each call opens and closes the file, so entries
        // from separate calls accumulate.
        try (Writer outputLiteral = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(file, true), "UTF8"))) {
            String line = String.format(format, args);
            // Each entry becomes a bracketed timestamp, a space, the formatted text and a CRLF
            // line ending.
            String logMsg = String.format(LOG_MSG_FORMAT,
                    DateFormat.format(LOG_DATE_FORMAT, new Date()), line);
            outputLiteral.append(logMsg);
        } catch (FileNotFoundException e) {
            e.getLocalizedMessage();
        } catch (IOException e) {
            e.getLocalizedMessage();
        }
    }

    /**
     * Add file
     * */
    public void addFile(String folderId, String fileName, byte[] byteArray) {
        if (!RVSLogCaptureManager.sharedInstance().isLogCaptureModeEnabled()) {
            return;
        }
        if (folderId == null || folderId.isEmpty() || !logMap.containsKey(folderId)) {
            return;
        }
        String dateFolder = logMap.get(folderId);

        if (byteArray == null || fileName == null || fileName.isEmpty()) {
            return;
        }

        // Rejects names without a non-empty base and extension before building the path.
        if (!isValidFileName(fileName)) {
            return;
        }
        String basePath = ExternalDataUtils.getAppExternalStorageDirectory(context);
        String fullPath = basePath + "/" + dateFolder;
        File file = new File(fullPath, fileName);

        // Opening with append false replaces any existing file of the same name.
        try (FileOutputStream fos = new FileOutputStream(file, false)) {
            fos.write(byteArray);
        } catch (FileNotFoundException e) {
            e.getLocalizedMessage();
        } catch (IOException e) {
            e.getLocalizedMessage();
        }
    }

    private boolean createFolder(String folderName) {
        File folder = new File(ExternalDataUtils.getAppExternalStorageDirectory(context));
        // mkdirs returns false when the directory already exists, so the isDirectory check lets an
        // existing folder pass.
        if (!folder.mkdirs() && !folder.isDirectory()) {
            return false;
        }
        boolean ret = false;
        folder = new File(folder, folderName);
        if (folder.mkdirs() || folder.isDirectory()) {
            ret = true;
        }
        return ret;
    }

    /**
     *  File name validator if name contains extension
     * */
    private boolean isValidFileName(String fileName) {
        // Splits only at the last dot: "log.txt" gives ["log","txt"] and "a.b.c" gives
        // ["a.b","c"]. "noext" and "name." give one piece, and ".hidden" gives an empty base, so
        // all three fail.
        String[] str = fileName.split("\\.(?=[^\\.]+$)");
        if (str.length != 2) {
            return false;
        }
        if (str[0].isEmpty() || str[1].isEmpty())
        {
            return false;
        }
        return true;
    }

    /**
     * files for logs:
     * queryimage.jpeg
     * requestbody.data
     * rawresponse.data
     * log.txt
     * */
    public static boolean isLogFile(String fileName) {
        return fileName.equals("queryimage.jpeg")
                || fileName.equals("requestbody.data")
                || fileName.equals("rawresponse.data")
                || fileName.equals("log.txt");
    }

    /**
     * Verify if it is a log folder
     * */
    public static boolean isLogFolder(String folderName) {
        boolean ret = false;
        SimpleDateFormat formatter = new SimpleDateFormat(FOLDER_DATE_FORMAT);
        try {
            // The name counts as a log folder whenever parsing against the folder pattern raises
            // no ParseException.
            formatter.parse(folderName);
            ret = true;
        } catch (ParseException e) {
            ret = false;
        }
        return ret;
    }

    public static void clearLogFiles(Context context) {
        // With a null context no clearing is requested.
        if (context == null) {
            return;
        }

        new DeleteLogFileTask().execute(context);
    }

}
