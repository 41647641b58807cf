// Stand-in for Cobblemon's Move: a known move by name ("tackle") and its type.
package com.cobblemon.mod.common.api.moves;

import com.cobblemon.mod.common.api.types.ElementalType;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

public record Move(String getName, ElementalType getType) {
    public class_5250 getDisplayName() {
        return class_2561.method_43470(getName.substring(0, 1).toUpperCase() + getName.substring(1).replace('_', ' '));
    }
}
