// Stand-in for Cobblemon's PersistentStatusContainer: the status a Pokemon has.
package com.cobblemon.mod.common.pokemon.status;

public record PersistentStatusContainer(PersistentStatus getStatus) {
}
