package jp.co.velralio.tamago.clicker.support;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shadows that declare nothing, so that the platform's own TabHost, TabActivity and ActivityGroup run in place of
 * Robolectric's simplified ones (which never start a tab's Intent), and an embedded activity may start.
 */
public final class PlatformTabShadows {

    private PlatformTabShadows() {
    }

    @Implements(TabHost.class)
    public static class PlatformTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class PlatformTabSpec {
    }

    /** Robolectric's ShadowActivity answers its own (unset) parent; an embedded tab activity has a real one. */
    @Implements(Activity.class)
    public static class EmbeddedActivity extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected Activity getParent() {
            Activity parent = super.getParent();
            return parent != null ? parent : ReflectionHelpers.getField(activity, "mParent");
        }
    }

    @Implements(TabActivity.class)
    public static class PlatformTabActivity extends EmbeddedActivity {
    }

    @Implements(ActivityGroup.class)
    public static class PlatformActivityGroup extends EmbeddedActivity {
    }

    /** LocalActivityManager's launch asks this class, whose real code needs a system context Robolectric lacks. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandboxActivityAuthority {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
