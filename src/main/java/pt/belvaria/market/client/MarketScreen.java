/*
 * Shows a market window from a JSON state object, lets the player switch among four tabs and page
 * through rows, and turns each button press into a JSON action sent to the server with
 * ClientPlayNetworking. The constructor and updateState parse the state; method_25426 builds the
 * tab, form and row buttons from it, and method_25394 draws the balance, messages and row texts.
 * Any click that changes tab, page or a toggle goes through redraw, which copies the typed field
 * texts into plain strings before the widgets are rebuilt, so they survive the rebuild. pageRows
 * is filled by the build step and read by the draw step, so both agree on which rows are shown.
 */
package pt.belvaria.market.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import pt.belvaria.market.MarketPayloads;


/**
 * The market window, built from the state JSON that the server sends. Every button sends its
 * action back as a MarketAction payload, and the server answers with a new state.
 */
@Environment(EnvType.CLIENT)
public class MarketScreen extends class_437 {
    /**
     * Each entry is a tab key, compared against tab and initialTab, and its button label; the
     * array order is the left-to-right order of the tab buttons, each 64 wide and 68 apart from x
     * 10, so after the four tabs x is 282, where Atualizar is placed.
     */
    private static final String[][] TABS = {{"buy", "Comprar"}, {"sell", "Vender"}, {"auction", "Leilao"}, {"activity", "Atividade"}};
    /**
     * Vertical step between list rows; it places the row buttons, places the row texts and decides
     * how many rows fit on a page.
     */
    private static final int ROW_HEIGHT = 22;
    /**
     * Text colours for the draw calls: WHITE for normal text, RED for a failed server answer,
     * YELLOW for the local notice.
     */
    private static final int WHITE = 0xFFFFFF;
    private static final int RED = 0xFF5555;
    private static final int YELLOW = 0xFFFF55;

    /**
     * Last state from the server; never null, since parse returns an empty object for bad input,
     * which makes every lookup below yield an empty string, false or an empty list.
     */
    private JsonObject state;
    /**
     * Key of the shown tab; it is kept across updateState, so a new state from the server does not
     * move the player to another tab.
     */
    private String tab;
    /**
     * Zero-based page index; it may point past the last page after the rows shrink, and
     * method_25426 clamps it before use.
     */
    private int page = 0;
    /**
     * Local message shown in yellow, such as the invalid-number warning from send; cleared on a
     * tab change, on a successful send and on every updateState.
     */
    private String notice = "";
    /**
     * The fields' texts, kept here while the widgets are rebuilt.
     */
    private String value = "";
    /**
     * Defaults for the sell form: no discount and 60 minutes, sent as discountPercent and
     * durationMinutes with a create_locked action.
     */
    private String discount = "0";
    private String duration = "60";
    private String note = "";
    /**
     * Sell-form toggles; rowsForTab bakes them into each row's create_locked action, which is why
     * each toggle button calls redraw instead of only flipping the flag.
     */
    private boolean auction = false;
    private boolean negotiable = false;
    private boolean manualAuction = false;
    /**
     * Widgets from the last build; the three sell-only ones are null on other tabs, and saveFields
     * skips nulls, so the saved strings of hidden fields keep their last value.
     */
    private class_342 valueField;
    private class_342 discountField;
    private class_342 durationField;
    private class_342 noteField;
    /**
     * Rows of the current page only; index i here matches the row drawn at listTop() + i *
     * ROW_HEIGHT.
     */
    private final List<Row> pageRows = new ArrayList<>();

    public MarketScreen(String json) {
        super(class_2561.method_43470("Mercado BelvaRia"));
        state = parse(json);
        String initialTab = getString(state, "initialTab");
        // A missing or blank initialTab falls back to buy; any other key is kept as it is, and a
        // key not in TABS lands in the default branch of rowsForTab and shows buy listings.
        tab = initialTab.isBlank() ? "buy" : initialTab;
    }

    /**
     * Shows a new state in the same window, on the same tab.
     */
    public void updateState(String json) {
        // Page is not reset here; method_25426 clamps it if the new state has fewer rows. redraw
        // also saves the typed texts, so a server reply does not erase what the player was typing.
        state = parse(json);
        notice = "";
        redraw();
    }

