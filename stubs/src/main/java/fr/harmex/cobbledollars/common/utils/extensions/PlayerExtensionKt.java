// Stand-in for CobbleDollars' player extension functions: a balance per online player, and account files
// {"cobbledollars": n} under world/cobbledollars/ for every player.
package fr.harmex.cobbledollars.common.utils.extensions;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class PlayerExtensionKt {
    private static final Map<UUID, BigInteger> BALANCES = new ConcurrentHashMap<>();

    private PlayerExtensionKt() {}

    public static BigInteger getCobbleDollars(class_3222 player) {
        return BALANCES.getOrDefault(player.method_5667(), BigInteger.ZERO);
    }

    public static void setCobbleDollars(class_3222 player, BigInteger amount) {
        BALANCES.put(player.method_5667(), amount);
    }

    public static void updateCobbleDollarsAccount(class_3222 player) {
        JsonObject account = new JsonObject();
        account.addProperty("cobbledollars", getCobbleDollars(player));
        saveJson(getAccountFile(player.method_5667(), player.method_5682()), account);
    }

    public static File getAccountFile(UUID uuid, MinecraftServer server) {
        return server.getRunDirectory().resolve("world/cobbledollars/" + uuid + ".json").toFile();
    }

    public static JsonObject loadJson(File file) {
        try {
            return JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** Adds to the account file of a player that has one; false when there is none. */
    public static boolean addOfflineCobbleDollars(UUID uuid, MinecraftServer server, BigInteger amount) {
        File file = getAccountFile(uuid, server);
        if (!file.exists()) return false;
        JsonObject account = loadJson(file);
        account.addProperty("cobbledollars", account.get("cobbledollars").getAsBigInteger().add(amount));
        saveJson(file, account);
        return true;
    }

    private static void saveJson(File file, JsonObject account) {
        try {
            Files.createDirectories(file.toPath().getParent());
            Files.writeString(file.toPath(), account.toString(), StandardCharsets.UTF_8);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
