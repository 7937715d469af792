/*
 * Builds the client-side automsg command tree and runs the repeating send loop it controls.
 * Settings live in static fields that are read from a properties file when register runs and
 * written back after every change made by set or clear. Turning the loop on schedules a task on
 * the tick scheduler. When it fires, it expands placeholders in the message, passes the result to
 * method_45729, optionally queues a click and a delayed follow-up command, then schedules its own
 * next run at a fresh random delay. The on flag and a chain counter decide whether a pending run
 * still belongs to the active loop.
 */
package net.zalrinex.automsg.command;

import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.argument;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommandManager.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_1268;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.zalrinex.automsg.AutoMsgTaskManager;

public class AutoMsgCommand {

    /**
     * Never written to or read from the config file, so the loop is off after the class loads
     * until on is given.
     */
    private static boolean isOn = false;
    /**
     * Only ever incremented, by off, so two on commands separated by an off never share a value.
     */
    private static int chainId = 0;
    /**
     * Inclusive bounds in seconds for the gap between sends; set time accepts any values of at
     * least 1, and whenever max is not above min the gap is exactly min.
     */
    private static int minTime = 60;
    private static int maxTime = 300;
    /**
     * Also the value restored by clear and used when the file lacks the key.
     */
    private static String message = "AutoMsg Default Message";
    private static boolean autoLeftClick = false;
    /**
     * An empty string means no follow-up command is scheduled after a send.
     */
    private static String command = "";
    /**
     * Inclusive bounds in seconds from a send to its follow-up command; unlike the send gap, 0 is
     * accepted, which runs the command on the first tick after it is queued.
     */
    private static int commandDelayMin = 3;
    private static int commandDelayMax = 3;
    /**
     * One generator shared by both delay pickers and every random placeholder.
     */
    private static final Random random = new Random();

    // 配置文件路径
    private static final String CONFIG_FILE = "config/automsgmod.properties";

    /**
     * Loads stored settings into the static fields first, then registers automsg with on, off,
     * set, clear and help branches. Each set subcommand given no argument only reports its current
     * value, and every executed branch returns 1.
     */
    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        loadConfig(); // 加载配置