    @Override
    protected void method_25426() {
        int x = 10;
        for (String[] entry : TABS) {
            String target = entry[0];
            class_4185 tabButton = button(entry[1], x, 4, 64, () -> {
                tab = target;
                page = 0;
                notice = "";
                redraw();
            });
            // The button of the tab already shown gets false, every other tab's button gets true.
            tabButton.field_22763 = !tab.equals(target);
            x += 68;
        }
        // Atualizar sends a bare refresh action; the answer arrives as a new state through
        // updateState.
        button("Atualizar", x, 4, 64, () -> send(action("refresh")));

        boolean selling = tab.equals("sell");
        // The value field is built on every tab: on sell it is the price, elsewhere it is the
        // number send puts into offer and bid actions.
        valueField = field(10, 50, 60, value, selling ? "Preco" : "Valor");
        // The other three fields exist only on the sell tab; elsewhere they stay null, so
        // saveFields leaves their saved texts alone.
        discountField = selling ? field(74, 50, 40, discount, "Desconto %") : null;
        durationField = selling ? field(118, 50, 40, duration, "Minutos") : null;
        noteField = selling ? field(162, 50, 120, note, "Nota") : null;
        if (selling) {
            // Each label shows the current choice; pressing flips the flag and rebuilds, so the
            // label and the row actions change together.
            button(auction ? "Tipo: leilao" : "Tipo: venda", 10, 74, 90, () -> {
                auction = !auction;
                redraw();
            });
            button(negotiable ? "Negociavel: sim" : "Negociavel: nao", 104, 74, 100, () -> {
                negotiable = !negotiable;
                redraw();
            });
            button(manualAuction ? "Modo: manual" : "Modo: tempo", 208, 74, 90, () -> {
                manualAuction = !manualAuction;
                redraw();
            });
        }

        List<Row> rows = rowsForTab();
        int top = listTop();
        // Rows that fit between the list top and a 26-pixel strip kept for the pager, at least
        // one. Example: height 240 on the sell tab gives (240 - 98 - 26) / 22 = 5 rows per page.
        int perPage = Math.max(1, (field_22790 - top - 26) / ROW_HEIGHT);
        // Ceiling division with at least one page, so an empty list still has page 0. Example: 12
        // rows at 5 per page gives (12 + 4) / 5 = 3 pages.
        int pages = Math.max(1, (rows.size() + perPage - 1) / perPage);
        // Clamps a page that no longer exists, such as page 2 after the rows drop to 4; without it
        // subList below would get start 10 and end 4 and throw.
        page = Math.min(page, pages - 1);
        pageRows.clear();
        // Example: page 2 of 12 rows at 5 per page takes indices 10 to min(12, 15) = 12, so the
        // last page holds 2 rows.
        pageRows.addAll(rows.subList(page * perPage, Math.min(rows.size(), (page + 1) * perPage)));
        for (int i = 0; i < pageRows.size(); i++) {
            Map<String, JsonObject> buttons = pageRows.get(i).buttons();
            // Right-aligns the row's buttons, each 60 wide with a 4-pixel gap. Example: width 320
            // with two buttons gives x 182, then 246, so the last one ends at 306.
            int buttonX = field_22789 - 10 - 64 * buttons.size();
            for (Map.Entry<String, JsonObject> entry : buttons.entrySet()) {
                // Each button captures its own entry and sends that row's action; send copies it
                // before adding the typed numbers.
                button(entry.getKey(), buttonX, top + i * ROW_HEIGHT, 60, () -> send(entry.getValue()));
                buttonX += 64;
            }
        }
        // Pager buttons move page by one and rebuild; each is set active only when a page exists
        // in that direction, and the clamp above keeps page within 0 to pages - 1.
        button("<", 10, field_22790 - 24, 20, () -> {
            page--;
            redraw();
        }).field_22763 = page > 0;
        button(">", 34, field_22790 - 24, 20, () -> {
            page++;
            redraw();
        }).field_22763 = page < pages - 1;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The superclass call comes first, so the texts below are drawn after it.
        super.method_25394(context, mouseX, mouseY, delta);
        JsonObject user = getObject(state, "user");
        // A missing user object or balance prints an empty amount rather than failing, because
        // getObject and getString fall back to empty values.
        context.method_25303(field_22793, "Saldo: " + getString(user, "balance") + " CobbleDollars", 10, 28, WHITE);
        // The red line shows only when the state carries success set to false; a state with no
        // success key shows none.
        if (state.has("success") && !getBoolean(state, "success")) {
            context.method_25303(field_22793, getString(state, "message"), 10, 38, RED);
        }
        if (!notice.isBlank()) {
            context.method_25303(field_22793, notice, 200, 28, YELLOW);
        }
        int top = listTop();
        // After the clamp a page can only be empty when the whole tab has no rows.
        if (pageRows.isEmpty()) {
            context.method_25303(field_22793, "Nada para mostrar.", 10, top + 6, WHITE);
        }
        for (int i = 0; i < pageRows.size(); i++) {
            context.method_25303(field_22793, pageRows.get(i).text(), 10, top + i * ROW_HEIGHT + 6, WHITE);
        }
        // Shown one-based, while page itself starts at 0.
        context.method_25300(field_22793, "Pagina " + (page + 1), field_22789 / 2, field_22790 - 18, WHITE);
    }

