// Stand-in for Minecraft's ItemStack: one item, or the empty stack.
package net.minecraft;

public class class_1799 {
    public static final class_1799 field_8037 = new class_1799(null);
    private final class_1792 item;

    public class_1799(class_1792 item) {
        this.item = item;
    }

    public boolean method_7960() {
        return item == null;
    }

    public class_1792 method_7909() {
        return item;
    }

    /** The translation key of the item, as an untranslated name reads in game. */
    public class_2561 method_7964() {
        class_2960 id = class_7923.field_41178.method_10221(item);
        return class_2561.method_43470("item." + id.toString().replace(':', '.'));
    }
}
