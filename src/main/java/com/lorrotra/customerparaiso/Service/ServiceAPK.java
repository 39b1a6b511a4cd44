/*
 * Runs as a started, unbound service that polls a TCP server every ten seconds for the signed-in
 * user's status and reacts on the UI thread. onCreate stores the service in the static _Context. A
 * Timer then launches a fresh ServiceChecker at once and after each interval. Each checker copies
 * stored preferences into the static PREF_ fields, sends one request, reads one reply line, and in
 * onPostExecute maps the reply's first field to a toast, a forced logout with process exit, or a
 * waiting-customer alert. onDestroy cancels the timer so no further polls start.
 */
package com.lorrotra.customerparaiso.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import com.lorrotra.customerparaiso.R;
import com.lorrotra.customerparaiso.fm_menu;
import com.lorrotra.customerparaiso.transactions.User;
import com.lorrotra.customerparaiso.utilities.MyPreferences;
import com.lorrotra.customerparaiso.utilities.MyVibrator;
import com.lorrotra.customerparaiso.utilities.NotifyManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class ServiceAPK extends Service {
    /**
     * Static so the checker and its alert thread can reach a Context; it is set in onCreate,
     * before the first poll is scheduled.
     */
    public static Context _Context;

    /**
     * Overwritten from preferences at the start of every poll before being used in the request.
     */
    public static String PREF_USERID = "0";
    public static String PREF_UNITID = "0";
    public static String PREF_DEVICEDATA = "";

    /**
     * Poll period in milliseconds.
     */
    static final int UPDATE_INTERVAL = 10000;
    private final Timer timer = new Timer();
    int counter = 0;
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        _Context = ServiceAPK.this;

        // Fixed rate with zero delay: the first poll runs immediately, and the rest run every 10
        // 000 ms of the schedule. A new ServiceChecker is created on every tick because an
        // AsyncTask instance can execute only once.
        timer.scheduleAtFixedRate(new TimerTask(){
            @Override
            public void run()
            {
                new ServiceChecker().execute();
            }
        },0 ,UPDATE_INTERVAL);
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId){
        // The intent is ignored because polling already started in onCreate; START_STICKY asks the
        // system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if(timer!=null)
        {
            // Stops future ticks only; a checker already executing still reaches onPostExecute.
            timer.cancel();
        }
    }

    public class ServiceChecker extends AsyncTask<Void, Void, Void> {

        /**
         * Per-task connection settings and result; onPostExecute reads response and the error
         * fields after doInBackground fills them.
         */
        String dstAddress = "100.100.100.100";//default
        int dstPort = 20002;
        String response = "";

        private boolean HasAnError = false;
        private String ErrorDetails = "";
        @Override
        protected Void doInBackground(Void... arg0) {

            String[] Preferences = MyPreferences.GetPreferences(_Context); // 0 userid, 3 unitid, 6 iddevice
            PREF_USERID = Preferences[0];
            PREF_UNITID = Preferences[3];
            PREF_DEVICEDATA = Preferences[6];

            Socket  socket = null;
            HasAnError = false;
            try {

                socket = new Socket(dstAddress, dstPort);

                OutputStream os = socket.getOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(os);
                BufferedWriter bw = new BufferedWriter(osw);

                // With unit "7", user "12" and device "abc" the request is "||1||7__12__abc". No
                // line terminator is written, while the reply is read with readLine, which waits
                // for a newline or end of stream.
                String sendMessage = "||1||" +PREF_UNITID + "__" + PREF_USERID +"__"+ PREF_DEVICEDATA;
                bw.write(sendMessage);
                bw.flush();

                InputStream is = socket.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);

                response = br.readLine();
                // A null line means the server closed the stream before sending anything; it is
                // flagged so onPostExecute never splits a null response.
                if (response == null) {
                    HasAnError = true;
                    ErrorDetails = "IOException: the server closed the connection without a reply";
                }

            } catch (UnknownHostException e) {
                e.printStackTrace();
                HasAnError = true;
                ErrorDetails = "UnknownHostException: " + e.toString();
            } catch (IOException e) {
                e.printStackTrace();
                HasAnError = true;
                ErrorDetails = "IOException: " + e.toString();
            } finally {
                // Closing the socket on every path also closes the reader and writer built on its
                // streams.
                if(socket != null){
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        private void AlertServiceWaiting() {
            // Sound and vibration are set up off the UI thread that calls this from onPostExecute.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    final NotifyManager NotifyM = new NotifyManager();
                    NotifyM.playNotification(_Context, fm_menu.class,
                            "Servicio Disponible", "Cliente en espera", R.drawable.ic_expediente);

                    MyVibrator.SetVibrator(_Context);

                    MediaPlayer reproSonido = MediaPlayer.create(_Context, R.raw.availablecustomer);
                    // Frees the player once playback ends, since no reference is kept after this
                    // thread finishes.
                    reproSonido.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    reproSonido.start();
                }
            });
            thread.start();
        }

        @Override
        protected void onPostExecute(Void result) {

            // Runs on the main thread, so the toasts and the preference reset below happen there.
            if (HasAnError == true){
                Toast.makeText(_Context, "Fallo de conexi\u00f3n", Toast.LENGTH_LONG).show();

            }else{
                // "-2|otro equipo" gives ["-2", "otro equipo"]; an empty reply gives [""], which
                // the next check skips without any action.
                String[] DataReceived = response.split("\\|"); //0 Info, 1 Mensaje

                if (DataReceived[0].trim().isEmpty() == false){
                    // Codes: "0" means no service, "-1" means the session expired, "-2" means the
                    // user signed in on another device, and any other non-empty code means a
                    // customer is waiting.
                    if ("0".equals(DataReceived[0].trim())){
                        Toast.makeText(_Context, "Sin servicio", Toast.LENGTH_LONG).show();

                    }else if ("-1".equals(DataReceived[0].trim())){

                        String[] PrefValues = MyPreferences.GetPreferences(_Context);
                        String Pref_UserID = PrefValues[0];
                        String UnitID = "";

                        // Requests status "0" with an empty unit for the stored user; a reply
                        // whose first field is "0" is treated as failure, with the details in
                        // field 1.
                        String[] StatusData = User.ChangeStatus("0", UnitID, Pref_UserID).split("\\|");

                        if ("0".equals(StatusData[0])){
                            Toast.makeText(_Context,
                                    "Disculpa algo ha impedido tu cierre de sesi\u00f3n, detalles: " + StatusData[1],
                                    Toast.LENGTH_LONG).show();
                        }else{
                            // Resets the stored user to "0" and clears the other fields, so the
                            // next launch needs a fresh login.
                            MyPreferences.savePreferences(_Context,
                                    "0", "", "", "", "", "", "");

                            Toast.makeText(_Context,
                                    "Tu sesi\u00f3n ha expirado deberas ingresar nuevamente a la aplicaci\u00f3n",
                                    Toast.LENGTH_LONG).show();
                            // Ends the whole process right after the toast is queued, which also
                            // stops this service and its timer.
                            System.exit(0);
                        }

                    }else if ("-2".equals(DataReceived[0].trim())){

                        String[] PrefValues = MyPreferences.GetPreferences(_Context);
                        String Pref_UserID = PrefValues[0];
                        String UnitID = "";

                        // Same logout request as the "-1" branch; only the final message differs.
                        String[] StatusData = User.ChangeStatus("0", UnitID, Pref_UserID).split("\\|");

                        if ("0".equals(StatusData[0])){
                            Toast.makeText(_Context,
                                    "Disculpa algo ha impedido tu cierre de sesi\u00f3n, detalles: " + StatusData[1],
                                    Toast.LENGTH_LONG).show();
                        }else{
                            MyPreferences.savePreferences(_Context,
                                    "0", "", "", "", "", "", "");

                            Toast.makeText(_Context,
                                    "Has iniciado sesi\u00f3n en otro dispositivo, si este movimiento te parece irregular reportaselo a tu administrador. " +
                                    "Detalles:"+ (DataReceived.length > 1 ? DataReceived[1].trim() : ""),
                                    Toast.LENGTH_LONG).show();
                            System.exit(0);
                        }

                    }else{
                        // The toast is shown first, then the notification, vibration and sound are
                        // started on a separate thread.
                        Toast.makeText(_Context, "Servicio disponible correcto 1", Toast.LENGTH_LONG).show();
                        AlertServiceWaiting();
                    }
                }
            }

            super.onPostExecute(result);
        }

    }
}
