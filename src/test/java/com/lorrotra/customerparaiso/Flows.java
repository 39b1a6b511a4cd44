/*
 * Static helpers shared by the Robolectric tests. waitUntil and pause let real background threads
 * run and then advance the paused main looper, which is how results posted back to the UI are
 * delivered. The login helpers build on each other: newCustomer registers an account and logs in
 * through Login, and confirmedService adds a saved quote and confirms it in ServiceConfirm.
 * soundsPlayed and players are static and shared by every test, and recordSounds clears them,
 * which each test class does in @Before.
 */
package com.lorrotra.customerparaiso;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.lorrotra.customerparaiso.utilities.MyPreferences;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Test helpers: waiting on the app's background work, and a customer logged in through Login. */
final class Flows {
    private Flows() {
    }

    /** Lets background threads run and the main looper deliver their results until the condition holds. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Each of up to 300 rounds runs 50 ms of looper time, checks, then sleeps 50 ms, giving
        // about 15 seconds of real waiting before the AssertionError; checking after idling means
        // a result already posted is seen on the first round.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting");
    }

    static void pause(long millis) throws InterruptedException {
        // Sleeping first gives background threads time to post; the idle then delivers what they
        // posted. pause(0) only runs the looper.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static Login logIn(String account, String password) throws Exception {
        Login login = Robolectric.setupActivity(Login.class);
        ((EditText) login.findViewById(R.id.txtUser)).setText(account);
        ((EditText) login.findViewById(R.id.txtContrasena)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // The login request may still be running after 300 ms; callers that need it done wait on
        // isFinishing, as newCustomer does.
        pause(300);
        return login;
    }

    /** Signs a new customer up at the backend and logs in as them; returns the saved user id. */
    static String newCustomer(String account) throws Exception {
        Login login = Robolectric.setupActivity(Login.class);
        // Registers through Login's method directly rather than the form; the password must match
        // the one logIn uses next.
        login.InsertNewUser("Cliente " + account, account, "secreta", "8331112233", account + "@example.com");
        final Login session = logIn(account, "secreta");
        waitUntil(() -> session.isFinishing());
        // Index 0 of the saved preferences is the user id; a positive number shows the login saved
        // a real account.
        String userId = MyPreferences.GetPreferences(RuntimeEnvironment.getApplication())[0];
        assertTrue(Integer.parseInt(userId) > 0);
        return userId;
    }

    /** Saves a quoted ride, as Fm_servicerequest does before it opens ServiceConfirm. */
    static void quote() {
        // The arguments follow saveServicePreferences's order; the tests read the same indexes
        // back, such as 2 for the origin, 4 for the destination, 9 for the cost and 13 for the
        // tracking code.
        MyPreferences.saveServicePreferences(RuntimeEnvironment.getApplication(), "0", "0", "Calle Olmos 12", "Casa azul",
                "Laguna del Carpintero", "22.2601", "-97.8702", "22.2282", "-97.8547", "60.00", "0", "", "-", "");
    }

    /** A new customer whose quoted ride was confirmed in ServiceConfirm; returns the saved service. */
    static String[] confirmedService(String account) throws Exception {
        newCustomer(account);
        quote();
        ServiceConfirm confirm = Robolectric.setupActivity(ServiceConfirm.class);
        confirm.findViewById(R.id.btnConfirm).performClick();
        waitUntil(() -> confirm.isFinishing());
        return MyPreferences.GetServicePreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Copy-on-write lists, because the MediaPlayer callbacks may add entries on another thread
     * while the test thread reads them.
     */
    static final List<DataSource> soundsPlayed = new CopyOnWriteArrayList<DataSource>();
    static final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();

    /** Gives the device media info for any sound, and notes each player and which sound it was given. */
    static void recordSounds() {
        soundsPlayed.clear();
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            soundsPlayed.add(source);
            // Every source gets media info with a 200 ms duration and no preparation delay, so
            // alert sounds end quickly and their players can reach the END state a test waits for.
            return new ShadowMediaPlayer.MediaInfo(200, 0);
        });
    }

    static DataSource sound(int rawId) {
        // The URI must equal the data source the app sets on its player for that raw resource,
        // since the tests compare with contains.
        return DataSource.toDataSource("android.resource://com.lorrotra.customerparaiso/" + rawId);
    }
}
