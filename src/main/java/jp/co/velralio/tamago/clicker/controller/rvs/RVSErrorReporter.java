package jp.co.velralio.tamago.clicker.controller.rvs;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.controller.util.resource.ExternalDataUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.security.CryptoUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.CustomizableSettingsUtils;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDKFileProvider;

import org.json.JSONObject;

/**
 * Singleton that collects the facts of the last RVS request (see RVSErrorReportInfo), writes them
 * as an encrypted report file and creates the mail intent that sends it to the support address.
 * <p/>
 * Facts are put from the recognition thread and the UI thread, so access is synchronized.
 */
public class RVSErrorReporter {

    private static final String TAG = RVSErrorReporter.class.getSimpleName();

    private static final String REPORT_FILE_PREFIX = "RVSErrorReport_";
    private static final String REPORT_FILE_FORMAT = REPORT_FILE_PREFIX + "%s.dat";
    private static final String REPORT_DATE_FORMAT = "yyyyMMddkkmmss";
    private static final String REPORT_MIME_TYPE = "application/octet-stream";

    private static RVSErrorReporter sInstance;

    private Context context;

    private final Map<RVSErrorReportInfo, String> reportInfo =
            new EnumMap<RVSErrorReportInfo, String>(RVSErrorReportInfo.class);

    private File reportFile;

    private RVSErrorReporter() {
    }

    /**
     * Returns the single instance; the application context of the first non-null context is kept.
     */
    public static synchronized RVSErrorReporter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RVSErrorReporter();
        }
        if (sInstance.context == null && context != null) {
            sInstance.context = context.getApplicationContext();
        }
        return sInstance;
    }

    /**
     * Stores a fact of the current request, replacing an earlier value of the same key.
     *
     * @return this reporter, so calls can be chained
     */
    public synchronized RVSErrorReporter putInfo(RVSErrorReportInfo key, String value) {
        reportInfo.put(key, value);
        return this;
    }

    /**
     * Forgets the facts of the previous request. Called before each recognition request.
     */
    public synchronized void clearInfo() {
        reportInfo.clear();
    }

    /**
     * Writes the collected facts, with the report time and the OS, as an encrypted report file in
     * the app's external storage folder. An earlier report is deleted first.
     *
     * @throws Exception if the report cannot be encrypted or written
     */
    public synchronized void createReportFromError() throws Exception {
        if (context == null) {
            throw new Exception("no context for the error report");
        }

        JSONObject report = new JSONObject();
        report.put("REPORT_TIME", DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
        report.put("OS_VERSION", Build.VERSION.RELEASE);
        report.put("DEVICE_MODEL", Build.MODEL);
        for (Map.Entry<RVSErrorReportInfo, String> entry : reportInfo.entrySet()) {
            report.put(entry.getKey().name(), entry.getValue());
        }

        byte[] data = CryptoUtils.encrypt(report.toString(), CryptoUtils.AlgoType.RVS_ERROR_REPORT);

        deleteReportFiles();
        if (!ExternalDataUtils.createAppExternalStorageDirectory(context)) {
            throw new IOException("cannot create the report folder");
        }
        File file = new File(ExternalDataUtils.getAppExternalStorageDirectory(context),
                String.format(REPORT_FILE_FORMAT,
                        DateFormat.format(REPORT_DATE_FORMAT, new Date()).toString()));
        FileOutputStream fos = new FileOutputStream(file, false);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
        reportFile = file;
    }

    /**
     * Creates a send intent with the last report attached and the support address
     * (setting "ServerReportEmail") as recipient.
     *
     * @return the intent, or null when no report exists or it cannot be shared
     */
    public synchronized Intent createMailIntentForReport() {
        if (context == null || reportFile == null) {
            return null;
        }

        return createMailIntent(context, reportFile, REPORT_MIME_TYPE, "zclicker_ids_lbl_rvs_error_report_mail_subject");
    }

    /**
     * An intent that shares the file with a mail app through the file provider, to the report address of the
     * settings and with the subject of the named string (if any); null when the file cannot be shared.
     */
    static Intent createMailIntent(Context context, File file, String mimeType, String subjectName) {
        Intent intent = ClickerSDKFileProvider.createShareIntentForExternalApp(context, file, mimeType);
        if (intent != null) {
            String settings = (String) ResourceUtils.readRawResource(context, "zclicker_settings");
            String email = CustomizableSettingsUtils.getCustomizableString(settings,
                    AppConstants.KEY_SETTINGS_SERVER_REPORT_EMAIL, AppConstants.DEFAULT_SERVER_REPORT_EMAIL);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});

            int subjectId = ResourceUtils.getResourceId(context, subjectName, ResourceType.STRING);
            if (subjectId != 0) {
                intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(subjectId));
            }
        }
        return intent;
    }

    /**
     * Deletes the report files and forgets the collected facts. Called when the app exits.
     */
    public synchronized void cleanupReports() {
        deleteReportFiles();
        reportFile = null;
        reportInfo.clear();
    }

    private void deleteReportFiles() {
        String dirPath = ExternalDataUtils.getAppExternalStorageDirectory(context);
        if (dirPath == null) {
            return;
        }
        File[] files = new File(dirPath).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isFile() && f.getName().startsWith(REPORT_FILE_PREFIX)) {
                f.delete();
            }
        }
    }
}