    private int listTop() {
        // On the sell tab the toggle row at y 74, 20 high, pushes the list down to 98; other tabs
        // start at 76, under the value field at y 50.
        return tab.equals("sell") ? 98 : 76;
    }

    /**
     * One line for each listing, Pokemon or transaction of the current tab, with the actions that
     * its buttons send.
     */
    private List<Row> rowsForTab() {
        // Rebuilds every row of the tab from state on each rebuild; method_25426 then cuts out the
        // current page.
        List<Row> rows = new ArrayList<>();
        JsonObject user = getObject(state, "user");
        switch (tab) {
            case "sell" -> {
                // Each sellable Pokemon gets one Vender button whose create_locked action already
                // holds the pokemon id and the three toggle choices; send adds the numbers.
                for (JsonObject pokemon : objects(user, "sellablePokemon")) {
                    Map<String, JsonObject> buttons = new LinkedHashMap<>();
                    JsonObject sell = action("create_locked");
                    sell.addProperty("pokemonId", getString(pokemon, "id"));
                    sell.addProperty("type", auction ? "auction" : "sale");
                    sell.addProperty("negotiable", negotiable);
                    sell.addProperty("auctionMode", manualAuction ? "manual" : "timed");
                    buttons.put("Vender", sell);
                    rows.add(new Row(describe(pokemon) + " (" + getString(pokemon, "storage") + ")", buttons));
                }
            }
            case "activity" -> {
                // Own listings come first, each with a Cancelar action, then own transactions,
                // which get an empty button map and so are text only.
                for (JsonObject listing : objects(state, "ownListings")) {
                    Map<String, JsonObject> buttons = new LinkedHashMap<>();
                    buttons.put("Cancelar", listingAction("cancel", listing));
                    rows.add(new Row(describe(getObject(listing, "pokemon")) + " - " + getString(listing, "price")
                        + " CD - " + getString(listing, "status"), buttons));
                }
                for (JsonObject transaction : objects(state, "ownTransactions")) {
                    rows.add(new Row(describe(getObject(transaction, "pokemon")) + " - " + getString(transaction, "price")
                        + " CD - " + getString(transaction, "seller") + " -> " + getString(transaction, "buyer"), new LinkedHashMap<>()));
                }
            }
            default -> {
                // The buy and auction tabs share this branch: listings of type auction go to the
                // auction tab, and all others, including a missing type, go to buy.
                boolean auctions = tab.equals("auction");
                for (JsonObject listing : objects(state, "listings")) {
                    if (getString(listing, "type").equals("auction") != auctions) continue;
                    Map<String, JsonObject> buttons = new LinkedHashMap<>();
                    if (auctions) {
                        buttons.put("Licitar", listingAction("bid", listing));
                    } else {
                        buttons.put("Comprar", listingAction("buy", listing));
                        // Oferta is added only for negotiable listings, after Comprar, and the
                        // LinkedHashMap keeps that left-to-right order.
                        if (getBoolean(listing, "negotiable")) buttons.put("Oferta", listingAction("offer", listing));
                    }
                    rows.add(new Row(describe(getObject(listing, "pokemon")) + " - " + getString(listing, "price")
                        + " CD - " + getString(listing, "seller"), buttons));
                }
            }
        }
        return rows;
    }

    private JsonObject listingAction(String op, JsonObject listing) {
        JsonObject action = action(op);
        // A listing with no listingId sends an empty string as its id.
        action.addProperty("listingId", getString(listing, "listingId"));
        return action;
    }

