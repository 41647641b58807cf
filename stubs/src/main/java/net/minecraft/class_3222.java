// Stand-in for Minecraft's ServerPlayerEntity: its profile and server, and the messages sent to it,
// each printed as "[NAME] text".
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;

public class class_3222 {
    private final MinecraftServer server;
    private final GameProfile profile;
    public final List<String> messages = new ArrayList<>();

    public class_3222(MinecraftServer server, GameProfile profile) {
        this.server = server;
        this.profile = profile;
    }

    public void method_7353(class_2561 message, boolean overlay) {
        messages.add(message.getString());
        System.out.println("[" + profile.getName() + "] " + message.getString());
    }

    public GameProfile method_7334() {
        return profile;
    }

    public MinecraftServer method_5682() {
        return server;
    }

    public UUID method_5667() {
        return profile.getId();
    }
}
