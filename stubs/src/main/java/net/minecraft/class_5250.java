// Stand-in for Minecraft's MutableText: its text, what is appended to it, and its formatting.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5250 implements class_2561 {
    private final StringBuilder text;
    private final List<class_124> formatting = new ArrayList<>();

    class_5250(String text) {
        this.text = new StringBuilder(text);
    }

    /**
     * Copies the sibling's current text; Minecraft keeps the sibling itself.
     */
    public class_5250 method_10852(class_2561 sibling) {
        text.append(sibling.getString());
        return this;
    }

    public class_5250 method_27692(class_124 format) {
        formatting.add(format);
        return this;
    }

    public class_5250 method_27695(class_124... formats) {
        formatting.addAll(List.of(formats));
        return this;
    }

    @Override
    public String getString() {
        return text.toString();
    }
}
