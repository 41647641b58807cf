// Stand-in for Minecraft's SignedMessage: the text a player typed in chat.
package net.minecraft;

public record class_7471(String content) {
    public String method_44862() {
        return content;
    }
}
