// Stand-in for Minecraft's MessageType; class_7602 stands for the parameters a chat message is sent with.
package net.minecraft;

public class class_2556 {
    public record class_7602(class_2561 name) {
    }
}
