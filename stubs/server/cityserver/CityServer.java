/*
 * Stand-in for the city's 311 server, which can't be had here: JDK only, everything in memory.
 * It answers the app's multipart/form-data POSTs at the URLs in src/main/res/values/strings.xml
 * and reads the categories from a JSON file (default stubs/server/categories.json).
 * Start it from the project's root: java stubs/server/cityserver/CityServer.java [categories.json]
 */
package cityserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CityServer {

    public static final int PORT = 8311;
    /** What a user holds besides the password; "user" returns these, "save" updates all but username. */
    private static final String[] FIELDS = {"username", "fname", "lname", "Address1", "Address2",
            "City", "State", "Zip", "Country", "Phone"};
    private static final Pattern CATEGORY =
            Pattern.compile("\"CategoryID\"\\s*:\\s*\"?(\\w+)\"?\\s*,\\s*\"Category\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    // HttpServer's default executor handles one exchange at a time, so plain maps do.
    private final Map<String, Map<String, String>> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> categories = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final String categoriesJson;

    private CityServer(String categoriesJson) {
        this.categoriesJson = categoriesJson;
        Matcher m = CATEGORY.matcher(categoriesJson);
        while (m.find()) {
            categories.put(m.group(1), m.group(2));
        }
    }

    public static HttpServer start(int port, Path categoriesFile) throws IOException {
        CityServer city = new CityServer(Files.readString(categoriesFile));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", city::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(PORT, Path.of(args.length > 0 ? args[0] : "stubs/server/categories.json"));
        System.out.println("City server stand-in on http://localhost:" + PORT + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        String reply;
        switch (exchange.getRequestURI().getPath()) {
            case "/categories": reply = categoriesJson; break;
            case "/register": reply = register(form); break;
            case "/login": reply = login(form); break;
            case "/profile": reply = profile(form); break;
            case "/request": reply = request(form); break;
            default: reply = result(false, "Unknown address");
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String register(Map<String, String> form) {
        String username = form.getOrDefault("username", "");
        if (username.isEmpty() || form.getOrDefault("password", "").isEmpty()) {
            return result(false, "Email and password are required");
        }
        if (users.containsKey(username)) {
            return result(false, "That email is already registered");
        }
        Map<String, String> user = new HashMap<>();
        for (String field : FIELDS) {
            user.put(field, form.getOrDefault(field, ""));
        }
        user.put("password", form.get("password"));
        users.put(username, user);
        return result(true, "Registered: please log in");
    }

    private String login(Map<String, String> form) {
        Map<String, String> user = users.get(form.getOrDefault("username", ""));
        if (user == null || !user.get("password").equals(form.get("password"))) {
            return result(false, "Wrong email or password");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("username"));
        return "{\"success\":true,\"msg\":\"Welcome\",\"token\":" + quote(token) + "}";
    }

    private String profile(Map<String, String> form) {
        Map<String, String> user = userOf(form);
        if (user == null) {
            return result(false, "Please log in again");
        }
        String action = form.getOrDefault("action", "");
        if (action.equals("user")) {
            StringBuilder json = new StringBuilder("{\"user\":[{");
            for (String field : FIELDS) {
                json.append(quote(field)).append(':').append(quote(user.get(field))).append(',');
            }
            json.setCharAt(json.length() - 1, '}');
            return json.append("]}").toString();
        }
        if (action.equals("save")) {
            for (String field : FIELDS) {
                if (!field.equals("username") && form.containsKey(field)) {
                    user.put(field, form.get(field));
                }
            }
            if (!form.getOrDefault("password", "").isEmpty()) {
                user.put("password", form.get("password"));
            }
            return result(true, "Profile saved");
        }
        return result(false, "Unknown action");
    }

    private String request(Map<String, String> form) {
        Map<String, String> user = userOf(form);
        if (user == null) {
            return result(false, "Please log in again");
        }
        String category = categories.get(form.getOrDefault("CategoryID", ""));
        String description = form.getOrDefault("description", "").trim();
        if (category == null || description.isEmpty()) {
            return result(false, "A category and a description are required");
        }
        String line = user.get("username") + " | " + category + " | " + description;
        requests.add(line);
        System.out.println(line);
        return result(true, "Thank you: your request was sent");
    }

    private Map<String, String> userOf(Map<String, String> form) {
        String username = tokens.get(form.getOrDefault("token", ""));
        return username == null ? null : users.get(username);
    }

    /** The parts of a multipart/form-data body, by name. */
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (type == null || !type.contains("boundary=")) {
            return form;
        }
        for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (split >= 0 && name.find() && name.start() < split && part.endsWith("\r\n")) {
                form.put(name.group(1), part.substring(split + 4, part.length() - 2));
            }
        }
        return form;
    }

    private static String result(boolean success, String msg) {
        return "{\"success\":" + success + ",\"msg\":" + quote(msg) + "}";
    }

    private static String quote(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                json.append('\\').append(c);
            } else if (c < ' ') {
                json.append(String.format("\\u%04x", (int) c));
            } else {
                json.append(c);
            }
        }
        return json.append('"').toString();
    }
}
