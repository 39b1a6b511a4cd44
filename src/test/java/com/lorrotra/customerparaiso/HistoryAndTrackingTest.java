/*
 * Robolectric tests of fm_menu's sections against the backend: ride history at drawer position 1,
 * tracking by code at position 2, and switching sections while a request is still running.
 * menuSection opens fm_menu and clicks a drawer row, which goes through the same listener as a tap
 * and so through displayView; track then types a code into the tracking section and submits it.
 * Requests are made to fail by pointing a proxy port at port 9, and the old value is restored in
 * finally.
 */
package com.lorrotra.customerparaiso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrotra.customerparaiso.utilities.MyPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryAndTrackingTest {

    private static fm_menu menuSection(int position) throws Exception {
        fm_menu menu = Robolectric.setupActivity(fm_menu.class);
        show(menu, position);
        return menu;
    }

    private static void show(fm_menu menu, int position) throws Exception {
        ((ListView) menu.findViewById(R.id.list_slidermenu)).performItemClick(null, position, position);
        Flows.pause(0);
    }

    @Test
    public void myServicesListsTheRidesAndQuotesOneAgain() throws Exception {
        Flows.confirmedService("historia" + System.nanoTime());
        // Resets the ride that confirmedService saved, so the quote read later can only come from
        // the history click.
        MyPreferences.saveServicePreferences(RuntimeEnvironment.getApplication(), "0", "0", "", "", "", "0.0", "0.0", "0.0", "0.0", "0.0", "0", "", "-", "");
        fm_menu menu = menuSection(1);
        ListView list = (ListView) menu.findViewById(R.id.ServiceList);
        Flows.waitUntil(() -> list.getAdapter() != null);
        // The new account has exactly one ride, the one confirmedService created.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Origen: Calle Olmos 12", ((TextView) row.findViewById(R.id.labelCompleteDirection)).getText().toString());
        assertEquals("Destino: Laguna del Carpintero", ((TextView) row.findViewById(R.id.labelDestination)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.labelNickName)).getText().toString().matches("Unidad que atendió: Unidad \\d+"));

        String port = System.getProperty("https.proxyPort");
        try {
            // With the HTTPS proxy on port 9 the re-quote request fails; the toast shows and the
            // menu stays open.
            System.setProperty("https.proxyPort", "9");
            ShadowToast.reset();
            list.performItemClick(row, 0, 0);
            Flows.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            System.setProperty("https.proxyPort", port);
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Disculpa pero no hemos podido atender tu servicio"));
        assertFalse(menu.isFinishing());

        // With the proxy restored the same click succeeds: the menu finishes and opens
        // ServiceConfirm, with the ride's origin saved at index 2 and a cost above 25 at index 9.
        list.performItemClick(row, 0, 0);
        Flows.waitUntil(() -> menu.isFinishing());
        assertEquals(ServiceConfirm.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        String[] quoted = MyPreferences.GetServicePreferences(RuntimeEnvironment.getApplication());
        assertEquals("Calle Olmos 12", quoted[2]);
        assertTrue(quoted[9], Double.parseDouble(quoted[9]) > 25);
    }

    @Test
    public void myServicesToastsWhenThereIsNone() throws Exception {
        Flows.newCustomer("sinviajes" + System.nanoTime());
        ShadowToast.reset();
        // A customer with no rides gets the toast saying the services could not be queried.
        menuSection(1);
        Flows.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No hemos podido consultar tus servicios. Por favor intenta nuevamente.", ShadowToast.getTextOfLatestToast());
    }

    private static fm_menu track(String code) throws Exception {
        fm_menu menu = menuSection(2);
        ((EditText) menu.findViewById(R.id.txtTrackingCode)).setText(code);
        menu.findViewById(R.id.btnSetTracking).performClick();
        return menu;
    }

    @Test
    public void trackingByCodeShowsTheUnitUntilClosed() throws Exception {
        String key = Flows.confirmedService("rastreo" + System.nanoTime())[13];
        fm_menu menu = track(key);
        Flows.waitUntil(() -> menu.isFinishing());
        Intent opened = shadowOf(menu).getNextStartedActivity();
        assertEquals(TrackingService.class.getName(), opened.getComponent().getClassName());
        assertEquals(key, opened.getStringExtra("TrackingCode"));

        // Built with the intent the menu started, so the activity gets the TrackingCode extra.
        ActivityController<TrackingService> controller = Robolectric.buildActivity(TrackingService.class, opened).setup();
        TrackingService tracking = controller.get();
        Flows.waitUntil(() -> MapPointTest.map(tracking).getCameraPosition().zoom == 15f);
        assertTrue(MapPointTest.map(tracking).getCameraPosition().target.latitude != 22.2712147);

        // Turning the phone recreates the screen and opens no menu over it.
        shadowOf(tracking).clearNextStartedActivities();
        controller.recreate();
        assertNull(shadowOf(tracking).getNextStartedActivity());
        TrackingService turned = controller.get();
        turned.findViewById(R.id.btntrackunit).performClick();
        assertTrue(turned.isFinishing());
        controller.pause().stop().destroy();
        // After the track-unit button finishes the screen, the next activity started is fm_menu.
        assertEquals(fm_menu.class.getName(), shadowOf(turned).getNextStartedActivity().getComponent().getClassName());

        ShadowToast.reset();
        // An unknown code leaves the menu open and toasts that the code does not exist.
        track("NOEXISTE");
        Flows.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("El código de rastreo no existe", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingASectionWhileItsRequestRunsOpensNothing() throws Exception {
        String key = Flows.confirmedService("deja" + System.nanoTime())[13];
        fm_menu menu = track(key);
        // Switching to section 3 while the tracking request runs, and waiting a second, must not
        // let the late reply open its screen.
        show(menu, 3);
        Flows.pause(1000);

        show(menu, 1);
        ListView list = (ListView) menu.findViewById(R.id.ServiceList);
        Flows.waitUntil(() -> list.getAdapter() != null);
        // Clicks the first history row to start a re-quote, then leaves its section the same way.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        show(menu, 3);
        Flows.pause(1000);

        show(menu, 0);
        // Picks the origin and destination through QuoteAndConfirmTest's helper before asking for
        // the cost.
        QuoteAndConfirmTest.pick(menu, R.id.btnStart, "1|22.2601, -97.8702|Calle Olmos 12");
        QuoteAndConfirmTest.pick(menu, R.id.btnEnd, "2|22.2282, -97.8547|Laguna del Carpintero");
        ShadowAlertDialog.reset();
        menu.findViewById(R.id.btnCostRequest).performClick();
        // Waits for the dialog the cost request brings up, then leaves the section before the flow
        // can go further.
        Flows.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        show(menu, 3);
        Flows.pause(1000);
        assertFalse(menu.isFinishing());
    }
}
