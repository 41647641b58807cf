// Stand-in for Cobblemon's Species: a species by its Showdown id ("bulbasaur").
package com.cobblemon.mod.common.pokemon;

import net.minecraft.class_2561;
import net.minecraft.class_5250;

public record Species(String showdownId) {
    public class_5250 getTranslatedName() {
        return class_2561.method_43470(Character.toUpperCase(showdownId.charAt(0)) + showdownId.substring(1));
    }
}
