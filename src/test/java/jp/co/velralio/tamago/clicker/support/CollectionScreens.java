package jp.co.velralio.tamago.clicker.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.view.MainTabsActivity;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * A user's collection: links filed under categories through a link's action button (action dialog, category
 * dialog, new-category dialog), and the collection screen reached through the More tab, with the finger gestures
 * its lists take (long press, swipe).
 */
public final class CollectionScreens {

    private CollectionScreens() {
    }

    /** The phone has a browser: an app taking VIEW intents for http and https addresses. */
    public static void installBrowser() {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        ShadowPackageManager packages = shadowOf(ClickerRun.app().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, filter);
    }

    /** On a screen with link bars (the page screen), files the link showing {@code linkText} under {@code category}. */
    public static void bookmark(Activity screen, String linkText, String category) {
        fileUnder(row(screen.getWindow().getDecorView(), linkText).findViewById(ClickerRun.id("zclicker_actionButton")),
                category);
    }

    /**
     * Taps the action button, then "Add to collection"; in the category dialog picks {@code category}, adding it
     * through the new-category dialog when it is not listed, and taps Save.
     */
    public static void fileUnder(View actionButton, String category) {
        press(actionButton);
        press(Scanner.shownDialog().findViewById(ClickerRun.id("zclicker_actionAddToCollectionButton")));
        Dialog dialog = Scanner.shownDialog();
        Spinner spinner = dialog.findViewById(ClickerRun.id("zclicker_categoryList"));
        if (spinner != null) {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < spinner.getCount(); i++) {
                names.add(String.valueOf(spinner.getItemAtPosition(i)));
            }
            if (names.contains(category)) {
                spinner.setSelection(names.indexOf(category));
            } else {
                press(dialog.findViewById(ClickerRun.id("zclicker_addIcon")));
            }
        }
        dialog = Scanner.shownDialog();
        EditText name = dialog.findViewById(ClickerRun.id("zclicker_categoryText"));
        if (name != null) {
            name.setText(category);
            press(((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE));
        }
        press(Scanner.shownDialog().findViewById(ClickerRun.id("zclicker_bookmarkButton")));
    }

    /**
     * Goes back to the main tabs (Back key), taps the More tab and its Collection row; answers the More screen
     * showing the collection.
     */
    public static Activity open(ClickerRun run) {
        for (int i = 0; i < 5 && !(run.top() instanceof MainTabsActivity); i++) {
            run.top().onBackPressed();
            run.follow(() -> true);
        }
        TabActivity tabs = (TabActivity) run.top();
        press(tabs.getTabWidget().findViewWithTag("more"));
        Activity more = tabs.getCurrentActivity();
        press(TabScreens.row((ViewGroup) ClickerRun.find(more, "zclicker_moremenu_table"), "Collection"));
        return more;
    }

    /** The innermost view group under {@code view} holding an action button and showing {@code text}: a link's row. */
    public static View row(View view, String text) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
            View button = view.findViewById(ClickerRun.id("zclicker_actionButton"));
            if (button != null && view.isShown() && ClickerRun.texts(view).contains(text)) {
                return view;
            }
        }
        return null;
    }

    /** A finger's tap on the view, as the window hands it on (lists see it too), then what it posts. */
    public static void press(View view) {
        // a finger rests a little while (lists take it for a tap only then)
        hold(view, Duration.ofMillis(150));
    }

    /** A finger held on the view for a second, as the window hands it on (lists see it too). */
    public static void longPress(View view) {
        hold(view, Duration.ofSeconds(1));
    }

    /** A finger put on the view's centre and lifted after {@code time}, then what that posts. */
    private static void hold(View view, Duration time) {
        float[] at = centre(view);
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        shadowOf(Looper.getMainLooper()).idleFor(time);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0],
                at[1], 0));
        // a list shows the tapped row pressed for a while before it takes the click
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ClickerRun.idle();
    }

    /** A finger swiped from right to left across the view (a list row), as the window hands it on. */
    public static void swipeLeft(View view) {
        float[] at = centre(view);
        View root = view.getRootView();
        float from = at[0] + view.getWidth() / 4f;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, at[1], 0));
        for (int step = 1; step <= 4; step++) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE,
                    from - step * view.getWidth() / 8f, at[1], 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP,
                from - view.getWidth() / 2f, at[1], 0));
        ClickerRun.idle();
    }

    private static float[] centre(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new float[]{location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f};
    }
}
