package com.eldevia.app;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.eldevia.app.classes.db.Customer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /** Every activity of the manifest opens with its layout, no resource missing. */
    @Test
    @SuppressWarnings("unchecked")
    public void everyActivityOfTheManifestOpens() throws Exception {
        Backend.start();
        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.eldevia.app", PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : activities) {
            Intent intent = new Intent().putExtra(Customer.mobile, "09120000000");
            Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(info.name), intent).setup().get();
            assertNotNull(info.name, activity.getWindow().getDecorView().findViewById(android.R.id.content));
        }
    }
}
