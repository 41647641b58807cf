// Stand-in for Cobblemon's PCStore: 30 boxes of 30 places.
package com.cobblemon.mod.common.api.storage.pc;

import com.cobblemon.mod.common.api.storage.PokemonStore;

public class PCStore extends PokemonStore<Integer> {
    public PCStore() {
        super(30 * 30);
    }
}
