/*
 * Checks the collection's stores and widgets directly, each test opening only what it needs: the
 * database through openDatabase, a bare activity for the adapter, or a FragmentActivity hosting
 * the category dialog. Pages for the history test come from the stub server's JSON for page 1,
 * with the thumbnail image put in, and are parsed by the app's own parser, so saving runs the
 * app's real page path. The dialog test turns the screen through Robolectric's ActivityController
 * and reads back whichever dialog shows.
 */
package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.db.CategoryHelper;
import jp.co.velralio.tamago.clicker.controller.db.DatabaseHelper;
import jp.co.velralio.tamago.clicker.controller.db.HistoryHelper;
import jp.co.velralio.tamago.clicker.controller.db.PageHelper;
import jp.co.velralio.tamago.clicker.controller.rvs.RVSResponseParserJsonImpl;
import jp.co.velralio.tamago.clicker.controller.util.image.BmpCacheType;
import jp.co.velralio.tamago.clicker.controller.util.image.ImageUtils;
import jp.co.velralio.tamago.clicker.model.DisableOption;
import jp.co.velralio.tamago.clicker.model.Link;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.CollectionScreens;
import jp.co.velralio.tamago.clicker.support.Scanner;
import jp.co.velralio.tamago.clicker.view.adapter.BookmarksArrayAdapter;
import jp.co.velralio.tamago.clicker.view.dialog.AddCategoryDialog;
import jp.co.velralio.tamago.clicker.view.dialog.CategoryDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Rules the collection rests on: history kept to its newest 50 pages, category names (blank, case), the bookmark
 * rows' action button, the category dialog after a new category. None starts the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollectionRulesTest {

    @Test
    public void historyKeepsTheNewest50PagesAndDropsTheOlderPages() throws Exception {
        openDatabase();
        List<Integer> pageIds = new ArrayList<>();
        for (int i = 0; i < 51; i++) {
            Page page = page1Answer();
            // Each copy gets its own server page id and is saved as a page of its own, whose id is
            // kept in saving order.
            page.setServerPageId("p" + i);
            PageHelper.savePage(ClickerRun.app(), page);
            pageIds.add(page.getId());
            Thread.sleep(2);
        }
        // Trace: 51 pages, indices 0 to 50, leave the newest 50, indices 1 to 50; the first
        // history item is index 50, the page at index 0 is gone, and index 1 survives.
        assertEquals(50, HistoryHelper.getAllHistoryItems(ClickerRun.app()).size());
        assertEquals((int) pageIds.get(50), HistoryHelper.getAllHistoryItems(ClickerRun.app()).get(0).getPageId());
        assertNull(PageHelper.getPage(ClickerRun.app(), pageIds.get(0)));
        assertNotNull(PageHelper.getPage(ClickerRun.app(), pageIds.get(1)));
    }

    @Test
    public void categoryNamesAreTrimmedBlankOnesRefusedAndCaseOnlyRenamesAllowed() {
        openDatabase();
        // U+3000 is the ideographic space, and it is trimmed along with ordinary spaces.
        int work = CategoryHelper.saveCategory(ClickerRun.app(), "\u3000 Work ");
        assertEquals("Work", CategoryHelper.getCategoryById(ClickerRun.app(), work).getName());
        // A name made only of such spaces is refused with -1 instead of an id.
        assertEquals(-1, CategoryHelper.saveCategory(ClickerRun.app(), " \u3000"));
        // A rename that differs only in case from the current name is accepted and returns the
        // same id.
        assertEquals(work, CategoryHelper.renameCategory(ClickerRun.app(), "Work", "WORK"));
        assertEquals("WORK", CategoryHelper.getCategoryById(ClickerRun.app(), work).getName());
    }

    @Test
    public void recycledBookmarkRowShowsTheActionButtonOfALinkOfferingActions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // a phone link whose collection is disabled offers no action; a web link does
        Link phone = new Link(1, "Call us", Link.LinkType.PHONE, "phone|+81-3-1234-5678", 1);
        phone.setDisableOptions(List.of(new DisableOption("collection", null, null)));
        Link web = new Link(2, "Web page", Link.LinkType.INFO, "https://rvs.example/static/info.html", 1);
        phone.setPageId(7);
        web.setPageId(7);
        ImageUtils.addBitmap(activity, BmpCacheType.VIEW, web, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        BookmarksArrayAdapter adapter = new BookmarksArrayAdapter(activity, 0, List.of(phone, web));
        FrameLayout parent = new FrameLayout(activity);

        // A null convertView makes the adapter build a new row for the phone link, and that row
        // has its action button gone.
        View row = adapter.getView(0, null, parent);
        assertEquals(View.GONE, row.findViewById(ClickerRun.id("zclicker_actionButton")).getVisibility());
        // The same row goes back in as convertView for the web link, so the button has to be made
        // visible again rather than left gone from the phone row.
        row = adapter.getView(1, row, parent);
        assertEquals(View.VISIBLE, row.findViewById(ClickerRun.id("zclicker_actionButton")).getVisibility());
    }

    @Test
    public void newCategoryDialogComesBackAfterRecreationOnlyWhileItShows() {
        openDatabase();
        CategoryHelper.saveCategory(ClickerRun.app(), "Work");
        // setup drives the activity through to resumed, so fragments can be added and dialogs
        // shown.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        Target target = new Target();
        // commitNow attaches the target at once, before the dialog names it as its target
        // fragment.
        controller.get().getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();
        CategoryDialog dialog = CategoryDialog.newInstance(
                new Link(1, "Web page", Link.LinkType.INFO, "https://rvs.example/static/info.html", 1), null);
        // The dialog reports to Target through the target fragment, whose callbacks do nothing
        // here.
        dialog.setTargetFragment(target, 0);
        dialog.show(controller.get().getSupportFragmentManager(), CategoryDialog.TAG);
        // Idling the main looper lets the dialog's show transaction run, so shownDialog can find
        // it.
        ClickerRun.idle();
        // a new category added through the add button, then the screen turned
        CollectionScreens.press(Scanner.shownDialog().findViewById(ClickerRun.id("zclicker_addIcon")));
        AddCategoryDialog add = (AddCategoryDialog) controller.get().getSupportFragmentManager()
                .findFragmentByTag(AddCategoryDialog.TAG);
        add.getDialog().<EditText>findViewById(ClickerRun.id("zclicker_categoryText")).setText("Later");
        // Save is pressed before the turn, so the add dialog is already closed when the activity
        // is recreated.
        CollectionScreens.press(((android.app.AlertDialog) add.getDialog()).getButton(android.app.Dialog.BUTTON_POSITIVE));
        controller.recreate();
        ClickerRun.idle();
        // After recreation no AddCategoryDialog is in the fragment manager, because a closed
        // dialog is not brought back.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag(AddCategoryDialog.TAG));

        // turned while the new-category dialog shows: it comes back with the name typed so far
        CollectionScreens.press(Scanner.shownDialog().findViewById(ClickerRun.id("zclicker_addIcon")));
        Scanner.shownDialog().<EditText>findViewById(ClickerRun.id("zclicker_categoryText")).setText("Soon");
        // This time the add dialog is still open when the activity is recreated.
        controller.recreate();
        ClickerRun.idle();
        // The restored dialog keeps the text typed before the turn, read from the dialog shown
        // last.
        assertEquals("Soon", Scanner.shownDialog().<EditText>findViewById(ClickerRun.id("zclicker_categoryText"))
                .getText().toString());
    }

    /** The screen a category dialog reports to. */
    public static final class Target extends Fragment implements CategoryDialog.CategoryDialogListener {
        /**
         * All three callbacks are empty: the test checks only which dialogs show, not what they
         * report.
         */
        @Override
        public void onRemoveCategoryLink(Link link, String category) {
        }

        @Override
        public void onSaveCategoryLink(Link link, String category) {
        }

        @Override
        public void onDisplayConfirmationAlert(String cat, String url) {
        }
    }

    /** The app's database and its providers, as the splash screen opens them. */
    private static void openDatabase() {
        // Providers are installed first, then the database helper's instance is set up from the
        // app.
        ClickerRun.installProviders();
        DatabaseHelper.initializeInstance(ClickerRun.app(), null);
    }

    /** The page the server answers for page 1 (thumbnail filled in), parsed as the app does. */
    private static Page page1Answer() throws Exception {
        JSONObject json = new JSONObject(Files.readString(Paths.get("stubs/server/data/clickerdemo/page1.json")));
        // The stub JSON's thumbnail gets the page's PNG as Base64 in its image field before
        // parsing.
        json.getJSONObject("thumbnail").put("image", Base64.getEncoder().encodeToString(
                Files.readAllBytes(Paths.get("stubs/server/data/clickerdemo/page1.png"))));
        return new RVSResponseParserJsonImpl().parsePage(json);
    }
}
