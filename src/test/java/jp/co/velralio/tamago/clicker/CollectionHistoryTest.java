package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.db.PageHelper;
import jp.co.velralio.tamago.clicker.model.History;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.CollectionScreens;
import jp.co.velralio.tamago.clicker.support.Scanner;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The collection's recent pages: two scanned pages listed newest first; one opens without a new scan, one is deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollectionHistoryTest {

    @Test
    public void recentPagesAreListedNewestFirstOpenedAndDeleted() {
        ClickerRun.server();
        ClickerRun run = new ClickerRun();
        int page1 = pageId(Scanner.scan(run, Paths.get("stubs/server/data/clickerdemo/page1.png")));
        int page2 = pageId(Scanner.scan(run, Paths.get("stubs/server/data/clickerdemo/page2.png")));

        Activity collection = CollectionScreens.open(run);
        List<View> recent = recentPages(collection);
        assertEquals(List.of(page2, page1), pageIds(recent));

        // the older page opens from the database, with its own links
        CollectionScreens.press(recent.get(1));
        run.follow(() -> run.isTop(PageDisplayActivity.class));
        PageDisplayActivity page = (PageDisplayActivity) run.top();
        assertEquals(page1, pageId(page));
        assertTrue(ClickerRun.texts(page.getWindow().getDecorView()).contains("Web page"));

        collection = CollectionScreens.open(run);
        // a long press on the older page deletes it from the list, and the page, used by nothing else, goes too
        CollectionScreens.longPress(recentPages(collection).get(1));
        Dialog confirm = Scanner.shownDialog();
        CollectionScreens.press(((AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE));
        assertEquals(List.of(page2), pageIds(recentPages(collection)));
        assertNull(PageHelper.getPage(collection, page1));
    }

    private static int pageId(Activity page) {
        return page.getIntent().getIntExtra("dbPageId", -1);
    }

    /** The shown pictures of the recent-pages strip, in order. */
    private static List<View> recentPages(Activity collection) {
        // the fragment's container and its strip have the same id
        ViewGroup container = (ViewGroup) ClickerRun.find(collection, "zclicker_lastClickLayout");
        ViewGroup strip = ((ViewGroup) container.getChildAt(0)).findViewById(ClickerRun.id("zclicker_lastClickLayout"));
        List<View> shown = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            View picture = strip.getChildAt(i).findViewById(ClickerRun.id("zclicker_lastClickContent"));
            if (picture.isShown()) {
                shown.add(picture);
            }
        }
        return shown;
    }

    private static List<Integer> pageIds(List<View> pictures) {
        List<Integer> ids = new ArrayList<>();
        for (View picture : pictures) {
            ids.add(((History) picture.getTag()).getPageId());
        }
        return ids;
    }
}
