// Stand-in for Minecraft's ClickableWidget: a widget's message and active flag; nothing is laid out here.
package net.minecraft;

public abstract class class_339 {
    public boolean field_22763 = true;
    private class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.message = message;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }
}
