/*
 * Stand-in for the app's NotfallPHP server, which can't be had here: a small HTTP server on the
 * JDK's com.sun.net.httpserver. It loads the known ID codes with the helpers in their three slots
 * from idcodes.txt beside it, keeps the users in memory, and answers the app's form-encoded POSTs
 * as DBConnect sends them. Start: java stubs/notfallserver/NotfallServer.java [port]
 */
package notfallserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NotfallServer {

    /** A registered ID code: its helpers by slot, and the user stored for it. */
    public static class Account {
        public final String[] helpers = new String[3];
        public final int[] active = new int[3];
        public String name;
        public String email;
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Every alarm received, as printed. */
    public final List<String> alarms = new ArrayList<>();
    private final HttpServer server;

    public NotfallServer(Path data, int port) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split(";", -1);
            Account account = new Account();
            for (int slot = 0; slot < 3 && slot + 1 < fields.length; slot++) {
                account.helpers[slot] = fields[slot + 1].isEmpty() ? null : fields[slot + 1];
            }
            accounts.put(fields[0], account);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/NotfallPHP/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address the app's setting notfall.server takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/NotfallPHP/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String script = exchange.getRequestURI().getPath().substring("/NotfallPHP/".length());
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int status;
        StringBuilder answer = new StringBuilder();
        synchronized (this) {
            Account account = accounts.get(form.get("idcode"));
            if (form.get("idcode") == null) {
                status = 400;
            } else if (account == null) {
                status = 404;
            } else {
                status = 202;
                switch (script) {
                    case "existidcode.php":
                        break;
                    case "gethelpers.php":
                        for (int slot = 0; slot < 3; slot++) {
                            if (account.helpers[slot] != null) {
                                append(answer, "nickname", account.helpers[slot]);
                                append(answer, "checked", String.valueOf(account.active[slot]));
                                append(answer, "position", String.valueOf(slot));
                            }
                        }
                        break;
                    case "saveuser.php":
                        account.name = form.get("name");
                        account.email = form.get("email");
                        boolean withoutHelper = Boolean.parseBoolean(form.get("withoutHelper"));
                        for (int slot = 0; slot < 3; slot++) {
                            account.active[slot] = withoutHelper || account.helpers[slot] == null
                                    ? 0 : Integer.parseInt(form.get("helper" + (slot + 1)));
                        }
                        break;
                    case "deleteuser.php":
                        account.name = null;
                        account.email = null;
                        account.active[0] = account.active[1] = account.active[2] = 0;
                        break;
                    case "alarm.php":
                        List<String> called = new ArrayList<>();
                        for (int slot = 0; slot < 3; slot++) {
                            if (account.active[slot] == 1) {
                                called.add(account.helpers[slot]);
                            }
                        }
                        String alarm = "ALARM " + form.get("idcode") + " (" + account.name + ") at "
                                + form.get("latitude") + ", " + form.get("longitude") + " to " + called;
                        alarms.add(alarm);
                        System.out.println(alarm);
                        status = called.isEmpty() ? 404 : 202;
                        break;
                    default:
                        status = 404;
                }
            }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void append(StringBuilder answer, String key, String value) {
        answer.append(answer.length() == 0 ? "" : "&").append(key).append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        NotfallServer server = new NotfallServer(Path.of("stubs/notfallserver/idcodes.txt"),
                args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.start();
        System.out.println("NotfallPHP stand-in at " + server.url());
    }
}
