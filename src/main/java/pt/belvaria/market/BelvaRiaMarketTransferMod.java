/*
 * Connects players to a remote market API and carries out the API's work on the game's own state.
 * Players open the market by chat shortcut, command or client payload: their view is fetched from
 * the API, extended with live server data and sent back as JSON, and their actions are posted to
 * the API. A tick counter polls the API for tasks, which move Pokemon into and out of escrow NBT
 * files, hold and release CobbleDollars, and settle sales between buyer, seller and fee receivers.
 * Three JSON files keep held funds, completed task ids and notifications for offline players
 * across restarts. HTTP replies are handed to the server thread with execute before game or file
 * state is touched, and onInitialize must run first because it sets the config and every state
 * path.
 */
package pt.belvaria.market;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import com.cobblemon.mod.common.api.storage.PokemonStore;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.context.CommandContext;

import fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric entry point. The instance fields hold the loaded config, the state folder paths and
 * in-memory copies of the three state files, all of which onInitialize fills in.
 */
public class BelvaRiaMarketTransferMod implements ModInitializer {
    public static final String MOD_ID = "belvaria-market-transfer";
    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final BigInteger ZERO = BigInteger.ZERO;
    private static final BigInteger HUNDRED = BigInteger.valueOf(100);
    /**
     * Fee for sellers who are not founders, applied with integer division by HUNDRED so it rounds
     * down: a price of 199 gives 199 * 5 / 100 = 9, not 9.95.
     */
    private static final BigInteger MARKET_FEE_PERCENT = BigInteger.valueOf(5);
    /**
     * Founder accounts in payout order. When a fee does not divide evenly, the earliest entries in
     * this array get the extra units.
     */
    private static final String[] MARKET_FOUNDER_NAMES = {"founderalpha", "Founder_Beta", "foundergamma"};
    /**
     * The same accounts in the form normalizeToken produces (lowercase, letters and digits only),
     * so a match by seller name ignores case and underscores.
     */
    private static final Set<String> MARKET_FOUNDER_KEYS = Set.of("founderalpha", "founderbeta", "foundergamma");

    /**
     * One client is shared by every request. Its connect timeout is fixed here, while each request
     * also gets its own overall timeout from the config.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build();
    /**
     * Set from the moment a work poll is sent until its tasks have been handled on the server
     * thread. A poll requested while it is set is dropped, not queued.
     */
    private final AtomicBoolean marketInFlight = new AtomicBoolean(false);

    private MarketConfig config;
    private Path marketDir;
    private Path escrowDir;
    private Path historyDir;
    private Path fundsEscrowPath;
    /**
     * Held funds keyed "offer:<id>" or "bid:<id>". Each entry stores playerUuid, amount, taskId
     * and createdAtUnix, and the whole object is rewritten to funds-escrow.json after every add or
     * remove.
     */
    private JsonObject fundsEscrow = new JsonObject();
    private Path processedTasksPath;
    /**
     * Completed tasks keyed by taskId, used to answer a repeated task without running it again.
     */
    private JsonObject processedTasks = new JsonObject();
    private Path pendingNotificationsPath;
    /**
     * Messages for players who were offline, keyed by UUID string. Each value is an array of
     * strings that is delivered and cleared when the player joins.
     */
    private JsonObject pendingNotifications = new JsonObject();
    /**
     * Decremented once per server tick. The first poll comes after 600 ticks, which is 30 seconds
     * at the standard 20 ticks per second.
     */
    private int ticksUntilPoll = 20 * 30;

