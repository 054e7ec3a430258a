package com.evrorex.bibliotheca;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void showsItsLayout() {
        TestSupport.server();
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View retry = activity.findViewById(R.id.try_internet_connection);
        assertNotNull(retry);
    }
}
