// Stand-in for Cobblemon's ElementalType: a type by its Showdown id ("fire").
package com.cobblemon.mod.common.api.types;

import net.minecraft.class_2561;
import net.minecraft.class_5250;

public record ElementalType(String getShowdownId) {
    public class_5250 getDisplayName() {
        return class_2561.method_43470(Character.toUpperCase(getShowdownId.charAt(0)) + getShowdownId.substring(1));
    }
}
