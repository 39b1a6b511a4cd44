/*
 * Tests the two map screens that pick a pickup point and a destination, from the menu's request,
 * through the map, to the values fm_menu hands its Fm_servicerequest fragment. Geocoder results
 * come from GeocoderShadow, which is emptied before each test and filled through answer().
 * Location fixes are fed in through Robolectric's ShadowLocationManager. A chosen point travels
 * back as a "result" extra of the form kind|lat, lng|address, with kind 1 from the start map and 2
 * from the end map. QuoteAndConfirmTest reuses the helpers map, choosePlace and confirmPoint.
 */
package com.lorrotra.customerparaiso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.lorrotra.customerparaiso.frames.Fm_servicerequest;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class MapPointTest {

    @Before
    public void noAddressesYet() {
        // The answers list is static, so without clearing it one test's geocoder results would
        // leak into the next.
        GeocoderShadow.addresses.clear();
    }

    static GoogleMap map(Activity screen) {
        return ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** Chooses a place of the stand-in's places file in the map screen's spinner. */
    static void choosePlace(Activity screen, int position) throws Exception {
        Spinner places = (Spinner) screen.findViewById(R.id.spinner_Places);
        // The spinner is filled only after the places list has loaded, so this waits for all five
        // entries. The zero-length pauses around setSelection let queued work run, so the
        // selection's listener has moved the camera before the caller reads it.
        Flows.waitUntil(() -> places.getAdapter() != null && places.getAdapter().getCount() == 5);
        Flows.pause(0);
        places.setSelection(position);
        Flows.pause(0);
    }

    /** Taps the marker and confirms the dialog with its text; returns the screen's result. */
    static Intent confirmPoint(Activity screen, String expectedAddress, String text) throws Exception {
        // Remembering the current dialog lets the wait below detect the new one the marker tap
        // opens, even when an older dialog is still recorded.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.map).performClick();
        Flows.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText address = (EditText) dialog.findViewById(R.id.txtCompleteDirection);
        assertEquals(expectedAddress, address.getText().toString());
        // The address lookup must run off the main thread.
        assertNotEquals(Looper.getMainLooper().getThread(), GeocoderShadow.lookupThread);
        address.setText(text);
        dialog.findViewById(R.id.btnCompleteDirection).performClick();
        // Confirming must set RESULT_OK; the Intent returned here is what the menu later receives
        // as the map's reply.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    @Test
    public void pickupPointComesBackFromTheStartMap() throws Exception {
        fm_menu menu = Robolectric.setupActivity(fm_menu.class);
        menu.findViewById(R.id.txtStart).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(Fm_map_Start.class.getName(), asked.intent.getComponent().getClassName());
        Fm_map_Start start = Robolectric.buildActivity(Fm_map_Start.class, asked.intent).setup().get();

        choosePlace(start, 1);
        // Place 1 of the list centres the camera at latitude 22.2512.
        assertEquals(22.2512, map(start).getCameraPosition().target.latitude, 1e-9);

        ((EditText) start.findViewById(R.id.txtSearchPlace)).setText("Calle Olmos");
        start.findViewById(R.id.btnSearchPlace).performClick();
        // The first search has no geocoder answer and must show the failure toast. After answer()
        // the same search must move the camera to 22.2601.
        Flows.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No se pudo obtener la descripción de la dirección", ShadowToast.getTextOfLatestToast());
        GeocoderShadow.answer("Calle Olmos 12", 22.2601, -97.8702);
        start.findViewById(R.id.btnSearchPlace).performClick();
        Flows.waitUntil(() -> map(start).getCameraPosition().target.latitude == 22.2601);

        // The dialog prefills the geocoder line followed by city, state and country, but the text
        // the user leaves in the field is what goes into the result.
        Intent result = confirmPoint(start, "Calle Olmos 12, Tampico, Tamaulipas, México", "Calle Olmos 12, Centro");
        // Traced: kind 1 for the start map, then the searched point's "22.2601, -97.8702", then
        // the edited address.
        assertEquals("1|22.2601, -97.8702|Calle Olmos 12, Centro", result.getStringExtra("result"));
        // receiveResult delivers the reply as if Fm_map_Start had finished. The fragment keeps
        // latitude and longitude as strings, which are compared after trim() so surrounding spaces
        // do not matter.
        shadowOf(menu).receiveResult(asked.intent, Activity.RESULT_OK, result);
        Fm_servicerequest request = (Fm_servicerequest) menu.getFragmentManager().findFragmentById(R.id.frame_container);
        assertEquals("Calle Olmos 12, Centro", ((EditText) menu.findViewById(R.id.txtStart)).getText().toString());
        assertEquals("22.2601", request.Service_StartLat.trim());
        assertEquals("-97.8702", request.Service_StartLng.trim());
    }

    @Test
    public void destinationComesBackFromTheEndMap() throws Exception {
        fm_menu menu = Robolectric.setupActivity(fm_menu.class);
        menu.findViewById(R.id.btnEnd).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(Fm_map_End.class.getName(), asked.intent.getComponent().getClassName());
        Fm_map_End end = Robolectric.buildActivity(Fm_map_End.class, asked.intent).setup().get();

        choosePlace(end, 3);
        // With no geocoder answer, the end map's dialog prefills the failure text, yet the address
        // the user types still becomes the result's address.
        Intent result = confirmPoint(end, "No se pudo obtener la descripción de la dirección", "Laguna del Carpintero");
        assertEquals("2|22.2282, -97.8547|Laguna del Carpintero", result.getStringExtra("result"));
        shadowOf(menu).receiveResult(asked.intent, Activity.RESULT_OK, result);
        Fm_servicerequest request = (Fm_servicerequest) menu.getFragmentManager().findFragmentById(R.id.frame_container);
        assertEquals("Laguna del Carpintero", ((EditText) menu.findViewById(R.id.txtenddirection)).getText().toString());
        assertEquals("22.2282", request.Service_DestinationLat.trim());
        assertEquals("-97.8547", request.Service_DestinationLng.trim());
    }

    /**
     * Lets the location tests run the same checks on both map screens.
     */
    private static final List<Class<? extends Activity>> MAP_SCREENS = Arrays.asList(Fm_map_Start.class, Fm_map_End.class);

    private static ShadowLocationManager locations() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix reads
        // as current by either clock.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void theMapsGoToTheFirstFixOnlyAndStopListeningWhenLeft() throws Exception {
        for (Class<? extends Activity> screenClass : MAP_SCREENS) {
            // Clearing the last known fix means only the simulated fix below can move the camera.
            locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass).setup();
            GoogleMap map = map(controller.get());
            locations().simulateLocation(fix(22.2601, -97.8702));
            Flows.pause(0);
            assertEquals(22.2601, map.getCameraPosition().target.latitude, 1e-9);
            // The user pans to the point they want; the next fix, 20 s later, leaves it there.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(22.2282, -97.8547), 15));
            // Moving the looper clock past 20 s before the second fix means a screen that
            // re-centred on every fix would move the camera away from the panned point, so the
            // assertion after it catches that.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
            locations().simulateLocation(fix(22.2605, -97.8706));
            Flows.pause(0);
            assertEquals(22.2282, map.getCameraPosition().target.latitude, 1e-9);
            controller.pause().stop().destroy();
            // After the screen is destroyed, no location listener may remain registered.
            assertTrue(locations().getLocationUpdateListeners().isEmpty());
        }
    }

    @Test
    public void theMapsOpenWithEveryLocationProviderOff() throws Exception {
        // With location turned off, both screens must still open, and the camera is then asserted
        // to sit at latitude 22.2712147.
        locations().setLocationEnabled(false);
        for (Class<? extends Activity> screenClass : MAP_SCREENS) {
            Activity screen = Robolectric.buildActivity(screenClass).setup().get();
            assertEquals(22.2712147, map(screen).getCameraPosition().target.latitude, 1e-9);
        }
    }

    @Test
    public void aSearchMovesTheMapAlsoWhenThePlacesListDidNotLoad() throws Exception {
        GeocoderShadow.answer("Calle Olmos 12", 22.2601, -97.8702);
        // Only http.proxyPort is changed, so the plain-HTTP places download fails while the https
        // requests still reach the backend; the searches must then work without the places list.
        String port = System.getProperty("http.proxyPort");
        try {
            System.setProperty("http.proxyPort", "9");
            for (Class<? extends Activity> screenClass : MAP_SCREENS) {
                // Clearing toasts for each screen makes the wait stop at the toast this screen
                // raises for the failed places download, not at the previous screen's toast.
                ShadowToast.reset();
                Activity screen = Robolectric.buildActivity(screenClass).setup().get();
                Flows.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
                ((EditText) screen.findViewById(R.id.txtSearchPlace)).setText("Calle Olmos");
                screen.findViewById(R.id.btnSearchPlace).performClick();
                Flows.waitUntil(() -> map(screen).getCameraPosition().target.latitude == 22.2601);
            }
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }
}
