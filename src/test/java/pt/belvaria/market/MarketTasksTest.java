/*
 * Tests the tasks the market API hands to the host: escrowing a listed Pokemon, reserving and
 * releasing funds for offers and bids, completing sales with founder fees, and not running a
 * finished task twice. Task JSON is built by string helpers from a task id, player names and
 * amounts, with each uuid from Game.uuid; runTask queues it, ticks the host and returns the
 * acknowledgement's status and message for the assertion. Balances, chat lines, escrow files and
 * the saved funds and processed-task files show the side effects.
 */
package pt.belvaria.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The tasks that the market API hands out, polled on server ticks and acknowledged.
 */
class MarketTasksTest {
    /**
     * Every lock is for a level 5 bulbasaur, so tasks differ only in ids and seller.
     */
    private static String lock(String taskId, String listingId, String seller, String pokemonId) {
        return "{\"taskId\":\"" + taskId + "\",\"type\":\"lock_listing\",\"listingId\":\"" + listingId + "\",\"seller\":\"" + seller
            + "\",\"sellerUuid\":\"" + Game.uuid(seller) + "\",\"pokemon\":{\"id\":\"" + pokemonId + "\",\"species\":\"bulbasaur\",\"level\":5}}";
    }

    private static String sale(String taskId, String seller, String buyer, int price, String source, String sourceId) {
        // The listing is always W1; source and sourceId tie the sale to an offer or bid
        // reservation, and direct sales pass an empty sourceId.
        return "{\"taskId\":\"" + taskId + "\",\"type\":\"complete_sale\",\"listingId\":\"W1\",\"seller\":\"" + seller + "\",\"sellerUuid\":\""
            + Game.uuid(seller) + "\",\"buyerUuid\":\"" + Game.uuid(buyer) + "\",\"price\":" + price + ",\"source\":\"" + source
            + "\",\"sourceId\":\"" + sourceId + "\"}";
    }

    private static String reserve(String taskId, String type, String id, String player, int amount) {
        // Types ending in offer use offerId, buyerUuid and price; all others, including
        // release_bid, use bidId, bidderUuid and amount. Example: reserve(t2, reserve_bid, B1,
        // Bruno, 200) gives taskId t2, type reserve_bid, bidId B1, Bruno's uuid as bidderUuid and
        // amount 200.
        boolean offer = type.endsWith("offer");
        return "{\"taskId\":\"" + taskId + "\",\"type\":\"" + type + "\",\"" + (offer ? "offerId" : "bidId") + "\":\"" + id + "\",\""
            + (offer ? "buyerUuid" : "bidderUuid") + "\":\"" + Game.uuid(player) + "\",\"" + (offer ? "price" : "amount") + "\":" + amount + "}";
    }

    @Test
    void lockListingTakesThePokemonOnce() throws Exception {
        try (Game game = new Game()) {
            game.send("join Ana");
            String first = game.giveUuid("Ana", "bulbasaur", 5);
            // A second, identical bulbasaur gives the fallback below a match.
            game.giveUuid("Ana", "bulbasaur", 5);
            assertEquals("completed: Pokemon guardado em escrow.", game.runTask(lock("t1", "W1", "Ana", first)));
            game.await("[Ana] [Mercado] O teu bulbasaur entrou no mercado.");
            // Repeating the lock for the same listing and Pokemon succeeds without taking anything
            // more.
            assertEquals("completed: Pokemon ja estava em escrow.", game.runTask(lock("t2", "W1", "Ana", first)));

            // An id the seller no longer has falls back to the one Pokemon with the same details
            assertEquals("completed: Pokemon guardado em escrow.", game.runTask(lock("t3", "W2", "Ana", "00000000000000000000000000000001")));
            // The first bulbasaur is already in escrow, so a lock for another listing fails.
            assertEquals("failed: O vendedor ja nao tem esse Pokemon.", game.runTask(lock("t4", "W3", "Ana", first)));
        }
    }

    @Test
    void reservationsChargeOnceAndReleaseRefunds() throws Exception {
        try (Game game = new Game()) {
            game.send("join Bruno", "money Bruno 300");
            // 500 is over Bruno's 300, so nothing is reserved.
            assertEquals("failed: Saldo CobbleDollars insuficiente.", game.runTask(reserve("t1", "reserve_offer", "O1", "Bruno", 500)));
            assertEquals("completed: Fundos reservados.", game.runTask(reserve("t2", "reserve_bid", "B1", "Bruno", 200)));
            // The same bid id again is reported done but not charged twice, so 300 - 200 = 100
            // remains.
            assertEquals("completed: Fundos ja estavam reservados.", game.runTask(reserve("t3", "reserve_bid", "B1", "Bruno", 200)));
            assertEquals("100", game.balance("Bruno"));
            // The release refunds the 200 held for B1, though the task's amount is 0.
            assertEquals("completed: Fundos devolvidos.", game.runTask(reserve("t4", "release_bid", "B1", "Bruno", 0)));
            assertEquals("300", game.balance("Bruno"));
        }
    }

