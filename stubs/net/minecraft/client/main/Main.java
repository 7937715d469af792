// Stand-in start for the game, Fabric Loader and Fabric API: loads the mod from fabric.mod.json, joins a
// world, runs the client thread at 20 ticks a second and reads chat lines from standard input.
// Arguments: the game directory, the local player's name, the names of the other players in the world.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_310;
import net.minecraft.class_7157;

public class Main {
    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        CommandDispatcher<FabricClientCommandSource> dispatcher = start(args);
        class_310 client = class_310.method_1551();
        AtomicBoolean open = new AtomicBoolean(true);
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            in.lines().forEach(line -> client.execute(() -> chat(dispatcher, line)));
            client.execute(() -> open.set(false)); // end of input quits
        });
        reader.setDaemon(true);
        reader.start();
        while (open.get()) {
            client.tick();
            Thread.sleep(50);
        }
    }

    /** Creates the client, starts the "client" entrypoints of fabric.mod.json and joins the world. */
    public static CommandDispatcher<FabricClientCommandSource> start(String[] args) throws Exception {
        new class_310(new File(args[0]), args[1], Arrays.asList(args).subList(2, args.length));
        try (Reader json = new InputStreamReader(Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            for (JsonElement entrypoint : JsonParser.parseReader(json).getAsJsonObject()
                    .getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                Class<?> type = Class.forName(entrypoint.getAsString());
                ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
        return join();
    }

    /** Joining a world builds the client command tree anew. */
    public static CommandDispatcher<FabricClientCommandSource> join() {
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157());
        return dispatcher;
    }

    /** A line typed into the chat: a client command, a request for suggestions (ends with Tab), or a message. */
    public static void chat(CommandDispatcher<FabricClientCommandSource> dispatcher, String line) {
        if (!line.startsWith("/")) {
            class_310.method_1551().field_1724.field_3944.method_45729(line);
            return;
        }
        FabricClientCommandSource source = message -> System.out.println(message.getString());
        try {
            if (line.endsWith("\t")) {
                String input = line.substring(1, line.length() - 1);
                System.out.println(dispatcher.getCompletionSuggestions(input, source).join().getList());
            } else {
                dispatcher.execute(line.substring(1), source);
            }
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        }
    }
}
