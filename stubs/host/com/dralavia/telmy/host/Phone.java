/*
 * The host's part (not app code): what the phone does around the app under Robolectric. It starts
 * the server stand-in, launches the app as the launcher does, follows the screens the app starts
 * and reads what a screen shows.
 */
package com.dralavia.telmy.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dralavia.telmy.activities.Splash;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class Phone {

    /** The phone around the app: the server, the contacts provider, the permissions a user grants. */
    public static void boot() throws Exception {
        ApiServer.start();
        ContentProviderClient contacts = RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient("com.android.contacts");
        if (contacts == null) {
            Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        } else {
            contacts.close();
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.USE_SIP,
                Manifest.permission.RECORD_AUDIO);
    }

    /** Taps the app's icon: the launcher activity, then the screen it opens. */
    public static Activity launch() throws Exception {
        boot();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Splash.class);
        Robolectric.buildActivity(Splash.class, launcher).setup();
        return follow();
    }

    /** Creates and shows the activity the app started last, or returns null when it started none. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Lets the main thread run and its clock go on, and runs the services the app starts, as on a
     * phone, until the condition holds or 10 s have passed.
     */
    public static boolean await(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                runService(started);
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /** Runs a started service; an IntentService's work is done when this returns. */
    @SuppressWarnings("unchecked")
    static void runService(Intent intent) throws Exception {
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        if (service instanceof IntentService) {
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        }
    }

    /** GCM delivers a push message with these extras to the app. */
    public static void push(String... extras) throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(pkg, pkg + ".GCMIntentService");
        for (int i = 0; i + 1 < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        runService(message);
    }

    /** The screen as a user reads it: title, then every visible text and field hint. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("[" + activity.getClass().getSimpleName() + "] " + activity.getTitle() + "\n");
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            String text = t.getText().toString();
            if (text.isEmpty() && view instanceof EditText && t.getHint() != null) {
                text = "<" + t.getHint() + ">";
            }
            if (!text.isEmpty()) {
                out.append("  ").append(text.replace("\n", " / ")).append("\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
