// Stand-in for the app's server, http://locator-server.example.
// java stubs/server/LocatorServer.java [PORT] USER:PASSWORD...
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class LocatorServer {
    public static final Map<String, String> passwords = new HashMap<>();
    public static final Map<String, String> users = new HashMap<>(); // session token -> username
    public static final Map<String, String> locations = new HashMap<>(); // username -> its JSON entry
    public static final Map<String, String> firebaseTokens = new HashMap<>();
    public static final List<String> sos = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = 80;
        for (String arg : args) {
            String[] userPassword = arg.split(":", 2);
            if (userPassword.length == 2) {
                passwords.put(userPassword[0], userPassword[1]);
            } else {
                port = Integer.parseInt(arg);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", LocatorServer::handle);
        server.start();
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes()).split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(nameValue[0], URLDecoder.decode(nameValue[nameValue.length - 1], StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getPath();
        String user = users.get(exchange.getRequestHeaders().getFirst("token"));
        String location = form.get("location");
        String body = "";
        int code = 200;
        if (path.equals("/login")) {
            if (form.get("password").equals(passwords.get(form.get("username")))) {
                String token = UUID.randomUUID().toString();
                users.put(token, form.get("username"));
                body = "{\"token\":\"" + token + "\"}";
            } else {
                code = 401;
            }
        } else if (path.equals("/locations")) {
            body = "{" + String.join(",", locations.values()) + "}";
        } else if (user == null) {
            code = 401;
        } else if (path.equals("/location")) {
            locations.put(user, "\"" + user + "\":{\"timestamp\":\"" + System.currentTimeMillis()
                    + "\",\"latlong\":\"" + location + "\"}");
        } else if (path.equals("/sos")) {
            List<String> to = new ArrayList<>(firebaseTokens.values());
            to.remove(firebaseTokens.get(user));
            sos.add(user + " at " + location);
            System.out.println("SOS from " + user + " at " + location + " to firebase tokens " + to);
        } else if (path.equals("/firebase_token")) {
            firebaseTokens.put(user, form.get("firebase-token"));
        }
        byte[] bytes = body.getBytes();
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
