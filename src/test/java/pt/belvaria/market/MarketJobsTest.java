/*
 * End-to-end tests of what a player does through the host: the first start and its config, opening
 * the market by command or chat, and the sell, buy, cancel and refresh actions the screen sends.
 * Each test opens a Game, drives it with host commands such as login, give, type and click, and
 * checks chat lines, the screen listing, balances and escrow files. click with a label and a
 * number picks among buttons of the same label, so Vender 2 is the row's button after the Vender
 * tab.
 */
package pt.belvaria.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The jobs a player starts: the start itself, opening the market, and what the screen sends.
 */
class MarketJobsTest {
    @Test
    void startWritesDefaultConfigAndResetsBadValues() throws Exception {
        // With no config the host writes the defaults on its first start.
        try (Game game = new Game(false)) {
            Path path = game.dir.resolve("config/belvaria-market-transfer.json");
            JsonObject config = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            assertEquals("https://market.example/api/market.php", config.get("marketApiUrl").getAsString());
            assertEquals("CHANGE_ME", config.get("secret").getAsString());
            assertEquals(15, config.get("pollIntervalSeconds").getAsInt());

            // A blank URL and secret, a zero poll interval and a negative workLimit are replaced
            // on restart, while a false enabled and a 30-second timeout are kept as written.
            game.writeConfig("{\"enabled\":false,\"marketApiUrl\":\" \",\"secret\":\"\",\"pollIntervalSeconds\":0,"
                + "\"workLimit\":-1,\"requestTimeoutSeconds\":30}");
            game.restart();
            config = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            assertFalse(config.get("enabled").getAsBoolean());
            assertEquals("https://market.example/api/market.php", config.get("marketApiUrl").getAsString());
            assertEquals("CHANGE_ME", config.get("secret").getAsString());
            assertEquals(15, config.get("pollIntervalSeconds").getAsInt());
            assertEquals(10, config.get("workLimit").getAsInt());
            assertEquals(30, config.get("requestTimeoutSeconds").getAsInt());
        }
    }

    @Test
    void commandsAndChatShortcutsOpenTheirTab() throws Exception {
        try (Game game = new Game()) {
            // Bruno enters with join and gets the install hint for both the command and the
            // !vender shortcut, while chat without ! passes through as normal chat.
            game.send("join Bruno", "run Bruno mercado", "chat Bruno !vender", "chat Bruno ola");
            game.await("[Bruno] [Mercado] Instala o addon BelvaRia Market 2.0");
            // Two awaits of the same text need two such lines, one for each try.
            game.await("[Bruno] [Mercado] Instala o addon BelvaRia Market 2.0");
            game.await("<Bruno> ola");

            // Commands with and without a tab word, and shortcuts with odd case, a trailing space
            // and an accented letter, each map to one tab.
            Map<String, String> tabs = Map.ofEntries(
                Map.entry("run Ana mercado", "Comprar"), Map.entry("run Ana mercado comprar", "Comprar"),
                Map.entry("run Ana mercado vender", "Vender"), Map.entry("run Ana mercado leilao", "Leilao"),
                Map.entry("run Ana mercado ofertas", "Atividade"), Map.entry("chat Ana !mercado", "Comprar"),
                Map.entry("chat Ana !Comprar ", "Comprar"), Map.entry("chat Ana !vender", "Vender"),
                Map.entry("chat Ana !leilao", "Leilao"), Map.entry("chat Ana !LEIL\u00c3O", "Leilao"),
                Map.entry("chat Ana !ofertas", "Atividade"));
            for (Map.Entry<String, String> open : tabs.entrySet()) {
                // A fresh login for each case, so every open starts from a new screen; (inativo)
                // marks the current tab in the host's listing.
                game.send("login Ana", open.getKey());
                game.screenWith("[" + open.getValue() + "] (inativo)");
                game.send("leave Ana");
            }
            // Shortcut messages never show up as Ana's chat lines.
            assertFalse(game.printed("<Ana>"));
        }
    }

    @Test
    void sellingFromTheScreenPutsThePokemonInEscrow() throws Exception {
        try (Game game = new Game()) {
            game.send("login Ana", "money Ana 700");
            game.giveUuid("Ana", "bulbasaur", 5);
            // Types the price 300 into the first field, then presses the row's Vender.
            game.send("run Ana mercado vender", "type 1 300", "click Vender 2");
            game.await("[Ana] [Mercado] Anuncio criado e Pokemon guardado em escrow.");
            game.send("click Atividade");
            game.screenWith("Bulbasaur Nv.5 - 300 CD - active");
            // The escrow file is named after the listing id L1.
            assertTrue(Files.exists(game.dir.resolve("config/belvaria-market/escrow/L1.nbt")));

            // Back on the sell tab the Pokemon is no longer offered, and listing it cost nothing:
            // the balance stays 700.
            game.send("click Vender");
            String screen = game.screen();
            assertTrue(screen.contains("Saldo: 700 CobbleDollars"));
            assertFalse(screen.contains("Bulbasaur"));
            game.send("info Ana");
            // The Pokemon has left the party too.
            assertFalse(game.printed("Ana party bulbasaur"));
        }
    }

