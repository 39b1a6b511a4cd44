/*
 * Plain JUnit tests of GoogleMapsDistances against the backend's distance service. getCloserPoints
 * takes a centre and a pipe-separated list of points and returns rows of {metres, index in the
 * list}; getDistanceAndTimeFromPointToPoint returns "metres|minutes", and a null result marks a
 * discarded lookup.
 */
package com.lorrotra.customerparaiso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorrotra.customerparaiso.utilities.GoogleMapsDistances;

import org.junit.Test;

/** The distance rules the ride rests on, against the Distance Matrix of the backend stand-in. */
public class GoogleMapsDistancesTest {
    private static final String CENTRE = "22.2712147,-97.862637";

    @Test
    public void closerPointsAreTheFiveNearestInOrderOfDistance() throws Exception {
        // By straight-line distance from CENTRE, index 1 lies about 40 m away, 4 about 760 m, 2
        // about 980 m, 5 about 2.1 km, 0 about 3.2 km and 3 about 14 km, so 3 is the one left out.
        String points = "22.30,-97.862637|22.2712147,-97.8630|22.28,-97.862637|22.40,-97.862637|22.2712147,-97.87|22.29,-97.862637";
        String[][] closest = GoogleMapsDistances.getInstance().getCloserPoints(CENTRE, points);
        String[] order = new String[5];
        for (int i = 0; i < 5; i++) {
            order[i] = closest[i][1];
            // Each row's distance must be no smaller than the one before it.
            assertTrue(i == 0 || Integer.parseInt(closest[i - 1][0]) <= Integer.parseInt(closest[i][0]));
        }
        assertArrayEquals(new String[] {"1", "4", "2", "5", "0"}, order);
    }

    @Test
    public void anyPointBeyondThirtyKilometresDiscardsTheResult() throws Exception {
        // 22.60 lies about 36 km north of CENTRE, and that single point makes the whole result
        // null; with only two points the rows after them are filled with {"999999999", "-"}.
        assertNull(GoogleMapsDistances.getInstance().getCloserPoints(CENTRE, "22.2712147,-97.8630|22.60,-97.862637"));
        String[][] fewer = GoogleMapsDistances.getInstance().getCloserPoints(CENTRE, "22.2712147,-97.8630|22.28,-97.862637");
        assertArrayEquals(new String[] {"999999999", "-"}, fewer[2]);
    }

    @Test
    public void distanceAndTimeAreMetresAndWholeMinutes() throws Exception {
        String[] value = GoogleMapsDistances.getInstance().getDistanceAndTimeFromPointToPoint(CENTRE, "22.30,-97.862637").split("\\|");
        int metres = Integer.parseInt(value[0]);
        assertTrue(metres > 3200 && metres < 4500);
        // Minutes are the seconds needed at 25 km/h (metres × 3.6 / 25), rounded, then divided by
        // 60 and rounded; for example, 3600 m gives 518 s and 9 minutes.
        assertEquals(Math.round(Math.round(metres * 3.6 / 25) / 60f), Integer.parseInt(value[1]));
    }

    @Test
    public void aDestinationWithoutARouteIsLeftOut() throws Exception {
        // The unroutable point at index 1 is skipped, the others keep their list indexes 2 and 0,
        // and the spare row is padded; on its own the same point gives a null distance.
        String[][] closest = GoogleMapsDistances.getInstance().getCloserPoints(CENTRE, "22.28,-97.862637|Atlantida|22.2712147,-97.8630");
        assertEquals("2", closest[0][1]);
        assertEquals("0", closest[1][1]);
        assertArrayEquals(new String[] {"999999999", "-"}, closest[2]);
        assertNull(GoogleMapsDistances.getInstance().getDistanceAndTimeFromPointToPoint(CENTRE, "Atlantida"));
    }
}
