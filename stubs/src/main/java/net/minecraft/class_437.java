// Stand-in for Minecraft's Screen: its size, client and widgets. It draws nothing itself; the host lists
// its widgets.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Widgets are kept in one children list that the host reads back.
 */
public abstract class class_437 {
    protected final class_2561 field_22785;
    public class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private final List<Object> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    public final void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        method_41843();
    }

    protected void method_25426() {
    }

    /**
     * Draws nothing, where Minecraft's Screen renders its widgets.
     */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }

    protected <T> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    protected void method_37067() {
        children.clear();
    }

    protected void method_41843() {
        method_37067();
        method_25426();
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public List<Object> children() {
        return children;
    }
}
