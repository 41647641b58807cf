// Stand-in for the game that loads the mod: a Fabric server with one local client in one JVM, as a
// single-player game runs them. It starts the entrypoints named in fabric.mod.json, then takes one line
// at a time from standard input (see the README for the lines). The game folder is the working directory.
package standin;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7157;
import net.minecraft.class_7471;
import net.minecraft.server.MinecraftServer;

/**
 * Unlike Minecraft, where the integrated server and the client each have their own thread, all
 * server and client work here runs on the main thread, between input lines.
 */
public class GameHost {
    /** How long the queued work must stay quiet before the next line is read. */
    private static final long QUIET_MILLIS = 200;
    private final MinecraftServer server;
    private final class_310 client = class_310.method_1551();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public GameHost(Path gameDir) {
        FabricLoader.getInstance().setGameDir(gameDir);
        server = new MinecraftServer(gameDir);
    }

    public static void main(String[] args) throws Exception {
        GameHost host = new GameHost(Path.of("").toAbsolutePath());
        host.start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = input.readLine(); line != null; line = input.readLine()) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            host.runWork();
            if (line == null || line.isBlank()) continue;
            if (line.trim().equals("quit")) break;
            System.out.println("> " + line.trim());
            try {
                host.handle(line.trim());
            } catch (RuntimeException error) {
                System.out.println("error: " + error.getMessage());
            }
            host.settle();
        }
        System.exit(0);
    }

    /** Creates and starts each entrypoint that a fabric.mod.json on the classpath names. */
    public void start() throws Exception {
        List<JsonObject> entrypoints = new ArrayList<>();
        for (URL url : Collections.list(GameHost.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (var input = url.openStream()) {
                entrypoints.add(JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("entrypoints"));
            }
        }
        for (JsonObject mod : entrypoints) {
            for (JsonElement name : mod.getAsJsonArray("main")) ((ModInitializer) create(name.getAsString())).onInitialize();
        }
        for (JsonObject mod : entrypoints) {
            if (!mod.has("client")) continue;
            for (JsonElement name : mod.getAsJsonArray("client")) ((ClientModInitializer) create(name.getAsString())).onInitializeClient();
        }
        // Commands are registered once, here, after every entrypoint; Minecraft registers them
        // again on each server start and reload.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157(), class_2170.class_5364.field_25420);
        System.out.println("ready");
    }

    private static Object create(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private boolean runWork() {
        boolean serverRan = server.runTasks();
        return client.runTasks() | serverRan;
    }

    private void settle() throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        // Returns only after QUIET_MILLIS pass with no work on either queue, so work that queues
        // more work keeps it waiting.
        while (System.currentTimeMillis() - quietSince < QUIET_MILLIS) {
            if (runWork()) quietSince = System.currentTimeMillis();
            else Thread.sleep(10);
        }
    }

    private void handle(String line) {
        String[] words = line.split("\\s+");
        String rest = words.length > 2 ? line.split("\\s+", 3)[2] : "";
        switch (words[0]) {
            case "login" -> connect(words[1], true);
            case "join" -> connect(words[1], false);
            case "leave" -> leave(online(words[1]));
            case "give" -> give(words[1], words[2], Integer.parseInt(words[3]), words.length > 4 && words[4].equals("shiny"));
            case "money" -> {
                class_3222 player = online(words[1]);
                PlayerExtensionKt.setCobbleDollars(player, new BigInteger(words[2]));
                PlayerExtensionKt.updateCobbleDollarsAccount(player);
            }
            case "info" -> info(words[1]);
            case "chat" -> {
                class_3222 player = online(words[1]);
                if (ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(new class_7471(rest), player,
                        new class_2556.class_7602(class_2561.method_43470(words[1])))) {
                    System.out.println("<" + words[1] + "> " + rest);
                }
            }
            case "run" -> dispatcher.execute(rest, new class_2168(words[1].equals("console") ? null : online(words[1])));
            case "tick" -> {
                for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                    // A tick here is only END_SERVER_TICK followed by the server queue; no world,
                    // entity or player update takes place.
                    ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
                    server.runTasks();
                }
            }
            case "key" -> {
                for (class_304 key : KeyBindingHelper.KEY_BINDINGS) {
                    if (key.getCode() == 77) key.press();
                }
                // Only END_CLIENT_TICK fires, once for the whole key line, however many bindings
                // were pressed.
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            }
            case "show" -> show();
            case "click" -> click(line.substring(6).trim());
            case "type" -> widgets(class_342.class).get(Integer.parseInt(words[1]) - 1).method_1852(rest);
            default -> System.out.println("unknown line: " + line);
        }
    }

    private static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private class_3222 online(String name) {
        class_3222 player = server.method_3760().method_14602(uuidOf(name));
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    /** A player joins with the balance in the account file; the local player's client has the add-on. */
    private void connect(String name, boolean local) {
        // There is no login or handshake: the player is listed and cached, the balance loaded, and
        // JOIN fired in one call on this thread.
        GameProfile profile = new GameProfile(uuidOf(name), name);
        class_3222 player = new class_3222(server, profile);
        server.method_3760().method_14571().add(player);
        server.method_3793().add(profile);
        File account = PlayerExtensionKt.getAccountFile(profile.getId(), server);
        if (account.exists()) {
            PlayerExtensionKt.setCobbleDollars(player, PlayerExtensionKt.loadJson(account).get("cobbledollars").getAsBigInteger());
        }
        if (local) ClientPlayNetworking.player = player;
        System.out.println(name + " joined");
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_3244(player), new PacketSender() {}, server);
    }

    /**
     * Nothing like Fabric's DISCONNECT event fires; the balance is written before the player is
     * dropped from the list.
     */
    private void leave(class_3222 player) {
        PlayerExtensionKt.updateCobbleDollarsAccount(player);
        server.method_3760().method_14571().remove(player);
        if (ClientPlayNetworking.player == player) {
            ClientPlayNetworking.player = null;
            client.method_1507(null);
        }
        System.out.println(player.method_7334().getName() + " left");
    }

    private void give(String name, String species, int level, boolean shiny) {
        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(new Species(species.toLowerCase()));
        pokemon.setLevel(level);
        pokemon.setShiny(shiny);
        UUID owner = uuidOf(name);
        boolean added = Cobblemon.INSTANCE.getStorage().getParty(owner, server.method_30611()).add(pokemon)
            || Cobblemon.INSTANCE.getStorage().getPC(owner, server.method_30611()).add(pokemon);
        System.out.println(added ? name + " got " + species + " " + pokemon.getUuid() : name + " has no room");
    }

    private void info(String name) {
        UUID uuid = uuidOf(name);
        class_3222 player = server.method_3760().method_14602(uuid);
        File account = PlayerExtensionKt.getAccountFile(uuid, server);
        BigInteger balance = player != null ? PlayerExtensionKt.getCobbleDollars(player)
            : account.exists() ? PlayerExtensionKt.loadJson(account).get("cobbledollars").getAsBigInteger() : BigInteger.ZERO;
        System.out.println(name + " balance " + balance);
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getParty(uuid, server.method_30611())) {
            System.out.println(name + " party " + pokemon.getSpecies().showdownId() + " " + pokemon.getLevel() + " " + pokemon.getUuid());
        }
        for (Pokemon pokemon : Cobblemon.INSTANCE.getStorage().getPC(uuid, server.method_30611())) {
            System.out.println(name + " pc " + pokemon.getSpecies().showdownId() + " " + pokemon.getLevel() + " " + pokemon.getUuid());
        }
    }

    /** The open screen as text: what it draws, then its buttons and its numbered text fields. */
    private void show() {
        class_437 screen = client.field_1755;
        if (screen == null) {
            System.out.println("screen: none");
            return;
        }
        class_332 context = new class_332();
        // Rendered once with the mouse at 0,0 and no partial tick; the stub context records text
        // instead of drawing.
        screen.method_25394(context, 0, 0, 0.0f);
        System.out.println("screen: " + screen.method_25440().getString());
        context.drawn.forEach(text -> System.out.println("  " + text));
        for (class_4185 button : widgets(class_4185.class)) {
            System.out.println("  [" + button.method_25369().getString() + "]" + (button.field_22763 ? "" : " (inativo)"));
        }
        List<class_342> fields = widgets(class_342.class);
        for (int i = 0; i < fields.size(); i++) {
            System.out.println("  field " + (i + 1) + " " + fields.get(i).getPlaceholder().getString() + ": " + fields.get(i).method_1882());
        }
    }

    /** "click LABEL [N]": the Nth button (the first when no N is given) whose label is LABEL. */
    private void click(String args) {
        int space = args.lastIndexOf(' ');
        int index = 1;
        String label = args;
        if (space > 0 && args.substring(space + 1).matches("\\d+")) {
            index = Integer.parseInt(args.substring(space + 1));
            label = args.substring(0, space);
        }
        String wanted = label;
        List<class_4185> matches = widgets(class_4185.class).stream()
            .filter(button -> button.method_25369().getString().equals(wanted)).toList();
        if (matches.size() < index) throw new IllegalArgumentException("no button " + wanted + " " + index);
        if (!matches.get(index - 1).field_22763) System.out.println("button " + wanted + " " + index + " is inactive");
        matches.get(index - 1).method_25306();
    }

    private <T extends class_339> List<T> widgets(Class<T> type) {
        if (client.field_1755 == null) throw new IllegalStateException("no screen is open");
        return client.field_1755.children().stream().filter(type::isInstance).map(type::cast).toList();
    }
}
