package jp.co.velralio.tamago.clicker.controller.util.app;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

import jp.co.velralio.tamago.clicker.controller.util.resource.ExternalDataUtils;

/**
 * Deletes the RVS capture logs in the background: the files of AppLog's log folders, the folders
 * themselves and the log zip files ("RVSLogs_*.zip").
 * <p/>
 * Only what was last modified before this task was created is deleted. AppLog.clearLogFiles is
 * followed at once by AppLog.begin on the calling thread, and the folder begun then must survive
 * this task.
 */
public class DeleteLogFileTask extends AsyncTask<Context, Void, Void> {

    private static final String LOG_ZIP_PREFIX = "RVSLogs_";

    private static final String LOG_ZIP_SUFFIX = ".zip";

    /**
     * Creation time, in whole seconds, since file times may have only that precision.
     */
    private final long createdSeconds = System.currentTimeMillis() / 1000L;

    @Override
    protected Void doInBackground(Context... params) {
        if (params == null || params.length == 0 || params[0] == null) {
            return null;
        }

        String basePath = ExternalDataUtils.getAppExternalStorageDirectory(params[0]);
        File[] entries = new File(basePath).listFiles();
        if (entries == null) {
            return null;
        }

        for (File entry : entries) {
            if (isNewerThanTask(entry)) {
                continue;
            }
            if (entry.isDirectory() && AppLog.isLogFolder(entry.getName())) {
                File[] files = entry.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile() && AppLog.isLogFile(file.getName())) {
                            file.delete();
                        }
                    }
                }
                // Removed only when empty, so a folder holding other files stays.
                entry.delete();
            } else if (entry.isFile() && entry.getName().startsWith(LOG_ZIP_PREFIX)
                    && entry.getName().endsWith(LOG_ZIP_SUFFIX)) {
                entry.delete();
            }
        }
        return null;
    }

    private boolean isNewerThanTask(File file) {
        return file.lastModified() / 1000L >= createdSeconds;
    }
}
