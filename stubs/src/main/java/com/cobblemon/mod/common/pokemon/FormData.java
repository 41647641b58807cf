// Stand-in for Cobblemon's FormData: a form by name ("Normal").
package com.cobblemon.mod.common.pokemon;

public record FormData(String getName) {
}
