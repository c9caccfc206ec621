/*
 * Drives the SDK's dialog calls over the started main tabs and checks, for each dialog, the texts
 * it shows, the button callbacks the host gets, and that it is gone after a click or a hide. The
 * host's click listeners append to told, so its contents and order show which buttons reached the
 * host. The test ends by closing the app and waiting until no screen is left on top.
 */
package jp.co.velralio.tamago.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.support.ClickerRun;
import jp.co.velralio.tamago.clicker.support.Scanner;
import jp.co.velralio.tamago.clicker.support.TabScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A host app shows its alert and progress dialogs over the app's screen, hears their buttons, hides them, and closes
 * the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkDialogsTest {

    /**
     * Shared record of the host callbacks that fired, in firing order; it is never cleared, so
     * later asserts include earlier entries.
     */
    private final List<String> told = new ArrayList<>();

    @Test
    public void hostShowsAndHidesItsDialogsThenClosesTheApp() {
        TabScreens screens = TabScreens.start();

        ClickerSDK.showAlertDialog("Host", "Sign in first", "Sign in", "Later", (d, which) -> told.add("sign in"),
                (d, which) -> told.add("later"));
        ClickerRun.idle();
        // The dialog's texts are read in layout order, where the negative button "Later" comes
        // before the positive "Sign in".
        assertEquals(List.of("Host", "Sign in first", "Later", "Sign in"), shownTexts());
        // button1 is the positive button, so clicking it fires the "sign in" listener and closes
        // the dialog.
        Scanner.shownDialog().findViewById(android.R.id.button1).performClick();
        ClickerRun.idle();
        assertEquals(List.of("sign in"), told);
        assertNull(Scanner.shownDialog());

        // Null for the negative text and both listeners still gives a dialog that hideAlertDialog
        // can close.
        ClickerSDK.showAlertDialog("Host", "Sign in first", "Sign in", null, null, null);
        ClickerRun.idle();
        ClickerSDK.hideAlertDialog();
        ClickerRun.idle();
        assertNull(Scanner.shownDialog());

        ClickerSDK.showProgressDialog("Loading", "Please wait", "Stop", (d, which) -> told.add("stop " + which));
        ClickerRun.idle();
        assertEquals(List.of("Loading", "Please wait", "Stop"), shownTexts());
        // button2 is the negative button, so the listener gets BUTTON_NEGATIVE as its which
        // argument.
        Scanner.shownDialog().findViewById(android.R.id.button2).performClick();
        ClickerRun.idle();
        assertEquals(List.of("sign in", "stop " + DialogInterface.BUTTON_NEGATIVE), told);

        ClickerSDK.showProgressDialog(null, "Please wait", null, null);
        ClickerRun.idle();
        ClickerSDK.hideProgressDialog();
        ClickerRun.idle();
        assertNull(Scanner.shownDialog());

        // hidden and at once shown again: the dismissal of the old one leaves the new one
        ClickerSDK.showProgressDialog("Loading", "Please wait", "Stop", null);
        ClickerRun.idle();
        ClickerSDK.hideProgressDialog();
        // No idle between the hide and the new show, so the assertion below proves the old
        // dialog's dismissal does not remove the new one.
        ClickerSDK.showProgressDialog("Saving", "Please wait", "Stop", null);
        ClickerRun.idle();
        assertEquals(List.of("Saving", "Please wait", "Stop"), shownTexts());
        ClickerSDK.hideProgressDialog();
        ClickerRun.idle();

        // The app's screens are cleared from the top before closeClicker, and the test waits until
        // no screen remains.
        screens.run.clearTop();
        ClickerSDK.closeClicker();
        screens.run.follow(() -> screens.run.top() == null);
    }

    private static List<String> shownTexts() {
        Dialog dialog = Scanner.shownDialog();
        return ClickerRun.texts(dialog.getWindow().getDecorView());
    }
}
