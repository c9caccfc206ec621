package jp.co.velralio.tamago.clicker.support;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.stubserver.StandInServer;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.view.OnboardingActivity;
import jp.co.velralio.tamago.clicker.view.PushTagInitialSettingsActivity;
import jp.co.velralio.tamago.clicker.view.WebDisplayActivity;
import jp.co.velralio.tamago.clicker.view.fragment.WebDisplayFragment;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of a run under Robolectric: starts activities as the system would (each one the app starts is
 * followed in turn), lets loopers and background tasks run, grants permissions as a user would, and reads the screen.
 */
public final class ClickerRun {

    /** An activity this run started, with the one that asked for it and the Intent it came from. */
    private static final class Started {
        final ActivityController<? extends Activity> controller;
        final Activity source;
        final Intent intent;
        boolean ended;
        /** Paused or stopped by this run and not resumed since: the system calls each once. */
        boolean paused;
        boolean stopped;

        Started(ActivityController<? extends Activity> controller, Activity source, Intent intent) {
            this.controller = controller;
            this.source = source;
            this.intent = intent;
        }
    }

    private final List<Started> started = new ArrayList<>();

    /** True while the user has left the app with {@link #home()}: the activity in front is stopped already. */
    private boolean inBackground;

    /** Intents without a component the app started: handed to other apps (browser, contacts, calendar ...). */
    private final List<Intent> handedOn = new ArrayList<>();

    /** The intents the app handed to other apps so far in this run, oldest first. */
    public List<Intent> handedOn() {
        return handedOn;
    }

