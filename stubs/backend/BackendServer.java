/*
 * Stand-in for the company's backend and for Google's Distance Matrix, which cannot be reached
 * here. One small working replacement, run in its own JVM, that the app reaches through standard
 * java.net settings (http.proxyHost/https.proxyHost and socksProxyHost on 127.0.0.1):
 *  - an HTTP proxy port: plain requests (the places file) arrive with an absolute URI; https
 *    arrives as CONNECT and is answered over TLS with the certificate in --keystore (made by
 *    keytool at build time), serving the .asmx SOAP services and the Distance Matrix;
 *  - a SOCKS5 port: the dispatch socket that the app opens on its fixed address arrives here.
 * Its state lives in memory, seeded from the data files in --data (units, places, customers,
 * settings). Every reply is computed from that state.
 *
 * java -cp target/classes backend.BackendServer --data stubs/backend --keystore FILE
 *      [--port 18080] [--socks-port 11080] [--version dd/MM/yyyy]
 * It stops when its standard input closes.
 */
package backend;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilderFactory;

public class BackendServer {

    static class Customer {
        int id;
        String name, account, password, phone, email;
        String status = "0";
        String device = "";
    }

    static class Unit {
        int id;
        String name, phone;
        double lat, lng;
        int serviceId;
    }

    static class Service {
        int id;
        String key, date, start, reference, destination, cost;
        int userId, unitId;
        double lat, lng, destLat, destLng;
        boolean open = true;
        boolean unitAnnounced;
        final List<Integer> offeredTo = new ArrayList<Integer>();
        final List<String> messages = new ArrayList<String>();
    }

