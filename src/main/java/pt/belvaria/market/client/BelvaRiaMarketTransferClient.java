/*
 * Client side of the market. It registers a key that defaults to M, and each time the tick
 * callback finds the key triggered it sends the server a MarketAction with op "refresh". Incoming
 * OpenMarket payloads update a MarketScreen that is already showing, or open a new MarketScreen
 * with the received JSON. The static key binding is assigned before the tick callback that reads
 * it is registered.
 */
package pt.belvaria.market.client;

import com.google.gson.JsonObject;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

import pt.belvaria.market.MarketPayloads;

@Environment(EnvType.CLIENT)
public class BelvaRiaMarketTransferClient implements ClientModInitializer {
    private static class_304 openMarketKey;

    @Override
    public void onInitializeClient() {
        openMarketKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.belvaria_market.open", class_3675.class_307.field_1668, GLFW.GLFW_KEY_M, "key.categories.belvaria_market"
        ));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Loops while the binding reports true and sends one refresh request per pass.
            while (openMarketKey.method_1436()) {
                requestMarketRefresh();
            }
        });

        ClientPlayNetworking.registerGlobalReceiver(MarketPayloads.OpenMarket.ID,
                (MarketPayloads.OpenMarket payload, ClientPlayNetworking.Context context) -> {
                    class_310 client = context.client();
                    class_437 currentScreen = client.field_1755;
                    // If a MarketScreen is already current, its state is replaced from the JSON
                    // rather than constructing another screen.
                    if (currentScreen instanceof MarketScreen marketScreen) {
                        marketScreen.updateState(payload.json());
                    } else {
                        client.method_1507(new MarketScreen(payload.json()));
                    }
                });
    }

    private void requestMarketRefresh() {
        // Returns without sending when the MarketAction channel is not available on the current
        // connection.
        if (!ClientPlayNetworking.canSend(MarketPayloads.MarketAction.ID)) {
            return;
        }
        // The request body is the Gson serialization {"op":"refresh"}.
        JsonObject action = new JsonObject();
        action.addProperty("op", "refresh");
        ClientPlayNetworking.send(new MarketPayloads.MarketAction(action.toString()));
    }
}
