/*
 * Checks where the splash screen leads: to Login when no user is saved, to fm_menu when one is,
 * and nowhere when it is left early. Each case waits three seconds of real time and then runs the
 * main looper's queued work, so the hand-off that follows the splash has had its chance to happen.
 */
package com.lorrotra.customerparaiso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorrotra.customerparaiso.utilities.MyPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private String screenAfterSplash() throws InterruptedException {
        MainActivity splash = Robolectric.setupActivity(MainActivity.class);
        // The real-time sleep covers the splash delay, and idling the looper afterwards runs
        // whatever work is queued on the main thread before the checks.
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashOpensLoginWhenNoUserIsSaved() throws Exception {
        assertEquals(Login.class.getName(), screenAfterSplash());
    }

    @Test
    public void splashOpensTheMenuForASavedUser() throws Exception {
        MyPreferences.savePreferences(RuntimeEnvironment.getApplication(), "7", "Ana", "ana", "x", "1", "a@b.c", "d");
        assertEquals(fm_menu.class.getName(), screenAfterSplash());
    }

    @Test
    public void leavingTheSplashEarlyOpensNothing() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Back is pressed and the activity is torn down before the delay ends; after the full
        // wait, no activity may have been started from it.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
