/*
 * Robolectric tests of ServiceInProcess, the screen that follows a ride after it is requested,
 * against the backend. The first test walks a confirmed ride from the unit's acceptance through
 * tracking, a message, a call and a cancellation; the second saves a ride that is still waiting
 * for a unit; the third saves a ride whose unit id the backend does not know. Every test ends by
 * destroying its controller, and toastAfterClick clears toasts before clicking so it returns the
 * toast that this click produced.
 */
package com.lorrotra.customerparaiso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrotra.customerparaiso.utilities.MyPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FollowServiceTest {

    @Before
    public void soundsPlay() {
        Flows.recordSounds();
    }

    private static String text(ServiceInProcess screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String toastAfterClick(ServiceInProcess screen, int id) throws Exception {
        ShadowToast.reset();
        screen.findViewById(id).performClick();
        Flows.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void theUnitIsFoundFollowedCalledMessagedAndTheServiceCancelled() throws Exception {
        String[] service = Flows.confirmedService("sigue" + System.nanoTime());
        // Keeping the dialog that was showing lets the wait below notice when a new one replaces
        // it.
        AlertDialog registering = ShadowAlertDialog.getLatestAlertDialog();
        ActivityController<ServiceInProcess> controller = Robolectric.buildActivity(ServiceInProcess.class).setup();
        ServiceInProcess screen = controller.get();
        // Index 13 of the saved service is the tracking code the screen shows.
        assertEquals(service[13], text(screen, R.id.lblTrackerCode));
        assertEquals("Costo del Servicio: $60.00", text(screen, R.id.lblServiceCost));

        // By the time the unit's dialog appears, the unit name has been saved at index 11, and the
        // dialog's message names it.
        Flows.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != registering);
        String unitName = MyPreferences.GetServicePreferences(RuntimeEnvironment.getApplication())[11];
        assertEquals("¡La unidad " + unitName + " va en camino!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The monitor button hides section 1 and shows section 2; btnMyService switches back.
        screen.findViewById(R.id.btnUnitMonitor).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.LL_Section1).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.LL_Section2).getVisibility());
        screen.findViewById(R.id.btnMyService).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.LL_Section1).getVisibility());

        // The timer's next round asks where the unit is and how far it is from the pickup.
        Flows.waitUntil(() -> text(screen, R.id.lblUnitDistance).startsWith("Distancia"));
        // The pattern checks that the distance is in metres and the arrival time is a range of
        // minutes.
        assertTrue(text(screen, R.id.lblUnitDistance),
                text(screen, R.id.lblUnitDistance).matches("Distancia aproximada: \\d+ metros, tiempo estimado de su llegada: de (\\d+) a \\d+ minutos"));
        // Zoom 15 is asserted once the unit's position has been shown.
        assertEquals(15f, MapPointTest.map(screen).getCameraPosition().zoom, 0);

        screen.findViewById(R.id.btnMessage).performClick();
        AlertDialog messages = ShadowAlertDialog.getLatestAlertDialog();
        ShadowToast.reset();
        // Sending a message from the dialog must produce the success toast.
        messages.findViewById(R.id.btn_msg_2).performClick();
        Flows.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Mensaje enviado correctamente", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.btnCall).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes to the phone number saved at index 12 of the service.
        assertEquals("tel:" + MyPreferences.GetServicePreferences(RuntimeEnvironment.getApplication())[12], call.getDataString());

        screen.findViewById(R.id.btnCancel).performClick();
        AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
        EditText reason = (EditText) cancel.findViewById(R.id.txtCancelReason);
        // A short reason is refused with a toast and the dialog stays; the longer reason below
        // goes through.
        reason.setText("Muy corto");
        ShadowToast.reset();
        cancel.findViewById(R.id.btnCancelService).performClick();
        Flows.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Por favor ingresa un motivo más amplio para poder evaluar el servicio, gracias", ShadowToast.getTextOfLatestToast());
        reason.setText("Ya no necesito el servicio, gracias");
        cancel.findViewById(R.id.btnCancelService).performClick();
        Flows.waitUntil(() -> screen.isFinishing());
        // Cancelling finishes the screen, opens fm_menu and resets the saved service id to "0".
        assertEquals(fm_menu.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("0", MyPreferences.GetServicePreferences(RuntimeEnvironment.getApplication())[0]);
        controller.destroy();
    }

    @Test
    public void aWaitingServiceCanOnlyBeEndedAndThanksTheUser() throws Exception {
        String userId = Flows.newCustomer("espera" + System.nanoTime());
        Flows.quote();
        ServiceConfirm confirm = Robolectric.setupActivity(ServiceConfirm.class);
        // SendRequestToUnits returns the new service id, which is saved with status "1", no unit
        // and the screen's key, so the ride waits for a unit.
        String serviceId = confirm.SendRequestToUnits(userId, "Calle Olmos 12", "Casa azul", "22.2601", "-97.8702",
                "Laguna del Carpintero", "22.2282", "-97.8547");
        MyPreferences.saveServicePreferences(RuntimeEnvironment.getApplication(), serviceId, "1", "Calle Olmos 12", "Casa azul",
                "Laguna del Carpintero", "22.2601", "-97.8702", "22.2282", "-97.8547", "60.00", "0", "", "-", confirm.PREF_SERVICEKEY);

        ActivityController<ServiceInProcess> controller = Robolectric.buildActivity(ServiceInProcess.class).setup();
        ServiceInProcess screen = controller.get();
        // Lets the screen's first background round finish before clicking.
        Flows.pause(500);
        String waiting = "El servicio esta esperando a ser atendido por una unidad";
        assertEquals(waiting, toastAfterClick(screen, R.id.btnMessage));
        assertEquals(waiting, toastAfterClick(screen, R.id.btnCall));

        // Ending a waiting ride thanks the user, returns to fm_menu and resets the saved service
        // id to "0".
        assertEquals("Gracias por elegir Transportes Ejemplo", toastAfterClick(screen, R.id.btnServiceComplete));
        assertEquals(fm_menu.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("0", MyPreferences.GetServicePreferences(RuntimeEnvironment.getApplication())[0]);
        controller.destroy();
    }

    @Test
    public void aUnitPositionErrorIsShown() throws Exception {
        // Unit id "99" at index 10 makes the screen's first position request come back with the
        // unknown-unit toast.
        MyPreferences.saveServicePreferences(RuntimeEnvironment.getApplication(), "1", "1", "Calle Olmos 12", "Casa azul",
                "Laguna del Carpintero", "22.2601", "-97.8702", "22.2282", "-97.8547", "60.00", "99", "Unidad 99", "-", "ABC234");
        ShadowToast.reset();
        ActivityController<ServiceInProcess> controller = Robolectric.buildActivity(ServiceInProcess.class).setup();
        Flows.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("La unidad no existe", ShadowToast.getTextOfLatestToast());
        controller.destroy();
    }
}
