/*
 * Stand-in for the game's server, on the test class path only. A local HTTP server on 127.0.0.1
 * at a free port answers the three requests that the app makes besides its WebView, in cp1251:
 * getstate.php (the state of the one character it holds), login.php?only_cookies=1 (that
 * character's cookies for its login and password) and report_firebase.php (keeps a push token).
 * This JVM's https requests for the game's host are sent to it; the app's URLs stay as they are.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {

    public static final String HOST = "www.gwars.io";
    private static final String PORT_PROPERTY = "gameserver.port";
    private static final String CHARSET = "windows-1251";

    private final HttpServer server;

    // the character that this server holds
    public String uid = "";
    public String bp = "";
    public String login = "";
    public String pass = "";

    // its state, each part in the form of its line of the getstate.php reply
    public boolean online;
    public boolean waitingForBattle;
    public String mail = "no_mail";
    public String inBattle = "no_battle";
    public String attacks = "no_attacks";
    public String work = "working";
    public String ferma = "ferma_ok";
    public String hp = "low_hp";

    /** Reported push tokens by uid. */
    public final Map<String, Map<String, String>> reportedTokens = new HashMap<>();
    /** The query of every request, in order, under its path. */
    public final List<String> requests = new ArrayList<>();

    public GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
        routeHttpsOfTheGameHere();
    }

    public void stop() {
        server.stop(0);
    }

    public void newMail(String text, String stamp) {
        mail = text + "\t" + stamp;
    }

    public void battle(String stamp) {
        inBattle = "in_battle," + stamp;
    }

    public void attack(String text, String stamp) {
        attacks = text + "\t" + stamp;
    }

    public void notWorking(String stamp) {
        work = "no_work\t" + stamp;
    }

    public void fermaWarning(String text, String stamp) {
        ferma = "ferma_warning\t1\t" + text + "\t" + stamp;
    }

    public void healthy(String text, String stamp) {
        hp = "hp_ready\t" + stamp + "\t" + text;
    }

    /** The parameters of the last request to the path, or null when there was none. */
    public synchronized Map<String, String> lastRequest(String path) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            String[] request = requests.get(i).split("[?]", 2);
            if (request[0].equals(path)) {
                return parameters(request.length > 1 ? request[1] : "");
            }
        }
        return null;
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + "?" + (query == null ? "" : query));
        Map<String, String> q = parameters(query == null ? "" : query);

        String reply;
        if (path.equals("/getstate.php")) {
            reply = getState(q);
        } else if (path.equals("/login.php") && "1".equals(q.get("only_cookies"))) {
            reply = login(q);
        } else if (path.equals("/report_firebase.php")) {
            reply = reportToken(q);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = reply.getBytes(CHARSET);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=" + CHARSET);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private boolean holds(Map<String, String> q) {
        return uid.length() > 0 && uid.equals(q.get("state_uid")) && bp.equals(q.get("bpvalue"));
    }

    private String getState(Map<String, String> q) {
        if (!holds(q)) {
            return "no_such_user\n";
        }
        String flags = "ganjawars_normal_reply";
        if (online) {
            flags += " gw_user_online";
        }
        if (waitingForBattle) {
            flags += " gw_user_wait_battle";
        }
        return String.join("\n", flags, mail, inBattle, attacks, work, ferma, hp) + "\n";
    }

    private String login(Map<String, String> q) {
        if (login.length() == 0 || !login.equals(q.get("login")) || !pass.equals(q.get("pass"))) {
            return "wrong_login\n";
        }
        return "cookies4u\n" + uid + "\t" + bp + "\nganjawars_normal_reply\n";
    }

    private String reportToken(Map<String, String> q) {
        if (!holds(q) || q.get("token") == null || q.get("token").isEmpty()) {
            return "firebase_registration_failed\n";
        }
        reportedTokens.put(uid, q);
        return "firebase_registration_done\n";
    }

    private static Map<String, String> parameters(String query) {
        Map<String, String> result = new HashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            try {
                result.put(URLDecoder.decode(kv[0], CHARSET), kv.length > 1 ? URLDecoder.decode(kv[1], CHARSET) : "");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    /**
     * Once per JVM: https URLs of the game's host open http connections to this server's port;
     * those of other hosts keep Java's own https handler, which a URL made beforehand holds.
     */
    private static synchronized void routeHttpsOfTheGameHere() throws MalformedURLException {
        if (System.getProperty(PORT_PROPERTY + ".routed") != null) {
            return;
        }
        final URL javaHttps = new URL("https://" + HOST + "/");
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (url.getHost().equalsIgnoreCase(HOST)) {
                    int port = Integer.parseInt(System.getProperty(PORT_PROPERTY));
                    return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                }
                return new URL(javaHttps, url.toExternalForm()).openConnection();
            }
        });
        System.setProperty(PORT_PROPERTY + ".routed", "yes");
    }
}
