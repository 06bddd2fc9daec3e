// Replacement for the app's API server (not reachable here), written from shared/api-spec.md.
// Accounts, tokens, servers, plans and payments are kept in memory, seeded from /apiserver/data.json;
// it listens on loopback (127.0.0.1) only. On its own: java apiserver.ApiServer [port] (default 8080).
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApiServer implements HttpHandler {
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] CATEGORIES = {"free", "premium", "private"};
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>(); // by userId
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Map<String, JSONArray> serverLists = new HashMap<>(); // by category
    private final Map<String, String> purchases = new HashMap<>(); // purchase token -> userId
    private final List<String> connections = new ArrayList<>();
    private int lastUIN;
    private int version;
    private String url;

    private ApiServer(HttpServer server, JSONObject data) throws JSONException {
        this.server = server;
        this.data = data;
        version = Integer.parseInt(data.getString("version"));
        url = data.getString("url");
        JSONArray seed = data.getJSONArray("accounts");
        for (int i = 0; i < seed.length(); i++) {
            addAccount(seed.getJSONObject(i));
        }
        JSONObject flags = data.getJSONObject("flags");
        for (String category : CATEGORIES) {
            JSONArray given = data.getJSONObject("servers").getJSONArray(category);
            JSONArray list = new JSONArray();
            for (int i = 0; i < given.length(); i++) {
                JSONObject vpnServer = merge(data.getJSONObject("serverDefaults"), given.getJSONObject(i));
                vpnServer.put("premium", category.equals("premium") ? "1" : "0");
                list.put(vpnServer.put("countryImage", flags.getString(vpnServer.getString("country"))));
            }
            serverLists.put(category, list);
        }
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port) with the state of data.json. */
    public static ApiServer start(int port) throws IOException {
        JSONObject data;
        try (InputStream in = ApiServer.class.getResourceAsStream("/apiserver/data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("apiserver/data.json: " + e.getMessage(), e);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ApiServer apiServer;
        try {
            apiServer = new ApiServer(http, data);
        } catch (JSONException e) {
            throw new IOException("apiserver/data.json: " + e.getMessage(), e);
        }
        http.createContext("/", apiServer);
        http.start();
        return apiServer;
    }

    public static void main(String[] args) throws IOException {
        ApiServer apiServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API server listening on http://127.0.0.1:" + apiServer.getPort() + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Sets what /apps/version/android answers; a url starting with "/" points at this server. */
    public synchronized void setVersion(int version, String url) {
        this.version = version;
        this.url = url;
    }

    /** The live record of an account (by user id or e-mail), apiToken included; null if unknown. */
    public synchronized JSONObject getAccount(String login) {
        return find(login);
    }

    /** Sets the payment switches /users/billing/options answers. */
    public synchronized void setPaymentMethods(boolean paypal, boolean google) throws JSONException {
        data.put("payment", new JSONObject().put("paypal", paypal ? "1" : "0").put("google", google ? "1" : "0"));
    }

    /** Connection events from /users/usage/connect, as "userId serverId". */
    public synchronized List<String> getConnections() {
        return new ArrayList<>(connections);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = answer(exchange, body);
        } catch (Exception e) {
            answer = error("Bad request: " + e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(HttpExchange exchange, String body) throws Exception {
        String path = exchange.getRequestURI().getPath().replaceAll("(.)/+$", "$1");
        Map<String, String> form = parseForm(body);
        JSONObject account = tokens.get(exchange.getRequestHeaders().getFirst("USERAPITOKEN"));
        switch (path) {
            case "/login":
                JSONObject user = find(form.get("userId"));
                if (user == null || !user.getString("password").equals(form.get("userPassword"))) {
                    return error("Wrong user name or password.");
                }
                return userData(user);
            case "/signup":
                return signUp(form.get("userId"), form.get("userEmail"), form.get("password"));
            case "/users/getUserData":
                return account == null ? error("Unknown API token, please log in again.") : userData(account);
            case "/users/getSubscriptionData":
                boolean premium = isPremium(account);
                return success("message", new JSONObject().put("isPremium", premium ? "1" : "0")
                        .put("planName", account == null ? "Free" : account.getString("planName"))
                        .put("subscriptionExpires", account == null ? "Never" : account.getString("subscriptionExpires")));
            case "/servers/list/free":
            case "/servers/list/premium":
            case "/servers/list/private":
                String category = path.substring(path.lastIndexOf('/') + 1);
                String refusal = refusal(category, account);
                if (refusal != null) {
                    return new JSONObject().put("message", refusal);
                }
                String config = String.join("\n", toList(data.getJSONArray("openVPNConfig"))) + "\n";
                return new JSONObject().put("openVPNConfig", base64(config)).put("servers", serverLists.get(category));
            case "/servers/list/single":
                return singleServer(exchange.getRequestHeaders().getFirst("serverId"), account);
            case "/users/getUserLocation":
                String country = data.getString("location");
                return new JSONObject().put("ipAddress", exchange.getRemoteAddress().getAddress().getHostAddress())
                        .put("record", country).put("countryImage", data.getJSONObject("flags").getString(country));
            case "/users/get/usage":
                if (account == null) {
                    return error("Unknown API token.");
                }
                return success("datausage", new JSONObject().put("dataUsed", account.getString("dataUsed"))
                        .put("dataBalance", account.getString("dataBalance")).put("dataPlan", account.getString("dataPlan")));
            case "/apps/version/android":
                return new JSONObject().put("version", String.valueOf(version)).put("url", url.startsWith("/") ? baseUrl() + url : url);
            case "/users/billing/options":
                return success("message", data.getJSONObject("payment"));
            case "/users/getSubscriptionPlans":
                return plans(account);
            case "/billing/payment/google":
                return googlePurchase(body);
            case "/users/usage/connect":
                return connect(tokens.get(form.get("USERAPITOKEN")), form.get("serverId"));
            case "/users/news/android":
                return html(data.getString("news"));
            case "/users/welcome/android":
                return html(data.getString("welcome"));
            default:
                if (path.startsWith("/paypal/")) {
                    // PayPal is a billing service and not rebuilt here: its checkout stand-in takes no payment.
                    return error("PayPal checkout is not available on this test server: no payment was made for "
                            + path.substring(8) + ".");
                }
                return error("Unknown path " + path);
        }
    }

    private JSONObject signUp(String userId, String email, String password) throws JSONException {
        if (empty(userId) || empty(email)) {
            return error("A user id and an e-mail address are required.");
        }
        if (find(userId) != null || find(email) != null) {
            return error("That user id or e-mail address is already registered.");
        }
        boolean generated = empty(password);
        JSONObject account = new JSONObject().put("userId", userId).put("userEmail", email)
                .put("password", generated ? randomText(10) : password);
        addAccount(account);
        return new JSONObject().put("status", "success").put("message", "Account created, you can now log in."
                + (generated ? " Your password is: " + account.getString("password") : ""));
    }

    private void addAccount(JSONObject given) throws JSONException {
        JSONObject account = merge(data.getJSONObject("accountDefaults"), given);
        if (!account.has("vpnPassword")) {
            account.put("vpnPassword", randomText(12));
        }
        if (account.has("userUIN")) {
            lastUIN = Math.max(lastUIN, Integer.parseInt(account.getString("userUIN")));
        } else {
            account.put("userUIN", String.valueOf(++lastUIN));
        }
        String token;
        do {
            token = randomText(32);
        } while (tokens.containsKey(token));
        account.put("apiToken", token);
        accounts.put(account.getString("userId"), account);
        tokens.put(token, account);
    }

    /** Finds an account by user id, else by e-mail (any case). */
    private JSONObject find(String login) {
        if (empty(login)) {
            return null;
        }
        JSONObject account = accounts.get(login);
        for (Iterator<JSONObject> all = accounts.values().iterator(); account == null && all.hasNext(); ) {
            JSONObject next = all.next();
            account = next.optString("userEmail").equalsIgnoreCase(login) ? next : null;
        }
        return account;
    }

    private JSONObject userData(JSONObject account) throws JSONException {
        JSONObject user = new JSONObject();
        for (String key : new String[]{"userId", "vpnPassword", "userUIN", "userEmail", "apiToken", "isAdmin"}) {
            user.put(key, account.getString(key));
        }
        user.put("authenticated", "1").put("isPremium", isPremium(account) ? "1" : "0");
        return success("data", user);
    }

    /** Premium while the subscription has not expired; an expired one falls back to Free here. */
    private boolean isPremium(JSONObject account) throws JSONException {
        if (account == null || !account.getString("isPremium").equals("1")) {
            return false;
        }
        LocalDateTime expires = expiry(account);
        if (expires != null && expires.isBefore(LocalDateTime.now())) {
            account.put("isPremium", "0").put("planName", "Free");
            return false;
        }
        return true;
    }

    private static LocalDateTime expiry(JSONObject account) {
        try {
            return LocalDateTime.parse(account.optString("subscriptionExpires"), DATE_FORMAT);
        } catch (DateTimeParseException e) {
            return null; // "Never"
        }
    }

    private String refusal(String category, JSONObject account) throws JSONException {
        if (category.equals("premium") && !isPremium(account)) {
            return "Upgrade to Premium to use these servers.";
        }
        if (category.equals("private") && (account == null || !account.getString("isAdmin").equals("1"))) {
            return "Private servers are only available to administrators.";
        }
        return null;
    }

    private JSONObject singleServer(String serverId, JSONObject account) throws JSONException {
        for (String category : CATEGORIES) {
            JSONArray list = serverLists.get(category);
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getString("serverId").equals(serverId)) {
                    String refusal = refusal(category, account);
                    return refusal != null ? error(refusal) : new JSONObject().put("server", list.getJSONObject(i));
                }
            }
        }
        return error("Unknown server " + serverId);
    }

    private JSONObject plans(JSONObject account) throws JSONException {
        if (account == null) {
            return error("Unknown API token.");
        }
        JSONArray given = data.getJSONArray("plans");
        JSONArray plans = new JSONArray();
        for (int i = 0; i < given.length(); i++) {
            JSONObject plan = given.getJSONObject(i);
            JSONObject answer = new JSONObject();
            for (String key : new String[]{"planId", "cost", "currency", "description", "promotion"}) {
                answer.put(key, plan.getString(key));
            }
            String link = baseUrl() + "/paypal/" + plan.getString("planId") + "?token=" + account.getString("apiToken");
            plans.put(answer.put("paypalLink", base64(link)));
        }
        return success("plans", plans);
    }

    private JSONObject googlePurchase(String body) throws JSONException {
        String text = decodeBase64(body);
        if (text == null) {
            return error("The purchase notice is not Base64.");
        }
        JSONObject notice = new JSONObject(text.startsWith("data=") ? text.substring(5) : text);
        JSONObject account = tokens.get(notice.optString("USERAPITOKEN"));
        if (account == null) {
            return error("Unknown API token.");
        }
        if (!notice.has("skuDetails") || !notice.has("purchaseDetails")) {
            return error("The purchase notice has no SKU or purchase details.");
        }
        JSONObject sku = new JSONObject(notice.get("skuDetails").toString());
        JSONObject purchase = new JSONObject(notice.get("purchaseDetails").toString());
        String productId = sku.optString("productId");
        JSONObject plan = null;
        JSONArray plans = data.getJSONArray("plans");
        for (int i = 0; i < plans.length(); i++) {
            plan = plans.getJSONObject(i).getString("planId").equals(productId) ? plans.getJSONObject(i) : plan;
        }
        if (plan == null || !purchase.optString("productId", productId).equals(productId)) {
            return error("Unknown subscription plan " + productId);
        }
        String purchaseToken = purchase.optString("purchaseToken");
        purchaseToken = purchaseToken.isEmpty() ? purchase.optString("orderId") : purchaseToken;
        if (purchaseToken.isEmpty()) {
            return error("The purchase has no order id or purchase token.");
        }
        String owner = purchases.get(purchaseToken);
        if (owner != null) {
            return owner.equals(account.getString("userId")) ? success("message", "The purchase was already recorded.")
                    : error("The purchase belongs to another account.");
        }
        purchases.put(purchaseToken, account.getString("userId"));
        LocalDateTime from = LocalDateTime.now();
        LocalDateTime expires = isPremium(account) ? expiry(account) : null;
        if (expires != null && expires.isAfter(from)) {
            from = expires; // a renewal extends the running subscription
        }
        account.put("isPremium", "1").put("planName", plan.getString("name"))
                .put("subscriptionExpires", from.plusMonths(Integer.parseInt(plan.getString("months"))).format(DATE_FORMAT));
        return success("message", "Subscription " + plan.getString("name") + " active until " + account.getString("subscriptionExpires"));
    }

    private JSONObject connect(JSONObject account, String serverId) throws JSONException {
        if (account == null) {
            return error("Unknown API token.");
        }
        for (String category : CATEGORIES) {
            JSONArray list = serverLists.get(category);
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getString("serverId").equals(serverId)) {
                    connections.add(account.getString("userId") + " " + serverId);
                    return success("message", "Connection recorded.");
                }
            }
        }
        return error("Unknown server " + serverId);
    }

    private static JSONObject html(String html) throws JSONException {
        return success("results", new JSONObject().put("platform", "android").put("htmlEntity", "").put("message", base64(html)));
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    private static JSONObject success(String key, Object value) throws JSONException {
        return new JSONObject().put("status", "success").put(key, value);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("status", "error").put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of defaults with the given keys laid over it. */
    private static JSONObject merge(JSONObject defaults, JSONObject given) throws JSONException {
        JSONObject merged = new JSONObject(defaults.toString());
        for (Iterator<String> keys = given.keys(); keys.hasNext(); ) {
            String key = keys.next();
            merged.put(key, given.get(key));
        }
        return merged;
    }

    private static List<String> toList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Decodes standard or URL-safe Base64, with or without padding; null if it is not Base64. */
    private static String decodeBase64(String text) {
        StringBuilder base64 = new StringBuilder(text.replaceAll("[\\s=]", "").replace('-', '+').replace('_', '/'));
        while (base64.length() % 4 != 0) {
            base64.append('=');
        }
        try {
            return new String(Base64.getDecoder().decode(base64.toString()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String randomText(int length) {
        String alphabet = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return text.toString();
    }

    private static boolean empty(String text) {
        return text == null || text.isEmpty();
    }
}
