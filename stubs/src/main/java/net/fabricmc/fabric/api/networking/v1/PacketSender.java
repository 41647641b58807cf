// Stand-in for Fabric API's PacketSender: handed to JOIN listeners, unused by the mod.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
