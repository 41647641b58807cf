// Stand-in for Cobblemon's Nature: a nature by id ("cobblemon:hardy").
package com.cobblemon.mod.common.pokemon;

import net.minecraft.class_2960;

public record Nature(class_2960 getName) {
    public String getDisplayName() {
        return "cobblemon.nature." + getName.path();
    }
}
