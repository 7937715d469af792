/*
 * Drives the mod end to end through the stubbed game. startGame runs Main.start once, which starts
 * the entrypoint and joins, and each test then joins again with a fresh client and command tree
 * before typing chat lines and stepping ticks. All printed text goes to one shared buffer that
 * chat, ticks and output drain, so each helper returns only what was printed during its own call.
 * At 20 ticks a second, n seconds in a setting becomes 20·n ticks in the assertions.
 */
package net.zalrinex.automsg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_310;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job as the game and Fabric join it: the entrypoint from fabric.mod.json, the join, chat lines, ticks. */
class AutoMsgModTest {
    /**
     * Kept so leaveWorld can hand standard output back after each test.
     */
    private static final PrintStream console = System.out;
    /**
     * Shared by every test and by startGame; output() empties it on each read.
     */
    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Captured once, because the entrypoint only runs in startGame.
     */
    private static String startOutput;

    /**
     * Fresh for each test; joinAs gives it to the client, and the settings file is expected under
     * its config folder.
     */
    @TempDir
    Path gameDir;
    private CommandDispatcher<FabricClientCommandSource> dispatcher;

    @BeforeAll
    static void startGame(@TempDir Path dir) throws Exception {
        // Redirected before Main.start so that the entrypoint's start message lands in the buffer.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        // Uses a temp folder of its own, separate from gameDir, with "Steve" as the local player
        // and no other players.
        Main.start(new String[] {dir.toString(), "Steve"});
        startOutput = output();
    }

    @BeforeEach
    void joinWorld() {
        // Set again here because leaveWorld restored the console after the last test.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        // "Alex" is the only other player, so %rplayername% has one possible value.
        dispatcher = joinAs(List.of("Alex"));
    }

    @AfterEach
    void leaveWorld() {
        // Sending is turned off, pending tasks run out and the settings are cleared, so no test
        // inherits another test's chain or values.
        chat("/automsg off");
        // The default range tops out at 300 seconds, which is 6000 ticks, so 6001 ticks outlast
        // any send that is still pending.
        ticks(6001); // every pending task runs out
        chat("/automsg clear");
        System.setOut(console);
    }

    /**
     * The new client replaces the single instance that method_1551 returns, and Main.join fires
     * the registration callbacks again into a new dispatcher.
     */
    private CommandDispatcher<FabricClientCommandSource> joinAs(List<String> otherPlayers) {
        new class_310(gameDir.toFile(), "Steve", otherPlayers);
        return Main.join();
    }

    private static String output() {
        String text = out.toString(StandardCharsets.UTF_8);
        out.reset();
        return text;
    }

    /**
     * Drains any earlier output first, so the result holds only what this line printed.
     */
    private String chat(String line) {
        output();
        Main.chat(dispatcher, line);
        return output();
    }

    private static String ticks(int count) {
        output();
        for (int i = 0; i < count; i++) {
            class_310.method_1551().tick();
        }
        return output();
    }

    @Test
    void startRunsTheEntrypointAndTheJoinBuildsTheCommand() {
        assertTrue(startOutput.contains("AutoMsgMod 已成功初始化！"), startOutput);
        assertEquals("当前发送的消息为: AutoMsg Default Message\n", chat("/automsg set message"));
    }

    @Test
    void onSendsAtEveryIntervalUntilOff() {
        // 1 second is 20 ticks: nothing is printed in ticks 1–19, the first send comes at tick 20,
        // and the next comes 20 ticks later.
        chat("/automsg set time 1");
        assertEquals("自动消息发送已开启！\n", chat("/automsg on"));
        assertEquals("自动消息发送已经在运行中。\n", chat("/automsg on"));
        assertEquals("", ticks(19));
        assertEquals("<Steve> AutoMsg Default Message\n", ticks(1));
        assertEquals("<Steve> AutoMsg Default Message\n", ticks(20));
        assertEquals("自动消息发送已关闭。\n", chat("/automsg off"));
        assertEquals("", ticks(40));

        chat("/automsg on");
        ticks(10);
        chat("/automsg off");
        chat("/automsg on"); // before the pending send fires: still one chain
        // Ticks 11–20 after the first on stay silent, and ticks 21–40 bring exactly one message.
        assertEquals("", ticks(10));
        assertEquals("<Steve> AutoMsg Default Message\n", ticks(20));
    }

