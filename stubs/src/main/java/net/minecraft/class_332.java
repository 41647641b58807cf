// Stand-in for Minecraft's DrawContext: keeps the text drawn on it, in order, instead of rendering.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    public final List<String> drawn = new ArrayList<>();

    public int method_25303(class_327 renderer, String text, int x, int y, int color) {
        drawn.add(text);
        return x + renderer.method_1727(text);
    }

    public int method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        return method_25303(renderer, text.getString(), x, y, color);
    }

    public void method_25300(class_327 renderer, String text, int centerX, int y, int color) {
        drawn.add(text);
    }
}