    @Test
    void saleFromAnOfferSplitsTheFeeAmongFoundersThatCanBeFound() throws Exception {
        try (Game game = new Game()) {
            // founderalpha is offline after leaving and Founder_Beta differs in case; both still
            // get a share.
            game.send("join founderalpha", "leave founderalpha", "join Founder_Beta", "join Ana", "join Bruno", "money Bruno 1000");
            String bulbasaur = game.giveUuid("Ana", "bulbasaur", 5);
            game.runTask(lock("t1", "W1", "Ana", bulbasaur));
            assertEquals("completed: Fundos reservados.", game.runTask(reserve("t2", "reserve_offer", "O1", "Bruno", 1000)));
            // Bruno's 1000 is held by the O1 reservation, which the sale names as its source.
            assertEquals("completed: Compra concluida no servidor.", game.runTask(sale("t3", "Ana", "Bruno", 1000, "offer", "O1")));

            // Of 1000, Ana keeps 966 and the 34 fee is split evenly, 17 to each of the two
            // founders.
            game.await("[Ana] [Mercado] Vendeste Bulbasaur por 1000 CobbleDollars. Recebeste 966 CobbleDollars; 34 foram para os fundadores.");
            assertEquals("17", game.balance("founderalpha"));
            assertEquals("17", game.balance("Founder_Beta"));
            // The reservation took all of Bruno's 1000.
            assertEquals("0", game.balance("Bruno"));
            game.await("Bruno party bulbasaur 5 " + bulbasaur);
            // The used reservation is removed from the saved funds file.
            assertFalse(Files.readString(game.dir.resolve("config/belvaria-market/funds-escrow.json")).contains("offer:O1"));
        }
    }

    @Test
    void founderSellerKeepsAllAndAWrongReservationIsRefunded() throws Exception {
        try (Game game = new Game()) {
            game.send("join foundergamma", "join Bruno", "money Bruno 1000");
            game.runTask(lock("t1", "W1", "foundergamma", game.giveUuid("foundergamma", "bulbasaur", 5)));
            game.runTask(reserve("t2", "reserve_bid", "B1", "Bruno", 500));
            // A sale of 450 against a 500 bid reservation does not match, fails, and the 500 goes
            // back.
            assertEquals("failed: Reserva de fundos invalida.", game.runTask(sale("t3", "foundergamma", "Bruno", 450, "auction", "B1")));
            assertEquals("1000", game.balance("Bruno"));

            // A direct sale takes the 400 from Bruno's balance: 1000 - 400 = 600.
            assertEquals("completed: Compra concluida no servidor.", game.runTask(sale("t4", "foundergamma", "Bruno", 400, "direct", "")));
            game.await("[foundergamma] [Mercado] Vendeste Bulbasaur por 400 CobbleDollars. Como fundador recebeste 100%.");
            // The founder seller keeps the whole 400.
            assertEquals("400", game.balance("foundergamma"));
            assertEquals("600", game.balance("Bruno"));
        }
    }

    @Test
    void unpaidSellerGetsThePokemonBackFromTheBuyer() throws Exception {
        try (Game game = new Game()) {
            // Carla never joined, so she has no account to be paid into
            game.runTask(lock("t1", "W1", "Carla", game.giveUuid("Carla", "bulbasaur", 5)));
            game.send("join Bruno", "money Bruno 500");
            // Payment to Carla fails, so Bruno keeps his 500 and does not get the Pokemon.
            assertEquals("failed: Pagamento ao vendedor falhou.", game.runTask(sale("t2", "Carla", "Bruno", 300, "direct", "")));
            assertEquals("500", game.balance("Bruno"));
            game.send("info Bruno");
            assertFalse(game.printed("Bruno party bulbasaur"));
            // The Pokemon stays in escrow under W1.
            assertTrue(Files.exists(game.dir.resolve("config/belvaria-market/escrow/W1.nbt")));
        }
    }

    @Test
    void completedTaskIsNotRunAgainAfterARestart() throws Exception {
        try (Game game = new Game()) {
            game.send("join Bruno", "money Bruno 100");
            String task = reserve("t1", "reserve_bid", "B1", "Bruno", 40);
            assertEquals("completed: Fundos reservados.", game.runTask(task));
            // The same folder is used after the restart, so saved state carries over.
            game.restart();
            // The repeated task is acknowledged as before but not run again: one charge shows, 100
            // - 40 = 60.
            assertEquals("completed: Fundos reservados.", game.runTask(task));
            assertEquals("60", game.balance("Bruno"));
            Path processed = game.dir.resolve("config/belvaria-market/processed-tasks.json");
            // t1 is recorded in the processed-tasks file.
            assertTrue(Files.readString(processed).contains("\"t1\""));
        }
    }
}
