/*
 * Creates a fresh customer, opens the profile section through drawer row 3, and edits the name,
 * password and phone in the edit dialog. After the success toast, the labels must show the new
 * values. It then clears the saved user and logs in with the new password, which only succeeds if
 * the backend stored the change, and it must hand back the new name.
 */
package com.lorrotra.customerparaiso;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrotra.customerparaiso.utilities.MyPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void profileShowsTheUserAndUpdatesItAtTheBackend() throws Exception {
        // The nanoTime suffix keeps the account unregistered on each run.
        String account = "perfil" + System.nanoTime();
        Flows.newCustomer(account);
        fm_menu menu = Robolectric.setupActivity(fm_menu.class);
        ((ListView) menu.findViewById(R.id.list_slidermenu)).performItemClick(null, 3, 3);
        Flows.pause(0);
        TextView name = (TextView) menu.findViewById(R.id.lblUserName);
        // The labels show that Flows.newCustomer registered the name "Cliente " followed by the
        // account.
        assertEquals("Nombre: Cliente " + account, name.getText().toString());
        assertEquals("Cuenta: " + account, ((TextView) menu.findViewById(R.id.lblAccount)).getText().toString());

        menu.findViewById(R.id.btnEditProfile).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.txtNewUserName)).setText("Nombre Nuevo");
        ((EditText) form.findViewById(R.id.txtNewPassword)).setText("nueva");
        ((EditText) form.findViewById(R.id.txtNewPhone)).setText("8339998877");
        // Clearing old toasts makes the wait below stop at the toast this update shows, not at an
        // earlier one.
        ShadowToast.reset();
        form.findViewById(R.id.btnSignIn).performClick();
        Flows.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("¡Tu perfil se ha actualizado correctamente!", ShadowToast.getTextOfLatestToast());
        assertEquals("Nombre: Nombre Nuevo", name.getText().toString());
        // This label has no space after its colon, unlike the name and account labels.
        assertEquals("Teléfono:8339998877", ((TextView) menu.findViewById(R.id.lblPhone)).getText().toString());

        // The backend keeps the new password and name: logging in again gives them back.
        MyPreferences.savePreferences(RuntimeEnvironment.getApplication(), "0", "", "", "", "", "", "");
        // The user was replaced by id "0" with empty fields just before, so the name read
        // afterwards can only come from this login.
        Login login = Flows.logIn(account, "nueva");
        Flows.waitUntil(() -> login.isFinishing());
        assertEquals("Nombre Nuevo", MyPreferences.GetPreferences(RuntimeEnvironment.getApplication())[1]);
    }
}
