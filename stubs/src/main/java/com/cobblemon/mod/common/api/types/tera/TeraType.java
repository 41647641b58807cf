// Stand-in for Cobblemon's TeraType: the tera form of an elemental type.
package com.cobblemon.mod.common.api.types.tera;

import com.cobblemon.mod.common.api.types.ElementalType;
import net.minecraft.class_2561;

public record TeraType(ElementalType type) {
    public class_2561 getDisplayName() {
        return type.getDisplayName();
    }
}
