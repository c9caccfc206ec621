package jp.co.velralio.tamago.clicker.controller.rvs;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.controller.rvs.servercheck.RVSLogCaptureZipStatus;
import jp.co.velralio.tamago.clicker.controller.util.app.AppLog;
import jp.co.velralio.tamago.clicker.controller.util.resource.ExternalDataUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.CustomizableSettingsUtils;

/**
 * Singleton for the RVS log capture mode.
 * <p/>
 * While the mode is on, AppLog writes the files of each recognition (query image, request body,
 * raw response and log.txt) into a timestamped folder of the app's external storage folder. The
 * mode is kept in memory only. The captured files can be zipped and sent by mail to the support
 * address.
 */
public class RVSLogCaptureManager {

    private static final String TAG = RVSLogCaptureManager.class.getSimpleName();

    private static final String ZIP_MIME_TYPE = "application/zip";

    /**
     * Passcodes entered on the settings screen.
     */
    public enum RVSLogCaptureManagerPasscodeType {
        /**
         * Turns the log capture mode on or off.
         */
        ModePasscode,
        /**
         * Zips the captured logs and sends them by mail.
         */
        SendPasscode
    }

    private static RVSLogCaptureManager sInstance;

    private volatile boolean isLogCaptureModeEnabled = false;

    /**
     * Zip file made by the last successful zipLogFiles.
     */
    private File zipFile;

    private RVSLogCaptureManager() {
    }

    public static synchronized RVSLogCaptureManager sharedInstance() {
        if (sInstance == null) {
            sInstance = new RVSLogCaptureManager();
        }
        return sInstance;
    }

    public boolean isLogCaptureModeEnabled() {
        return isLogCaptureModeEnabled;
    }

    public void setLogCapturemode(boolean enabled) {
        isLogCaptureModeEnabled = enabled;
    }

    /**
     * Returns the passcode of the given type from the settings file ("LogCaptureModePasscode",
     * "LogSendPasscode"). The default is used when the setting is missing or longer than the
     * passcode input allows.
     *
     * @param context context for the settings file
     * @param type    passcode type
     * @return the passcode
     */
    public String getLogCaptureModePasscode(Context context, RVSLogCaptureManagerPasscodeType type) {
        String key;
        String defaultPasscode;
        if (type == RVSLogCaptureManagerPasscodeType.SendPasscode) {
            key = AppConstants.KEY_SETTINGS_LOG_SEND_PASSCODE;
            defaultPasscode = AppConstants.DEFAULT_LOG_SEND_PASSCODE;
        } else {
            key = AppConstants.KEY_SETTINGS_LOG_CAPTURE_MODE_PASSCODE;
            defaultPasscode = AppConstants.DEFAULT_LOG_CAPTURE_MODE_PASSCODE;
        }

        String settings = (String) ResourceUtils.readRawResource(context, "zclicker_settings");
        String passcode = CustomizableSettingsUtils.getCustomizableString(settings, key, defaultPasscode).trim();

        if (passcode.length() > AppConstants.RVS_LOG_PASSCODE_MAX_LENGTH) {
            passcode = defaultPasscode;
        }
        return passcode;
    }

    /**
     * Zips the captured log files (the files of AppLog's log folders) into
     * "RVSLogs_[MMddyykkmmss].zip" in the app's external storage folder.
     *
     * @param context context for the storage folder
     * @return SUCCESS, NO_LOGS when there is no captured file, or FAIL
     */
    public RVSLogCaptureZipStatus zipLogFiles(Context context) {
        zipFile = null;

        String basePath = ExternalDataUtils.getAppExternalStorageDirectory(context);
        if (basePath == null) {
            return RVSLogCaptureZipStatus.FAIL;
        }

        // Each entry is the folder and the file, e.g. "20240131123456/log.txt".
        List<String> entryNames = new ArrayList<String>();
        List<File> entryFiles = new ArrayList<File>();
        File[] folders = new File(basePath).listFiles();
        if (folders != null) {
            for (File folder : folders) {
                if (!folder.isDirectory() || !AppLog.isLogFolder(folder.getName())) {
                    continue;
                }
                File[] files = folder.listFiles();
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    if (file.isFile() && AppLog.isLogFile(file.getName())) {
                        entryNames.add(folder.getName() + "/" + file.getName());
                        entryFiles.add(file);
                    }
                }
            }
        }

        if (entryFiles.isEmpty()) {
            return RVSLogCaptureZipStatus.NO_LOGS;
        }

        File file = new File(basePath, String.format(AppConstants.LOG_ZIP_FILENAME,
                DateFormat.format(AppConstants.LOG_ZIP_DATE_FORMAT, new Date()).toString()));
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(file, false));
            byte[] buffer = new byte[1024];
            for (int i = 0; i < entryFiles.size(); i++) {
                zos.putNextEntry(new ZipEntry(entryNames.get(i)));
                InputStream in = new FileInputStream(entryFiles.get(i));
                try {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        zos.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                zos.closeEntry();
            }
            zos.close();
            zos = null;
        } catch (IOException e) {
            e.getLocalizedMessage();
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException ex) {
                    ex.getLocalizedMessage();
                }
            }
            file.delete();
            return RVSLogCaptureZipStatus.FAIL;
        }

        zipFile = file;
        return RVSLogCaptureZipStatus.SUCCESS;
    }

    /**
     * Creates a send intent with the zip of the last zipLogFiles attached and the support address
     * (setting "ServerReportEmail") as recipient.
     *
     * @param context context for the file provider and the settings file
     * @return the intent, or null when there is no zip or it cannot be shared
     */
    public Intent createMailIntentForLogs(Context context) {
        if (context == null || zipFile == null) {
            return null;
        }

        return RVSErrorReporter.createMailIntent(context, zipFile, ZIP_MIME_TYPE,
                "zclicker_ids_lbl_log_capture_mail_subject");
    }
}