    @Override
    public void onInitialize() {
        // Registered first so that the payload ids used by the receivers below already exist.
        MarketPayloads.register();
        config = MarketConfig.load();
        marketDir = FabricLoader.getInstance().getConfigDir().resolve("belvaria-market");
        escrowDir = marketDir.resolve("escrow");
        historyDir = marketDir.resolve("history");
        fundsEscrowPath = marketDir.resolve("funds-escrow.json");
        processedTasksPath = marketDir.resolve("processed-tasks.json");
        pendingNotificationsPath = marketDir.resolve("notifications.json");
        // A failure here is only logged. Later JSON writes try again to create their parent
        // folder.
        createDirectories();
        // The state files are read into memory once. From then on the in-memory objects are
        // authoritative, and the files are overwritten from them.
        loadFundsEscrow();
        loadProcessedTasks();
        loadPendingNotifications();

        // Queued notifications are delivered on join. While the market is disabled they stay in
        // the file.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            if (!config.enabled) return;
            deliverPendingNotifications(handler.method_32311());
        });

        // A message that exactly matches a shortcut after trimming, ignoring case, opens the
        // market, and returning false keeps it out of chat. For example " !Vender " becomes
        // "!vender" and opens the sell tab. Any other text passes through unchanged.
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) -> {
            if (!config.enabled) return true;
            String content = message.method_44862().trim();
            String tab = marketTabFromChat(content);
            if (tab == null) return true;
            openMarket(sender, tab);
            return false;
        });

        // Plain /mercado opens with no preset tab. Each literal child passes one of the tab ids
        // that normalizeInitialTab accepts.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
            dispatcher.register(class_2170.method_9247("mercado")
                .executes(context -> openMarketCommand(context, ""))
                .then(class_2170.method_9247("comprar")
                    .executes(context -> openMarketCommand(context, "buy")))
                .then(class_2170.method_9247("vender")
                    .executes(context -> openMarketCommand(context, "sell")))
                .then(class_2170.method_9247("leilao")
                    .executes(context -> openMarketCommand(context, "auction")))
                .then(class_2170.method_9247("ofertas")
                    .executes(context -> openMarketCommand(context, "activity"))))
        );

        ServerPlayNetworking.registerGlobalReceiver(
                MarketPayloads.MarketAction.ID,
                (payload, context) -> handleClientAction(context.player(), payload.json())
        );

        // Nothing runs while polling is off. After each poll the counter resets to the interval in
        // ticks, with a minimum of 20: pollIntervalSeconds 15 gives 300 ticks.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (!config.enabled || config.pollIntervalSeconds <= 0) return;
            ticksUntilPoll--;
            if (ticksUntilPoll > 0) return;
            ticksUntilPoll = Math.max(20, config.pollIntervalSeconds * 20);
            // false means the processed-task count is not logged as a manual request.
            requestMarketWork(server, false);
        });

        LOGGER.info("BelvaRia Mercado 2.0 ativo. API configurada: {}", config.marketApiUrl);
    }

    /**
     * Creates the three folders in order. An IOException stops at the first one that fails and is
     * only logged.
     */
    private void createDirectories() {
        try {
            Files.createDirectories(marketDir);
            Files.createDirectories(escrowDir);
            Files.createDirectories(historyDir);
        } catch (IOException error) {
            LOGGER.warn("Nao foi possivel criar diretorio de escrow {}: {}", escrowDir, error.getMessage());
        }
    }

    private void openMarket(class_3222 player) {
        openMarket(player, "");
    }

    /**
     * A client that cannot receive the OpenMarket payload gets a chat hint instead, and no API
     * request is made. Otherwise the state is fetched and sent, with a notice shown first.
     */
    private void openMarket(class_3222 player, String initialTab) {
        if (player == null || !config.enabled) return;
        if (!ServerPlayNetworking.canSend(player, MarketPayloads.OpenMarket.ID)) {
            player.method_7353(prefix().method_10852(class_2561.method_43470("Instala o addon BelvaRia Market 2.0 no cliente para abrir a UI 3D.")
                .method_27692(class_124.field_1054)), false);
            return;
        }
        sendMarketState(player, "A abrir mercado...", initialTab);
    }

    private void sendMarketState(class_3222 player, String pendingMessage) {
        sendMarketState(player, pendingMessage, "");
    }

    /**
     * Fetches the player's view from the game_state action. Secret and player name go through
     * query, so names with special characters still form a valid URI. Every HTTP outcome produces
     * a state for the client: an error state for network failure, a non-2xx status or an
     * unparseable body, and the enriched API state otherwise.
     */
    private void sendMarketState(class_3222 player, String pendingMessage, String initialTab) {
        if (pendingMessage != null && !pendingMessage.isBlank()) {
            player.method_7353(prefix().method_10852(class_2561.method_43470(pendingMessage).method_27692(class_124.field_1054)), false);
        }

        URI uri = URI.create(apiUrl("game_state") + "&secret=" + query(config.secret) + "&player=" + query(player.method_7334().getName()));
        HttpRequest request = HttpRequest.newBuilder(uri)
            .timeout(Duration.ofSeconds(Math.max(1, config.requestTimeoutSeconds)))
            .GET()
            .build();

        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .whenComplete((response, error) -> player.method_5682().execute(() -> {
                if (error != null) {
                    sendClientState(player, errorState("Falha ao contactar API: " + shortMessage(error.getMessage())));
                    return;
                }
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    sendClientState(player, errorState("API respondeu HTTP " + response.statusCode()));
                    return;
                }

                JsonObject state = parseObject(response.body());
                if (state == null) {
                    sendClientState(player, errorState("Resposta invalida da API."));
                    return;
                }

                // Enrichment runs before the tab is added. normalizeInitialTab returns an empty
                // string for unknown ids, and the tab field is then left out.
                enrichStateForClient(player, state);
                String tab = normalizeInitialTab(initialTab);
                if (!tab.isBlank()) {
                    state.addProperty("initialTab", tab);
                }
                sendClientState(player, GSON.toJson(state));
            }));
    }

    /**
     * When the command source yields no player, nothing opens. The command still returns 1 either
     * way.
     */
    private int openMarketCommand(CommandContext<class_2168> context, String initialTab) {
        class_3222 player = context.getSource().method_44023();
        if (player != null) {
            openMarket(player, initialTab);
        }
        return 1;
    }

    /**
     * null means the text is not a shortcut, so the message goes through. An empty string means
     * open without a preset tab. The auction word is accepted both with and without its accent.
     */
    private String marketTabFromChat(String content) {
        return switch (content.toLowerCase(Locale.ROOT)) {
            case "!mercado" -> "";
            case "!comprar" -> "buy";
            case "!vender" -> "sell";
            case "!leilao", "!leil\u00e3o" -> "auction";
            case "!ofertas" -> "activity";
            default -> null;
        };
    }

    /**
     * Only the four known tab ids pass. null and anything else become an empty string.
     */
    private String normalizeInitialTab(String tab) {
        return switch (tab == null ? "" : tab) {
            case "buy", "sell", "auction", "activity" -> tab;
            default -> "";
        };
    }

    /**
     * Drops the state when the player is null or their client cannot take the payload. Late HTTP
     * replies therefore go nowhere instead of throwing.
     */
    private void sendClientState(class_3222 player, String json) {
        if (player == null || !ServerPlayNetworking.canSend(player, MarketPayloads.OpenMarket.ID)) return;
        ServerPlayNetworking.send(player, new MarketPayloads.OpenMarket(json));
    }

    /**
     * Gives the client an explicit failure with empty listings, ownListings and user.pokemon
     * arrays, so it has arrays to read alongside the message.
     */
    private String errorState(String message) {
        JsonObject root = new JsonObject();
        root.addProperty("success", false);
        root.addProperty("message", message);
        root.add("listings", new JsonArray());
        root.add("ownListings", new JsonArray());
        JsonObject user = new JsonObject();
        user.add("pokemon", new JsonArray());
        root.add("user", user);
        return GSON.toJson(root);
    }

    /**
     * Adds data only the server knows: the time in Unix seconds, the live balance and the Pokemon
     * the player could list. A missing or non-object user is replaced with a new object. The three
     * arrays are enriched in place, and a missing array comes back as null, which the enrich
     * methods skip.
     */
    private void enrichStateForClient(class_3222 player, JsonObject state) {
        state.addProperty("serverTimeUnix", System.currentTimeMillis() / 1000L);

        JsonObject user = state.has("user") && state.get("user").isJsonObject()
            ? state.getAsJsonObject("user")
            : new JsonObject();
        user.addProperty("balance", liveCobbleDollars(player));
        user.add("sellablePokemon", collectSellablePokemon(player));
        state.add("user", user);
        enrichListingsArray(player.method_5682(), state.getAsJsonArray("listings"));
        enrichListingsArray(player.method_5682(), state.getAsJsonArray("ownListings"));
        enrichTransactionsArray(player.method_5682(), state.getAsJsonArray("ownTransactions"));
    }

    /**
     * A runtime failure while reading the balance is logged and shown as zero, so one broken
     * account does not stop the state from being sent.
     */
    private BigInteger liveCobbleDollars(class_3222 player) {
        try {
            return readLiveCobbleDollars(player);
        } catch (RuntimeException error) {
            LOGGER.warn("Nao foi possivel ler saldo CobbleDollars vivo de {}: {}", player.method_7334().getName(), error.getMessage());
            return ZERO;
        }
    }

    /**
     * A null or negative stored balance counts as zero. The money methods call this directly, so a
     * failure there propagates instead of being hidden.
     */
    private BigInteger readLiveCobbleDollars(class_3222 player) {
        BigInteger balance = PlayerExtensionKt.getCobbleDollars(player);
        return balance != null && balance.compareTo(ZERO) >= 0 ? balance : ZERO;
    }

    /**
     * For each listing with an id, the escrow file is used if present, otherwise the history file,
     * which is where completeSale and cancelListing archive snapshots. Each listing gets its raw
     * NBT as Base64 plus decoded public fields. A listing whose file cannot be read is logged and
     * left as the API sent it.
     */
    private void enrichListingsArray(MinecraftServer server, JsonArray listings) {
        if (listings == null) return;
        for (JsonElement element : listings) {
            if (!element.isJsonObject()) continue;
            JsonObject listing = element.getAsJsonObject();
            String listingId = getString(listing, "listingId");
            if (listingId.isBlank()) continue;

            Path path = Files.exists(escrowPath(listingId)) ? escrowPath(listingId) : historyPath(listingId);
            if (Files.notExists(path)) continue;

            try {
                class_2487 nbt = class_2507.method_30613(path, class_2505.method_53898());
                listing.addProperty("nbt", encodeNbt(nbt));
                Pokemon pokemon = createPokemonFromSnapshot(server, nbt);
                listing.add("pokemon", pokemonPublicJson(server, pokemon, "escrow"));
            } catch (IOException | RuntimeException error) {
                LOGGER.warn("Nao foi possivel enriquecer listing {} com NBT escrow: {}", listingId, error.getMessage());
            }
        }
    }

    /**
     * Transactions look only in history, since listings that ended have had their escrow snapshot
     * archived there before the escrow file was deleted.
     */
    private void enrichTransactionsArray(MinecraftServer server, JsonArray transactions) {
        if (transactions == null) return;
        for (JsonElement element : transactions) {
            if (!element.isJsonObject()) continue;
            JsonObject transaction = element.getAsJsonObject();
            String listingId = getString(transaction, "listingId");
            if (listingId.isBlank()) continue;

            Path path = historyPath(listingId);
            if (Files.notExists(path)) continue;

            try {
                class_2487 nbt = class_2507.method_30613(path, class_2505.method_53898());
                transaction.addProperty("nbt", encodeNbt(nbt));
                Pokemon pokemon = createPokemonFromSnapshot(server, nbt);
                transaction.add("pokemon", pokemonPublicJson(server, pokemon, "history"));
            } catch (IOException | RuntimeException error) {
                LOGGER.warn("Nao foi possivel enriquecer transacao {} com NBT historico: {}", listingId, error.getMessage());
            }
        }
    }

    /**
     * Lists the party and then the PC, skipping any Pokemon whose UUID matches an escrow snapshot.
     * The storage labels "team" and "captured" are the same ones that
     * findUniqueOwnedPokemonByDetails compares against a store's label.
     */
    private JsonArray collectSellablePokemon(class_3222 player) {
        JsonArray result = new JsonArray();
        Set<UUID> escrowed = escrowedPokemonUuids(player.method_5682());
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player.method_5667(), player.method_5682().method_30611());
        for (Pokemon pokemon : party) {
            if (pokemon != null && !escrowed.contains(pokemon.getUuid())) {
                result.add(pokemonPublicJson(player.method_5682(), pokemon, "team"));
            }
        }
        PCStore pc = Cobblemon.INSTANCE.getStorage().getPC(player.method_5667(), player.method_5682().method_30611());
        for (Pokemon pokemon : pc) {
            if (pokemon != null && !escrowed.contains(pokemon.getUuid())) {
                result.add(pokemonPublicJson(player.method_5682(), pokemon, "captured"));
            }
        }
        return result;
    }

    /**
     * Decodes every .nbt file in the escrow folder on each call, so the work grows with the number
     * of listings in escrow. Unreadable files and a missing folder are skipped and simply yield
     * fewer UUIDs.
     */
    private Set<UUID> escrowedPokemonUuids(MinecraftServer server) {
        Set<UUID> result = new HashSet<>();
        try (Stream<Path> paths = Files.list(escrowDir)) {
            paths.filter(path -> path.getFileName().toString().endsWith(".nbt"))
                .forEach(path -> {
                    try {
                        class_2487 nbt = class_2507.method_30613(path, class_2505.method_53898());
                        Pokemon pokemon = createPokemonFromSnapshot(server, nbt);
                        result.add(pokemon.getUuid());
                    } catch (RuntimeException | IOException ignored) {
                    }
                });
        } catch (IOException ignored) {
        }
        return result;
    }

    /**
     * Flattens a Pokemon into the JSON read by the client and sent to the API. A missing nickname,
     * nature, ability or form becomes an empty string. scaleModifier is rounded to two decimals:
     * 1.2345 becomes round(123.45) / 100 = 1.23. The nbt field carries the full save.
     */
    private JsonObject pokemonPublicJson(MinecraftServer server, Pokemon pokemon, String storage) {
        JsonObject json = new JsonObject();
        json.addProperty("id", pokemon.getUuid().toString());
        json.addProperty("species", pokemon.getSpecies().showdownId());
        json.addProperty("name", pokemon.getSpecies().getTranslatedName().getString());
        json.addProperty("nickname", pokemon.getNickname() == null ? "" : pokemon.getNickname().getString());
        json.addProperty("level", pokemon.getLevel());
        json.addProperty("shiny", pokemon.getShiny());
        json.addProperty("gender", pokemon.getGender().name());
        json.addProperty("nature", pokemon.getNature() == null ? "" : pokemon.getNature().getDisplayName());
        json.addProperty("natureId", pokemon.getNature() == null ? "" : pokemon.getNature().getName().toString());
        json.addProperty("ability", pokemon.getAbility() == null ? "" : pokemon.getAbility().getDisplayName());
        json.addProperty("abilityId", pokemon.getAbility() == null ? "" : pokemon.getAbility().getName());
        json.addProperty("form", pokemon.getForm() == null ? "" : pokemon.getForm().getName());
        json.addProperty("storage", storage);
        class_1799 heldItem = pokemon.heldItemNoCopy$common();
        json.addProperty("heldItem", itemId(heldItem));
        json.addProperty("heldItemName", itemDisplayName(heldItem));
        json.addProperty("currentHealth", pokemon.getCurrentHealth());
        json.addProperty("maxHealth", pokemon.getMaxHealth());
        json.addProperty("experience", pokemon.getExperience());
        json.addProperty("status", pokemonStatus(pokemon));
        json.addProperty("teraType", pokemonTeraType(pokemon));
        json.addProperty("scaleModifier", Math.round(pokemon.getScaleModifier() * 100.0f) / 100.0f);
        json.addProperty("sizeLabel", pokemonSizeLabel(pokemon.getScaleModifier()));
        json.add("types", pokemonTypes(pokemon));
        json.add("typeNames", pokemonTypeNames(pokemon));
        json.add("moves", pokemonMoves(pokemon));
        json.add("moveNames", pokemonMoveNames(pokemon));
        json.add("moveTypes", pokemonMoveTypes(pokemon));
        JsonObject ivs = statsJson(pokemon.getIvs());
        int ivTotal = ivTotal(ivs);
        json.add("ivs", ivs);
        json.addProperty("ivTotal", ivTotal);
        // 186 = six stats at the maximum IV of 31
        json.addProperty("ivPercent", Math.round((ivTotal / 186.0) * 1000.0) / 10.0);
        json.add("evs", statsJson(pokemon.getEvs()));
        json.addProperty("nbt", encodePokemon(server, pokemon));
        return json;
    }

    /**
     * Null types are skipped, so the array holds only the types that are present.
     */
    private JsonArray pokemonTypes(Pokemon pokemon) {
        JsonArray types = new JsonArray();
        for (ElementalType type : pokemon.getTypes()) {
            if (type != null) types.add(type.getShowdownId());
        }
        return types;
    }

    private JsonArray pokemonTypeNames(Pokemon pokemon) {
        JsonArray types = new JsonArray();
        for (ElementalType type : pokemon.getTypes()) {
            if (type != null) types.add(type.getDisplayName().getString());
        }
        return types;
    }

    /**
     * Null move slots are skipped, so the arrays can be shorter than the number of slots.
     */
    private JsonArray pokemonMoves(Pokemon pokemon) {
        JsonArray moves = new JsonArray();
        for (Move move : pokemon.getMoveSet()) {
            if (move != null) moves.add(move.getName());
        }
        return moves;
    }

    private JsonArray pokemonMoveNames(Pokemon pokemon) {
        JsonArray moves = new JsonArray();
        for (Move move : pokemon.getMoveSet()) {
            if (move != null) moves.add(move.getDisplayName().getString());
        }
        return moves;
    }

    /**
     * A move without a type is left out here but still appears in moves and moveNames, so this
     * array can be shorter than those two.
     */
    private JsonArray pokemonMoveTypes(Pokemon pokemon) {
        JsonArray moves = new JsonArray();
        for (Move move : pokemon.getMoveSet()) {
            if (move != null && move.getType() != null) moves.add(move.getType().getShowdownId());
        }
        return moves;
    }

    /**
     * Prefers the Showdown name, then the status's registry name. No status, or any runtime error,
     * gives an empty string.
     */
    private String pokemonStatus(Pokemon pokemon) {
        try {
            if (pokemon.getStatus() == null || pokemon.getStatus().getStatus() == null) return "";
            String status = pokemon.getStatus().getStatus().getShowdownName();
            if (status != null && !status.isBlank()) return status;
            return pokemon.getStatus().getStatus().getName().toString();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Any runtime error while reading the tera type gives an empty string, so one odd Pokemon does
     * not break the whole list.
     */
    private String pokemonTeraType(Pokemon pokemon) {
        try {
            return pokemon.getTeraType() == null ? "" : pokemon.getTeraType().getDisplayName().getString();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Each bound is inclusive: 1.2 gives Normal, 1.21 gives Grande, anything above 1.9 gives
     * Enorme, and zero or less gives no label.
     */
    private String pokemonSizeLabel(float scale) {
        if (scale <= 0.0f) return "";
        if (scale <= 0.5f) return "Muito pequeno";
        if (scale <= 0.9f) return "Pequeno";
        if (scale <= 1.2f) return "Normal";
        if (scale <= 1.6f) return "Grande";
        if (scale <= 1.9f) return "Muito grande";
        return "Enorme";
    }

    /**
     * Keys pass through normalizeStat, so different spellings of one stat land on one key, and a
     * later entry overwrites an earlier one that normalizes the same way.
     */
    private JsonObject statsJson(Iterable<? extends Map.Entry<? extends Stat, ? extends Integer>> stats) {
        JsonObject json = new JsonObject();
        for (Map.Entry<? extends Stat, ? extends Integer> entry : stats) {
            String key = normalizeStat(entry.getKey().getShowdownId());
            json.addProperty(key, entry.getValue());
        }
        return json;
    }

    /**
     * A missing stat reads as 0 through getInt, and each value is clamped to 0..31, so the total
     * stays within 0..186.
     */
    private int ivTotal(JsonObject ivs) {
        return clampIv(getInt(ivs, "hp")) + clampIv(getInt(ivs, "attack")) + clampIv(getInt(ivs, "defense"))
            + clampIv(getInt(ivs, "specialAttack")) + clampIv(getInt(ivs, "specialDefense")) + clampIv(getInt(ivs, "speed"));
    }

    private int clampIv(int value) {
        return Math.max(0, Math.min(31, value));
    }

    /**
     * Lowercases, drops everything up to the first colon, keeps only letters and digits, then maps
     * aliases to camelCase keys. For example "Sp. Atk" becomes "spatk" and then "specialAttack". A
     * name with no alias is returned in its stripped form.
     */
    private String normalizeStat(String stat) {
        String normalized = stat == null ? "" : stat.trim().toLowerCase(Locale.ROOT);
        int namespace = normalized.indexOf(':');
        if (namespace >= 0 && namespace + 1 < normalized.length()) {
            normalized = normalized.substring(namespace + 1);
        }
        normalized = normalized.replaceAll("[^a-z0-9]", "");
        return switch (normalized) {
            case "hp", "health" -> "hp";
            case "attack", "atk" -> "attack";
            case "defense", "defence", "def" -> "defense";
            case "specialattack", "spattack", "spatk", "spa" -> "specialAttack";
            case "specialdefense", "specialdefence", "spdefense", "spdefence", "spdef", "spd" -> "specialDefense";
            case "speed", "spe" -> "speed";
            default -> normalized;
        };
    }

    /**
     * A null or empty stack gives an empty string. Otherwise the result is the registry's
     * identifier for the stack's item, as text.
     */
    private String itemId(class_1799 stack) {
        if (stack == null || stack.method_7960()) return "";
        return class_7923.field_41178.method_10221(stack.method_7909()).toString();
    }

    /**
     * Uses the stack's display name when it reads like a real name. A blank name or a runtime
     * error falls back to prettifyIdentifier.
     */
    private String itemDisplayName(class_1799 stack) {
        if (stack == null || stack.method_7960()) return "";
        try {
            String name = stack.method_7964().getString().trim();
            // Untranslated keys and raw ids fall through to a prettified id
            if (!name.isBlank()
                && !name.contains(":")
                && !name.startsWith("item.")
                && !name.startsWith("block.")) {
                return name;
            }
        } catch (RuntimeException ignored) {
        }
        return prettifyIdentifier(itemId(stack));
    }

    /**
     * Drops the namespace, turns underscores and hyphens into spaces and capitalizes the first
     * letter of each word, leaving the other letters as they are. For example "mod:lucky_egg"
     * gives "Lucky Egg".
     */
    private static String prettifyIdentifier(String value) {
        String cleaned = value == null ? "" : value.trim();
        if (cleaned.isBlank()) return "";
        int namespace = cleaned.indexOf(':');
        if (namespace >= 0 && namespace + 1 < cleaned.length()) {
            cleaned = cleaned.substring(namespace + 1);
        }
        cleaned = cleaned.replace('_', ' ').replace('-', ' ').trim();
        if (cleaned.isBlank()) return "";

        StringBuilder result = new StringBuilder();
        for (String part : cleaned.split("\\s+")) {
            if (part.isBlank()) continue;
            if (!result.isEmpty()) result.append(' ');
            result.append(Character.toUpperCase(part.charAt(0))).append(part.length() > 1 ? part.substring(1) : "");
        }
        return result.toString();
    }

    /**
     * Saves into a fresh compound and encodes it. A runtime error gives an empty string, so the
     * rest of the Pokemon's JSON is still sent.
     */
    private String encodePokemon(MinecraftServer server, Pokemon pokemon) {
        try {
            class_2487 nbt = pokemon.saveToNBT(server.method_30611(), new class_2487()).method_10553();
            return encodeNbt(nbt);
        } catch (RuntimeException error) {
            return "";
        }
    }

    /**
     * Writes with the same writer that archiveEscrowSnapshot uses for history files, then
     * Base64-encodes the bytes. An IOException gives an empty string.
     */
    private String encodeNbt(class_2487 nbt) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            class_2507.method_10634(nbt, output);
            return Base64.getEncoder().encodeToString(output.toByteArray());
        } catch (IOException error) {
            return "";
        }
    }

    /**
     * An unparseable body only produces an error message. refresh starts a work poll and resends
     * the state. create_locked is handled here because the Pokemon has to be taken from the player
     * first. Every other op is forwarded to the API with the player fields set by the server.
     */
    private void handleClientAction(class_3222 player, String body) {
        JsonObject request = parseObject(body);
        if (request == null) {
            player.method_7353(prefix().method_10852(class_2561.method_43470("Pedido invalido.").method_27692(class_124.field_1061)), false);
            return;
        }

        String op = getString(request, "op");
        if (op.equals("refresh")) {
            requestMarketWork(player.method_5682(), false);
            sendMarketState(player, "");
            return;
        }

        if (op.equals("create_locked")) {
            createLockedListingFromGame(player, request);
            return;
        }

        forwardGameAction(player, request);
    }

    /**
     * Takes a Pokemon into escrow before the API knows about the listing. The snapshot is taken
     * first, then the Pokemon is recalled, the escrow file is written and the Pokemon is removed.
     * If the API refuses, the Pokemon is rebuilt from the snapshot in the store it came from and
     * the temporary file is deleted, or kept when that store refuses it.
     */
    private void createLockedListingFromGame(class_3222 player, JsonObject request) {
        // Accepts the id with or without dashes.
        UUID pokemonUuid = parseFlexibleUuid(getString(request, "pokemonId"));
        if (pokemonUuid == null) {
            player.method_7353(prefix().method_10852(class_2561.method_43470("Pokemon invalido.").method_27692(class_124.field_1061)), false);
            return;
        }

        // Ownership is checked again on the server. A client working from an old list gets an
        // error and a fresh state.
        OwnedPokemon owned = findOwnedPokemonByUuid(player.method_5682(), player.method_5667(), pokemonUuid);
        if (owned == null) {
            player.method_7353(prefix().method_10852(class_2561.method_43470("Esse Pokemon ja nao esta contigo.").method_27692(class_124.field_1061)), false);
            sendMarketState(player, "");
            return;
        }

        // A price that is missing, non-numeric or below 1 becomes 1.
        int price = Math.max(1, getInt(request, "price"));
        // The escrow file is renamed to the real listing id once the API confirms the listing
        String temporaryListingId = "game_" + UUID.randomUUID();
        Path temporaryEscrow = escrowPath(temporaryListingId);
        // The snapshot is taken while the Pokemon is still in its store. The same compound is
        // written to escrow and used for any restore.
        class_2487 snapshot = owned.pokemon().saveToNBT(player.method_5682().method_30611(), new class_2487()).method_10553();

        try {
            owned.pokemon().recall();
            class_2507.method_30614(snapshot, temporaryEscrow);
            // If the store refuses the removal, the escrow file is deleted so that no second copy
            // remains, and the API is never called.
            if (!owned.remove()) {
                Files.deleteIfExists(temporaryEscrow);
                player.method_7353(prefix().method_10852(class_2561.method_43470("Nao consegui remover o Pokemon para escrow.").method_27692(class_124.field_1061)), false);
                return;
            }
        } catch (IOException | RuntimeException error) {
            player.method_7353(prefix().method_10852(class_2561.method_43470("Falha ao guardar escrow: " + shortMessage(error.getMessage())).method_27692(class_124.field_1061)), false);
            return;
        }

        // Client values are re-clamped before sending: type is auction or sale, discount is 0..95,
        // auctionMode is manual or timed, and duration is at least 5 minutes. For example,
        // discountPercent 120 is sent as 95 and durationMinutes 0 as 5.
        JsonObject action = new JsonObject();
        action.addProperty("op", "create_locked");
        action.addProperty("player", player.method_7334().getName());
        action.addProperty("playerUuid", player.method_5667().toString());
        action.addProperty("price", price);
        action.addProperty("type", getString(request, "type").equals("auction") ? "auction" : "sale");
        action.addProperty("negotiable", getBoolean(request, "negotiable"));
        action.addProperty("discountPercent", Math.max(0, Math.min(95, getInt(request, "discountPercent"))));
        action.addProperty("auctionMode", getString(request, "auctionMode").equals("manual") ? "manual" : "timed");
        action.addProperty("durationMinutes", Math.max(5, getInt(request, "durationMinutes")));
        action.addProperty("note", getString(request, "note"));
        // Describes the Pokemon that was just removed, labelled as escrow.
        action.add("pokemon", pokemonPublicJson(player.method_5682(), owned.pokemon(), "escrow"));

        postGameAction(action).whenComplete((response, error) -> player.method_5682().execute(() -> {
            if (error == null && response != null && getBoolean(response, "success")) {
                // The new listing id is taken from the ownListings the API returns. When nothing
                // matches, the file keeps its temporary name and the player is still told the
                // listing was created.
                String listingId = findNewestOwnListingId(response, player.method_7334().getName(), pokemonUuid.toString());
                if (!listingId.isBlank()) {
                    try {
                        // Files.move without options fails if the target already exists. That
                        // failure is only logged, and the temporary file stays in escrow.
                        Files.move(temporaryEscrow, escrowPath(listingId));
                    } catch (IOException moveError) {
                        LOGGER.warn("Anuncio criado mas nao consegui renomear escrow {} -> {}: {}", temporaryEscrow, listingId, moveError.getMessage());
                    }
                }
                player.method_7353(prefix().method_10852(class_2561.method_43470("Anuncio criado e Pokemon guardado em escrow.")
                    .method_27692(class_124.field_1060)), false);
                sendMarketState(player, "");
                return;
            }

            // The Pokemon goes back to the exact store it left, not to the party first. If that
            // store refuses it, the escrow file is kept as the only copy.
            if (restorePokemonToSeller(player.method_5682(), owned.store(), player.method_5667(), snapshot)) {
                try {
                    Files.deleteIfExists(temporaryEscrow);
                } catch (IOException ignored) {
                }
            }
            // The message comes from the exception when the request failed, otherwise from the
            // response's message field.
            String message = error != null ? error.getMessage() : getString(response, "message");
            player.method_7353(prefix().method_10852(class_2561.method_43470("Falha ao criar anuncio: " + shortMessage(message)).method_27692(class_124.field_1061)), false);
            sendMarketState(player, "");
        }));
    }

    /**
     * Returns the first entry, in the order the API sent them, whose seller and Pokemon id match
     * after normalizeToken, which ignores case and dashes. Returns an empty string when nothing
     * matches or ownListings is absent.
     */
    private String findNewestOwnListingId(JsonObject state, String seller, String pokemonId) {
        JsonArray ownListings = state.has("ownListings") && state.get("ownListings").isJsonArray()
            ? state.getAsJsonArray("ownListings")
            : new JsonArray();

        String sellerKey = normalizeToken(seller);
        String pokemonKey = normalizeToken(pokemonId);
        for (JsonElement element : ownListings) {
            if (!element.isJsonObject()) continue;
            JsonObject listing = element.getAsJsonObject();
            if (!normalizeToken(getString(listing, "seller")).equals(sellerKey)) continue;

            JsonObject pokemon = getObject(listing, "pokemon");
            if (!normalizeToken(getString(pokemon, "id")).equals(pokemonKey)) continue;

            String id = getString(listing, "listingId");
            if (!id.isBlank()) return id;
        }
        return "";
    }

    /**
     * Any player or playerUuid the client sent is overwritten with the sender's own values. On
     * success a work poll is started right away instead of waiting for the tick counter.
     */
    private void forwardGameAction(class_3222 player, JsonObject request) {
        request.addProperty("player", player.method_7334().getName());
        request.addProperty("playerUuid", player.method_5667().toString());

        postGameAction(request).whenComplete((response, error) -> player.method_5682().execute(() -> {
            if (error == null && response != null && getBoolean(response, "success")) {
                requestMarketWork(player.method_5682(), false);
                sendMarketState(player, "");
                return;
            }

            String message = error != null ? error.getMessage() : getString(response, "message");
            // A 409 whose message says the listing is no longer active or not found gets a milder
            // notice than other failures.
            if (response != null && getInt(response, "httpStatus") == 409 && isStaleMarketAction(message)) {
                player.method_7353(prefix().method_10852(class_2561.method_43470("Mercado atualizado. Esse anuncio ja nao esta ativo.")
                    .method_27692(class_124.field_1054)), false);
                sendMarketState(player, "");
                return;
            }
            player.method_7353(prefix().method_10852(class_2561.method_43470("Mercado: " + shortMessage(message)).method_27692(class_124.field_1061)), false);
            sendMarketState(player, "");
        }));
    }

    /**
     * Any HTTP reply resolves to a JSON object. A 2xx with an unparseable body becomes success
     * false. A non-2xx keeps the parsed object, adding success false if absent and always
     * httpStatus, or else builds one with "HTTP <code>: <body>". A 2xx object without success
     * reads as failure to callers. Network errors still complete exceptionally.
     */
    private CompletableFuture<JsonObject> postGameAction(JsonObject body) {
        URI uri = URI.create(apiUrl("game_action") + "&secret=" + query(config.secret));
        HttpRequest request = HttpRequest.newBuilder(uri)
            .timeout(Duration.ofSeconds(Math.max(1, config.requestTimeoutSeconds)))
            .header("Content-Type", "application/json; charset=utf-8")
            .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8))
            .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(response -> {
                if (response.statusCode() >= 200 && response.statusCode() < 300) {
                    JsonObject parsed = parseObject(response.body());
                    if (parsed != null) return parsed;

                    JsonObject error = new JsonObject();
                    error.addProperty("success", false);
                    error.addProperty("message", "Resposta invalida da API.");
                    return error;
                }

                JsonObject parsed = parseObject(response.body());
                if (parsed != null) {
                    if (!parsed.has("success")) parsed.addProperty("success", false);
                    parsed.addProperty("httpStatus", response.statusCode());
                    return parsed;
                }

                JsonObject error = new JsonObject();
                error.addProperty("success", false);
                error.addProperty("httpStatus", response.statusCode());
                error.addProperty("message", "HTTP " + response.statusCode() + ": " + shortMessage(response.body()));
                return error;
            });
    }

    /**
     * Strips accents by NFD decomposition and removal of marks, then applies normalizeToken. For
     * example "já não está ativo" becomes "janaoestaativo". normalizeToken also drops text up to
     * the first colon, so only what follows it is searched.
     */
    private boolean isStaleMarketAction(String message) {
        String folded = Normalizer.normalize(message == null ? "" : message, Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "");
        String normalized = normalizeToken(folded);
        return normalized.contains("janaoestaativo") || normalized.contains("naoencontrado");
    }

    /**
     * Returns early without the server, while disabled, with no URL, or while another poll is
     * running. The flag is cleared on every exit after it is set: a bad URI, a network error, a
     * non-2xx reply, and the finally after processing. Any new exit path must clear it too, or
     * polling stops for good.
     */
    private void requestMarketWork(MinecraftServer server, boolean notifyRequester) {
        if (server == null || !config.enabled || config.marketApiUrl == null || config.marketApiUrl.isBlank()) return;
        if (!marketInFlight.compareAndSet(false, true)) return;

        URI uri;
        try {
            // The limit sent is at least 1, whatever the config says.
            uri = URI.create(apiUrl("work")
                + "&secret=" + query(config.secret)
                + "&limit=" + Math.max(1, config.workLimit));
        } catch (RuntimeException error) {
            LOGGER.warn("URL invalido em belvaria-market-transfer.json: {}", config.marketApiUrl);
            marketInFlight.set(false);
            return;
        }

        HttpRequest request = HttpRequest.newBuilder(uri)
            .timeout(Duration.ofSeconds(Math.max(1, config.requestTimeoutSeconds)))
            .GET()
            .build();

        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .whenComplete((response, error) -> {
                if (error != null) {
                    LOGGER.warn("Falha ao contactar API do mercado: {}", error.getMessage());
                    marketInFlight.set(false);
                    return;
                }
                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    LOGGER.warn("API do mercado respondeu HTTP {}: {}", response.statusCode(), response.body());
                    marketInFlight.set(false);
                    return;
                }
                server.execute(() -> {
                    try {
                        int processed = handleMarketWorkResponse(server, response.body());
                        if (notifyRequester) {
                            LOGGER.info("Mercado: {} task(s) processada(s) por pedido manual.", processed);
                        }
                    } finally {
                        marketInFlight.set(false);
                    }
                });
            });
    }

    /**
     * Tasks are processed and acknowledged one at a time in array order, with one ack per task
     * whether it completed or failed. Non-object entries are skipped and not counted, and the
     * returned count includes failed tasks.
     */
    private int handleMarketWorkResponse(MinecraftServer server, String body) {
        JsonObject root = parseObject(body);
        if (root == null) {
            LOGGER.warn("Resposta invalida da API do mercado.");
            return 0;
        }
        JsonArray tasks = root.has("tasks") && root.get("tasks").isJsonArray()
            ? root.getAsJsonArray("tasks")
            : new JsonArray();

        int processed = 0;
        for (JsonElement element : tasks) {
            if (!element.isJsonObject()) continue;
            JsonObject task = element.getAsJsonObject();
            MarketResult result = processTask(server, task);
            ackTask(result.taskId(), result.completed(), result.message());
            processed++;
        }
        return processed;
    }

    /**
     * Only completed results are recorded, so a failed task runs again in full if the API sends it
     * again. A runtime error becomes a failed result for this task instead of ending the loop.
     */
    private MarketResult processTask(MinecraftServer server, JsonObject task) {
        String taskId = getString(task, "taskId");
        // Completed tasks are remembered so a repeated delivery is acknowledged without running again
        MarketResult alreadyProcessed = findProcessedTask(taskId);
        if (alreadyProcessed != null) return alreadyProcessed;

        try {
            MarketResult result = switch (getString(task, "type")) {
                case "lock_listing" -> lockListing(server, task);
                case "cancel_listing" -> cancelListing(server, task);
                // The prefixes keep an offer and a bid that share an id from sharing one
                // reservation.
                case "reserve_offer" -> reserveFunds(server, task, "offer:" + getString(task, "offerId"), getString(task, "buyerUuid"), getBigInteger(task, "price"));
                case "release_offer" -> releaseFunds(server, task, "offer:" + getString(task, "offerId"), getString(task, "buyerUuid"));
                case "reserve_bid" -> reserveFunds(server, task, "bid:" + getString(task, "bidId"), getString(task, "bidderUuid"), getBigInteger(task, "amount"));
                case "release_bid" -> releaseFunds(server, task, "bid:" + getString(task, "bidId"), getString(task, "bidderUuid"));
                case "complete_sale" -> completeSale(server, task);
                default -> new MarketResult(taskId, false, "Task desconhecida.");
            };
            if (result.completed()) recordProcessedTask(result);
            return result;
        } catch (RuntimeException error) {
            LOGGER.error("Erro a processar task do mercado {}", taskId, error);
            return new MarketResult(taskId, false, "Erro no mod: " + shortMessage(error.getMessage()));
        }
    }

    /**
     * An existing escrow file for the listing counts as done. The seller UUID comes from the task,
     * or else from an online player with the seller's name. The Pokemon is found by UUID, or by
     * details when the UUID does not match. It is recalled before the snapshot, the file is
     * written, and only then is the Pokemon removed.
     */
    private MarketResult lockListing(MinecraftServer server, JsonObject task) {
        String taskId = getString(task, "taskId");
        String listingId = getString(task, "listingId");
        if (listingId.isBlank()) return new MarketResult(taskId, false, "Listing sem ID.");
        Path path = escrowPath(listingId);
        if (Files.exists(path)) return new MarketResult(taskId, true, "Pokemon ja estava em escrow.");

        UUID sellerUuid = parseUuid(getString(task, "sellerUuid"));
        if (sellerUuid == null) sellerUuid = resolveOnlineUuid(server, getString(task, "seller"));
        if (sellerUuid == null) return new MarketResult(taskId, false, "Vendedor sem UUID.");

        JsonObject pokemonJson = getObject(task, "pokemon");
        UUID pokemonUuid = parseFlexibleUuid(getString(pokemonJson, "id"));
        if (pokemonUuid == null) return new MarketResult(taskId, false, "Pokemon sem UUID.");

        OwnedPokemon owned = findOwnedPokemon(server, sellerUuid, pokemonUuid, pokemonJson);
        if (owned == null) return new MarketResult(taskId, false, "O vendedor ja nao tem esse Pokemon.");
        owned.pokemon().recall();
        class_2487 snapshot = owned.pokemon().saveToNBT(server.method_30611(), new class_2487()).method_10553();
        try {
            class_2507.method_30614(snapshot, path);
        } catch (IOException error) {
            return new MarketResult(taskId, false, "Nao foi possivel guardar escrow.");
        }

        // If removal fails, the escrow file is deleted so that the seller keeps the only copy.
        if (!owned.remove()) {
            try {
                Files.deleteIfExists(path);
            } catch (IOException ignored) {
            }
            return new MarketResult(taskId, false, "Nao foi possivel remover Pokemon do vendedor.");
        }

        sendOrQueueMarketNotification(server, sellerUuid, "O teu " + pokemonDisplayName(pokemonJson) + " entrou no mercado.");
        return new MarketResult(taskId, true, "Pokemon guardado em escrow.");
    }

    /**
     * A missing escrow file counts as already cancelled. The snapshot is archived and the escrow
     * file deleted only after the Pokemon has been added back, so a failed add leaves escrow as it
     * was for a later retry.
     */
    private MarketResult cancelListing(MinecraftServer server, JsonObject task) {
        String taskId = getString(task, "taskId");
        String listingId = getString(task, "listingId");
        Path path = escrowPath(listingId);
        if (listingId.isBlank()) return new MarketResult(taskId, false, "Listing sem ID.");
        if (Files.notExists(path)) return new MarketResult(taskId, true, "Escrow ja estava vazio.");

        UUID sellerUuid = parseUuid(getString(task, "sellerUuid"));
        if (sellerUuid == null) sellerUuid = resolveOnlineUuid(server, getString(task, "seller"));
        if (sellerUuid == null) return new MarketResult(taskId, false, "Vendedor sem UUID.");

        try {
            class_2487 snapshot = class_2507.method_30613(path, class_2505.method_53898());
            // addPokemonToPlayer tries the party first and the PC second.
            if (!addPokemonToPlayer(server, sellerUuid, createPokemonFromSnapshot(server, snapshot))) {
                return new MarketResult(taskId, false, "Nao foi possivel devolver Pokemon ao vendedor.");
            }
            archiveEscrowSnapshot(listingId, snapshot);
            Files.deleteIfExists(path);
            sendOrQueueMarketNotification(server, sellerUuid, "O teu anuncio foi cancelado e o Pokemon voltou para a party ou PC.");
            return new MarketResult(taskId, true, "Pokemon devolvido ao vendedor.");
        } catch (IOException error) {
            return new MarketResult(taskId, false, "Nao foi possivel ler escrow.");
        }
    }

    /**
     * An existing reservation under the key completes without charging again. The amount must be
     * positive. Withdrawal works for online players and through the offline account file. The
     * reservation is saved right after the money is taken.
     */
    private MarketResult reserveFunds(MinecraftServer server, JsonObject task, String key, String playerUuidText, BigInteger amount) {
        String taskId = getString(task, "taskId");
        UUID playerUuid = parseUuid(playerUuidText);
        if (playerUuid == null) return new MarketResult(taskId, false, "Jogador sem UUID.");
        if (amount.compareTo(ZERO) <= 0) return new MarketResult(taskId, false, "Valor invalido.");
        if (fundsEscrow.has(key)) return new MarketResult(taskId, true, "Fundos ja estavam reservados.");
        if (!withdrawMoney(server, playerUuid, amount)) return new MarketResult(taskId, false, "Saldo CobbleDollars insuficiente.");

        JsonObject entry = new JsonObject();
        entry.addProperty("playerUuid", playerUuid.toString());
        entry.addProperty("amount", amount);
        entry.addProperty("taskId", taskId);
        entry.addProperty("createdAtUnix", System.currentTimeMillis() / 1000L);
        fundsEscrow.add(key, entry);
        saveFundsEscrow();
        return new MarketResult(taskId, true, "Fundos reservados.");
    }

    /**
     * A missing key counts as already released. The refund goes to the UUID stored with the
     * reservation, and to the task's UUID only when the stored one is unreadable. The stored
     * amount is used, not the task's. The entry is removed only after the refund succeeds.
     */
    private MarketResult releaseFunds(MinecraftServer server, JsonObject task, String key, String fallbackPlayerUuid) {
        String taskId = getString(task, "taskId");
        if (!fundsEscrow.has(key) || !fundsEscrow.get(key).isJsonObject()) {
            return new MarketResult(taskId, true, "Reserva ja estava limpa.");
        }

        JsonObject entry = fundsEscrow.getAsJsonObject(key);
        UUID playerUuid = parseUuid(getString(entry, "playerUuid"));
        if (playerUuid == null) playerUuid = parseUuid(fallbackPlayerUuid);
        BigInteger amount = getBigInteger(entry, "amount");
        if (playerUuid == null || amount.compareTo(ZERO) <= 0) return new MarketResult(taskId, false, "Reserva invalida.");
        if (!refundMoney(server, playerUuid, amount)) return new MarketResult(taskId, false, "Nao foi possivel devolver CobbleDollars.");

        fundsEscrow.remove(key);
        saveFundsEscrow();
        return new MarketResult(taskId, true, "Fundos devolvidos.");
    }

    /**
     * Validates players and price, works out the payout, checks the reservation for offers and
     * auctions, checks escrow, charges plain sales directly, then delivers the Pokemon, pays the
     * seller, splits the fee, clears the reservation, archives escrow and notifies both sides.
     * Until the seller has been paid, each failure returns whatever the buyer paid.
     */
    private MarketResult completeSale(MinecraftServer server, JsonObject task) {
        String taskId = getString(task, "taskId");
        String listingId = getString(task, "listingId");
        if (listingId.isBlank()) return new MarketResult(taskId, false, "Listing sem ID.");

        UUID sellerUuid = parseUuid(getString(task, "sellerUuid"));
        UUID buyerUuid = parseUuid(getString(task, "buyerUuid"));
        // A sale where seller and buyer are the same player is refused.
        if (sellerUuid == null || buyerUuid == null || sellerUuid.equals(buyerUuid)) {
            return new MarketResult(taskId, false, "Jogadores invalidos.");
        }

        BigInteger price = getBigInteger(task, "price");
        if (price.compareTo(ZERO) <= 0) return new MarketResult(taskId, false, "Preco invalido.");
        MarketPayout payout = marketPayout(server, task, sellerUuid, price);

        // Offers and auction bids must already have the buyer's funds reserved
        String source = getString(task, "source");
        String sourceId = getString(task, "sourceId");
        String reserveKey = source.equals("offer")
            ? "offer:" + sourceId
            : source.equals("auction") ? "bid:" + sourceId : "";
        boolean requiresReservedFunds = source.equals("offer") || source.equals("auction");
        ReservedFunds reservedFunds = !reserveKey.isBlank() ? getReservedFunds(reserveKey) : null;
        boolean usedReservedFunds = reservedFunds != null;
        if (requiresReservedFunds && !usedReservedFunds) {
            return new MarketResult(taskId, false, "Reserva de fundos inexistente.");
        }
        // A reservation held by another player, or for a different amount than the price, is
        // refunded using its stored player and amount, and the sale fails. For example, 500
        // reserved against a price of 450 sends the 500 back to the stored holder.
        if (usedReservedFunds && (!reservedFunds.playerUuid().equals(buyerUuid) || reservedFunds.amount().compareTo(price) != 0)) {
            refundReservedFunds(server, reserveKey, buyerUuid, price);
            return new MarketResult(taskId, false, "Reserva de fundos invalida.");
        }

        Path path = escrowPath(listingId);
        if (Files.notExists(path)) {
            // Without a Pokemon in escrow, the reserved money is returned before failing.
            if (usedReservedFunds) refundReservedFunds(server, reserveKey, buyerUuid, price);
            return new MarketResult(taskId, false, "Pokemon nao esta em escrow.");
        }

        // Records whether this call took the money itself, so the refund paths return only what
        // was taken here.
        boolean withdrewDirect = false;
        if (!usedReservedFunds) {
            if (!withdrawMoney(server, buyerUuid, price)) return new MarketResult(taskId, false, "Pagamento do comprador falhou.");
            withdrewDirect = true;
        }

        try {
            class_2487 snapshot = class_2507.method_30613(path, class_2505.method_53898());
            Pokemon pokemon = createPokemonFromSnapshot(server, snapshot);
            // Friendship is reset to 0 on the copy given to the buyer.
            pokemon.setFriendship(0, false);
            // The UUID is kept so the delivered Pokemon can be taken back if paying the seller
            // fails.
            UUID pokemonUuid = pokemon.getUuid();
            if (!addPokemonToPlayer(server, buyerUuid, pokemon)) {
                if (withdrewDirect) refundMoney(server, buyerUuid, price);
                if (usedReservedFunds) refundReservedFunds(server, reserveKey, buyerUuid, price);
                return new MarketResult(taskId, false, "Nao foi possivel entregar Pokemon.");
            }
            if (!depositMoney(server, sellerUuid, payout.sellerAmount())) {
                removePokemonFromPlayer(server, buyerUuid, pokemonUuid);
                if (withdrewDirect) refundMoney(server, buyerUuid, price);
                if (usedReservedFunds) refundReservedFunds(server, reserveKey, buyerUuid, price);
                return new MarketResult(taskId, false, "Pagamento ao vendedor falhou.");
            }
            // Starts as the seller's share and grows if part of the fee comes back to the seller.
            BigInteger sellerReceived = payout.sellerAmount();
            BigInteger foundersPaid = distributeFounderFee(server, sellerUuid, payout.founderFee());
            // Any fee share that could not be paid to a founder goes back to the seller
            BigInteger unpaidFounderFee = payout.founderFee().subtract(foundersPaid);
            if (unpaidFounderFee.compareTo(ZERO) > 0) {
                if (depositMoney(server, sellerUuid, unpaidFounderFee)) {
                    sellerReceived = sellerReceived.add(unpaidFounderFee);
                } else {
                    LOGGER.warn("Nao foi possivel devolver {} CobbleDollars de taxa ao vendedor {}", unpaidFounderFee, sellerUuid);
                }
            }
            // The reservation is cleared only now. Its money already left the buyer when it was
            // reserved, so removing the entry completes the payment.
            if (usedReservedFunds) {
                fundsEscrow.remove(reserveKey);
                saveFundsEscrow();
            }
            // The snapshot is archived before escrow is deleted, so later state enrichment can
            // still show the Pokemon from history.
            archiveEscrowSnapshot(listingId, snapshot);
            Files.deleteIfExists(path);

            // One name is used in both players' messages.
            String pokemonName = pokemon.getDisplayName(false).getString();
            sendOrQueueMarketNotification(server, sellerUuid, saleSellerMessage(pokemonName, price, sellerReceived, foundersPaid, payout.sellerFounder()));
            sendOrQueueMarketNotification(server, buyerUuid, "Compraste " + pokemonName + " por " + price + " CobbleDollars.");
            return new MarketResult(taskId, true, "Compra concluida no servidor.");
        } catch (IOException error) {
            if (withdrewDirect) refundMoney(server, buyerUuid, price);
            if (usedReservedFunds) refundReservedFunds(server, reserveKey, buyerUuid, price);
            return new MarketResult(taskId, false, "Nao foi possivel ler escrow.");
        }
    }

    /**
     * Founders, recognized by the task's seller name or by UUID, keep the whole price. Otherwise
     * the fee is price * 5 / 100, rounded down: a price of 250 gives a fee of 12 and 238 to the
     * seller, and a price of 19 gives a fee of 0.
     */
    private MarketPayout marketPayout(MinecraftServer server, JsonObject task, UUID sellerUuid, BigInteger price) {
        if (isMarketFounder(getString(task, "seller")) || isMarketFounderUuid(server, sellerUuid)) {
            return new MarketPayout(price, ZERO, true);
        }

        BigInteger founderFee = price.multiply(MARKET_FEE_PERCENT).divide(HUNDRED);
        return new MarketPayout(price.subtract(founderFee), founderFee, false);
    }

    /**
     * Splits the fee across the founder list: 12 over three gives 4, 4, 4; 13 gives 5, 4, 4; 2
     * gives 1, 1, 0, and the zero share is skipped. A founder whose UUID cannot be resolved, who
     * is the seller, or whose deposit fails is not paid. The return value counts only what was
     * paid, so completeSale can give the rest back to the seller.
     */
    private BigInteger distributeFounderFee(MinecraftServer server, UUID sellerUuid, BigInteger fee) {
        if (fee.compareTo(ZERO) <= 0) return ZERO;

        BigInteger paid = ZERO;
        BigInteger founderCount = BigInteger.valueOf(MARKET_FOUNDER_NAMES.length);
        BigInteger baseShare = fee.divide(founderCount);
        BigInteger remainder = fee.remainder(founderCount);

        for (int i = 0; i < MARKET_FOUNDER_NAMES.length; i++) {
            String founderName = MARKET_FOUNDER_NAMES[i];
            // The division remainder is spread one unit at a time over the first founders
            BigInteger amount = baseShare.add(BigInteger.valueOf(i).compareTo(remainder) < 0 ? BigInteger.ONE : ZERO);
            if (amount.compareTo(ZERO) <= 0) continue;

            UUID founderUuid = resolveKnownUuid(server, founderName);
            if (founderUuid == null) {
                LOGGER.warn("Nao foi possivel resolver UUID do fundador {} para receber {} CobbleDollars.", founderName, amount);
                continue;
            }
            if (founderUuid.equals(sellerUuid)) continue;

            if (depositMoney(server, founderUuid, amount)) {
                paid = paid.add(amount);
                sendOrQueueMarketNotification(server, founderUuid, "Recebeste " + amount + " CobbleDollars da taxa do mercado.");
            } else {
                LOGGER.warn("Nao foi possivel pagar {} CobbleDollars de taxa ao fundador {} ({})", amount, founderName, founderUuid);
            }
        }

        return paid;
    }

    /**
     * Founders see the full-price wording. Others see the fee split only when some fee was
     * actually paid out.
     */
    private String saleSellerMessage(String pokemonName, BigInteger price, BigInteger sellerReceived, BigInteger foundersPaid, boolean sellerFounder) {
        if (sellerFounder) {
            return "Vendeste " + pokemonName + " por " + price + " CobbleDollars. Como fundador recebeste 100%.";
        }
        if (foundersPaid.compareTo(ZERO) > 0) {
            return "Vendeste " + pokemonName + " por " + price + " CobbleDollars. Recebeste " + sellerReceived
                + " CobbleDollars; " + foundersPaid + " foram para os fundadores.";
        }
        return "Vendeste " + pokemonName + " por " + price + " CobbleDollars.";
    }

    /**
     * Returns null for a missing or non-object entry, an unreadable UUID or a non-positive amount.
     * completeSale treats any of these as no reservation.
     */
    private ReservedFunds getReservedFunds(String reserveKey) {
        if (reserveKey == null || reserveKey.isBlank()) return null;
        if (!fundsEscrow.has(reserveKey) || !fundsEscrow.get(reserveKey).isJsonObject()) return null;

        JsonObject entry = fundsEscrow.getAsJsonObject(reserveKey);
        UUID playerUuid = parseUuid(getString(entry, "playerUuid"));
        BigInteger amount = getBigInteger(entry, "amount");
        if (playerUuid == null || amount.compareTo(ZERO) <= 0) return null;
        return new ReservedFunds(playerUuid, amount);
    }

    /**
     * With no key or no entry, the given player and amount are refunded directly. Otherwise the
     * stored UUID and amount take priority, and the fallbacks fill in only unreadable values. The
     * entry is removed only after the refund succeeds.
     */
    private void refundReservedFunds(MinecraftServer server, String reserveKey, UUID fallbackPlayerUuid, BigInteger fallbackAmount) {
        if (reserveKey == null || reserveKey.isBlank()) {
            refundMoney(server, fallbackPlayerUuid, fallbackAmount);
            return;
        }
        if (!fundsEscrow.has(reserveKey) || !fundsEscrow.get(reserveKey).isJsonObject()) {
            refundMoney(server, fallbackPlayerUuid, fallbackAmount);
            return;
        }

        JsonObject entry = fundsEscrow.getAsJsonObject(reserveKey);
        UUID playerUuid = parseUuid(getString(entry, "playerUuid"));
        if (playerUuid == null) playerUuid = fallbackPlayerUuid;
        BigInteger amount = getBigInteger(entry, "amount");
        if (amount.compareTo(ZERO) <= 0) amount = fallbackAmount;
        if (refundMoney(server, playerUuid, amount)) {
            fundsEscrow.remove(reserveKey);
            saveFundsEscrow();
        }
    }

    /**
     * Sends the task outcome as query parameters without waiting for the reply. Failures are only
     * logged and never retried. A blank task id is not acknowledged at all.
     */
    private void ackTask(String taskId, boolean completed, String message) {
        if (taskId == null || taskId.isBlank()) return;
        URI uri = URI.create(apiUrl("ack_task")
            + "&secret=" + query(config.secret)
            + "&taskId=" + query(taskId)
            + "&status=" + (completed ? "completed" : "failed")
            + "&message=" + query(message == null ? "" : message));
        HttpRequest request = HttpRequest.newBuilder(uri)
            .timeout(Duration.ofSeconds(Math.max(1, config.requestTimeoutSeconds)))
            .GET()
            .build();
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding())
            .whenComplete((response, error) -> {
                if (error != null) LOGGER.warn("Falha ao confirmar task {}: {}", taskId, error.getMessage());
                else if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    LOGGER.warn("Ack da task {} respondeu HTTP {}", taskId, response.statusCode());
                }
            });
    }

    /**
     * Searches by UUID first. The details search is used only when the UUID finds nothing, and its
     * use is logged with both UUIDs.
     */
    private OwnedPokemon findOwnedPokemon(MinecraftServer server, UUID ownerUuid, UUID pokemonUuid, JsonObject expectedPokemon) {
        OwnedPokemon byUuid = findOwnedPokemonByUuid(server, ownerUuid, pokemonUuid);
        if (byUuid != null) return byUuid;
        OwnedPokemon byDetails = findUniqueOwnedPokemonByDetails(server, ownerUuid, expectedPokemon);
        if (byDetails != null) {
            LOGGER.warn("Mercado: Pokemon {} nao encontrado por UUID {}; encontrado por detalhes seguros como {}.",
                pokemonDisplayName(expectedPokemon), pokemonUuid, byDetails.pokemon().getUuid());
        }
        return byDetails;
    }

    /**
     * Searches the party before the PC, and returns the store together with the Pokemon so that
     * removal acts on the store where it was found.
     */
    private OwnedPokemon findOwnedPokemonByUuid(MinecraftServer server, UUID ownerUuid, UUID pokemonUuid) {
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(ownerUuid, server.method_30611());
        Pokemon partyPokemon = party.get(pokemonUuid);
        if (partyPokemon != null) return new OwnedPokemon(party, partyPokemon);

        PCStore pc = Cobblemon.INSTANCE.getStorage().getPC(ownerUuid, server.method_30611());
        Pokemon pcPokemon = pc.get(pokemonUuid);
        if (pcPokemon != null) return new OwnedPokemon(pc, pcPokemon);
        return null;
    }

    /**
     * Requires a species. If exactly one match is in the store named by storage ("team" or
     * "captured"), it wins even when other matches exist elsewhere. For example, one match in the
     * party and one in the PC with storage "team" picks the party one. Two matches in the same
     * store give null.
     */
    private OwnedPokemon findUniqueOwnedPokemonByDetails(MinecraftServer server, UUID ownerUuid, JsonObject expectedPokemon) {
        String expectedSpecies = normalizeToken(getString(expectedPokemon, "species"));
        if (expectedSpecies.isBlank()) return null;

        String expectedStorage = normalizeToken(getString(expectedPokemon, "storage"));
        List<OwnedPokemon> matches = new ArrayList<>();
        List<OwnedPokemon> preferredStorageMatches = new ArrayList<>();

        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(ownerUuid, server.method_30611());
        collectMatchingPokemon(party, "team", expectedStorage, expectedPokemon, matches, preferredStorageMatches);

        PCStore pc = Cobblemon.INSTANCE.getStorage().getPC(ownerUuid, server.method_30611());
        collectMatchingPokemon(pc, "captured", expectedStorage, expectedPokemon, matches, preferredStorageMatches);

        // Only an unambiguous match is accepted
        if (preferredStorageMatches.size() == 1) return preferredStorageMatches.getFirst();
        if (matches.size() == 1) return matches.getFirst();
        if (matches.size() > 1) {
            LOGGER.warn("Mercado: fallback por detalhes encontrou {} candidatos para {}; recusado por seguranca.",
                matches.size(), pokemonDisplayName(expectedPokemon));
        }
        return null;
    }

    private void collectMatchingPokemon(
        PokemonStore<?> store,
        String storage,
        String expectedStorage,
        JsonObject expectedPokemon,
        List<OwnedPokemon> matches,
        List<OwnedPokemon> preferredStorageMatches
    ) {
        for (Pokemon pokemon : store) {
            if (pokemon == null || !matchesPokemonDetails(pokemon, expectedPokemon)) continue;
            OwnedPokemon owned = new OwnedPokemon(store, pokemon);
            matches.add(owned);
            // A store counts as preferred only when the expected storage is non-blank and
            // normalizes to the same token as this store's label.
            if (!expectedStorage.isBlank() && expectedStorage.equals(normalizeToken(storage))) {
                preferredStorageMatches.add(owned);
            }
        }
    }

    /**
     * Species must match. Level is checked only when above zero, shiny only when present, and
     * gender only when non-blank.
     */
    private boolean matchesPokemonDetails(Pokemon pokemon, JsonObject expectedPokemon) {
        String expectedSpecies = normalizeToken(getString(expectedPokemon, "species"));
        String actualSpecies = normalizeToken(pokemon.getSpecies().showdownId());
        if (expectedSpecies.isBlank() || !expectedSpecies.equals(actualSpecies)) return false;

        int expectedLevel = getInt(expectedPokemon, "level");
        if (expectedLevel > 0 && pokemon.getLevel() != expectedLevel) return false;

        if (hasValue(expectedPokemon, "shiny") && pokemon.getShiny() != getBoolean(expectedPokemon, "shiny")) return false;

        String expectedGender = normalizeToken(getString(expectedPokemon, "gender"));
        return expectedGender.isBlank() || expectedGender.equals(normalizeToken(pokemon.getGender().name()));
    }

    /**
     * Throws when there is no server. The callers catch RuntimeException or let processTask catch
     * it.
     */
    private Pokemon createPokemonFromSnapshot(MinecraftServer server, class_2487 snapshot) {
        if (server == null) throw new IllegalStateException("Servidor indisponivel para ler Pokemon NBT.");
        return new Pokemon().loadFromNBT(server.method_30611(), snapshot.method_10553());
    }

    /**
     * Tries the party first and falls back to the PC only when the party refuses. Returns false
     * when both refuse.
     */
    private boolean addPokemonToPlayer(MinecraftServer server, UUID playerUuid, Pokemon pokemon) {
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(playerUuid, server.method_30611());
        if (party.add(pokemon)) return true;

        PCStore pc = Cobblemon.INSTANCE.getStorage().getPC(playerUuid, server.method_30611());
        return pc.add(pokemon);
    }

    /**
     * Tries only the store the Pokemon came from, with no fallback to the PC. On false, the caller
     * keeps the escrow file.
     */
    private boolean restorePokemonToSeller(
        MinecraftServer server,
        PokemonStore<?> originalStore,
        UUID sellerUuid,
        class_2487 snapshot
    ) {
        Pokemon restored = createPokemonFromSnapshot(server, snapshot);
        boolean restoredToStore = originalStore.add(restored);
        if (!restoredToStore) {
            LOGGER.error("Nao foi possivel repor Pokemon {} no vendedor {} em {}",
                restored.getUuid(), sellerUuid, originalStore.getClass().getSimpleName());
        }
        return restoredToStore;
    }

    /**
     * Returns false when the Pokemon is not found by UUID in party or PC, or when the store
     * refuses the removal.
     */
    private boolean removePokemonFromPlayer(MinecraftServer server, UUID playerUuid, UUID pokemonUuid) {
        OwnedPokemon pokemon = findOwnedPokemonByUuid(server, playerUuid, pokemonUuid);
        return pokemon != null && pokemon.remove();
    }

    /**
     * For an online player, the live balance is checked against the amount, then set and synced to
     * the account. An offline player is charged through the account file, which refuses to go
     * below zero.
     */
    private boolean withdrawMoney(MinecraftServer server, UUID playerUuid, BigInteger amount) {
        class_3222 player = server.method_3760().method_14602(playerUuid);
        if (player != null) {
            BigInteger balance = readLiveCobbleDollars(player);
            if (balance.compareTo(amount) < 0) return false;
            PlayerExtensionKt.setCobbleDollars(player, balance.subtract(amount));
            PlayerExtensionKt.updateCobbleDollarsAccount(player);
            return true;
        }
        return changeOfflineAccountBalance(server, playerUuid, amount.negate(), true);
    }

    /**
     * Adds the amount without any limit. Online players are updated live, offline players through
     * their account file.
     */
    private boolean refundMoney(MinecraftServer server, UUID playerUuid, BigInteger amount) {
        class_3222 player = server.method_3760().method_14602(playerUuid);
        if (player != null) {
            BigInteger balance = readLiveCobbleDollars(player);
            PlayerExtensionKt.setCobbleDollars(player, balance.add(amount));
            PlayerExtensionKt.updateCobbleDollarsAccount(player);
            return true;
        }
        return changeOfflineAccountBalance(server, playerUuid, amount, false);
    }

    /**
     * Same as refundMoney, with one extra fallback for offline players when the account file
     * cannot be changed.
     */
    private boolean depositMoney(MinecraftServer server, UUID playerUuid, BigInteger amount) {
        class_3222 player = server.method_3760().method_14602(playerUuid);
        if (player != null) {
            BigInteger balance = readLiveCobbleDollars(player);
            PlayerExtensionKt.setCobbleDollars(player, balance.add(amount));
            PlayerExtensionKt.updateCobbleDollarsAccount(player);
            return true;
        }
        if (changeOfflineAccountBalance(server, playerUuid, amount, false)) return true;
        return PlayerExtensionKt.addOfflineCobbleDollars(playerUuid, server, amount);
    }

    /**
     * Edits the offline account JSON directly, and returns false when it is missing or unreadable.
     * With requireSufficientFunds, a change that would go below zero is refused. Otherwise a
     * result below zero is stored as zero. For example, balance 30 with delta -50 is refused by a
     * withdrawal.
     */
    private boolean changeOfflineAccountBalance(MinecraftServer server, UUID playerUuid, BigInteger delta, boolean requireSufficientFunds) {
        File accountFile = PlayerExtensionKt.getAccountFile(playerUuid, server);
        if (!accountFile.exists()) {
            LOGGER.warn("Conta CobbleDollars offline nao encontrada para {}", playerUuid);
            return false;
        }

        JsonObject account;
        try {
            account = PlayerExtensionKt.loadJson(accountFile);
        } catch (RuntimeException error) {
            LOGGER.warn("Nao foi possivel ler conta CobbleDollars {}: {}", accountFile, error.getMessage());
            return false;
        }

        BigInteger current = readBigInteger(account, "cobbledollars");
        BigInteger next = current.add(delta);
        if (requireSufficientFunds && next.compareTo(ZERO) < 0) return false;
        if (next.compareTo(ZERO) < 0) next = ZERO;
        account.addProperty("cobbledollars", next);
        return writeJson(accountFile.toPath(), account);
    }

    private void loadFundsEscrow() {
        fundsEscrow = readJsonObject(fundsEscrowPath);
    }

    private void saveFundsEscrow() {
        writeJson(fundsEscrowPath, fundsEscrow);
    }

    private void loadProcessedTasks() {
        processedTasks = readJsonObject(processedTasksPath);
    }

    /**
     * Only entries marked completed count. A blank stored message is replaced by a generic one.
     */
    private MarketResult findProcessedTask(String taskId) {
        if (taskId == null || taskId.isBlank() || !processedTasks.has(taskId)
            || !processedTasks.get(taskId).isJsonObject()) {
            return null;
        }
        JsonObject entry = processedTasks.getAsJsonObject(taskId);
        if (!getBoolean(entry, "completed")) {
            return null;
        }
        String message = getString(entry, "message");
        return new MarketResult(taskId, true, message.isBlank() ? "Task ja concluida no servidor." : message);
    }

    /**
     * Failed or id-less results are not stored. The whole map is rewritten on each record.
     */
    private void recordProcessedTask(MarketResult result) {
        if (result.taskId() == null || result.taskId().isBlank() || !result.completed()) return;
        JsonObject entry = new JsonObject();
        entry.addProperty("completed", true);
        entry.addProperty("message", result.message());
        entry.addProperty("recordedAtUnix", System.currentTimeMillis() / 1000L);
        processedTasks.add(result.taskId(), entry);
        writeJson(processedTasksPath, processedTasks);
    }

    private void loadPendingNotifications() {
        pendingNotifications = readJsonObject(pendingNotificationsPath);
    }

    /**
     * An online player is told at once. An offline one gets the message queued until the next
     * join.
     */
    private void sendOrQueueMarketNotification(MinecraftServer server, UUID playerUuid, String message) {
        if (playerUuid == null || message == null || message.isBlank()) return;
        class_3222 player = server.method_3760().method_14602(playerUuid);
        if (player != null) {
            player.method_7353(prefix().method_10852(class_2561.method_43470(message).method_27692(class_124.field_1054)), false);
            return;
        }
        queueMarketNotification(playerUuid, message);
    }

    /**
     * Appends to the player's array, or starts one when none is there or the stored value is not
     * an array, then rewrites the whole file.
     */
    private void queueMarketNotification(UUID playerUuid, String message) {
        String key = playerUuid.toString();
        JsonArray messages = pendingNotifications.has(key) && pendingNotifications.get(key).isJsonArray()
            ? pendingNotifications.getAsJsonArray(key)
            : new JsonArray();
        messages.add(new JsonPrimitive(message));
        pendingNotifications.add(key, messages);
        writeJson(pendingNotificationsPath, pendingNotifications);
    }

    /**
     * Removes the entry and saves the file before sending, so each queued message is delivered
     * once. Non-string and blank entries are skipped.
     */
    private void deliverPendingNotifications(class_3222 player) {
        if (player == null) return;
        String key = player.method_5667().toString();
        if (!pendingNotifications.has(key) || !pendingNotifications.get(key).isJsonArray()) return;

        JsonArray messages = pendingNotifications.getAsJsonArray(key).deepCopy();
        pendingNotifications.remove(key);
        writeJson(pendingNotificationsPath, pendingNotifications);
        for (JsonElement element : messages) {
            if (!element.isJsonPrimitive()) continue;
            String message = element.getAsString();
            if (!message.isBlank()) {
                player.method_7353(prefix().method_10852(class_2561.method_43470(message).method_27692(class_124.field_1054)), false);
            }
        }
    }

    /**
     * A missing file, an empty file, a non-object or any read error gives an empty object. The
     * next save for that path then overwrites the file with the in-memory object.
     */
    private JsonObject readJsonObject(Path path) {
        if (path == null || Files.notExists(path)) return new JsonObject();
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonObject loaded = GSON.fromJson(reader, JsonObject.class);
            return loaded == null ? new JsonObject() : loaded;
        } catch (IOException | RuntimeException error) {
            LOGGER.warn("Nao foi possivel ler {}: {}", path, error.getMessage());
            return new JsonObject();
        }
    }

    /**
     * Creates the parent folder if needed and overwrites the file. Returns false only on
     * IOException.
     */
    private boolean writeJson(Path path, JsonObject object) {
        try {
            Path parent = path.getParent();
            if (parent != null) Files.createDirectories(parent);
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(object, writer);
            }
            return true;
        } catch (IOException error) {
            LOGGER.warn("Nao foi possivel escrever {}: {}", path, error.getMessage());
            return false;
        }
    }

    /**
     * Every character other than letters, digits, underscore, dot and hyphen becomes an
     * underscore, so a listing id can only name a file directly inside the escrow folder. For
     * example "a/b" becomes "a_b.nbt".
     */
    private Path escrowPath(String listingId) {
        String safe = listingId == null ? "" : listingId.replaceAll("[^A-Za-z0-9_.-]", "_");
        return escrowDir.resolve(safe + ".nbt");
    }

    /**
     * Uses the same character mapping as escrowPath, so one listing id names matching files in
     * both folders.
     */
    private Path historyPath(String listingId) {
        String safe = listingId == null ? "" : listingId.replaceAll("[^A-Za-z0-9_.-]", "_");
        return historyDir.resolve(safe + ".nbt");
    }

    /**
     * Overwrites any earlier history file for the listing. Errors are logged, and the caller goes
     * on to delete escrow.
     */
    private void archiveEscrowSnapshot(String listingId, class_2487 snapshot) {
        if (listingId == null || listingId.isBlank() || snapshot == null) return;
        try {
            Files.createDirectories(historyDir);
            try (OutputStream output = Files.newOutputStream(historyPath(listingId))) {
                class_2507.method_10634(snapshot, output);
            }
        } catch (IOException error) {
            LOGGER.warn("Nao foi possivel arquivar NBT historico de {}: {}", listingId, error.getMessage());
        }
    }

    /**
     * Matches online players by name, ignoring case.
     */
    private UUID resolveOnlineUuid(MinecraftServer server, String playerName) {
        if (playerName == null || playerName.isBlank()) return null;
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player.method_7334().getName().equalsIgnoreCase(playerName)) {
                return player.method_5667();
            }
        }
        return null;
    }

    /**
     * Checks online players first, then looks up the name through the server's method_3793 object.
     * An empty result or a runtime error gives null.
     */
    private UUID resolveKnownUuid(MinecraftServer server, String playerName) {
        UUID onlineUuid = resolveOnlineUuid(server, playerName);
        if (onlineUuid != null) return onlineUuid;

        try {
            return server.method_3793().method_14515(playerName)
                .map(profile -> profile.getId())
                .orElse(null);
        } catch (RuntimeException error) {
            LOGGER.warn("Nao foi possivel resolver UUID conhecido de {}: {}", playerName, error.getMessage());
            return null;
        }
    }

    /**
     * Resolves every founder name on each call, and compares UUIDs.
     */
    private boolean isMarketFounderUuid(MinecraftServer server, UUID uuid) {
        if (uuid == null) return false;
        for (String founderName : MARKET_FOUNDER_NAMES) {
            UUID founderUuid = resolveKnownUuid(server, founderName);
            if (uuid.equals(founderUuid)) return true;
        }
        return false;
    }

    /**
     * Compares the normalized name, so case, spaces and underscores are ignored.
     */
    private static boolean isMarketFounder(String playerName) {
        return MARKET_FOUNDER_KEYS.contains(normalizeToken(playerName));
    }

    /**
     * Returns null for a body that does not parse, is not an object, or causes any runtime error.
     */
    private JsonObject parseObject(String body) {
        try {
            JsonElement parsed = JsonParser.parseString(body);
            return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static JsonObject getObject(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonObject() ? object.getAsJsonObject(key) : new JsonObject();
    }

    /**
     * Missing, null or unreadable values give an empty string.
     */
    private static String getString(JsonObject object, String key) {
        try {
            return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    private static BigInteger getBigInteger(JsonObject object, String key) {
        return readBigInteger(object, key);
    }

    /**
     * Missing, null or non-numeric values give 0. A numeric string such as "12" is read as 12.
     */
    private static int getInt(JsonObject object, String key) {
        try {
            return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsInt() : 0;
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Anything that is not a readable true gives false.
     */
    private static boolean getBoolean(JsonObject object, String key) {
        try {
            return object.has(key) && !object.get(key).isJsonNull() && object.get(key).getAsBoolean();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static boolean hasValue(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull();
    }

    /**
     * Reads through the string form so large values keep full precision. A decimal such as "1.5"
     * fails and gives zero.
     */
    private static BigInteger readBigInteger(JsonObject object, String key) {
        try {
            if (object.has(key) && !object.get(key).isJsonNull()) return new BigInteger(object.get(key).getAsString());
        } catch (RuntimeException ignored) {
        }
        return ZERO;
    }

    private static UUID parseUuid(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static UUID parseFlexibleUuid(String value) {
        if (value == null || value.isBlank()) return null;
        String normalized = value.trim();
        // Accept UUIDs written without dashes
        if (normalized.matches("(?i)[0-9a-f]{32}")) {
            // Rebuilds the 8-4-4-4-12 grouping that UUID.fromString expects.
            normalized = normalized.substring(0, 8) + "-"
                + normalized.substring(8, 12) + "-"
                + normalized.substring(12, 16) + "-"
                + normalized.substring(16, 20) + "-"
                + normalized.substring(20);
        }
        return parseUuid(normalized);
    }

    /**
     * Prefers the nickname, then the species, then a generic word.
     */
    private static String pokemonDisplayName(JsonObject pokemon) {
        String nickname = getString(pokemon, "nickname");
        String species = getString(pokemon, "species");
        if (!nickname.isBlank()) return nickname;
        if (!species.isBlank()) return species;
        return "Pokemon";
    }

    /**
     * Lowercases, drops everything up to the first colon, and keeps only letters and digits. For
     * example "Some_Name" becomes "somename".
     */
    private static String normalizeToken(String value) {
        if (value == null) return "";
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        int namespace = normalized.indexOf(':');
        if (namespace >= 0 && namespace + 1 < normalized.length()) {
            normalized = normalized.substring(namespace + 1);
        }
        return normalized.replaceAll("[^a-z0-9]", "");
    }

    /**
     * Turns line breaks into spaces and cuts to 180 characters, so messages stay on one chat line
     * and within query length. Null or blank gives a fixed text.
     */
    private static String shortMessage(String message) {
        if (message == null || message.isBlank()) return "sem detalhes";
        String cleaned = message.replace('\n', ' ').replace('\r', ' ').trim();
        return cleaned.length() <= 180 ? cleaned : cleaned.substring(0, 180);
    }

    private static class_5250 prefix() {
        return class_2561.method_43470("[Mercado] ").method_27695(class_124.field_1065, class_124.field_1067);
    }

    /**
     * Appends the action with "&" when the configured URL already has a query, and with "?"
     * otherwise.
     */
    private String apiUrl(String action) {
        String separator = config.marketApiUrl.contains("?") ? "&" : "?";
        return config.marketApiUrl + separator + "action=" + query(action);
    }

    private static String query(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /**
     * Read with Gson, so field names are the JSON keys, and keys missing from the file keep these
     * initial values through the no-argument constructor.
     */
    static class MarketConfig {
        boolean enabled = true;
        String marketApiUrl = "https://market.example/api/market.php";
        String secret = "CHANGE_ME";
        int pollIntervalSeconds = 15;
        int workLimit = 10;
        int requestTimeoutSeconds = 10;

        /**
         * A missing file is written with defaults. A blank URL or secret, or a non-positive
         * number, is reset to its default, and the file is saved only if something changed. An
         * unreadable file yields defaults without being overwritten.
         */
        static MarketConfig load() {
            Path path = FabricLoader.getInstance().getConfigDir().resolve(MOD_ID + ".json");
            if (Files.notExists(path)) {
                MarketConfig defaults = new MarketConfig();
                defaults.save(path);
                return defaults;
            }

            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                MarketConfig loaded = GSON.fromJson(reader, MarketConfig.class);
                if (loaded == null) loaded = new MarketConfig();
                boolean changed = false;
                MarketConfig defaults = new MarketConfig();
                if (loaded.marketApiUrl == null || loaded.marketApiUrl.isBlank()) {
                    loaded.marketApiUrl = defaults.marketApiUrl;
                    changed = true;
                }
                if (loaded.secret == null || loaded.secret.isBlank()) {
                    loaded.secret = defaults.secret;
                    changed = true;
                }
                if (loaded.pollIntervalSeconds <= 0) {
                    loaded.pollIntervalSeconds = defaults.pollIntervalSeconds;
                    changed = true;
                }
                if (loaded.workLimit <= 0) {
                    loaded.workLimit = defaults.workLimit;
                    changed = true;
                }
                if (loaded.requestTimeoutSeconds <= 0) {
                    loaded.requestTimeoutSeconds = defaults.requestTimeoutSeconds;
                    changed = true;
                }
                if (changed) {
                    loaded.save(path);
                }
                return loaded;
            } catch (IOException | RuntimeException error) {
                LOGGER.warn("Nao foi possivel ler config {}: {}", path, error.getMessage());
                return new MarketConfig();
            }
        }

        void save(Path path) {
            try {
                Path parent = path.getParent();
                if (parent != null) Files.createDirectories(parent);
                try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                    GSON.toJson(this, writer);
                }
            } catch (IOException error) {
                LOGGER.warn("Nao foi possivel guardar config {}: {}", path, error.getMessage());
            }
        }
    }

    /**
     * Keeps the store a Pokemon was found in, so removal and restore act on that same store.
     */
    private record OwnedPokemon(PokemonStore<?> store, Pokemon pokemon) {
        boolean remove() {
            return store.remove(pokemon);
        }
    }

    /**
     * completed becomes the status "completed" or "failed" in the acknowledgement and decides
     * whether the result is recorded.
     */
    private record MarketResult(String taskId, boolean completed, String message) {
    }

    /**
     * sellerAmount plus founderFee always equals the price. sellerFounder picks the wording of the
     * seller's message.
     */
    private record MarketPayout(BigInteger sellerAmount, BigInteger founderFee, boolean sellerFounder) {
    }

    /**
     * Holder and amount read from a funds reservation entry, both checked before use.
     */
    private record ReservedFunds(UUID playerUuid, BigInteger amount) {
    }
}
