package jp.co.velralio.tamago.clicker.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import jp.co.velralio.tamago.clicker.hostapp.activities.LauncherActivity;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;

/**
 * A run brought to the main tabs, with the screens of its tabs: the tab buttons, the web views of the web tabs and
 * what the app hands to other apps.
 */
public final class TabScreens {

    public final ClickerRun run;
    public final TabActivity tabs;

    private TabScreens(ClickerRun run) {
        this.run = run;
        this.tabs = (TabActivity) run.top();
    }

    /** A new user's first start from the launcher, up to the main tabs. */
    public static TabScreens start() {
        ClickerRun.server();
        ClickerRun run = new ClickerRun().grantPermissions().user(ClickerRun::firstStartUser);
        run.start(LauncherActivity.class, new Intent(Intent.ACTION_MAIN), () -> run.isTop(MainTabsActivity.class));
        return new TabScreens(run);
    }

    /** Taps the tab button with the given tag ("home", "howto", "camera", "more" ...) and answers its screen. */
    public Activity showTab(String tag) {
        ClickerRun.tap(tabs.getTabWidget().findViewWithTag(tag));
        ClickerRun.idle();
        return tabs.getCurrentActivity();
    }

    /** Taps the More tab, then its menu row with the given text, and answers the More screen showing that entry. */
    public Activity showMoreEntry(String rowText) {
        Activity more = showTab("more");
        press(row((ViewGroup) ClickerRun.find(more, "zclicker_moremenu_table"), rowText));
        return more;
    }

    /** The child of the table (a row) that shows the given text. */
    public static View row(ViewGroup table, String text) {
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            if (row instanceof ViewGroup && ClickerRun.texts(row).contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text + " in " + ClickerRun.texts(table));
    }

    /** A finger's tap on the view, then the click it posts. */
    public static void press(View view) {
        ClickerRun.tap(view);
        ClickerRun.idle();
    }

    /** The web view a web tab (or a screen with the same layout) shows its page in. */
    public static WebView webView(Activity screen) {
        return (WebView) ((ViewGroup) ClickerRun.find(screen, "zclicker_html5webview_main_content")).getChildAt(0);
    }

    /** The next Intent the app started for another app (or itself), which no run follows. */
    public static Intent nextStarted() {
        Intent intent = shadowOf(ClickerRun.app()).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        return intent;
    }

    /** Checks that the next started Intent opens the URL in the browser. */
    public static void assertBrowserOpened(String url) {
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }
}
