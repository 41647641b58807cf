// Stand-in for Cobblemon's PlayerPartyStore: a party of 6 places.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.api.storage.PokemonStore;

public class PlayerPartyStore extends PokemonStore<Integer> {
    public PlayerPartyStore() {
        super(6);
    }
}
