// Stand-in for Minecraft's client interaction manager (class_636); the mod only tests it for null.
package net.minecraft;

public class class_636 {
}
