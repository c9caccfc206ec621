package jp.co.velralio.tamago.clicker.support;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

        /**
         * A tab activity's start goes out under the tab's id, as the system records it (Robolectric records none),
         * so that its result comes back to the tab activity and not to the tab host.
         */
        @Implementation
        protected void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options) {
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "startActivityForResult",
                    ReflectionHelpers.ClassParameter.from(String.class, ReflectionHelpers.getField(child, "mEmbeddedID")),
                    ReflectionHelpers.ClassParameter.from(Intent.class, intent),
                    ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                    ReflectionHelpers.ClassParameter.from(Bundle.class, options));
        }

        /**
         * A result for a tab activity goes to it, as ActivityGroup.dispatchActivityResult does (Robolectric calls a
         * form of that method the group does not override).
         */
        @Override
        public void internalCallDispatchActivityResult(String who, int requestCode, int resultCode, Intent data) {
            Activity child = who == null || !(activity instanceof ActivityGroup) ? null
                    : ((ActivityGroup) activity).getLocalActivityManager().getActivity(who);
            if (child == null) {
                super.internalCallDispatchActivityResult(who, requestCode, resultCode, data);
                return;
            }
            ReflectionHelpers.callInstanceMethod(Activity.class, child, "onActivityResult",
                    ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                    ReflectionHelpers.ClassParameter.from(int.class, resultCode),
                    ReflectionHelpers.ClassParameter.from(Intent.class, data));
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
