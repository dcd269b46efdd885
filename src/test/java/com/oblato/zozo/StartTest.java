/*
 * Checks that starting the app with no saved login in its storage reaches the login screen;
 * describe() supplies the failure message if it does not.
 */
package com.oblato.zozo;

import static org.junit.Assert.assertTrue;

import com.oblato.zozo.activity.A1_LoginActivity_;
import com.oblato.zozo.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startWithoutSavedLoginShowsTheLoginScreen() {
        AppHost host = new AppHost();
        host.launch(0);
        assertTrue(host.describe(), host.waitFor(A1_LoginActivity_.class, 10000));
    }
}