    /**
     * Fills in the numbers typed in the fields that the op needs, and sends nothing when one of
     * them isn't a whole number.
     */
    private void send(JsonObject template) {
        // Reads the fields first, so the numbers used are what is typed now, not what was saved at
        // the last rebuild.
        saveFields();
        // Works on a copy, so the row's stored action never gains the added numbers.
        JsonObject action = template.deepCopy();
        try {
            // Ops other than offer, bid and create_locked, such as buy, cancel and refresh, are
            // sent unchanged and cannot fail here.
            switch (getString(action, "op")) {
                // Whitespace around the number is trimmed; 300 is sent as a JSON number, while
                // 3.5, abc, an empty field or a number beyond long range throws and ends in the
                // notice.
                case "offer" -> action.addProperty("price", Long.parseLong(value.trim()));
                case "bid" -> action.addProperty("amount", Long.parseLong(value.trim()));
                case "create_locked" -> {
                    action.addProperty("price", Long.parseLong(value.trim()));
                    // Discount and duration are parsed even when their fields still hold the
                    // defaults 0 and 60.
                    action.addProperty("discountPercent", Long.parseLong(discount.trim()));
                    action.addProperty("durationMinutes", Long.parseLong(duration.trim()));
                    action.addProperty("note", note);
                }
                default -> {
                }
            }
        } catch (NumberFormatException error) {
            // Nothing is sent on a bad number; the notice stays until the next tab change,
            // successful send or state update.
            notice = "Valor invalido: escreve um numero inteiro.";
            return;
        }
        notice = "";
        // The action goes as its JSON text inside a MarketAction payload; any reply comes back
        // through updateState.
        ClientPlayNetworking.send(new MarketPayloads.MarketAction(action.toString()));
    }

    private void redraw() {
        // Saving before method_41843 matters because the rebuild makes new fields from the saved
        // strings; skipping it would lose unsent typing.
        saveFields();
        method_41843();
    }

    private void saveFields() {
        if (valueField != null) value = valueField.method_1882();
        if (discountField != null) discount = discountField.method_1882();
        if (durationField != null) duration = durationField.method_1882();
        if (noteField != null) note = noteField.method_1882();
    }

    private class_4185 button(String label, int x, int y, int width, Runnable onPress) {
        // The built button goes through method_37063, whose result is returned, so callers can
        // still set field_22763 on it as the tab and pager code does.
        return method_37063(class_4185.method_46430(class_2561.method_43470(label), button -> onPress.run())
            .method_46434(x, y, width, 20)
            .method_46431());
    }

    private class_342 field(int x, int y, int width, String text, String placeholder) {
        class_342 field = method_37063(new class_342(field_22793, x, y, width, 20, class_2561.method_43470(placeholder)));
        // The text is set from the saved string, so a rebuilt field shows what was typed before.
        field.method_1852(text);
        field.method_47404(class_2561.method_43470(placeholder));
        return field;
    }

    /**
     * "Nickname Nv.5 shiny", with the species name when there is no nickname.
     */
    private static String describe(JsonObject pokemon) {
        String name = getString(pokemon, "nickname");
        // Falls back from nickname to name to species, then to the word Pokemon. Example: name
        // Bulbasaur, level 5, shiny true gives Bulbasaur Nv.5 shiny; with no level the text ends
        // in Nv. with nothing after.
        if (name.isBlank()) name = getString(pokemon, "name");
        if (name.isBlank()) name = getString(pokemon, "species");
        if (name.isBlank()) name = "Pokemon";
        return name + " Nv." + getString(pokemon, "level") + (getBoolean(pokemon, "shiny") ? " shiny" : "");
    }

    private static JsonObject action(String op) {
        JsonObject action = new JsonObject();
        // Every action carries its op; send switches on it to decide which numbers to add.
        action.addProperty("op", op);
        return action;
    }

    private static JsonObject parse(String json) {
        try {
            // Malformed text makes Gson throw, and a valid non-object such as an array is no use
            // either; both give an empty object, so the screen still opens.
            JsonElement parsed = JsonParser.parseString(json);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException ignored) {
            return new JsonObject();
        }
    }

    private static List<JsonObject> objects(JsonObject object, String key) {
        List<JsonObject> result = new ArrayList<>();
        // A missing key or a non-array value gives an empty list, and non-object elements inside
        // the array are skipped.
        if (!object.has(key) || !object.get(key).isJsonArray()) return result;
        for (JsonElement element : object.getAsJsonArray(key)) {
            if (element.isJsonObject()) result.add(element.getAsJsonObject());
        }
        return result;
    }

    private static JsonObject getObject(JsonObject object, String key) {
        // Never returns null; a missing or non-object value gives a fresh empty object, so chained
        // lookups such as the user balance need no null checks.
        return object.has(key) && object.get(key).isJsonObject() ? object.getAsJsonObject(key) : new JsonObject();
    }

    /**
     * Primitives as strings; anything else gives "".
     */
    private static String getString(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A JSON null is not a primitive, so it also gives an empty string; a number such as 300
        // gives 300.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    private static boolean getBoolean(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A boolean true counts; a string primitive counts only if it reads true in any case, and
        // a number such as 1 gives false.
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    /**
     * A line of the list and the action each of its buttons sends.
     */
    private record Row(String text, Map<String, JsonObject> buttons) {
    }
}
