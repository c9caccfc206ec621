/*
 * Walks the link bar's action dialog on a scanned page. With no collections yet, Add to collection
 * asks for a category name; the new category then appears in the collection dialog, and Save
 * stores the link under it in the database. The same action dialog's share button hands on a
 * chooser whose inner send intent carries the link's title and URL. Each click is followed by
 * idling, so the next dialog is showing before Scanner.shownDialog reads it.
 */
package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.db.LinkCategoryHelper;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.PageLinks;
import jp.co.velralio.tamago.clicker.support.Scanner;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The link bar's action button: a link bookmarked into a new category made on the way, a link shared. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkBookmarkTest {

    @Test
    public void linkIsBookmarkedIntoANewCategory() {
        // Only the server's startup is needed here; link logs are not checked, so its return value
        // goes unused.
        ClickerRun.server();
        ClickerRun run = new ClickerRun();
        PageLinks.installOtherApps();
        PageDisplayActivity page = Scanner.scan(run, Paths.get("stubs/server/data/clickerdemo/page1.png"));
        PageLinks.tapAction(page, "Shop");
        Dialog actions = Scanner.shownDialog();
        // The action dialog's labels are compared in screen order, buttons included.
        assertEquals(List.of("Add to collection", "Share", "Cancel"),
                ClickerRun.texts(actions.getWindow().getDecorView()));
        actions.findViewById(ClickerRun.id("zclicker_actionAddToCollectionButton")).performClick();
        ClickerRun.idle();
        // no collection yet: the app asks for the first one's name
        AlertDialog add = (AlertDialog) Scanner.shownDialog();
        ((EditText) add.findViewById(ClickerRun.id("zclicker_categoryText"))).setText("Shops");
        // Confirming the name creates the category, and the collection dialog takes the prompt's
        // place.
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ClickerRun.idle();
        Dialog categories = Scanner.shownDialog();
        // Shops appearing between the header and the buttons shows the category was created before
        // Save is offered.
        assertEquals(List.of("Collection", "Shops", "Save", "Remove from collection", "Cancel"),
                ClickerRun.texts(categories.getWindow().getDecorView()));
        categories.findViewById(ClickerRun.id("zclicker_bookmarkButton")).performClick();
        ClickerRun.idle();

        List<String> saved = new ArrayList<>();
        // Reads the database back as "title savedUrl" strings. A single entry means Save stored
        // the link exactly once, with the link's own URL.
        for (Link link : LinkCategoryHelper.getAllLinksByCategory(page, "Shops")) {
            saved.add(link.getLocalizedTitle() + " " + link.getSavedUrl());
        }
        assertEquals(List.of("Shop https://rvs.example/static/shop.html"), saved);
        // Saving closes the collection dialog, so no dialog is left showing.
        assertEquals(null, Scanner.shownDialog());

        // the same button shares the link
        PageLinks.tapAction(page, "Shop");
        // The share button is looked up on the freshly shown action dialog, not on the one used
        // earlier.
        Scanner.shownDialog().findViewById(ClickerRun.id("zclicker_actionPostToSnsButton")).performClick();
        run.follow(() -> !run.handedOn().isEmpty());
        // The handed-on intent is a chooser, and the send intent with the text sits inside it as
        // EXTRA_INTENT.
        Intent send = run.handedOn().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " Shop https://rvs.example/static/shop.html",
                send.getAction() + " " + send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