    private final Map<Integer, Customer> customers = new LinkedHashMap<Integer, Customer>();
    private final Map<Integer, Unit> units = new LinkedHashMap<Integer, Unit>();
    private final Map<Integer, Service> services = new LinkedHashMap<Integer, Service>();
    private final List<String> places = new ArrayList<String>();
    private final Properties settings = new Properties();
    private final SecureRandom random = new SecureRandom();
    private SSLContext tls;

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        final BackendServer server = new BackendServer();
        server.load(new File(options.get("--data")));
        if (options.containsKey("--version")) {
            server.settings.setProperty("version", options.get("--version"));
        }
        server.tls = tlsContext(options.get("--keystore"));
        final ServerSocket http = new ServerSocket(intOption(options, "--port", 18080));
        final ServerSocket socks = new ServerSocket(intOption(options, "--socks-port", 11080));
        accept(http, false, server);
        accept(socks, true, server);
        System.out.println("backend stand-in listening: http proxy " + http.getLocalPort() + ", socks " + socks.getLocalPort());
        while (System.in.read() != -1) {
            // Runs until the process that started it closes our standard input.
        }
        System.exit(0);
    }

    private static int intOption(Map<String, String> options, String name, int fallback) {
        return options.containsKey(name) ? Integer.parseInt(options.get(name)) : fallback;
    }

    private static SSLContext tlsContext(String keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        InputStream in = new FileInputStream(keystore);
        try {
            store.load(in, "changeit".toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void accept(final ServerSocket listener, final boolean isSocks, final BackendServer server) {
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        final Socket client = listener.accept();
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    client.setSoTimeout(15000);
                                    if (isSocks) {
                                        server.handleSocks(client);
                                    } else {
                                        server.handleHttp(client);
                                    }
                                } catch (Exception e) {
                                    System.err.println("backend stand-in: " + e);
                                } finally {
                                    try {
                                        client.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                            }
                        }).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    // ------------------------------------------------------------------ seed data

    void load(File dir) throws IOException {
        InputStream in = new FileInputStream(new File(dir, "settings.properties"));
        try {
            settings.load(in);
        } finally {
            in.close();
        }
        for (String[] f : records(new File(dir, "units.txt"))) {
            Unit unit = new Unit();
            unit.id = Integer.parseInt(f[0]);
            unit.name = f[1];
            unit.phone = f[2];
            String[] latLng = f[3].split(",");
            unit.lat = Double.parseDouble(latLng[0].trim());
            unit.lng = Double.parseDouble(latLng[1].trim());
            units.put(unit.id, unit);
        }
        for (String[] f : records(new File(dir, "customers.txt"))) {
            Customer customer = new Customer();
            customer.id = Integer.parseInt(f[0]);
            customer.name = f[1];
            customer.account = f[2];
            customer.password = f[3];
            customer.phone = f[4];
            customer.email = f[5];
            customers.put(customer.id, customer);
        }
        for (String line : Files.readAllLines(new File(dir, "places.txt").toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                places.add(line.trim());
            }
        }
    }

    private static List<String[]> records(File file) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                rows.add(line.trim().split("\\|", -1));
            }
        }
        return rows;
    }

    // ------------------------------------------------------------------ HTTP proxy

    void handleHttp(Socket client) throws Exception {
        InputStream in = client.getInputStream();
        OutputStream out = client.getOutputStream();
        Request request = Request.read(in);
        if (request == null) {
            return;
        }
        if ("CONNECT".equals(request.method)) {
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            String host = request.target.split(":")[0];
            SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(client, host, client.getPort(), false);
            secure.setUseClientMode(false);
            request = Request.read(secure.getInputStream());
            if (request != null) {
                answer(secure.getOutputStream(), "https://" + host + request.target, request);
            }
            secure.close();
        } else {
            answer(out, request.target, request);
        }
    }

    private void answer(OutputStream out, String url, Request request) throws IOException {
        String afterScheme = url.substring(url.indexOf("://") + 3);
        int slash = afterScheme.indexOf('/');
        String pathAndQuery = slash < 0 ? "/" : afterScheme.substring(slash);
        int question = pathAndQuery.indexOf('?');
        String path = question < 0 ? pathAndQuery : pathAndQuery.substring(0, question);
        String query = question < 0 ? "" : pathAndQuery.substring(question + 1);

        if ("POST".equals(request.method) && url.startsWith("https://") && path.toLowerCase(Locale.ROOT).endsWith(".asmx")) {
            String[] reply = soap(request.body);
            respond(out, reply[0], "text/xml; charset=utf-8", reply[1]);
        } else if ("GET".equals(request.method) && path.endsWith("/Resources/Files/txt/Places.txt")) {
            respond(out, "200 OK", "text/plain; charset=utf-8", placesFile());
        } else if ("GET".equals(request.method) && path.endsWith("/maps/api/distancematrix/json")) {
            respond(out, "200 OK", "application/json; charset=utf-8", distanceMatrix(parameters(query)));
        } else {
            respond(out, "404 Not Found", "text/plain; charset=utf-8", "Not found: " + path);
        }
    }

    private static void respond(OutputStream out, String status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private static Map<String, String> parameters(String query) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                // Only %7C and %2C are decoded here, whereas the Distance Matrix service decodes
                // every percent escape. A coordinate sent with %20, for example, reaches point()
                // undecoded, fails to parse and comes back as NOT_FOUND.
                values.put(pair.substring(0, eq), pair.substring(eq + 1).replace("%7C", "|").replace("%2C", ","));
            }
        }
        return values;
    }

    static class Request {
        String method, target;
        byte[] body = new byte[0];

        static Request read(InputStream raw) throws IOException {
            DataInputStream in = new DataInputStream(raw);
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return null;
            }
            String[] parts = line.split(" ");
            Request request = new Request();
            request.method = parts[0];
            request.target = parts[1];
            int length = 0;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(line.substring(colon + 1).trim());
                }
            }
            request.body = new byte[length];
            in.readFully(request.body);
            return request;
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n') {
                if (c != '\r') {
                    line.write(c);
                }
            }
            return c == -1 && line.size() == 0 ? null : new String(line.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    // ------------------------------------------------------------------ SOAP services

    /** Returns the HTTP status and the SOAP envelope that answers the request. */
    String[] soap(byte[] body) {
        String method;
        String namespace;
        Map<String, String> args = new LinkedHashMap<String, String>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            Element call = firstElement(firstElement(document.getDocumentElement()));
            method = call.getLocalName();
            namespace = call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    args.put(n.getLocalName(), n.getTextContent());
                }
            }
        } catch (Exception e) {
            return fault("soap:Client", "Malformed SOAP request: " + e.getMessage());
        }
        String result = call(method, args);
        if (result == null) {
            return fault("soap:Client", "Unknown method: " + method);
        }
        return new String[] {"200 OK", envelope("<" + method + "Response xmlns=\"" + escape(namespace) + "\"><" + method
                + "Result>" + escape(result) + "</" + method + "Result></" + method + "Response>")};
    }

    private static String[] fault(String code, String message) {
        return new String[] {"500 Internal Server Error", envelope("<soap:Fault><faultcode>" + code
                + "</faultcode><faultstring>" + escape(message) + "</faultstring></soap:Fault>")};
    }

    private static String envelope(String content) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + content + "</soap:Body></soap:Envelope>";
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Runs one web method; null for a method this backend does not have. */
    synchronized String call(String method, Map<String, String> a) {
        if ("GetApkCustomer_Version".equals(method)) {
            return settings.getProperty("version") + "|";
        } else if ("InsertApkCustomer".equals(method)) {
            return insertCustomer(a);
        } else if ("GetApkCustomer_GetLogin".equals(method)) {
            for (Customer c : customers.values()) {
                if (c.account.equals(value(a, "Account")) && c.password.equals(value(a, "Password"))) {
                    return "1|" + c.id + "|" + c.name + "|" + c.account + "|" + c.password + "|" + c.phone + "|" + c.email;
                }
            }
            return "0|La cuenta o la contraseña son incorrectas";
        } else if ("UpdateStatus".equals(method)) {
            Customer c = customers.get(number(value(a, "UserID")));
            if (c == null) {
                return "0|El usuario no existe";
            }
            c.status = value(a, "Status");
            if ("1".equals(c.status)) {
                c.device = value(a, "ClientData");
            }
            return "OK";
        } else if ("UpdateApkCustomer".equals(method)) {
            Customer c = customers.get(number(value(a, "IdUsers")));
            if (c == null) {
                return "0|El usuario no existe";
            }
            if (value(a, "CompleteName").isEmpty() || value(a, "Password").isEmpty()) {
                return "0|El nombre y la contraseña son obligatorios";
            }
            c.name = value(a, "CompleteName");
            c.password = value(a, "Password");
            c.phone = value(a, "Phone");
            return "OK";
        } else if ("GetCostAndCheckGeofence".equals(method)) {
            return costAndGeofence(a);
        } else if ("GetUnitPointsNow".equals(method)) {
            StringBuilder points = new StringBuilder();
            for (Unit unit : units.values()) {
                if (unit.serviceId == 0) {
                    points.append(points.length() == 0 ? "" : "|").append(unit.id).append('_').append(unit.lat).append(',').append(unit.lng);
                }
            }
            return points.toString();
        } else if ("SendRequestToUnits".equals(method)) {
            return newService(a);
        } else if ("SaveServices_TaxiDrivers".equals(method)) {
            Service service = services.get(number(value(a, "_IdApkCustomer_Services")));
            Unit unit = units.get(number(value(a, "_IdUnit")));
            if (service == null || unit == null) {
                return "0|El servicio o la unidad no existen";
            }
            service.offeredTo.add(unit.id);
            // The first free unit offered an open service takes it, as a driver accepting it.
            if (service.open && service.unitId == 0 && unit.serviceId == 0) {
                service.unitId = unit.id;
                unit.serviceId = service.id;
            }
            return "OK";
        } else if ("CheckServiceUnit".equals(method)) {
            Service service = services.get(number(value(a, "_Id_ApkCustomer_Services")));
            if (service == null) {
                return "0|El servicio no existe";
            }
            if (service.unitId == 0) {
                return "2|Tu servicio espera a que una unidad lo atienda";
            }
            Unit unit = units.get(service.unitId);
            return "1|" + unit.id + "|" + unit.name + "|" + unit.phone;
        } else if ("CheckUnitPosition".equals(method)) {
            Unit unit = units.get(number(value(a, "_IdUnit")));
            if (unit == null) {
                return "-1|La unidad no existe";
            }
            Service service = services.get(unit.serviceId);
            if (service != null) {
                unit.lat += (service.lat - unit.lat) / 10;
                unit.lng += (service.lng - unit.lng) / 10;
            }
            return "1|" + unit.lat + "|" + unit.lng;
        } else if ("CheckTrackingCode".equals(method)) {
            for (Service service : services.values()) {
                if (service.open && service.key.equalsIgnoreCase(value(a, "TrackingCode"))) {
                    if (service.unitId == 0) {
                        return "0|El servicio aún no tiene una unidad asignada";
                    }
                    Unit unit = units.get(service.unitId);
                    return "OK|" + unit.lat + "|" + unit.lng + "|" + unit.name;
                }
            }
            return "0|El código de rastreo no existe";
        } else if ("GeMyServices".equals(method)) {
            StringBuilder list = new StringBuilder();
            int userId = number(value(a, "UserID"));
            for (Service s : services.values()) {
                if (s.userId == userId) {
                    String unitName = s.unitId == 0 ? "Sin asignar" : units.get(s.unitId).name;
                    list.append(list.length() == 0 ? "" : "¬").append(s.date).append('|').append(s.start).append('|')
                            .append(s.reference).append('|').append(s.lat).append('|').append(s.lng).append('|')
                            .append(s.destination).append('|').append(s.destLat).append('|').append(s.destLng).append('|')
                            .append(unitName);
                }
            }
            return list.length() == 0 ? "0|No tienes servicios registrados" : "1|" + list;
        } else if ("CancelService".equals(method) || "ServiceComplete".equals(method)) {
            Service service = services.get(number(value(a, "_Id_ApkCustomer_Services")));
            if (service == null || !service.open) {
                return "0|El servicio no existe o ya terminó";
            }
            service.open = false;
            if (service.unitId != 0) {
                units.get(service.unitId).serviceId = 0;
            }
            return "OK";
        } else if ("SendMessage".equals(method)) {
            Service service = services.get(number(value(a, "_IdApkCustomer_Services")));
            if (service == null) {
                return "0|El servicio no existe";
            }
            service.messages.add(("1".equals(value(a, "_IsClientMessage")) ? "Cliente: " : "Unidad: ") + value(a, "Message"));
            return "OK";
        }
        return null;
    }

    private String insertCustomer(Map<String, String> a) {
        String[] fields = {"CompleteName", "Account", "Password", "Phone", "Email"};
        for (String field : fields) {
            if (value(a, field).isEmpty()) {
                return "0|Todos los datos son obligatorios";
            }
        }
        for (Customer c : customers.values()) {
            if (c.account.equalsIgnoreCase(value(a, "Account"))) {
                return "0|La cuenta " + c.account + " ya está registrada";
            }
        }
        Customer c = new Customer();
        c.id = customers.size() + 1;
        c.name = value(a, "CompleteName");
        c.account = value(a, "Account");
        c.password = value(a, "Password");
        c.phone = value(a, "Phone");
        c.email = value(a, "Email");
        customers.put(c.id, c);
        return "OK|" + c.id;
    }

    private String costAndGeofence(Map<String, String> a) {
        double startLat, startLng, endLat, endLng, meters;
        try {
            startLat = Double.parseDouble(value(a, "Service_StartLat"));
            startLng = Double.parseDouble(value(a, "Service_StartLng"));
            endLat = Double.parseDouble(value(a, "Service_DestinationLat"));
            endLng = Double.parseDouble(value(a, "Service_DestinationLng"));
            meters = Double.parseDouble(value(a, "Distance"));
        } catch (NumberFormatException e) {
            return "0|Los datos del recorrido no son válidos";
        }
        if (!inServiceArea(startLat, startLng)) {
            return "0|El origen está fuera del área de servicio";
        }
        if (!inServiceArea(endLat, endLng)) {
            return "0|El destino está fuera del área de servicio";
        }
        double fare = setting("fare.base") + setting("fare.perKm") * meters / 1000;
        return "OK|" + String.format(Locale.US, "%.2f", fare);
    }

    boolean inServiceArea(double lat, double lng) {
        return kilometres(setting("area.lat"), setting("area.lng"), lat, lng) <= setting("area.radiusKm");
    }

    private String newService(Map<String, String> a) {
        int userId = number(value(a, "_IdApkCustomer_Users"));
        if (!customers.containsKey(userId)) {
            return "0|El usuario no existe";
        }
        Service s = new Service();
        s.id = services.size() + 1;
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            key.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        s.key = key.toString();
        s.userId = userId;
        s.date = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date());
        s.start = value(a, "CompleteDirection");
        s.reference = value(a, "Referencia");
        s.destination = value(a, "Destination");
        s.cost = value(a, "ServiceCost");
        try {
            s.lat = Double.parseDouble(value(a, "Latitude"));
            s.lng = Double.parseDouble(value(a, "Longitude"));
            s.destLat = Double.parseDouble(value(a, "LatitudeDestination"));
            s.destLng = Double.parseDouble(value(a, "LongitudeDestination"));
        } catch (NumberFormatException e) {
            return "0|Los datos del recorrido no son válidos";
        }
        services.put(s.id, s);
        return "OK|" + s.id + "|" + s.key;
    }

    private static String value(Map<String, String> args, String name) {
        String value = args.get(name);
        return value == null ? "" : value.trim();
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private double setting(String name) {
        return Double.parseDouble(settings.getProperty(name));
    }

    // ------------------------------------------------------------------ places file and distances

    synchronized String placesFile() {
        StringBuilder text = new StringBuilder();
        for (String place : places) {
            text.append(place).append('\n');
        }
        return text.toString();
    }

    /** The Distance Matrix reply for origins=A|B... and destinations=C|D..., each "lat,lng". */
    String distanceMatrix(Map<String, String> query) {
        String origins = query.containsKey("origins") ? query.get("origins") : "";
        String destinations = query.containsKey("destinations") ? query.get("destinations") : "";
        // The reply carries only status and rows; the Distance Matrix service also returns
        // origin_addresses and destination_addresses. That service also refuses a request without
        // an API key, which this code never looks for.
        StringBuilder json = new StringBuilder("{\"status\":\"OK\",\"rows\":[");
        String[] from = origins.split("\\|");
        String[] to = destinations.split("\\|");
        for (int i = 0; i < from.length; i++) {
            json.append(i == 0 ? "" : ",").append("{\"elements\":[");
            for (int j = 0; j < to.length; j++) {
                json.append(j == 0 ? "" : ",");
                double[] a = point(from[i]);
                double[] b = point(to[j]);
                if (a == null || b == null) {
                    json.append("{\"status\":\"NOT_FOUND\"}");
                    continue;
                }
                // Distance here is the great-circle distance times road.factor, and the duration
                // assumes the constant speed road.speedKmh, whereas the Distance Matrix service
                // measures along roads and estimates travel time from them. For example, 10 km
                // great-circle with a factor of 1.3 gives 13000 m.
                long meters = Math.round(kilometres(a[0], a[1], b[0], b[1]) * 1000 * setting("road.factor"));
                long seconds = Math.round(meters / (setting("road.speedKmh") / 3.6));
                json.append("{\"distance\":{\"text\":\"").append(String.format(Locale.US, "%.1f km", meters / 1000.0))
                        .append("\",\"value\":").append(meters).append("},\"duration\":{\"text\":\"")
                        .append(Math.max(1, seconds / 60)).append(" min\",\"value\":").append(seconds)
                        .append("},\"status\":\"OK\"}");
            }
            json.append("]}");
        }
        return json.append("]}").toString();
    }

    private static double[] point(String text) {
        String[] parts = text.split(",");
        try {
            return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    static double kilometres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    // ------------------------------------------------------------------ dispatch socket

    void handleSocks(Socket client) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        OutputStream out = client.getOutputStream();
        if (in.readUnsignedByte() != 5) {
            return;
        }
        in.readFully(new byte[in.readUnsignedByte()]);
        // Method 0, no authentication, is chosen without reading the client's offered list. A
        // SOCKS5 server that supports none of the offered methods answers 0xFF instead.
        out.write(new byte[] {5, 0});
        out.flush();
        in.readUnsignedByte();
        int command = in.readUnsignedByte();
        in.readUnsignedByte();
        int addressType = in.readUnsignedByte();
        int addressLength = addressType == 1 ? 4 : addressType == 4 ? 16 : in.readUnsignedByte();
        in.readFully(new byte[addressLength + 2]);
        if (command != 1) {
            out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
            return;
        }
        // Success is reported without opening any connection to the requested address, so the
        // bound address and port in the reply are zero; the message that follows is answered here
        // by dispatch.
        out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();

        // The client writes its message with no line end and waits: read until it pauses.
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read = in.read(buffer);
        client.setSoTimeout(300);
        try {
            while (read > 0) {
                message.write(buffer, 0, read);
                read = in.read(buffer);
            }
        } catch (SocketTimeoutException paused) {
            // The whole message has arrived.
        }
        String reply = dispatch(new String(message.toByteArray(), StandardCharsets.UTF_8));
        out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The dispatch office's answer to "||1||unit__user__device" or "||0||unit". */
    synchronized String dispatch(String message) {
        if (message.startsWith("||1||")) {
            String[] parts = message.substring(5).split("__", -1);
            Customer c = parts.length < 3 ? null : customers.get(number(parts[1]));
            if (c == null || !"1".equals(c.status)) {
                return "-1|Tu sesión no está activa";
            }
            if (!c.device.equals(parts[2])) {
                return "-2|" + c.device;
            }
            for (Service s : services.values()) {
                if (s.userId == c.id && s.open && s.unitId != 0 && !s.unitAnnounced) {
                    s.unitAnnounced = true;
                    return "1|La unidad " + units.get(s.unitId).name + " va en camino";
                }
            }
            return "0|Sin novedades en tu servicio";
        } else if (message.startsWith("||0||")) {
            int unitId = number(message.substring(5));
            for (Service s : services.values()) {
                if (s.open && s.offeredTo.contains(unitId) && (s.unitId == 0 || s.unitId == unitId)) {
                    return "1|" + s.id;
                }
            }
            return "0|No hay servicios en espera para la unidad";
        }
        return "0|Mensaje no reconocido";
    }
}
