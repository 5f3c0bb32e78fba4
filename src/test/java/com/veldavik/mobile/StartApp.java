package com.veldavik.mobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): runs the app in its host, Robolectric, against the backend
 * stand-in, and prints the screen it lands on with the texts it shows. Not a test: surefire runs
 * it only when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppHost host = new AppHost().start();
        System.out.println("Backend stand-in: http://" + AppHost.server().hostPort());
        System.out.println("Screen: " + host.current().getClass().getName());
        for (String text : host.texts()) {
            System.out.println("  " + text);
        }
    }
}
