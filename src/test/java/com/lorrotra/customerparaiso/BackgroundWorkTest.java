/*
 * Robolectric tests for the app's background work against the backend: GCM push messages, the
 * ServiceAPK session watchdog and ServiceCheckerTest. push and watchdogRound each drive one pass
 * of a component and then wait, through Flows, for its background thread and the main looper to
 * finish. The @Before hook has Flows record which sound each MediaPlayer is given and which
 * players exist, and the assertions read those lists. Tests that repoint socksProxyPort put the
 * old value back in finally, because every later test in the same JVM reads that property.
 */
package com.lorrotra.customerparaiso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.lorrotra.customerparaiso.Service.GCMIntentService;
import com.lorrotra.customerparaiso.Service.ServiceAPK;
import com.lorrotra.customerparaiso.transactions.ServiceCheckerTest;
import com.lorrotra.customerparaiso.transactions.User;
import com.lorrotra.customerparaiso.utilities.MyPreferences;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void soundsPlay() {
        Flows.recordSounds();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Broadcasts a GCM message and runs the service that the receiver hands it to. */
    private void push(String msg) throws Exception {
        // The ordered broadcast reaches GCMBroadcastReceiver, which sets a result code; pause(0)
        // lets the main looper deliver it.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", msg), null);
        Flows.pause(0);
        // Robolectric records the service start but does not run it, so the test checks the target
        // and then creates and starts GCMIntentService itself with the intent the receiver
        // produced.
        Intent handedOn = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), handedOn.getComponent().getClassName());
        Robolectric.buildService(GCMIntentService.class, handedOn).create().startCommand(0, 1);
        // Leaves 500 ms for the service's work, then runs the main looper.
        Flows.pause(500);
    }

    @Test
    public void pushMessagesPostTheirNotificationAndTone() throws Exception {
        // A message is a type and a text joined by a pipe; the test expects type 5 to post
        // nothing, type 3 to post the text under the app name with tone_5, and type 4 to post
        // "Unidad en camino" with tone_1.
        push("5|Sin aviso");
        assertEquals(0, notifications().size());
        push("3|Gracias por viajar con nosotros");
        Notification news = notifications().get(0);
        assertEquals("Transportes Ejemplo", news.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gracias por viajar con nosotros", news.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(Flows.soundsPlayed.contains(Flows.sound(R.raw.tone_5)));
        push("4|Unidad 03 va por ti");
        assertEquals("Unidad en camino", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(Flows.soundsPlayed.contains(Flows.sound(R.raw.tone_1)));
    }

    /** Runs the session watchdog's first check; returns whether the app asked to exit. */
    private boolean watchdogRound() throws Exception {
        // Clearing toasts first lets the wait below react only to this round's toast.
        ShadowToast.reset();
        SecurityManager before = System.getSecurityManager();
        // While installed, this manager allows every permission but turns System.exit into a
        // SecurityException carrying the status; an exit made while waitUntil runs the main looper
        // reaches the catch below instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        ServiceController<ServiceAPK> watchdog = Robolectric.buildService(ServiceAPK.class).create();
        try {
            // Any toast ends the round without an exit; an exit must carry status 0.
            Flows.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            return false;
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
            return true;
        } finally {
            // The watchdog is destroyed and the previous security manager restored on every
            // outcome, so later tests can exit normally and get no running watchdog.
            watchdog.destroy();
            System.setSecurityManager(before);
        }
    }

    @Test
    public void watchdogSaysWhenThereIsNoServiceAndAlertsWhenTheUnitIsOnItsWay() throws Exception {
        // The nanoTime suffix keeps each account name new, since the backend keeps the accounts it
        // is given.
        Flows.newCustomer("vigia" + System.nanoTime());
        assertTrue(!watchdogRound());
        assertEquals("Sin servicio", ShadowToast.getTextOfLatestToast());

        Flows.confirmedService("vigia" + System.nanoTime());
        assertTrue(!watchdogRound());
        assertEquals("Servicio disponible correcto 1", ShadowToast.getTextOfLatestToast());
        // The alert follows the toast, so the wait covers both the notification and its sound.
        Flows.waitUntil(() -> notifications().size() == 1 && Flows.soundsPlayed.contains(Flows.sound(R.raw.availablecustomer)));
        assertEquals("Servicio Disponible", notifications().get(0).tickerText.toString());
        // In Android's vibration pattern the values alternate wait and vibrate times in
        // milliseconds: wait 2000, vibrate 2000, pause 1000, vibrate 2000.
        assertArrayEquals(new long[] {2000, 2000, 1000, 2000}, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        // Each alert's player is released once its sound ends.
        Flows.waitUntil(() -> Flows.players.get(0).getState() == ShadowMediaPlayer.State.END);
    }

    @Test
    public void watchdogEndsASessionClosedAtTheBackend() throws Exception {
        String userId = Flows.newCustomer("cerrada" + System.nanoTime());
        // Marks this user's session as closed at the backend before the watchdog checks it; the
        // round must exit, toast the expiry text and reset the saved user id to "0".
        User.ChangeStatus("0", "", userId);
        assertTrue(watchdogRound());
        assertEquals("Tu sesión ha expirado deberas ingresar nuevamente a la aplicación", ShadowToast.getTextOfLatestToast());
        assertEquals("0", MyPreferences.GetPreferences(app)[0]);
    }

    @Test
    public void watchdogEndsTheSessionWhenTheUserLoggedInOnAnotherDevice() throws Exception {
        String userId = Flows.newCustomer("otro" + System.nanoTime());
        // Status "1" with a device description makes the watchdog exit and toast a message that
        // ends with that description after "Detalles:".
        User.ChangeStatus("1", "Otro teléfono", userId);
        assertTrue(watchdogRound());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Has iniciado sesión en otro dispositivo"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Detalles:Otro teléfono"));
        assertEquals("0", MyPreferences.GetPreferences(app)[0]);
    }

    @Test
    public void dispatchCheckToastsTheReplyOrTheFailure() throws Exception {
        // ServiceCheckerTest reads these saved preferences and toasts the backend's reply line
        // exactly as received.
        MyPreferences.savePreferences(app, "0", "", "", "999", "", "", "");
        new ServiceCheckerTest(app).execute();
        Flows.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("0|No hay servicios en espera para la unidad", ShadowToast.getTextOfLatestToast());

        String port = System.getProperty("socksProxyPort");
        try {
            // With the SOCKS proxy on port 9 the request fails, and the toast turns into the
            // connection-failure text.
            System.setProperty("socksProxyPort", "9");
            ShadowToast.reset();
            new ServiceCheckerTest(app).execute();
            Flows.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            System.setProperty("socksProxyPort", port);
        }
        assertEquals("Fallo de conexión", ShadowToast.getTextOfLatestToast());
    }

    /** A dispatch server that takes the message and hangs up without a reply line; returns its SOCKS port. */
    private static int hangingUpDispatch() throws IOException {
        // Port 0 lets the system pick a free port, which is returned once the thread is running.
        ServerSocket server = new ServerSocket(0);
        Thread accepting = new Thread(() -> {
            while (true) {
                try (Socket client = server.accept()) {
                    DataInputStream in = new DataInputStream(client.getInputStream());
                    OutputStream out = client.getOutputStream();
                    // SOCKS5 greeting: version byte, method count, then that many method bytes;
                    // the reply picks version 5 with no authentication.
                    in.readUnsignedByte();
                    in.readFully(new byte[in.readUnsignedByte()]);
                    out.write(new byte[] {5, 0});
                    // Connect request: version, command and reserved bytes, then an address whose
                    // length depends on the type byte (1 gives 4 bytes, 4 gives 16, otherwise a
                    // length byte gives it), plus 2 port bytes.
                    in.readFully(new byte[3]);
                    int type = in.readUnsignedByte();
                    in.readFully(new byte[(type == 1 ? 4 : type == 4 ? 16 : in.readUnsignedByte()) + 2]);
                    // Reports the connection as made, so the client goes on to send its message.
                    out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                    // Reads up to 1024 bytes of the message and then closes the socket through
                    // try-with-resources, so the client meets end of stream where it expects a
                    // reply line.
                    in.read(new byte[1024]);
                } catch (IOException e) {
                    // A failing accept or handshake ends the thread; as a daemon thread it never
                    // keeps the JVM alive.
                    return;
                }
            }
        });
        accepting.setDaemon(true);
        accepting.start();
        return server.getLocalPort();
    }

    @Test
    public void aDispatchServerThatHangsUpIsAConnectionFailure() throws Exception {
        String port = System.getProperty("socksProxyPort");
        try {
            // The watchdog and the checker must both report a hang-up after the message as a
            // connection failure, the same as a refused connection.
            System.setProperty("socksProxyPort", String.valueOf(hangingUpDispatch()));
            assertTrue(!watchdogRound());
            assertEquals("Fallo de conexión", ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            new ServiceCheckerTest(app).execute();
            Flows.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Fallo de conexión", ShadowToast.getTextOfLatestToast());
        } finally {
            System.setProperty("socksProxyPort", port);
        }
    }
}
