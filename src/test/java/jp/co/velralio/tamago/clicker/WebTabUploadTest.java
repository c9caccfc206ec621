/*
 * Shows Home and calls its WebChromeClient as a file input would, passing a callback that stores
 * the Uri array it receives. nextStarted returns the chooser intent the app started. The test
 * answers it with receiveResult on the tabs activity, idles, and reads what reached the callback.
 * In the second round a camera app is registered with the package manager, so the chooser also
 * carries a capture intent whose output Uri points into the app's file provider. A result with no
 * data must then hand back that output Uri.
 */
package jp.co.velralio.tamago.clicker;

import static jp.co.velralio.tamago.clicker.support.TabScreens.nextStarted;
import static jp.co.velralio.tamago.clicker.support.TabScreens.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.TabScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A file input on a web tab's page opens a chooser (with the camera when a camera app is there) and hands the
 * picked file back to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebTabUploadTest {

    @Test
    public void fileInputGetsThePickedFile() {
        TabScreens screens = TabScreens.start();
        WebView homeView = webView(screens.showTab("home"));
        // A one-slot holder the lambda can assign; each answer to the callback replaces the
        // previous one.
        Uri[][] answer = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> answer[0] = uris;

        // True tells the WebView that the app is handling the chooser and will answer through the
        // callback.
        assertTrue(shadowOf(homeView).getWebChromeClient().onShowFileChooser(homeView, callback, imageInput()));
        Intent chooser = nextStarted();

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the GET_CONTENT intent from createIntent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The result comes back to the tabs activity with the picked Uri as its data; after idle
        // it should reach the callback as the array's only element.
        shadowOf((Activity) screens.tabs).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        ClickerRun.idle();
        assertEquals(picked, answer[0][0]);

        // with a camera app the chooser offers it too; a photo comes back without data, in the file it was given
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(ClickerRun.app().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The same callback is reused, so answer[0] now holds only this second round's result.
        assertTrue(shadowOf(homeView).getWebChromeClient().onShowFileChooser(homeView, callback, imageInput()));
        chooser = nextStarted();
        // The capture intent is the first of EXTRA_INITIAL_INTENTS, which the chooser lists
        // alongside its wrapped intent.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("jp.co.velralio.tamago.clicker.ClickerSDKFileProvider", photo.getAuthority());
        // A null data intent is the camera case: the photo was written to EXTRA_OUTPUT, so the app
        // must answer with the Uri it handed out.
        shadowOf((Activity) screens.tabs).receiveResult(chooser, Activity.RESULT_OK, null);
        ClickerRun.idle();
        assertEquals(photo, answer[0][0]);
    }

    /** What the WebView hands over for {@code <input type="file" accept="image/*">}. */
    private static WebChromeClient.FileChooserParams imageInput() {
        // Describes a single-file input that accepts images, with capture off and no title or
        // filename hint; createIntent builds the same GET_CONTENT intent asserted above.
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[] {"image/*"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
            }
        };
    }
}
