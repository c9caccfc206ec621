package jp.co.velralio.tamago.clicker.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Provider used for managing file Uri's
 */
public class ClickerSDKFileProvider extends FileProvider {
    private static final String TAG = "ClickerSDKFileProvider";

    /**
     * Creates an Intent and specifies the file mime type used for file opening
     * @param context The hostApp context
     * @param file The file to open
     * @param mimeType The mime type of the file
     * @return the Intent which can be used startActivity or startService or sendBroadcast, or null
     */
    public static Intent createIntentForExternalApp(Context context, File file, String mimeType) {

        //Make sure the file is valid
        if ((context == null) || (file == null || (!file.exists())) || (mimeType == null) || (mimeType.isEmpty())) {
            return null;
        }

        Intent intent = null;
        try {
            //Get the current file Uri
            Uri fileUri = getUriForFile(context,
                    String.format("%s.%s", context.getApplicationContext().getPackageName(), TAG),
                    file);

            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, mimeType);
            // This grants the receiving app read access to the content URI. setFlags replaces any
            // earlier flags.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        } catch (IllegalArgumentException ex) {
            String errorMsg = String.format("failed to create Uri for file:%s", file.getName());
            Log.e(TAG, errorMsg, ex);
        }
        // Null when getUriForFile threw.
        return intent;
    }

    /**
     * Creates an Intent and specifies the file mime type used for file sharing
     * @param context The hostApp context
     * @param file The file to share
     * @param mimeType The mime type of the file
     * @return the Intent which can be used startActivity or startService or sendBroadcast, or null
     */
    public static Intent createShareIntentForExternalApp(Context context, File file, String mimeType) {

        //Make sure the file is valid
        if ((context == null) || (file == null || (!file.exists())) || (mimeType == null) || (mimeType.isEmpty())) {
            return null;
        }

        Intent intent = null;
        try {
            //Get the current file Uri
            Uri fileUri = getUriForFile(context,
                    String.format("%s.%s", context.getApplicationContext().getPackageName(), TAG),
                    file);

            intent = new Intent(Intent.ACTION_SEND);
            // For sharing, the URI goes in EXTRA_STREAM and only the type is set. The open variant
            // uses setDataAndType instead.
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            intent.setType(mimeType);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        } catch (IllegalArgumentException ex) {
            String errorMsg = String.format("failed to create Uri for file:%s", file.getName());
            Log.e(TAG, errorMsg, ex);
        }
        return intent;
    }
}
