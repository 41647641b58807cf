// Stand-in for Cobblemon's PokemonStoreManager: each player's party and PC, kept by UUID whether or not
// the player is online (in memory only).
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_5455;

public class PokemonStoreManager {
    private final Map<UUID, PlayerPartyStore> parties = new ConcurrentHashMap<>();
    private final Map<UUID, PCStore> pcs = new ConcurrentHashMap<>();

    public PlayerPartyStore getParty(UUID playerUuid, class_5455 registryAccess) {
        return parties.computeIfAbsent(playerUuid, uuid -> new PlayerPartyStore());
    }

    public PCStore getPC(UUID playerUuid, class_5455 registryAccess) {
        return pcs.computeIfAbsent(playerUuid, uuid -> new PCStore());
    }
}
