// Stand-in for Minecraft's MinecraftServer: its players, user cache and game folder; its work queue is class_4093's.
package net.minecraft.server;

import java.nio.file.Path;
import net.minecraft.class_3312;
import net.minecraft.class_3324;
import net.minecraft.class_4093;
import net.minecraft.class_5455;

/**
 * No tick loop here: queued work runs only when the host calls runTasks.
 */
public class MinecraftServer extends class_4093 {
    private final Path runDirectory;
    private final class_5455 registryManager = new class_5455();
    private final class_3324 playerManager = new class_3324();
    private final class_3312 userCache = new class_3312();

    public MinecraftServer(Path runDirectory) {
        this.runDirectory = runDirectory;
    }

    public Path getRunDirectory() {
        return runDirectory;
    }

    public class_5455 method_30611() {
        return registryManager;
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public class_3312 method_3793() {
        return userCache;
    }
}
