package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.db.HistoryHelper;
import jp.co.velralio.tamago.clicker.controller.rvs.RVSConnection;
import jp.co.velralio.tamago.clicker.controller.rvs.RVSConnectionDelegate;
import jp.co.velralio.tamago.clicker.controller.rvs.RVSConnectionImpl;
import jp.co.velralio.tamago.clicker.controller.urlscheme.UrlSchemeManager;
import jp.co.velralio.tamago.clicker.model.Campaign;
import jp.co.velralio.tamago.clicker.model.History;
import jp.co.velralio.tamago.clicker.model.RVSInfo;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.Scanner;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;
import jp.co.velralio.tamago.clicker.view.custom.BmpImageView;
import jp.co.velralio.tamago.clicker.view.custom.HotspotView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVibrator;

/** The scan tab's job: a printed page photographed, recognised by the server and shown with its hotspots and links. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {

    private static final Path PAGE1 = Paths.get("stubs/server/data/clickerdemo/page1.png");

    @Test
    public void registeredPageIsRecognisedAndShownWithItsHotspotsAndLinks() throws Exception {
        ClickerRun.server();
        PageDisplayActivity page = Scanner.scan(new ClickerRun(), PAGE1);

        View screen = page.getWindow().getDecorView();
        assertNotNull(views(screen, BmpImageView.class).get(0).getBitmap());
        assertEquals(2, views(screen, HotspotView.class).size());
        // the title bar (document name), then the link bars of the hotspot the page centres on
        assertEquals(List.of("Back", "demo", "Web page", "PDF leaflet", "Shop", "Short link", "Audio", "Video"),
                ClickerRun.texts(screen));
        // success signal (sounds are off by default) and the history entry
        ShadowVibrator vibrator = Shadow.extract(page.getSystemService(Context.VIBRATOR_SERVICE));
        assertEquals(400, vibrator.getMilliseconds());
        List<History> history = HistoryHelper.getAllHistoryItems(page);
        assertEquals(1, history.size());
        assertEquals(page.getIntent().getIntExtra("dbPageId", -1), history.get(0).getPageId());

        // the one-argument form of a recognition sends the image under the device ID too
        List<String> failures = new ArrayList<>();
        new RVSConnectionImpl(new RVSConnectionDelegate() {
            @Override
            public void connectionDidSucceed(Object response, Campaign campaign, RVSInfo rvs) {
            }

            @Override
            public void connectionDidFail(Exception error) {
                failures.add(error.getMessage());
            }
        }, UrlSchemeManager.getInstance().getRVSUrl(), page).recognizeImage(Files.readAllBytes(PAGE1));
        // the server is reached; it wants the app's name, which only the longer forms send
        assertEquals(List.of(RVSConnection.EXC_SDK_APPNAME_INCORRECT_ERROR), failures);
    }

    /** The shown views of that class under {@code view}, in layout order. */
    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (type.isInstance(view)) {
                found.add(type.cast(view));
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    found.addAll(views(((ViewGroup) view).getChildAt(i), type));
                }
            }
        }
        return found;
    }
}
