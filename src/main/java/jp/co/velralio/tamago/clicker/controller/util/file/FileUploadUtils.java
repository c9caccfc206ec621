/*
 * Builds the chooser intent that a WebView file-upload request opens, optionally offering a camera
 * capture that writes to one fixed file in app external storage. createUploadFileIntent checks the
 * page's accept types to decide whether capture applies, gets a fresh empty file from
 * createImageFileToUpload, exposes it through a FileProvider content URI, and wraps the document
 * picker plus the capture intent in an ACTION_CHOOSER.
 */
package jp.co.velralio.tamago.clicker.controller.util.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.util.resource.ExternalDataUtils;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDKFileProvider;

public class FileUploadUtils {
    static final String TAG = FileUploadUtils.class.getSimpleName();

    /**
     * The name is fixed, so each capture replaces the previous file instead of adding new ones.
     */
    private static final String UPLOAD_FILENAME = "CapturedImage.jpg";

    /**
     * Bare extensions, matched against accept types once dots are removed, so ".png" becomes
     * "png".
     */
    public static final List<String> SUPPORTED_UPLOAD_FILE_EXT = Arrays.asList(
            "jpg", "jpeg", "jpe", "gif", "png", "bmp", "tiff", "tif", "ico"
    );

    /**
     * Returns null for a null context or on IOException.
     */
    public static File createImageFileToUpload(Context context) {
        if (context == null) {
            return null;
        }

        File imageFile = new File(ExternalDataUtils.getAppExternalStorageDirectory(context),
                UPLOAD_FILENAME);
        if (imageFile.exists()) {
            imageFile.delete();
        }
        try {
            // The directory must exist before createNewFile, which otherwise throws IOException.
            ExternalDataUtils.createAppExternalStorageDirectory(context);
            imageFile.createNewFile();
            return imageFile;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Intent createUploadFileIntent(Context context, WebChromeClient.FileChooserParams fileChooserParams, boolean isCamera) {
        // check capture
        boolean captureEnabled = false;
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        // Some pages pass one comma-joined string, so "image/png,.gif" is split into "image/png"
        // and ".gif".
        if (acceptTypes.length == 1 && acceptTypes[0].contains(",")) {
            acceptTypes = acceptTypes[0].split(",");
        }
        // Capture is enabled once any type matches, so [".pdf", ".jpg"] enables it on the second
        // entry.
        for (String acceptType : acceptTypes) {
            if (acceptType.contains("image/")
                    || acceptType.equals("*/*")
                    || acceptType.isEmpty()
                    || SUPPORTED_UPLOAD_FILE_EXT.contains(acceptType.replace(".", ""))) {
                captureEnabled = true;
                break;
            } else {
                captureEnabled = false;
            }
        }

        Intent intent = fileChooserParams.createIntent();
        // Overrides the type from createIntent so the picker lists all files whatever the accept
        // types.
        intent.setType("*/*");
        Intent captureIntent = null;
        if (captureEnabled && isCamera) {
            captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // A null result means no camera app, so no output URI is attached and the intent is
            // dropped below.
            if (captureIntent.resolveActivity(context.getPackageManager()) != null) {
                // Create the File where the photo should go
                File imageFile = createImageFileToUpload(context);
                if (imageFile == null) {
                    // A failed file creation aborts the whole method, so the caller gets no
                    // chooser at all.
                    return null;
                }
                // Hand the camera app a content:// URI from the SDK's FileProvider
                Uri imageUri = FileProvider.getUriForFile(context,
                        String.format("%s.%s", context.getPackageName(), ClickerSDKFileProvider.class.getSimpleName()),
                        imageFile);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            }
        }

        // Multiple intents are put inside the chooser. Without a camera app the capture intent has no
        // output URI, which the callers read, so it is left out.
        Intent[] intentArray = captureIntent != null && captureIntent.hasExtra(MediaStore.EXTRA_OUTPUT)
                ? new Intent[]{captureIntent} : new Intent[]{};

        // Create a chooser intent and return it.
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
        // Initial intents appear beside the picker, and an empty array leaves the picker alone.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        return chooserIntent;
    }

}
