/*
 * Tests the quote step of Fm_servicerequest and the ServiceConfirm screen. pick() skips the map
 * screens by handing fm_menu the result Intent a map would return, so points can be set directly.
 * Missing points must raise alerts, and a destination outside the backend's service area must
 * raise a toast. A valid pair must store the fare in the service preferences and open
 * ServiceConfirm, which must then register the ride and open ServiceInProcess.
 */
package com.lorrotra.customerparaiso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.lorrotra.customerparaiso.utilities.MyPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuoteAndConfirmTest {

    /** Gives Fm_servicerequest a point as the map screen it opens from viewId would hand it back. */
    static void pick(fm_menu menu, int viewId, String result) {
        // The reply uses the very Intent the menu asked with, so fm_menu takes the extra as the
        // answer to that request. The result has the same kind|lat, lng|address form the map
        // screens produce.
        menu.findViewById(viewId).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(menu).getNextStartedActivityForResult();
        shadowOf(menu).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("result", result));
    }

    private static String quoteAlert(fm_menu menu) throws Exception {
        // Forgetting earlier dialogs makes the wait stop at the alert of this click only.
        ShadowAlertDialog.reset();
        menu.findViewById(R.id.btnCostRequest).performClick();
        Flows.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void quoteNeedsBothPointsThenSavesTheFareAndOpensConfirm() throws Exception {
        fm_menu menu = Robolectric.setupActivity(fm_menu.class);
        // With no points at all, the origin is reported first; the destination message appears
        // only once a start is set.
        assertEquals("La ruta o dirección del origen es incorrecta", quoteAlert(menu));
        pick(menu, R.id.btnStart, "1|22.2601, -97.8702|Calle Olmos 12");
        assertEquals("La ruta o dirección del destino es incorrecta", quoteAlert(menu));

        // The backend's area check refuses this destination, and the screen shows that refusal as
        // a toast rather than an alert.
        pick(menu, R.id.btnEnd, "2|23.7369, -99.1411|Ciudad Victoria");
        menu.findViewById(R.id.btnCostRequest).performClick();
        Flows.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("El destino está fuera del área de servicio", ShadowToast.getTextOfLatestToast());

        // With both points inside the area the quote succeeds: the menu finishes and opens
        // ServiceConfirm.
        pick(menu, R.id.btnEnd, "2|22.2282, -97.8547|Laguna del Carpintero");
        menu.findViewById(R.id.btnCostRequest).performClick();
        Flows.waitUntil(() -> menu.isFinishing());
        assertEquals(ServiceConfirm.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        String[] service = MyPreferences.GetServicePreferences(RuntimeEnvironment.getApplication());
        assertEquals("Calle Olmos 12", service[2]);
        assertEquals("-97.8547", service[8]);
        // The backend computes the fare as base plus the per-kilometre rate times metres over 1000
        // and formats it with two decimals, so a value such as 60.00 matches the pattern.
        // service[9] is also the failure message, which shows the value received.
        assertTrue(service[9], service[9].matches("\\d+\\.\\d\\d") && Double.parseDouble(service[9]) > 25);
    }

    @Test
    public void confirmShowsTheRideAndRegistersItWithTheClosestUnits() throws Exception {
        Flows.newCustomer("confirma" + System.nanoTime());
        Flows.quote();
        // Flows.quote is relied on to leave a saved quote. The labels then show its origin,
        // reference, destination and the $60.00 fare, and the map opens at the origin's latitude.
        ServiceConfirm confirm = Robolectric.setupActivity(ServiceConfirm.class);
        assertEquals("Origen: Calle Olmos 12", ((TextView) confirm.findViewById(R.id.lblStartDirection)).getText().toString());
        assertEquals("Referencia(s): Casa azul", ((TextView) confirm.findViewById(R.id.lblReference)).getText().toString());
        assertEquals("Destino: Laguna del Carpintero", ((TextView) confirm.findViewById(R.id.lblDestinationDirection)).getText().toString());
        assertEquals("Costo del Servicio: $60.00", ((TextView) confirm.findViewById(R.id.lblServiceCost)).getText().toString());
        assertEquals(22.2601, MapPointTest.map(confirm).getCameraPosition().target.latitude, 1e-9);

        confirm.findViewById(R.id.btnConfirm).performClick();
        Flows.waitUntil(() -> confirm.isFinishing());
        assertEquals(ServiceInProcess.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
        String[] service = MyPreferences.GetServicePreferences(RuntimeEnvironment.getApplication());
        // Confirming stores the backend's new service id, which is positive.
        assertTrue(Integer.parseInt(service[0]) > 0);
        assertEquals("1", service[1]);
        // The tracking key the backend generates always has six characters, and the stored key
        // must match that length.
        assertEquals(6, service[13].length());

        ServiceConfirm other = Robolectric.setupActivity(ServiceConfirm.class);
        other.findViewById(R.id.btnCancel).performClick();
        // A second confirm screen, built from the same preferences, must return to fm_menu when
        // cancelled.
        assertEquals(fm_menu.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
    }
}
