/*
 * Builds categories by bookmarking links from one scanned page, then works the collection screen's
 * category grid. A rename to a name in use is refused with an error dialog, a free name is taken,
 * and a delete goes through a confirmation. Each dialog step is reached through
 * Scanner.shownDialog, so the presses run in the order the app shows its dialogs.
 */
package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.nio.file.Paths;
import java.util.List;

import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.CollectionScreens;
import jp.co.velralio.tamago.clicker.support.Scanner;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Categories made while bookmarking, listed by the collection screen, renamed and deleted there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollectionCategoriesTest {

    @Test
    public void categoriesAreAddedRenamedAndDeleted() {
        ClickerRun.server();
        ClickerRun run = new ClickerRun();
        PageDisplayActivity page = Scanner.scan(run, Paths.get("stubs/server/data/clickerdemo/page1.png"));
        CollectionScreens.bookmark(page, "Web page", "Work");
        CollectionScreens.bookmark(page, "Shop", "Later");
        // a new name differing only by case picks the category there is
        CollectionScreens.bookmark(page, "Audio", "work");

        Activity collection = CollectionScreens.open(run);
        ViewGroup grid = (ViewGroup) ClickerRun.find(collection, "zclicker_categoriesGridView");
        // The grid's texts alternate name and count; Work counts 2 because Audio, bookmarked under
        // work, joined it.
        assertEquals(List.of("Work", "(2)", "Later", "(1)"), ClickerRun.texts(grid));

        // renaming to a name in use shows an error and changes nothing
        rename(grid.getChildAt(0), "Later");
        Dialog error = Scanner.shownDialog();
        // The error's OK only dismisses it, and the grid is read again to show that no name
        // changed.
        CollectionScreens.press(((AlertDialog) error).getButton(Dialog.BUTTON_POSITIVE));
        assertEquals(List.of("Work", "(2)", "Later", "(1)"), ClickerRun.texts(grid));

        rename(grid.getChildAt(0), "Office");
        assertEquals(List.of("Office", "(2)", "Later", "(1)"), ClickerRun.texts(grid));

        // Child 1 is Later, the second category; its menu dialog offers Delete, which asks for
        // confirmation before removing it.
        CollectionScreens.longPress(grid.getChildAt(1));
        CollectionScreens.press(Scanner.shownDialog().findViewById(ClickerRun.id("zclicker_deleteButton")));
        Dialog confirm = Scanner.shownDialog();
        CollectionScreens.press(((AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE));
        // Only Office is left, still with its 2 bookmarks.
        assertEquals(List.of("Office", "(2)"), ClickerRun.texts(grid));
    }

    /** Long press on the category, Rename, the new name typed, Save. */
    private static void rename(View category, String name) {
        // The long press opens a menu dialog, and its Rename button brings up a second dialog with
        // the name field; each is found as the dialog shown last.
        CollectionScreens.longPress(category);
        CollectionScreens.press(Scanner.shownDialog().findViewById(ClickerRun.id("zclicker_renameButton")));
        Dialog dialog = Scanner.shownDialog();
        ((EditText) dialog.findViewById(ClickerRun.id("zclicker_categoryName"))).setText(name);
        CollectionScreens.press(((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE));
    }
}
