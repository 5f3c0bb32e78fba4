/*
 * Starts the app signed out and checks three things: it reaches the welcome screen, the server's
 * strings are loaded, and no shown text is left as a raw key.
 */
package com.veldavik.mobile;

import static org.junit.Assert.assertTrue;

import com.veldavik.mobile.activity.WelcomeActivity;
import com.veldavik.mobile.utils.AppData;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void cleanStartReachesWelcomeWithServerTexts() {
        AppHost host = new AppHost().start();

        host.current(WelcomeActivity.class);
        // The start must have stored SERVER_STRINGS in AppData.
        assertTrue(AppData.has("SERVER_STRINGS"));
        List<String> texts = host.texts();
        assertTrue(texts.toString(), texts.contains("Log In"));
        for (String text : texts) {
            // a raw key (wa_title, sm_login, …) shows where a server string is missing
            assertTrue(text, !text.matches("[a-z]+(_[a-z0-9]+)+"));
        }
    }
}
