/*
 * Drives the Login screen under Robolectric against the running backend and checks the dialogs it
 * raises, the user it saves and the screen it opens next. Steps that need a different backend, or
 * none at all, point https.proxyPort elsewhere inside try/finally and then put the old value back.
 * A system property is shared by the whole test process, so a value left behind would redirect
 * every later request. Dialogs are read from the latest AlertDialog Robolectric recorded, so each
 * check sees whatever the step before it opened.
 */
package com.lorrotra.customerparaiso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.lorrotra.customerparaiso.utilities.MyPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Returns null while no dialog has been shown yet, which lets callers poll with it until the
     * first dialog appears.
     */
    private static String alertTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }

    /**
     * Unlike alertTitle this has no null check, so call it only once a dialog is known to exist.
     */
    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void versionCheckPromptsOnlyWhenTheBackendHasANewerVersion() throws Exception {
        Robolectric.setupActivity(Login.class);
        // The pause gives the version check time to answer, so the null title below means no
        // prompt was raised rather than a reply still on its way.
        Flows.pause(1500);
        assertNull(alertTitle());

        String port = System.getProperty("https.proxyPort");
        // A second backend started with a later --version than the app's, and reached through port
        // 18090, makes the same check find a newer release.
        Process newer = BackendRunner.start(18090, 11090, "--version", "01/01/2030");
        try {
            System.setProperty("https.proxyPort", "18090");
            Robolectric.setupActivity(Login.class);
            Flows.waitUntil(() -> alertTitle() != null);
            assertEquals("Hay una nueva versión disponible.", alertTitle());
        } finally {
            // Both steps sit in finally, so a failed assertion neither leaves requests going to
            // the second backend nor leaves its process running.
            System.setProperty("https.proxyPort", port);
            newer.destroy();
        }
    }

    @Test
    public void rightPasswordSavesTheUserAndOpensTheMenu() throws Exception {
        Login login = Flows.logIn("demo", "demo");
        Flows.waitUntil(() -> login.isFinishing());
        assertEquals(fm_menu.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The saved fields follow the backend's login reply after its leading 1: for
        // 1|id|name|account|password|phone|email, index 0 holds the id, 1 the name and 4 the
        // phone, here 1, Cliente Demo and 8331234567.
        String[] user = MyPreferences.GetPreferences(RuntimeEnvironment.getApplication());
        assertEquals("1", user[0]);
        assertEquals("Cliente Demo", user[1]);
        assertEquals("8331234567", user[4]);
    }

    @Test
    public void wrongPasswordOrNoBackendShowAnAlert() throws Exception {
        Flows.logIn("demo", "otra");
        Flows.waitUntil(() -> alertTitle() != null);
        assertEquals("Login Incorrecto", alertTitle());

        String port = System.getProperty("https.proxyPort");
        try {
            // Port 9 leaves the login request with no backend behind the proxy, and that failure
            // must end in a dialog titled Error rather than Login Incorrecto.
            System.setProperty("https.proxyPort", "9");
            Flows.logIn("demo", "demo");
            Flows.waitUntil(() -> "Error".equals(alertTitle()));
        } finally {
            System.setProperty("https.proxyPort", port);
        }
        // Neither the rejected password nor the failed request stores a user, so the saved id is
        // still "0".
        assertEquals("0", MyPreferences.GetPreferences(RuntimeEnvironment.getApplication())[0]);
    }

    /**
     * Fills every field of the sign-up dialog and submits it, then waits until a newer dialog
     * replaces the form; that newer dialog carries the outcome the caller asserts.
     */
    private static void signUp(Login login, String account) throws Exception {
        login.findViewById(R.id.btnNewUser).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.txtNewUserName)).setText("Nueva Cliente");
        ((EditText) form.findViewById(R.id.txtNewAccount)).setText(account);
        ((EditText) form.findViewById(R.id.txtNewPassword)).setText("clave");
        ((EditText) form.findViewById(R.id.txtNewPhone)).setText("8330001111");
        ((EditText) form.findViewById(R.id.txtNewEmail)).setText(account + "@example.com");
        form.findViewById(R.id.btnSignIn).performClick();
        Flows.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != form);
    }

    @Test
    public void signUpRegistersANewAccountOnce() throws Exception {
        Login login = Robolectric.setupActivity(Login.class);
        Flows.pause(500);
        // The nanoTime suffix keeps the account new on each run, since the backend refuses any
        // account already registered, ignoring case.
        String account = "nuevo" + System.nanoTime();
        signUp(login, account);
        assertEquals("¡Felicidades!", alertTitle());
        // Repeating the same account must fail, with a message that quotes the account back.
        signUp(login, account);
        assertEquals("Error", alertTitle());
        assertEquals("La cuenta " + account + " ya está registrada", alertMessage());
    }
}
