package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import jp.co.velralio.tamago.clicker.stubserver.StandInServer;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.CollectionScreens;
import jp.co.velralio.tamago.clicker.support.Scanner;
import jp.co.velralio.tamago.clicker.support.TabScreens;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A category's bookmarks on the collection screen: one opens, one moves to another category, one is deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollectionBookmarksTest {

    @Test
    public void bookmarkOpensMovesAndIsDeleted() {
        StandInServer server = ClickerRun.server();
        ClickerRun run = new ClickerRun();
        CollectionScreens.installBrowser();
        PageDisplayActivity page = Scanner.scan(run, Paths.get("stubs/server/data/clickerdemo/page1.png"));
        CollectionScreens.bookmark(page, "Web page", "Work");
        CollectionScreens.bookmark(page, "Shop", "Work");

        Activity collection = CollectionScreens.open(run);
        ViewGroup grid = (ViewGroup) ClickerRun.find(collection, "zclicker_categoriesGridView");
        // Work is the only category, so it is the grid's first child, and pressing it brings up
        // its bookmark list.
        CollectionScreens.press(grid.getChildAt(0));
        View list = ClickerRun.find(collection, "zclicker_listView");
        // Rows come in the order the bookmarks were made.
        assertEquals(List.of("Web page", "Shop"), ClickerRun.texts(list));

        // opens as on the page screen, in the app's browser; its link log names the collection as requester
        int logs = server.linkLogs().size();
        // The row's link area is what opens the link; the row's action and delete buttons are used
        // further down.
        CollectionScreens.press(CollectionScreens.row(list, "Web page").findViewById(ClickerRun.id("zclicker_linkLayout")));
        run.follow(() -> run.isTop(WebDisplayActivity.class));
        WebView web = TabScreens.webView(run.top());
        assertTrue(web.getUrl().startsWith("https://rvs.example/static/info.html?uid="));
        // Robolectric's WebView loads nothing, so the page's end is reported to the app's client
        // by hand; the new link log is then the entry at index logs.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        run.follow(() -> server.linkLogs().size() > logs);
        assertEquals("collection", ((Map<?, ?>) server.linkLogs().get(logs).get("log")).get("requester"));
        run.top().onBackPressed();
        // The collection screen lives inside the main tabs, so back from the browser lands there
        // with the same list still in place.
        run.follow(() -> run.isTop(MainTabsActivity.class));

        // Only Work existed until now, so filing Shop under Later also brings that category into
        // being.
        CollectionScreens.fileUnder(CollectionScreens.row(list, "Shop").findViewById(ClickerRun.id("zclicker_actionButton")),
                "Later");
        assertEquals(List.of("Web page"), ClickerRun.texts(list));

        // a swipe shows the row's delete button
        CollectionScreens.swipeLeft(CollectionScreens.row(list, "Web page"));
        CollectionScreens.press(CollectionScreens.row(list, "Web page").findViewById(ClickerRun.id("zclicker_deleteButton")));
        // With its last row gone, the list hides and the empty label takes its place.
        assertFalse(list.isShown());
        assertTrue(ClickerRun.find(collection, "zclicker_emptyBookmarksLabel").isShown());

        // back on the categories (once), the moved bookmark counts under its new category
        collection.onBackPressed();
        ClickerRun.idle();
        // Work drops to 0 after Shop moved away and Web page was deleted, while Later holds Shop.
        assertEquals(List.of("Work", "(0)", "Later", "(1)"),
                ClickerRun.texts(ClickerRun.find(collection, "zclicker_categoriesLayout")));
    }
}