    @Test
    void variablesAreExpandedAtEverySend() {
        chat("/automsg set time 1");
        // Eight %r% in a row, each expected to give a single letter or digit, as the regex below
        // requires.
        chat("/automsg set message %r%%r%%r%%r%%r%%r%%r%%r% %rn% %rl% %time% %date% %playername% %rplayername%");
        chat("/automsg on");
        String sent = ticks(20);
        assertTrue(sent.matches("<Steve> [A-Za-z0-9]{8} \\d{1,2} [A-Za-z] \\d\\d:\\d\\d:\\d\\d \\d{4}/\\d\\d/\\d\\d Steve Alex\n"), sent);
        // "<Steve> " is 8 characters long, so characters 8 to 15 are the eight %r% draws.
        assertTrue(sent.substring(8, 16).chars().distinct().count() > 1, "each %r% draws its own value: " + sent);

        // The dispatcher is not replaced, but the ticks now run on the new client, which has no
        // other players, so %rplayername% falls back to 无在线玩家.
        joinAs(List.of());
        assertTrue(ticks(20).endsWith(" Steve 无在线玩家\n"));
    }

    @Test
    void autoLeftClickSwingsTheMainHandAfterEachMessage() {
        assertEquals("自动左键点击当前设置为: false\n", chat("/automsg set autoleftclick"));
        assertTrue(chat("/automsg set autoleftclick yes").startsWith("Invalid boolean"));
        assertEquals("自动左键点击已设置为: true\n", chat("/automsg set autoleftclick true"));
        chat("/automsg set time 1");
        chat("/automsg on");
        // The message is due at tick 20; the 21st tick is also stepped, and the swing is printed
        // after the message.
        assertEquals("<Steve> AutoMsg Default Message\n* Steve swings field_5808\n", ticks(21));
    }

    @Test
    void followUpCommandIsSentAfterTheDelay() {
        assertEquals("当前发送消息时执行的指令为: 无\n", chat("/automsg set commandwith"));
        chat("/automsg set commandwith say %playername%");
        assertEquals("指令执行延迟已设置为固定值: 1 秒\n", chat("/automsg set commanddelay 1"));
        assertEquals("当前指令执行延迟为: 1 - 1 秒\n", chat("/automsg set commanddelay"));
        chat("/automsg set time 5");
        chat("/automsg on");
        // The 5-second interval is 100 ticks. The 1-second command delay is 20 more ticks, and the
        // command appears one tick after that, because tasks handed to class_310.execute run at
        // the start of the next tick.
        assertEquals("<Steve> AutoMsg Default Message\n", ticks(100));
        assertEquals("", ticks(20));
        assertEquals("<Steve> /say Steve\n", ticks(1)); // handed to the client thread

        chat("/automsg set commanddelay 0 2");
        assertEquals("当前指令执行延迟为: 0 - 2 秒\n", chat("/automsg set commanddelay"));
    }

    @Test
    void timeSetsARangeOrAFixedInterval() {
        // The lower bound of 1 comes from the integer argument, so the mod never sees 0.
        assertTrue(chat("/automsg set time 0").startsWith("Integer must not be less than 1"));
        assertEquals("随机发送时间已设置为 2 到 3 秒。\n", chat("/automsg set time 2 3"));
        assertEquals("当前随机发送时间为: 2 到 3 秒。\n", chat("/automsg set time"));
        chat("/automsg on");
        // 2–3 seconds is 40–60 ticks: ticks 1–39 are silent, and the send falls within ticks
        // 40–60.
        assertEquals("", ticks(39));
        assertEquals("<Steve> AutoMsg Default Message\n", ticks(21));
        assertEquals("随机发送时间已设置为固定值: 4 秒。\n", chat("/automsg set time 4"));
        assertEquals("当前随机发送时间为: 4 到 4 秒。\n", chat("/automsg set time"));
    }

    @Test
    void messageTakesTheRestOfTheLine() {
        // The message argument takes the rest of the line, so the double space survives.
        assertEquals("发送消息已设置为: hello  world\n", chat("/automsg set message hello  world"));
        chat("/automsg set time 1");
        chat("/automsg on");
        assertEquals("<Steve> hello  world\n", ticks(20));
    }

