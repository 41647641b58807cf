// Stand-in for Cobblemon's Stat: a stat known by its Showdown id.
package com.cobblemon.mod.common.api.pokemon.stats;

public interface Stat {
    String getShowdownId();
}
