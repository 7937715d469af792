// Stand-in for Minecraft's player in the client's world (class_742).
package net.minecraft;

public class class_742 {
    private final String name;

    public class_742(String name) {
        this.name = name;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }
}
