package com.lorrotra.customerparaiso;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.lorrotra.customerparaiso.utilities.MyPreferences;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helpers: waiting on the app's background work, and a customer logged in through Login. */
final class Flows {
    private Flows() {
    }

    /** Lets background threads run and the main looper deliver their results until the condition holds. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting");
    }

    static void pause(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Login logIn(String account, String password) throws Exception {
        Login login = Robolectric.setupActivity(Login.class);
        ((EditText) login.findViewById(R.id.txtUser)).setText(account);
        ((EditText) login.findViewById(R.id.txtContrasena)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        pause(300);
        return login;
    }

    /** Signs a new customer up at the backend and logs in as them; returns the saved user id. */
    static String newCustomer(String account) throws Exception {
        Login login = Robolectric.setupActivity(Login.class);
        login.InsertNewUser("Cliente " + account, account, "secreta", "8331112233", account + "@example.com");
        final Login session = logIn(account, "secreta");
        waitUntil(() -> session.isFinishing());
        String userId = MyPreferences.GetPreferences(RuntimeEnvironment.getApplication())[0];
        assertTrue(Integer.parseInt(userId) > 0);
        return userId;
    }
}
