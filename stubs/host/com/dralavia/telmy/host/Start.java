/*
 * The start (not app code): runs the app under Robolectric as a phone would, with the stand-ins in
 * place, and prints what the first screen shows. README: mvn -q test -Dtest=Start
 */
package com.dralavia.telmy.host;

import android.app.Activity;
import android.provider.ContactsContract.CommonDataKinds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Phone.boot();
        ContactsProvider.add(RuntimeEnvironment.getApplication(), 1, "Erika Muster", "+49 30 1234567", CommonDataKinds.Phone.TYPE_MOBILE, null);
        ContactsProvider.add(RuntimeEnvironment.getApplication(), 2, "Max Mustermann", "+43 1 7654321", CommonDataKinds.Phone.TYPE_HOME, null);
        Activity first = Phone.launch();
        System.out.println("\n" + Phone.describe(first));
    }
}
