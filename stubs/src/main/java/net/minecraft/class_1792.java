// Stand-in for Minecraft's Item: an item known by its registry id.
package net.minecraft;

public class class_1792 {
    public class_1792(class_2960 id) {
        class_7923.field_41178.register(id, this);
    }
}
