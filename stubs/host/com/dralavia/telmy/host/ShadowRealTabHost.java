// Host adjustment for Robolectric (not app code): lets TabHost start its tab activities.
package com.dralavia.telmy.host;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's fake ShadowTabHost/ShadowTabSpec (they only record specs and never
 * create indicators or start Intent content) with the real framework code.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
  @Implements(TabHost.TabSpec.class)
  public static class RealTabSpec {}
}
