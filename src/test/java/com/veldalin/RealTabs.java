package com.veldalin;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own shadows of TabActivity, ActivityGroup, TabHost and TabSpec keep the tabs as a
 * list of specs and start none of their activities. These empty shadows, named in a test's
 * {@code @Config(shadows = ...)}, take their place, so the framework's real code runs: each tab's
 * activity is started inside its TabActivity by the LocalActivityManager, with that screen as its
 * parent, as on a device (getCurrentActivity(), getParent(), the title bar, the options menu).
 */
public final class RealTabs {

    private RealTabs() {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** The framework asks it while starting a tab's activity; no tab is an SDK sandbox activity. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
