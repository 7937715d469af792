// Stand-in for Minecraft's local player (class_746). With no server here, a swing is printed.
package net.minecraft;

public class class_746 extends class_742 {
    public class_634 field_3944 = new class_634(this);

    public class_746(String name) {
        super(name);
    }

    public void method_6104(class_1268 hand) {
        System.out.println("* " + method_5477().getString() + " swings " + hand);
    }
}
