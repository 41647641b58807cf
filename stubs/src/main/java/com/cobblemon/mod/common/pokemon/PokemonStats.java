// Stand-in for Cobblemon's PokemonStats (IVs and EVs): a value for each stat.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class PokemonStats implements Iterable<Map.Entry<Stat, Integer>> {
    private final Map<Stat, Integer> values = new LinkedHashMap<>();

    public void set(Stat stat, int value) {
        values.put(stat, value);
    }

    @Override
    public Iterator<Map.Entry<Stat, Integer>> iterator() {
        return values.entrySet().iterator();
    }
}
