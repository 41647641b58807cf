// Stand-in for Minecraft's KeyBinding: counts presses until they are consumed.
package net.minecraft;

/**
 * Keeps only the key code; the other constructor arguments are ignored.
 */
public class class_304 {
    private final int code;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void press() {
        timesPressed++;
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }
}
