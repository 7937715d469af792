// Stand-in for Minecraft's client network handler (class_634). With no server here, what is sent is printed.
package net.minecraft;

public class class_634 {
    private final class_746 player;

    public class_634(class_746 player) {
        this.player = player;
    }

    /** Sends a chat message. */
    public void method_45729(String message) {
        System.out.println("<" + player.method_5477().getString() + "> " + message);
    }

    /** Sends a command, given without its slash. */
    public void method_45730(String command) {
        System.out.println("<" + player.method_5477().getString() + "> /" + command);
    }
}
