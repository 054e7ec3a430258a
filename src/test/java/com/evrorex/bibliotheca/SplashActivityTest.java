package com.evrorex.bibliotheca;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void showsItsLayout() throws Exception {
        TestSupport.server();
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View retry = activity.findViewById(R.id.try_internet_connection);
        assertNotNull(retry);
        // The start goes on in the background until it asks for storage; no later test gets its results.
        TestSupport.await("the storage check", () -> shadowOf(activity).getLastRequestedPermission() != null);
    }
}
