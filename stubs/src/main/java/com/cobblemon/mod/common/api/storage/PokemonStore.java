// Stand-in for Cobblemon's PokemonStore: a fixed number of places, each empty or holding a Pokemon.
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;

public abstract class PokemonStore<T> implements Iterable<Pokemon> {
    private final Pokemon[] places;

    protected PokemonStore(int size) {
        this.places = new Pokemon[size];
    }

    /** Puts the Pokemon in the first empty place; false when the store is full. */
    public boolean add(Pokemon pokemon) {
        for (int i = 0; i < places.length; i++) {
            if (places[i] == null) {
                places[i] = pokemon;
                return true;
            }
        }
        return false;
    }

    public boolean remove(Pokemon pokemon) {
        for (int i = 0; i < places.length; i++) {
            if (places[i] == pokemon) {
                places[i] = null;
                return true;
            }
        }
        return false;
    }

    public Pokemon get(UUID uuid) {
        for (Pokemon pokemon : this) {
            if (pokemon.getUuid().equals(uuid)) return pokemon;
        }
        return null;
    }

    @Override
    public Iterator<Pokemon> iterator() {
        return Arrays.stream(places).filter(Objects::nonNull).iterator();
    }
}
