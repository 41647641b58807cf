// Stand-in for the market's web API: an HTTP server on loopback that keeps listings and tasks in memory
// and answers any path by the query's action (game_state, game_action, work, ack_task, enqueue).
// Start it with a port and a secret; a request without that secret gets 403.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MarketApi {
    private static final String STALE = "Anuncio ja nao esta ativo.";
    private final HttpServer http;
    private final String secret;
    private final List<JsonObject> listings = new ArrayList<>();
    private final List<JsonObject> tasks = new ArrayList<>();
    /** Every acknowledgement received: taskId, status and message. */
    public final List<JsonObject> acks = new CopyOnWriteArrayList<>();
    private int nextId = 1;

    public MarketApi(int port, String secret) throws IOException {
        this.secret = secret;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        MarketApi api = new MarketApi(Integer.parseInt(args[0]), args[1]);
        System.out.println("market API on http://127.0.0.1:" + api.port() + "/api/market.php");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Queues a task as it stands, as the web side does for those it makes. */
    public synchronized void enqueue(JsonObject task) {
        tasks.add(task);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        if (!secret.equals(query.get("secret"))) {
            reply(exchange, 403, failure("Segredo invalido."));
            return;
        }
        switch (query.getOrDefault("action", "")) {
            case "game_state" -> reply(exchange, 200, state(query.getOrDefault("player", "")));
            case "game_action" -> gameAction(exchange, body);
            case "work" -> {
                JsonArray batch = new JsonArray();
                tasks.stream().limit(Long.parseLong(query.getOrDefault("limit", "10"))).forEach(batch::add);
                JsonObject answer = success();
                answer.add("tasks", batch);
                reply(exchange, 200, answer);
            }
            case "ack_task" -> {
                String taskId = query.getOrDefault("taskId", "");
                tasks.removeIf(task -> taskId.equals(string(task, "taskId")));
                JsonObject ack = new JsonObject();
                ack.addProperty("taskId", taskId);
                ack.addProperty("status", query.getOrDefault("status", ""));
                ack.addProperty("message", query.getOrDefault("message", ""));
                acks.add(ack);
                System.out.println("ack " + taskId + " " + ack.get("status").getAsString() + ": " + ack.get("message").getAsString());
                reply(exchange, 200, success());
            }
            case "enqueue" -> {
                enqueue(body);
                reply(exchange, 200, success());
            }
            default -> reply(exchange, 400, failure("Acao desconhecida."));
        }
    }

    private void gameAction(HttpExchange exchange, JsonObject body) throws IOException {
        String op = string(body, "op");
        String player = string(body, "player");
        String playerUuid = string(body, "playerUuid");
        if (op.equals("create_locked")) {
            JsonObject listing = new JsonObject();
            listing.addProperty("listingId", "L" + nextId++);
            listing.addProperty("seller", player);
            listing.addProperty("sellerUuid", playerUuid);
            for (String key : List.of("price", "type", "negotiable", "discountPercent", "auctionMode", "durationMinutes", "note", "pokemon")) {
                listing.add(key, body.get(key));
            }
            listing.addProperty("status", "active");
            listings.add(listing);
            reply(exchange, 200, state(player));
            return;
        }
        if (!List.of("buy", "cancel", "offer", "bid").contains(op)) {
            reply(exchange, 400, failure("Operacao desconhecida."));
            return;
        }
        JsonObject listing = listings.stream()
            .filter(candidate -> string(candidate, "listingId").equals(string(body, "listingId")) && string(candidate, "status").equals("active"))
            .findFirst().orElse(null);
        boolean own = listing != null && string(listing, "seller").equals(player);
        if (listing == null || (op.equals("cancel") && !own)) {
            reply(exchange, 409, failure(STALE));
            return;
        }
        if (own && !op.equals("cancel")) {
            reply(exchange, 409, failure("Nao podes negociar o teu proprio anuncio."));
            return;
        }
        JsonObject task = new JsonObject();
        task.addProperty("taskId", "T" + nextId++);
        task.addProperty("listingId", string(listing, "listingId"));
        switch (op) {
            case "buy" -> {
                listing.addProperty("status", "sold");
                listing.addProperty("buyer", player);
                listing.addProperty("buyerUuid", playerUuid);
                task.addProperty("type", "complete_sale");
                task.add("seller", listing.get("seller"));
                task.add("sellerUuid", listing.get("sellerUuid"));
                task.addProperty("buyerUuid", playerUuid);
                task.add("price", listing.get("price"));
                task.addProperty("source", "direct");
            }
            case "cancel" -> {
                listing.addProperty("status", "cancelled");
                task.addProperty("type", "cancel_listing");
                task.add("seller", listing.get("seller"));
                task.add("sellerUuid", listing.get("sellerUuid"));
            }
            case "offer" -> {
                task.addProperty("type", "reserve_offer");
                task.addProperty("offerId", "O" + nextId++);
                task.addProperty("buyerUuid", playerUuid);
                task.add("price", body.get("price"));
            }
            default -> {
                task.addProperty("type", "reserve_bid");
                task.addProperty("bidId", "B" + nextId++);
                task.addProperty("bidderUuid", playerUuid);
                task.add("amount", body.get("amount"));
            }
        }
        tasks.add(task);
        reply(exchange, 200, state(player));
    }

    private JsonObject state(String player) {
        JsonObject state = success();
        JsonArray active = new JsonArray();
        JsonArray own = new JsonArray();
        JsonArray transactions = new JsonArray();
        for (JsonObject listing : listings) {
            boolean sold = string(listing, "status").equals("sold");
            if (string(listing, "status").equals("active")) active.add(listing.deepCopy());
            if (string(listing, "seller").equals(player)) own.add(listing.deepCopy());
            if (sold && (string(listing, "seller").equals(player) || string(listing, "buyer").equals(player))) transactions.add(listing.deepCopy());
        }
        state.add("listings", active);
        state.add("ownListings", own);
        state.add("ownTransactions", transactions);
        JsonObject user = new JsonObject();
        user.addProperty("name", player);
        user.add("pokemon", new JsonArray());
        state.add("user", user);
        return state;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject success() {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        return answer;
    }

    private static JsonObject failure(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("message", message);
        return answer;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
