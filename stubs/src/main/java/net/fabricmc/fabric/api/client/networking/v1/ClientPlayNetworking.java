// Stand-in for Fabric API's ClientPlayNetworking: the local client's receivers, and payloads sent to the
// server as the player this client plays, run on the server thread.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    /** The player this client is connected as; null while it is not in a game. The host sets it. */
    public static volatile class_3222 player;

    private ClientPlayNetworking() {}

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> id, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(id, handler) == null;
    }

    public static boolean hasReceiver(class_8710.class_9154<?> id) {
        return RECEIVERS.containsKey(id);
    }

    public static boolean canSend(class_8710.class_9154<?> id) {
        return player != null && ServerPlayNetworking.hasReceiver(id);
    }

    public static void send(class_8710 payload) {
        class_8710 received = PayloadTypeRegistry.transferToServer(payload);
        class_3222 sender = player;
        if (canSend(payload.method_56479())) sender.method_5682().execute(() -> ServerPlayNetworking.receive(sender, received));
    }

    /** A payload from the server, run on the client thread. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> void receive(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.method_56479());
        if (handler != null) handler.receive(payload, class_310::method_1551);
    }

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();
    }
}
