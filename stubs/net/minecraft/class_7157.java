// Stand-in for Minecraft's command registry access (class_7157), handed to the command callback.
package net.minecraft;

public class class_7157 {
}
