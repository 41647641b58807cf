// Stand-in for Minecraft's TextFieldWidget: its text and placeholder.
package net.minecraft;

/**
 * Text has no length cap, while Minecraft's field cuts it to 32 by default.
 */
public class class_342 extends class_339 {
    private String text = "";
    private class_2561 placeholder;

    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public String method_1882() {
        return text;
    }

    public void method_1852(String text) {
        this.text = text;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public class_2561 getPlaceholder() {
        return placeholder;
    }
}
