// Stand-in for Minecraft's client (class_310): the game directory, the local player, the world and the client thread's tasks.
package net.minecraft;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 {
    private static class_310 instance;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public final File field_1697;
    public class_746 field_1724;
    public class_636 field_1761 = new class_636();
    public class_638 field_1687;

    /** The client becomes the one instance, in a world that holds the local player and the others. */
    public class_310(File gameDirectory, String playerName, List<String> otherPlayers) {
        field_1697 = gameDirectory;
        field_1724 = new class_746(playerName);
        List<class_742> players = new ArrayList<>(List.of(field_1724));
        otherPlayers.forEach(name -> players.add(new class_742(name)));
        field_1687 = new class_638(players);
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Hands a task to the client thread; it runs at the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One tick of the client thread: the tasks handed in, then START_CLIENT_TICK. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
    }
}
