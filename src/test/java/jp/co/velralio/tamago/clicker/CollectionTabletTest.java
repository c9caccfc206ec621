/*
 * Runs the app on a large-screen configuration: a page is scanned, one link is bookmarked under
 * Work, and back on the main tabs the collection tab is pressed. Its tab content is the categories
 * activity, where pressing a category opens a grid of bookmarks, and a swipe and a delete empty
 * that grid.
 */
package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.view.View;
import android.view.ViewGroup;

import java.nio.file.Paths;
import java.util.List;

import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.CollectionScreens;
import jp.co.velralio.tamago.clicker.support.Scanner;
import jp.co.velralio.tamago.clicker.view.CategoriesActivity;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** On a tablet the collection has its own tab (no More menu), and a category's bookmarks show as a grid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "sw720dp-w720dp-h1200dp")
public class CollectionTabletTest {

    @Test
    public void collectionTabShowsTheCategoriesAndBookmarksAsAGrid() {
        ClickerRun.server();
        ClickerRun run = new ClickerRun();
        PageDisplayActivity page = Scanner.scan(run, Paths.get("stubs/server/data/clickerdemo/page1.png"));
        CollectionScreens.bookmark(page, "Web page", "Work");
        // Back from the page screen returns to the main tabs, which on this screen size carry a
        // collection tab.
        page.onBackPressed();
        run.follow(() -> run.isTop(MainTabsActivity.class));

        TabActivity tabs = (TabActivity) run.top();
        CollectionScreens.press(tabs.getTabWidget().findViewWithTag("collection"));
        // The tab host's current activity is the collection, found only after its tab was pressed.
        Activity collection = tabs.getCurrentActivity();
        assertTrue(collection instanceof CategoriesActivity);
        ViewGroup categories = (ViewGroup) ClickerRun.find(collection, "zclicker_categoriesGridView");
        assertEquals(List.of("Work", "(1)"), ClickerRun.texts(categories));

        CollectionScreens.press(categories.getChildAt(0));
        // On this screen size the bookmarks sit in zclicker_gridView rather than the list view
        // used on a phone.
        View grid = ClickerRun.find(collection, "zclicker_gridView");
        assertEquals(List.of("Web page"), ClickerRun.texts(grid));
        // a swipe shows the cell's delete button
        CollectionScreens.swipeLeft(CollectionScreens.row(grid, "Web page"));
        CollectionScreens.press(CollectionScreens.row(grid, "Web page").findViewById(ClickerRun.id("zclicker_deleteButton")));
        // With its only cell deleted, the empty label shows.
        assertTrue(ClickerRun.find(collection, "zclicker_emptyBookmarksLabel").isShown());
    }
}
