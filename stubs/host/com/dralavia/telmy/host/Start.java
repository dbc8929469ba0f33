/*
 * The start (not app code): runs the app under Robolectric as a phone would, with the stand-ins in
 * place, and prints what the first screen shows. README: mvn -q test -Dtest=Start
 */
package com.dralavia.telmy.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Activity first = Phone.launch();
        System.out.println("\n" + Phone.describe(first));
    }
}
