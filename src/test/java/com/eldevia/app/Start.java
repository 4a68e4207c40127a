package com.eldevia.app;

import android.view.View;

import com.eldevia.app.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Backend;

/**
 * Starts the app as its host would: the backend stand-in, then the launcher (SplashActivity), and
 * prints its screen once the prices have loaded. Not part of the test run:
 * mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Backend.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View startButton = splash.findViewById(R.id.button_start);
        Screen.waitFor(() -> startButton.getVisibility() == View.VISIBLE);
        System.out.println("== SplashActivity ==\n" + Screen.dump(splash.getWindow().getDecorView()));
    }
}
