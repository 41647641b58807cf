// Stand-in for Cobblemon's Ability: an ability by name ("overgrow").
package com.cobblemon.mod.common.api.abilities;

public record Ability(String getName) {
    public String getDisplayName() {
        return "cobblemon.ability." + getName;
    }
}
