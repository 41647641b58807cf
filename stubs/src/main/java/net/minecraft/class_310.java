// Stand-in for Minecraft's MinecraftClient: the open screen, a 427x240 scaled window; its work queue is class_4093's.
package net.minecraft;

public class class_310 extends class_4093 {
    private static final class_310 INSTANCE = new class_310();
    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, 427, 240);
    }
}