    @Test
    void clearRestoresOneSettingOrAll() {
        chat("/automsg set message x");
        chat("/automsg set time 5");
        chat("/automsg set autoleftclick true");
        chat("/automsg set commandwith c");
        chat("/automsg set commanddelay 7");
        assertEquals("设置 TIME 已恢复为默认值。\n", chat("/automsg clear TIME"));
        assertEquals("当前随机发送时间为: 60 到 300 秒。\n", chat("/automsg set time"));
        assertEquals("当前发送的消息为: x\n", chat("/automsg set message"));
        assertEquals("所有设置已恢复为默认值。\n", chat("/automsg clear"));
        assertEquals("当前发送的消息为: AutoMsg Default Message\n", chat("/automsg set message"));
        assertEquals("自动左键点击当前设置为: false\n", chat("/automsg set autoleftclick"));
        assertEquals("当前发送消息时执行的指令为: 无\n", chat("/automsg set commandwith"));
        assertEquals("当前指令执行延迟为: 3 - 3 秒\n", chat("/automsg set commanddelay"));
        // The trailing tab asks for suggestions for the empty last word after "clear", which lists
        // every key in registration order.
        assertEquals("[message, autoleftclick, commandwith, commanddelay, time]\n", chat("/automsg clear \t"));
    }

    @Test
    void helpPrintsTheHelpLines() {
        String help = chat("/automsg help");
        assertTrue(help.startsWith("§6=== AutoMsg Mod 帮助 ===\n"), help);
        assertEquals(19, help.lines().count());
    }

    @Test
    void settingsAreSavedAndReadBackAtTheNextJoin() throws IOException {
        chat("/automsg set message saved");
        chat("/automsg set commandwith say hi");
        Properties saved = new Properties();
        // commandwith is saved under the key "command", not "commandwith".
        try (Reader file = Files.newBufferedReader(gameDir.resolve("config/automsgmod.properties"))) {
            saved.load(file);
        }
        assertEquals("saved", saved.getProperty("message"));
        assertEquals("say hi", saved.getProperty("command"));

        // Overwrites the saved file; the assertions below show that the next join reads it back.
        writeConfig("message=from file\nminTime=7\nmaxTime=9\n");
        dispatcher = joinAs(List.of());
        assertEquals("当前发送的消息为: from file\n", chat("/automsg set message"));
        assertEquals("当前随机发送时间为: 7 到 9 秒。\n", chat("/automsg set time"));
    }

    @Test
    void aMalformedNumberInTheSettingsFileKeepsTheCommand() throws IOException {
        // minTime cannot be parsed, yet the join still builds the command and keeps the message
        // from the file.
        writeConfig("message=kept\nminTime=abc\n");
        dispatcher = joinAs(List.of());
        assertEquals("当前发送的消息为: kept\n", chat("/automsg set message"));
        assertTrue(chat("/automsg set time").startsWith("当前随机发送时间为:"));
    }

    private void writeConfig(String text) throws IOException {
        // A fresh gameDir may have no config folder yet.
        Files.createDirectories(gameDir.resolve("config"));
        try (Writer file = Files.newBufferedWriter(gameDir.resolve("config/automsgmod.properties"))) {
            file.write(text);
        }
    }

    @Test
    void aTaskScheduledFromARunningTaskRunsWhenItsDelayRunsOut() {
        List<String> ran = new ArrayList<>();
        // Both delays are 2 ticks. The outer task runs on tick 2, and the inner one, scheduled
        // while the outer one runs, waits its own 2 ticks and runs on tick 4, not on tick 2.
        AutoMsgTaskManager.scheduleTask(2, () -> {
            ran.add("outer");
            AutoMsgTaskManager.scheduleTask(2, () -> ran.add("inner"));
        });
        ticks(1);
        assertEquals(List.of(), ran);
        ticks(1);
        assertEquals(List.of("outer"), ran);
        ticks(1);
        assertEquals(List.of("outer"), ran);
        ticks(1);
        assertEquals(List.of("outer", "inner"), ran);
    }
}
