// Host adjustment for Robolectric (not app code): no app activity is an SDK-sandbox activity.
package com.dralavia.telmy.host;

import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * SDK 34+: ActivityThread.performLaunchActivity (used by LocalActivityManager/TabHost)
 * asks the package manager for the SDK sandbox package, which Robolectric's IPackageManager
 * proxy does not implement. No app activity is an SDK-sandbox activity.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
    isInAndroidSdk = false, minSdk = 34)
public class ShadowSdkSandboxActivityAuthority {
  @Implementation
  protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
    return false;
  }
}
