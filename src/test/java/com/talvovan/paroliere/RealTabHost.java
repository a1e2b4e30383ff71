package com.talvovan.paroliere;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host fix, not app code: Robolectric's own TabHost and TabSpec shadows keep the tabs in a list of
 * their own and look the TabWidget up in the activity's layout only, so a TabHost in a dialog has
 * none. These shadows declare nothing, so the real TabHost runs, as on a device. Named in
 * robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