    @Test
    void refusedListingGoesBackToThePcItLeft() throws Exception {
        try (Game game = new Game()) {
            game.send("login Ana");
            // Six Rattata fill the party, so the Eevee goes to the PC.
            for (int i = 0; i < 6; i++) game.giveUuid("Ana", "rattata", 3);
            String eevee = game.giveUuid("Ana", "eevee", 10);
            game.send("run Ana mercado vender");
            game.screenWith("Rattata Nv.3 (team)");
            // The party fills up while the API holds the request until it times out: the escrow file stays.
            Path escrowDir = game.dir.resolve("config/belvaria-market/escrow");
            synchronized (game.api) {
                // While the API is held, the first Rattata goes to escrow and a new Rattata takes
                // its party slot, so the failed listing cannot put it back.
                game.send("type 1 300", "click Vender 2");
                game.giveUuid("Ana", "rattata", 4);
                game.await("[Ana] [Mercado] Falha ao criar anuncio:");
            }
            try (var escrow = Files.list(escrowDir)) {
                // One file is left, and its name starts with game_.
                assertEquals(List.of("game_"), escrow.map(file -> file.getFileName().toString().substring(0, 5)).toList());
            }

            // The Eevee is on the second page of the sell list.
            game.send("click >");
            game.screenWith("Eevee Nv.10 (captured)");
            // A non-number price is caught on the screen, so nothing reaches the API.
            game.send("type 1 abc", "click Vender 3");
            game.screenWith("Valor invalido: escreve um numero inteiro.");

            // With the API stopped the create fails, and the Eevee returns to the PC with the same
            // id.
            game.api.stop();
            game.send("type 1 300", "click Vender 3");
            game.await("[Ana] [Mercado] Falha ao criar anuncio:");
            game.send("info Ana");
            game.await("Ana pc eevee 10 " + eevee);
            try (var escrow = Files.list(escrowDir)) {
                // The Eevee's escrow file is gone; only the earlier one remains.
                assertEquals(1, escrow.count());
            }
        }
    }

    @Test
    void forwardedActionsRefreshOrExplainTheFailure() throws Exception {
        try (Game game = new Game()) {
            game.send("login Ana");
            String bulbasaur = game.giveUuid("Ana", "bulbasaur", 5);
            game.send("run Ana mercado vender", "type 1 300", "click Vender 2");
            game.await("Anuncio criado");
            game.send("click Comprar");
            game.screenWith("Bulbasaur Nv.5 - 300 CD - Ana");
            // The API refuses a buy of one's own listing, and its message is forwarded to the
            // player.
            game.send("click Comprar 2");
            game.await("[Ana] [Mercado] Mercado: Nao podes negociar o teu proprio anuncio.");

            game.send("click Atividade", "click Cancelar");
            game.await("[Ana] [Mercado] O teu anuncio foi cancelado e o Pokemon voltou para a party ou PC.");
            // The cancelled listing stays in the activity list with status cancelled.
            game.screenWith("Bulbasaur Nv.5 - 300 CD - cancelled");
            // A second cancel reaches a listing that is no longer active and gets an explanation
            // instead.
            game.send("click Cancelar");
            game.await("[Ana] [Mercado] Mercado atualizado. Esse anuncio ja nao esta ativo.");
            game.send("info Ana");
            // The Pokemon is back in the party with the same id.
            game.await("Ana party bulbasaur 5 " + bulbasaur);
        }
    }

    @Test
    void keyAndRefreshPollWorkAndUpdateTheOpenScreen() throws Exception {
        try (Game game = new Game()) {
            game.send("login Ana");
            String bulbasaur = game.giveUuid("Ana", "bulbasaur", 5);
            game.send("run Ana mercado ofertas");
            game.screenWith("[Atividade] (inativo)");

            // The task is queued while the screen is open; key makes the host poll, and the screen
            // then shows the new balance of 50 while staying on Atividade.
            game.api.enqueue(JsonParser.parseString("{\"taskId\":\"t1\",\"type\":\"lock_listing\",\"listingId\":\"W1\",\"sellerUuid\":\""
                + Game.uuid("Ana") + "\",\"pokemon\":{\"id\":\"" + bulbasaur + "\",\"species\":\"bulbasaur\"}}").getAsJsonObject());
            game.send("money Ana 50", "key");
            assertEquals("completed: Pokemon guardado em escrow.", game.ack("t1"));
            String screen = game.screenWith("Saldo: 50 CobbleDollars");
            assertTrue(screen.contains("[Atividade] (inativo)"));

            // An unknown task type is acknowledged as failed, and Atualizar still refreshes the
            // balance to 80.
            game.api.enqueue(JsonParser.parseString("{\"taskId\":\"t2\",\"type\":\"trade_pokemon\"}").getAsJsonObject());
            game.send("money Ana 80", "click Atualizar");
            assertEquals("failed: Task desconhecida.", game.ack("t2"));
            game.screenWith("Saldo: 80 CobbleDollars");
        }
    }

    @Test
    void buyingFromTheScreenPaysTheOfflineSellerAndTellsHimLater() throws Exception {
        try (Game game = new Game()) {
            game.send("login Ana", "money Ana 10");
            String bulbasaur = game.giveUuid("Ana", "bulbasaur", 5);
            game.send("run Ana mercado vender", "type 1 1000", "click Vender 2");
            game.await("Anuncio criado");

            // Ana leaves before the sale, so she is offline when paid.
            game.send("leave Ana", "login Bruno", "money Bruno 1500", "run Bruno mercado");
            game.screenWith("Bulbasaur Nv.5 - 1000 CD - Ana");
            game.send("click Comprar 2");
            game.await("[Bruno] [Mercado] Compraste Bulbasaur por 1000 CobbleDollars.");
            // Bruno pays the full price: 1500 - 1000 = 500.
            assertEquals("500", game.balance("Bruno"));
            game.await("Bruno party bulbasaur 5 " + bulbasaur);
            // Ana gets the whole 1000 on top of her 10.
            assertEquals("1010", game.balance("Ana"));

            game.send("join Ana");
            // The sale message waits until Ana joins again.
            game.await("[Ana] [Mercado] Vendeste Bulbasaur por 1000 CobbleDollars.");
        }
    }
}