        dispatcher.register(
                literal("automsg")
                        .then(literal("on").executes(context -> {
                            // A second on while running is refused, so this path cannot start a
                            // duplicate loop.
                            if (!isOn) {
                                isOn = true;
                                startAutoMessage();
                                context.getSource().sendFeedback(class_2561.method_43470("自动消息发送已开启！"));
                            } else {
                                context.getSource().sendFeedback(class_2561.method_43470("自动消息发送已经在运行中。"));
                            }
                            return 1;
                        }))
                        .then(literal("off").executes(context -> {
                            // Nothing is cancelled here. The pending task belongs to an older chain
                            // when it fires, even after a new "on", and stops rescheduling.
                            isOn = false;
                            chainId++;
                            context.getSource().sendFeedback(class_2561.method_43470("自动消息发送已关闭。"));
                            return 1;
                        }))
                        .then(literal("set")
                                .then(literal("time")
                                        .then(argument("min", IntegerArgumentType.integer(1))
                                                .then(argument("max", IntegerArgumentType.integer(1)).executes(context -> {
                                                    // If min is above max, getRandomDelay uses min
                                                    // alone. A running loop picks up the new bounds the
                                                    // next time it schedules, because the wait already
                                                    // pending keeps its old delay.
                                                    minTime = IntegerArgumentType.getInteger(context, "min");
                                                    maxTime = IntegerArgumentType.getInteger(context, "max");
                                                    saveConfig(); // 保存配置
                                                    context.getSource().sendFeedback(class_2561.method_43470("随机发送时间已设置为 " + minTime + " 到 " + maxTime + " 秒。"));
                                                    return 1;
                                                }))
                                                .executes(context -> {
                                                    minTime = IntegerArgumentType.getInteger(context, "min");
                                                    maxTime = minTime; // 设置为固定值
                                                    saveConfig(); // 保存配置
                                                    context.getSource().sendFeedback(class_2561.method_43470("随机发送时间已设置为固定值: " + minTime + " 秒。"));
                                                    return 1;
                                                }))
                                        .executes(context -> {
                                            context.getSource().sendFeedback(class_2561.method_43470("当前随机发送时间为: " + minTime + " 到 " + maxTime + " 秒。"));
                                            return 1;
                                        }))
                                .then(literal("message")
                                        .then(argument("message", StringArgumentType.greedyString())
                                                .executes(context -> {
                                                    // greedyString takes everything to the end of the
                                                    // input, spaces included, and placeholders are
                                                    // stored unexpanded until each send.
                                                    AutoMsgCommand.message = StringArgumentType.getString(context, "message");
                                                    saveConfig(); // 保存配置
                                                    context.getSource().sendFeedback(class_2561.method_43470("发送消息已设置为: " + AutoMsgCommand.message));
                                                    return 1;
                                                }))
                                        .executes(context -> {
                                            context.getSource().sendFeedback(class_2561.method_43470("当前发送的消息为: " + message));
                                            return 1;
                                        }))
                                .then(literal("autoleftclick")
                                        .then(argument("value", BoolArgumentType.bool())
                                                .executes(context -> {
                                                    // Read at each send, so the change applies from the
                                                    // next send on.
                                                    autoLeftClick = BoolArgumentType.getBool(context, "value");
                                                    saveConfig(); // 保存配置
                                                    context.getSource().sendFeedback(class_2561.method_43470("自动左键点击已设置为: " + autoLeftClick));
                                                    return 1;
                                                }))
                                        .executes(context -> {
                                            context.getSource().sendFeedback(class_2561.method_43470("自动左键点击当前设置为: " + autoLeftClick));
                                            return 1;
                                                }))
                                .then(literal("commandwith")
                                        .then(argument("command", StringArgumentType.greedyString())
                                                .executes(context -> {
                                                    // Placeholders in the command are expanded only when
                                                    // the follow-up runs, not here.
                                                    command = StringArgumentType.getString(context, "command");
                                                    saveConfig(); // 保存配置
                                                    context.getSource().sendFeedback(class_2561.method_43470("发送消息时将执行指令: " + command));
                                                    return 1;
                                                }))
                                        .executes(context -> {
                                            context.getSource().sendFeedback(class_2561.method_43470("当前发送消息时执行的指令为: " + (command.isEmpty() ? "无" : command)));
                                            return 1;
                                        }))
                                .then(literal("commanddelay")
                                        .then(argument("min", IntegerArgumentType.integer(0))
                                                .then(argument("max", IntegerArgumentType.integer(0))
                                                        .executes(context -> {
                                                            // Same rule as the send gap: when max is not above
                                                            // min, scheduleCommandExecution uses min alone.
                                                            commandDelayMin = IntegerArgumentType.getInteger(context, "min");
                                                            commandDelayMax = IntegerArgumentType.getInteger(context, "max");
                                                            saveConfig(); // 保存配置
                                                            context.getSource().sendFeedback(class_2561.method_43470("指令执行延迟已设置为范围: " + commandDelayMin + " - " + commandDelayMax + " 秒"));
                                                            return 1;
                                                        }))
                                                .executes(context -> {
                                                    commandDelayMin = IntegerArgumentType.getInteger(context, "min");
                                                    commandDelayMax = commandDelayMin;
                                                    saveConfig(); // 保存配置
                                                    context.getSource().sendFeedback(class_2561.method_43470("指令执行延迟已设置为固定值: " + commandDelayMin + " 秒"));
                                                    return 1;
                                                }))
                                        .executes(context -> {
                                            context.getSource().sendFeedback(class_2561.method_43470("当前指令执行延迟为: " + commandDelayMin + " - " + commandDelayMax + " 秒"));
                                            return 1;
                                        }))

                        )
                        .then(literal("clear")
                                .executes(context -> {
                                    // Resets every saved setting but leaves isOn and chainId
                                    // untouched, so a running loop continues with the defaults.
                                    resetAllSettings();
                                    context.getSource().sendFeedback(class_2561.method_43470("所有设置已恢复为默认值。"));
                                    return 1;
                                })
                                .then(argument("setting", StringArgumentType.word())
                                        .suggests((context, builder) -> {
                                            builder.suggest("message");
                                            builder.suggest("autoleftclick");
                                            builder.suggest("commandwith");
                                            builder.suggest("commanddelay");
                                            builder.suggest("time");
                                            return builder.buildFuture();
                                        })
                                        .executes(context -> {
                                            String setting = StringArgumentType.getString(context, "setting");
                                            // An unrecognised name changes nothing, yet the file
                                            // is rewritten and the same confirmation is shown.
                                            resetSetting(setting);
                                            context.getSource().sendFeedback(class_2561.method_43470("设置 " + setting + " 已恢复为默认值。"));
                                            return 1;
                                        })))
                        .then(literal("help").executes(context -> {
                            FabricClientCommandSource source = context.getSource();
                            for (String msg : getHelpMessages()) {
                                source.sendFeedback(class_2561.method_43470(msg));
                            }
                            return 1;
                        }))
        );
    }

    /**
     * The chain keeps itself alive by scheduling the next send from inside the task. isOn is
     * checked both when scheduling and when firing, and a task fires only for the chain it was
     * scheduled in.
     */
    private static void startAutoMessage() {
        if (isOn) {
            // Seconds times 20 gives ticks: with the default 60 to 300 seconds, the wait is 1200
            // to 6000 ticks.
            int delayTicks = getRandomDelay() * 20; // 将秒转换为游戏 tick（1秒 = 20 tick）
            int chain = chainId;
            // The next run is scheduled from inside the task after the send, so each gap is
            // measured from one send to the next and a chain never has more than one run pending.
            AutoMsgTaskManager.scheduleTask(delayTicks, () -> {
                if (isOn && chain == chainId) {
                    // 发送消息和执行指令
                    sendChatMessage(message);
                    // 递归调用，继续发送下一条消息
                    startAutoMessage();
                }
            });
        }
    }

    private static void sendChatMessage(String msg) {
        class_310 client = class_310.method_1551();
        // Placeholders are expanded before the null checks, so random values are drawn even when
        // nothing ends up sent.
        String finalMessage = replaceVariables(msg, client);
        // If field_1724 or its field_3944 is null, the send, click and follow-up command are all
        // skipped, yet startAutoMessage still schedules the next attempt.
        if (client.field_1724 != null && client.field_1724.field_3944 != null) {
            client.field_1724.field_3944.method_45729(finalMessage);

            // The click and the follow-up command only happen after a message was handed to
            // method_45729.
            if (autoLeftClick) {
                clickLeftMouseButton();
            }
            if (!command.isEmpty()) {
                scheduleCommandExecution();
            }
        }
    }

    private static void clickLeftMouseButton() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null && client.field_1761 != null) {
            // The call is queued through client.execute rather than made inline, and is queued
            // only when field_1724 and field_1761 were both non-null at check time.
            client.execute(() -> client.field_1724.method_6104(class_1268.field_5808));
        }
    }

    private static void scheduleCommandExecution() {
        // Example: min 2, max 5 draws nextInt(4), 0 to 3, giving 2 to 5 seconds and 40 to 100
        // ticks; equal bounds, or max below min, give min exactly.
        int delaySeconds = commandDelayMax > commandDelayMin ?
                commandDelayMin + random.nextInt(commandDelayMax - commandDelayMin + 1) : commandDelayMin;
        int delayTicks = delaySeconds * 20; // 将秒转换为游戏 tick

        // This task checks neither isOn nor chainId, so a follow-up scheduled before off still
        // runs after it.
        AutoMsgTaskManager.scheduleTask(delayTicks, () -> {
            // 执行指令
            executeCommand();
        });
    }

    private static void executeCommand() {
        class_310 client = class_310.method_1551();
        // command is read again when the task fires, so a change or clear made after scheduling
        // wins, and an emptied command is skipped.
        if (client.field_1724 != null && client.field_1724.field_3944 != null && !command.isEmpty()) {
            String finalCommand = replaceVariables(command, client);
            // The expanded text is computed now, and the method_45730 call is queued through
            // client.execute.
            client.execute(() -> client.field_1724.field_3944.method_45730(finalCommand));
        }
    }

    private static int getRandomDelay() {
        // Adding 1 to the span makes max reachable: min 60, max 300 draws nextInt(241), 0 to 240,
        // so the result is 60 to 300 seconds.
        return maxTime > minTime ? minTime + random.nextInt(maxTime - minTime + 1) : minTime;
    }

    private static String replaceVariables(String msg, class_310 client) {
        // Each pass works on the previous pass's output, so text inserted earlier, such as a
        // random player name, is scanned by later passes, while the result of %playername%,
        // replaced last, is not.
        msg = replaceVariable(msg, "%r%", AutoMsgCommand::getRandomChar);
        msg = replaceVariable(msg, "%rn%", AutoMsgCommand::getRandomNumber);
        msg = replaceVariable(msg, "%rl%", AutoMsgCommand::getRandomLetter);
        msg = replaceVariable(msg, "%rplayername%", () -> getRandomPlayerName(client));
        // Time and date use a plain replace with one formatted value, so every occurrence in a
        // message gets the same text, unlike the random placeholders.
        msg = msg.replace("%time%", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        msg = msg.replace("%date%", LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));
        msg = msg.replace("%playername%", getPlayerName(client));
        return msg;
    }

    private static String replaceVariable(String msg, String variable, Supplier<String> supplier) {
        // Quoting makes the placeholder match literally, and quoteReplacement stops a $ or
        // backslash in a generated value from being read as a group reference.
        Pattern pattern = Pattern.compile(Pattern.quote(variable));
        Matcher matcher = pattern.matcher(msg);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // The supplier runs once per match, so "%r%%r%" becomes two independent characters
            // such as "a7", and a message without the placeholder never calls it.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(supplier.get()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static String getRandomChar() {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        // Picks one of the 62 letters and digits in the string, each with equal chance.
        return String.valueOf(chars.charAt(random.nextInt(chars.length())));
    }

    private static String getRandomNumber() {
        // Returns 0 to 99 inclusive, as one or two digits without padding.
        return String.valueOf(random.nextInt(100));
    }

    private static String getRandomLetter() {
        String letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        return String.valueOf(letters.charAt(random.nextInt(letters.length())));
    }

    private static String getPlayerName(class_310 client) {
        if (client.field_1724 != null) {
            return client.field_1724.method_5477().getString();
        }
        return "Unknown";
    }

    private static String getRandomPlayerName(class_310 client) {
        if (client.field_1687 != null) {
            // Takes names from method_18456 on field_1687 and excludes the entry equal to
            // field_1724, so that entry is never picked.
            List<String> playerNames = client.field_1687.method_18456().stream()
                    .filter(player -> !player.equals(client.field_1724))
                    .map(player -> player.method_5477().getString())
                    .collect(Collectors.toList());
            if (!playerNames.isEmpty()) {
                return playerNames.get(random.nextInt(playerNames.size()));
            }
        }
        // Returned when field_1687 is null or no other entry is left.
        return "无在线玩家";
    }

    /**
     * Leading § codes are formatting codes for each line, and the empty string adds a blank line
     * between the command list and the closing lines.
     */
    private static List<String> getHelpMessages() {
        List<String> messages = new ArrayList<>();
        messages.add("§6=== AutoMsg Mod 帮助 ===");
        messages.add("§e/automsg on§r - 开启自动消息发送。");
        messages.add("§e/automsg off§r - 关闭自动消息发送。");
        messages.add("§e/automsg set time <min> [max]§r - 设置随机发送时间（秒）。");
        messages.add("§e/automsg set message <message>§r - 设置发送的消息，支持以下变量：");
        messages.add("  §b%r%§r - 随机字符（字母和数字）。");
        messages.add("  §b%rn%§r - 随机数字（0-99）。");
        messages.add("  §b%rl%§r - 随机字母。");
        messages.add("  §b%time%§r - 当前时间（HH:mm:ss）。");
        messages.add("  §b%date%§r - 当前日期（yyyy/MM/dd）。");
        messages.add("  §b%playername%§r - 你的玩家名称。");
        messages.add("  §b%rplayername%§r - 随机一名在线玩家的名称。");
        messages.add("§e/automsg set autoleftclick [true/false]§r - 发送消息时是否自动左键点击。");
        messages.add("§e/automsg set commandwith <command>§r - 发送消息时执行的指令。");
        messages.add("§e/automsg set commanddelay <min> [max]§r - 指令执行延迟时间（秒）。");
        messages.add("§e/automsg clear [设置项]§r - 恢复设置为默认值。");
        messages.add("");
        messages.add("我们的主页: https://examplestudio.example/");
        messages.add("Copyright (C) 2025 examplestudio All Rights Reserved.");
        return messages;
    }

    /**
     * Restores the same defaults as the field initializers and loadConfig's fallbacks, then saves;
     * these three places must stay in step.
     */
    private static void resetAllSettings() {
        message = "AutoMsg Default Message";
        autoLeftClick = false;
        commandDelayMin = 3;
        commandDelayMax = 3;
        command = "";
        minTime = 60;
        maxTime = 300;
        saveConfig(); // 保存配置
    }

    private static void resetSetting(String setting) {
        // Matching ignores case, so TIME resets the time bounds too.
        switch (setting.toLowerCase()) {
            case "message" -> message = "AutoMsg Default Message";
            case "autoleftclick" -> autoLeftClick = false;
            case "commandwith" -> command = "";
            case "commanddelay" -> {
                commandDelayMin = 3;
                commandDelayMax = 3;
            }
            case "time" -> {
                minTime = 60;
                maxTime = 300;
            }
        }
        saveConfig(); // 保存配置
    }

    // 保存配置到文件
    private static void saveConfig() {
        try {
            Properties properties = new Properties();
            // These keys must stay identical to those read in loadConfig, case included, or saved
            // values are replaced by defaults on the next load.
            properties.setProperty("message", message);
            properties.setProperty("autoleftclick", Boolean.toString(autoLeftClick));
            properties.setProperty("command", command);
            properties.setProperty("commandDelayMin", Integer.toString(commandDelayMin));
            properties.setProperty("commandDelayMax", Integer.toString(commandDelayMax));
            properties.setProperty("minTime", Integer.toString(minTime));
            properties.setProperty("maxTime", Integer.toString(maxTime));

            // The file sits under the absolute path of field_1697; the folder is created if
            // absent, and any existing file is overwritten as a whole.
            Path configPath = Paths.get(class_310.method_1551().field_1697.getAbsolutePath(), CONFIG_FILE);
            Files.createDirectories(configPath.getParent());

            try (OutputStream os = Files.newOutputStream(configPath)) {
                properties.store(os, "AutoMsgMod Configuration");
            }
        } catch (IOException e) {
            // On failure the in-memory values still apply for this session; only the file is out
            // of date.
            e.printStackTrace();
        }
    }

    // 加载配置
    private static void loadConfig() {
        try {
            Path configPath = Paths.get(class_310.method_1551().field_1697.getAbsolutePath(), CONFIG_FILE);
            // With no file, the field initializers' values stay in place.
            if (Files.exists(configPath)) {
                Properties properties = new Properties();

                try (InputStream is = Files.newInputStream(configPath)) {
                    properties.load(is);
                }

                // A missing key falls back to the same default as the field initializer.
                message = properties.getProperty("message", "AutoMsg Default Message");
                autoLeftClick = Boolean.parseBoolean(properties.getProperty("autoleftclick", "false"));
                command = properties.getProperty("command", "");
                // Fields are assigned in order, so a NumberFormatException on one number leaves
                // the fields above it loaded and the rest at their current values.
                commandDelayMin = Integer.parseInt(properties.getProperty("commandDelayMin", "3"));
                commandDelayMax = Integer.parseInt(properties.getProperty("commandDelayMax", "3"));
                minTime = Integer.parseInt(properties.getProperty("minTime", "60"));
                maxTime = Integer.parseInt(properties.getProperty("maxTime", "300"));
            }
        } catch (IOException | NumberFormatException e) {
            // Errors are only printed; register goes on to build the command tree either way.
            e.printStackTrace();
        }
    }
}