    /** The stand-in for the servers the app calls (stubs/server), started once for this JVM. */
    public static StandInServer server() {
        try {
            return StandInServer.start(Paths.get("stubs/server/data"));
        } catch (IOException e) {
            throw new AssertionError("the stand-in server did not start", e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants what the app asks for, as a user tapping "Allow" would. */
    public ClickerRun grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return this;
    }

    /** Whether an Intent with FLAG_ACTIVITY_CLEAR_TOP ends the started activity of its class and those above it. */
    private boolean clearTop;

    /** From now on an Intent with FLAG_ACTIVITY_CLEAR_TOP first ends the activity of its class and those above it. */
    public ClickerRun clearTop() {
        clearTop = true;
        return this;
    }

    /** What the user does on the screen in front, once a turn (nothing by default). */
    private Consumer<Activity> user = activity -> { };

    public ClickerRun user(Consumer<Activity> user) {
        this.user = user;
        return this;
    }

    /**
     * A new user's first start: on the onboarding pages, reads the privacy policy to its end and accepts it
     * (permissions are granted already); on the push-tag settings, keeps the choices and taps OK.
     */
    public static void firstStartUser(Activity activity) {
        if (activity instanceof OnboardingActivity) {
            ViewPager pager = (ViewPager) find(activity, "zclicker_onboarding_pager");
            View page = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
            View button = page.findViewById(id("zclicker_onboarding_btn"));
            View link = page.findViewById(id("zclicker_onboarding_url_text"));
            if (button.isShown() && button.isEnabled()) {
                button.performClick();
            } else if (link.isShown()) {
                link.performClick();
            } else {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        } else if (activity instanceof WebDisplayActivity && ((WebDisplayActivity) activity).isUrlFromPrivacyPolicy()) {
            View returnButton = find(activity, "zclicker_webTitleBarLayout").findViewById(id("zclicker_returnButton"));
            if (returnButton.isEnabled()) {
                returnButton.performClick();
            } else {
                ((WebDisplayFragment) ((WebDisplayActivity) activity).getSupportFragmentManager().findFragmentById(
                        id("zclicker_fragment_webdisplay"))).webView.scrollBy(0, 1);
            }
        } else if (activity instanceof PushTagInitialSettingsActivity) {
            View ok = find(activity, "zclicker_pushtaginitialsettings_okbutton");
            if (ok != null && ok.isShown()) {
                ok.performClick();
            }
        }
    }

    /** What a user's earlier start left: the onboarding pages seen and the push-tag settings made. */
    public static void returningUser() {
        SharedPreferencesUtils.getSharedPref(app()).edit().putBoolean("pref_camera_onboarding_already_shown", true)
                .putBoolean("pref_location_onboarding_already_shown", true)
                .putBoolean("pref_rvs_logs_onboarding_already_shown", true)
                .putBoolean("pref_pushtag_initial_settings_already_set", true).commit();
    }

    /** A finger's tap on the view: down, then up, at its centre. */
    public static void tap(View view) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The id of a view by its resource name, as the app looks it up. */
    public static int id(String name) {
        return ResourceUtils.getResourceId(app(), name, ResourceType.VIEW);
    }

    /** The shown view with that resource name in the activity's window, or null. */
    public static View find(Activity activity, String name) {
        return activity.getWindow().getDecorView().findViewById(id(name));
    }

    /**
     * Creates the content providers of the app's manifest and registers them for their authorities, as the system
     * does when the app's process starts (Robolectric leaves them out); once per test.
     */
    @SuppressWarnings("unchecked")
    public static void installProviders() {
        if (providersApp == app()) {
            return;
        }
        providersApp = app();
        try {
            PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(),
                    PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Application providersApp;

    /** Starts the given activity, then follows what it starts until {@code until} holds or time runs out. */
    public <T extends Activity> Activity start(Class<T> activity, Intent intent, BooleanSupplier until) {
        installProviders();
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent);
        started.add(new Started(controller, null, intent));
        controller.setup();
        follow(until);
        return top();
    }

    /** Runs loopers and background work, starting each activity the app starts, until {@code until} holds. */
    public void follow(BooleanSupplier until) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                startIntent(next);
                continue;
            }
            if (next != null) {
                handedOn.add(next);
                continue;
            }
            if (endFinished()) {
                continue;
            }
            if (until.getAsBoolean()) {
                return;
            }
            if (top() != null) {
                user.accept(top());
            }
        }
        Activity top = top();
        throw new AssertionError("the run did not reach its end; top activity: " + top
                + (top == null ? "" : ", showing " + texts(top.getWindow().getDecorView())));
    }

    @SuppressWarnings("unchecked")
    private void startIntent(Intent intent) {
        try {
            Class<? extends Activity> cls =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            for (int i = started.size() - 1; clearTop && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                    && i >= 0; i--) {
                if (cls.isInstance(started.get(i).controller.get()) && !started.get(i).controller.get().isFinishing()) {
                    started.subList(i, started.size()).forEach(s -> s.controller.get().finish());
                    break;
                }
            }
            // an activity that finished as it asked for this one pauses first, as the system does
            for (Started s : started) {
                if (!s.ended && !s.paused && s.controller.get().isFinishing()) {
                    s.controller.pause();
                    s.paused = true;
                }
            }
            Activity source = top();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            started.add(new Started(controller, source, intent));
            if (source != null && !inBackground) {
                controllerOf(source).pause();
                startedOf(source).paused = true;
            }
            controller.setup();
            if (source != null && !inBackground && !source.isFinishing()) {
                controllerOf(source).stop();
                startedOf(source).stopped = true;
            }
            inBackground = false;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Ends each finished activity as the system would: its result goes back to the activity that started it,
     * which comes to the front again. Answers whether one was ended.
     */
    private boolean endFinished() {
        for (Started s : started) {
            Activity activity = s.controller.get();
            if (s.ended || !activity.isFinishing()) {
                continue;
            }
            s.ended = true;
            if (!s.paused) {
                s.controller.pause();
            }
            if (!s.stopped) {
                s.controller.stop();
            }
            s.controller.destroy();
            if (s.source != null && !s.source.isFinishing()) {
                try {
                    shadowOf(s.source).receiveResult(s.intent, shadowOf(activity).getResultCode(),
                            shadowOf(activity).getResultIntent());
                } catch (RuntimeException notStartedForResult) {
                    // started with startActivity: no result to hand back
                }
            }
            Activity top = top();
            // only an activity that was in front brings the one below it back; one that finishes under a newer
            // activity (e.g. a trampoline that started the next screen) leaves the front as it is
            if (top != null && top != activity && started.indexOf(s) > indexOf(top)) {
                ActivityController<? extends Activity> c = controllerOf(top);
                c.restart();
                c.resume();
                startedOf(top).paused = startedOf(top).stopped = false;
            }
            return true;
        }
        return false;
    }

    /** The user leaves the app with the Home button: the activity in front pauses and stops. */
    public void home() {
        controllerOf(top()).pause().stop();
        startedOf(top()).paused = startedOf(top()).stopped = true;
        inBackground = true;
    }

    /** The user comes back to the app left with {@link #home()}: the activity in front starts and resumes again. */
    public void comeBack() {
        controllerOf(top()).restart().resume();
        startedOf(top()).paused = startedOf(top()).stopped = false;
        inBackground = false;
        idle();
    }

    private int indexOf(Activity activity) {
        for (int i = 0; i < started.size(); i++) {
            if (started.get(i).controller.get() == activity) {
                return i;
            }
        }
        return -1;
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        return startedOf(activity).controller;
    }

    private Started startedOf(Activity activity) {
        for (Started s : started) {
            if (s.controller.get() == activity) {
                return s;
            }
        }
        throw new AssertionError("not started by this run: " + activity);
    }

    /** Lets the main looper run its due and delayed messages and background tasks finish their turn. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest started activity that is neither finishing nor destroyed. */
    public Activity top() {
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity a = started.get(i).controller.get();
            if (!a.isFinishing() && !a.isDestroyed()) {
                return a;
            }
        }
        return null;
    }

    public boolean isTop(Class<? extends Activity> activity) {
        Activity top = top();
        return top != null && activity.isInstance(top);
    }

    /** The texts of the shown text views under {@code view}, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file (needs native graphics). */
    public static void screenshot(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
