package network.http.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the vendor's licence server, which can't be had: a small HTTP server on loopback
 * answering restore2.php, sc_send.php, sc_change.php, ver.php and pver.php. It always refuses:
 * no licence is ever restored (never answer 21), no security code is sent or changed, and the
 * version answers carry no licence. Orders it knows (addOrder) stand for licences in use on
 * another device. The app reaches it through the setting HttpPoster.SERVER_PROPERTY.
 * Run alone: java network.http.standin.LicenceServer PORT LATEST_VERSION_CODE
 */
public class LicenceServer {

    private final HttpServer server;
    private final int latestVersion;
    private final Map<String, String[]> orders = new ConcurrentHashMap<>();
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();

    public LicenceServer(int port, int latestVersion) throws IOException {
        this.latestVersion = latestVersion;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new LicenceServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A purchase (order number or e-mail) in use on another device, with its account. */
    public void addOrder(String identity, String accountEmail, String securityCode) {
        orders.put(identity, new String[] {accountEmail, securityCode});
    }

    /** Requests received for a page, e.g. "pver.php". */
    public int count(String page) {
        return counts.getOrDefault(page, 0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String page = path.substring(path.lastIndexOf('/') + 1);
        counts.merge(page, 1, Integer::sum);
        Map<String, String> form = parse(read(ex.getRequestBody()));
        String reply = answer(page, form);
        byte[] out = (reply == null ? "" : reply).getBytes("UTF-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private String answer(String page, Map<String, String> form) {
        String email = form.get("email");
        switch (page) {
            case "ver.php":
            case "pver.php":
                return latestVersion + ";;0";
            case "sc_send.php":
                return "32;;" + (find(email) != null ? "mail service unavailable" : "no account for " + email);
            case "sc_change.php": {
                String[] o = find(email);
                return "42;;" + (o != null && o[1].equals(form.get("security_code")) ? "code change refused" : "wrong security code");
            }
            case "restore2.php": {
                String order = form.get("order_number");
                String id = order != null ? order : email;
                if (id == null || (order != null && !order.matches("[A-Za-z0-9.-]+"))) {
                    return "11";
                }
                String[] o = orders.get(id);
                if (o == null) {
                    return "23;;no purchase found for " + id;
                }
                if (!o[1].equals(form.get("security_code"))) {
                    return "12;;licence in use on another device;;" + o[0];
                }
                if (form.get("deactivate_recid") == null) {
                    return "13;;device limit reached;;;;1;;1;;" + id + ";;1. other device;;1001";
                }
                return "22;;device could not be deactivated";
            }
            default:
                return null;
        }
    }

    private String[] find(String email) {
        for (String[] o : orders.values()) {
            if (o[0].equals(email)) {
                return o;
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return buf.toString("UTF-8");
    }

    private static Map<String, String> parse(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
