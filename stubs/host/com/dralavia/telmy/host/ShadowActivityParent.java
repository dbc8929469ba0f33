// Host adjustment for Robolectric (not app code): Robolectric's ShadowActivity answers getParent()
// from a field of its own that only tests set; this keeps the parent that LocalActivityManager
// gives the tab activities, as on a phone.
package com.dralavia.telmy.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@Implements(Activity.class)
public class ShadowActivityParent extends ShadowActivity {
    @RealObject
    private Activity real;

    @Implementation
    @Override
    protected Activity getParent() {
        return ReflectionHelpers.getField(real, "mParent");
    }
}
