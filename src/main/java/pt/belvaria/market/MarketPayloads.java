/*
 * Defines two network payloads for the market, each a record holding one JSON string: OpenMarket
 * goes from server to client and MarketAction goes from client to server. register() adds both
 * types to Fabric's PayloadTypeRegistry and must run before either payload is sent or received. A
 * static flag turns any later call into a no-op. Both codecs write and read the string with the
 * same length limit.
 */
package pt.belvaria.market;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class MarketPayloads {
    /**
     * Length limit (1,048,576) that every codec passes when writing and when reading the JSON
     * string.
     */
    private static final int MAX_JSON_LENGTH = 1_048_576;
    private static boolean registered = false;

    private MarketPayloads() {}

    public static void register() {
        // Later calls return here, so the same IDs are never registered twice.
        if (registered) {
            return;
        }
        registered = true;
        PayloadTypeRegistry.playS2C().register(OpenMarket.ID, OpenMarket.CODEC);
        PayloadTypeRegistry.playC2S().register(MarketAction.ID, MarketAction.CODEC);
    }

    public record OpenMarket(String json) implements class_8710 {
        public static final class_8710.class_9154<OpenMarket> ID = new class_8710.class_9154<>(
                class_2960.method_60655("belvaria-market-transfer", "open_market")
        );
        /**
         * The writer encodes the record's json with MAX_JSON_LENGTH, and the reader builds a new
         * OpenMarket from a string read under the same limit.
         */
        public static final class_9139<class_9129, OpenMarket> CODEC = class_8710.method_56484(
                (OpenMarket payload, class_9129 buf) -> buf.method_10788(payload.json, MAX_JSON_LENGTH),
                (class_9129 buf) -> new OpenMarket(buf.method_10800(MAX_JSON_LENGTH))
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }

    public record MarketAction(String json) implements class_8710 {
        public static final class_8710.class_9154<MarketAction> ID = new class_8710.class_9154<>(
                class_2960.method_60655("belvaria-market-transfer", "market_action")
        );
        /**
         * Same scheme as OpenMarket's codec, built for MarketAction.
         */
        public static final class_9139<class_9129, MarketAction> CODEC = class_8710.method_56484(
                (MarketAction payload, class_9129 buf) -> buf.method_10788(payload.json, MAX_JSON_LENGTH),
                (class_9129 buf) -> new MarketAction(buf.method_10800(MAX_JSON_LENGTH))
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return ID;
        }
    }
}
