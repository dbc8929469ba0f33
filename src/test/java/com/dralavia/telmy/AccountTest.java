package com.dralavia.telmy;

import static org.junit.Assert.*;

import android.app.Activity;

import com.dralavia.telmy.activities.account.Login;
import com.dralavia.telmy.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void startWithoutAccountShowsLogin() throws Exception {
        Activity first = Phone.launch();
        assertTrue(first instanceof Login);
        assertNotNull(first.findViewById(R.id.loginFieldUsername));
    }
}
