package jp.co.velralio.tamago.clicker.support;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import jp.co.velralio.tamago.clicker.view.custom.HotspotLinksView;
import jp.co.velralio.tamago.clicker.view.custom.HotspotView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * A user's fingers on the page screen's links: a hotspot tapped to show its link bars, a link bar or its action
 * button tapped by the link's name.
 */
public final class PageLinks {

    private PageLinks() {
    }

    /**
     * Installs one app on the phone that views what a phone's usual apps view (browser, dialler, messages, mail,
     * maps, store, calendar, contacts) and takes what is shared: the app checks that one is there before it hands
     * a link on.
     */
    public static void installOtherApps() {
        ComponentName viewer = new ComponentName("com.example.apps", "com.example.apps.Viewer");
        ShadowPackageManager pm = shadowOf(ClickerRun.app().getPackageManager());
        pm.addActivityIfNotPresent(viewer);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        for (String scheme : new String[]{"http", "https", "tel", "sms", "smsto", "mailto", "geo", "market"}) {
            view.addDataScheme(scheme);
        }
        pm.addIntentFilterForActivity(viewer, view);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(viewer, send);
    }

    /** Taps hotspot number {@code num} of the page, which shows its link bars. */
    public static void selectHotspot(Activity page, int num) {
        View hotspot = find(page.getWindow().getDecorView(), HotspotView.class, num);
        hotspot.performClick();
        ClickerRun.idle();
    }

    /** Taps the link bar with that name (the bar ignores a second tap within 1.2 s, so time passes first). */
    public static void tapLink(Activity page, String name) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        ClickerRun.tap(bar(page, name).findViewById(ClickerRun.id("zclicker_buttonControl")));
    }

    /** Taps the action button on the link bar with that name. */
    public static void tapAction(Activity page, String name) {
        bar(page, name).findViewById(ClickerRun.id("zclicker_actionButton")).performClick();
        ClickerRun.idle();
    }

    /** Makes the view's surface, as the window system does when the view is shown (Robolectric never does). */
    public static void showSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        int width = view.getResources().getDisplayMetrics().widthPixels;
        int height = view.getResources().getDisplayMetrics().heightPixels;
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.OPAQUE, width, height);
        }
        ClickerRun.idle();
    }

    /** The shown link bar with that name. */
    public static View bar(Activity page, String name) {
        ViewGroup links = (ViewGroup) find(page.getWindow().getDecorView(), HotspotLinksView.class, null);
        for (int i = 0; i < links.getChildCount(); i++) {
            TextView text = links.getChildAt(i).findViewById(ClickerRun.id("zclicker_bookmarkName"));
            if (text != null && name.contentEquals(text.getText())) {
                return links.getChildAt(i);
            }
        }
        throw new AssertionError("no link bar " + name + " among " + ClickerRun.texts(links));
    }

    private static View find(View view, Class<? extends View> type, Object tag) {
        if (type.isInstance(view) && (tag == null || tag.equals(view.getTag()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
