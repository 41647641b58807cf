// Stand-in for Minecraft's DynamicRegistryManager: only passed on to Cobblemon's storage and NBT calls.
package net.minecraft;

public class class_5455 {
}
