// Stand-in for Minecraft's CommandRegistryAccess: handed to command registration, unused by the mod.
package net.minecraft;

public class class_7157 {
}
