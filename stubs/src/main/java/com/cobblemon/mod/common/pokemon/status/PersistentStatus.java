// Stand-in for Cobblemon's PersistentStatus: a status that stays out of battle, by id ("cobblemon:burn").
package com.cobblemon.mod.common.pokemon.status;

import net.minecraft.class_2960;

public record PersistentStatus(class_2960 getName, String getShowdownName) {
}
