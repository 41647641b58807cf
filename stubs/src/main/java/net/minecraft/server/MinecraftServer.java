// Stand-in for Minecraft's MinecraftServer: its players, user cache and game folder, and the queue of
// work that runs on the server thread.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.class_3312;
import net.minecraft.class_3324;
import net.minecraft.class_5455;

public class MinecraftServer {
    private final Path runDirectory;
    private final class_5455 registryManager = new class_5455();
    private final class_3324 playerManager = new class_3324();
    private final class_3312 userCache = new class_3312();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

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

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued work on the calling thread, the server thread; true when there was any. */
    public boolean runTasks() {
        boolean ran = false;
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
            ran = true;
        }
        return ran;
    }
}
