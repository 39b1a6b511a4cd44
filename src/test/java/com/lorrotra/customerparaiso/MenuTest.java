/*
 * Checks that fm_menu starts in the service request section and starts ServiceAPK. It also checks
 * that each of the four drawer rows puts its own fragment into frame_container and copies the
 * row's item into the activity title.
 */
package com.lorrotra.customerparaiso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrotra.customerparaiso.Service.ServiceAPK;
import com.lorrotra.customerparaiso.frames.Fm_MyServices;
import com.lorrotra.customerparaiso.frames.Fm_TrackingService;
import com.lorrotra.customerparaiso.frames.Fm_profile;
import com.lorrotra.customerparaiso.frames.Fm_servicerequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void menuOpensOnRequestAndEachDrawerItemShowsItsSection() {
        fm_menu menu = Robolectric.setupActivity(fm_menu.class);
        assertTrue(menu.getFragmentManager().findFragmentById(R.id.frame_container) instanceof Fm_servicerequest);
        assertEquals(ServiceAPK.class.getName(), shadowOf(menu).getNextStartedService().getComponent().getClassName());

        ListView drawer = (ListView) menu.findViewById(R.id.list_slidermenu);
        assertEquals(4, drawer.getAdapter().getCount());
        View row = drawer.getAdapter().getView(1, null, drawer);
        assertEquals("Mis servicios", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(R.drawable.myservices_white, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        Class<?>[] sections = {Fm_servicerequest.class, Fm_MyServices.class, Fm_TrackingService.class, Fm_profile.class};
        // Rows are clicked from last to first so that every click changes the section. The service
        // request section is already shown at start, so clicking row 0 first would pass without
        // switching anything.
        for (int i = sections.length - 1; i >= 0; i--) {
            drawer.performItemClick(null, i, i);
            // Idling runs the fragment transaction the click queued, before frame_container is
            // inspected.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(sections[i].isInstance(menu.getFragmentManager().findFragmentById(R.id.frame_container)));
            assertEquals(drawer.getAdapter().getItem(i), menu.getTitle());
        }
    }
}
