/*
 * Wires the mod into the client: registers the automsg command tree each time the command
 * registration event fires, and hooks the tick-driven task scheduler once at startup.
 */
package net.zalrinex.automsg;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.zalrinex.automsg.command.AutoMsgCommand;

public class AutoMsgMod implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // 注册客户端命令
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            AutoMsgCommand.register(dispatcher);
        });

        AutoMsgTaskManager.init(); // 初始化定时任务管理器
        System.out.println("AutoMsgMod 已成功初始化！");
    }
}
