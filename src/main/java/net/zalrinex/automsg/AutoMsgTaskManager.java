/*
 * Runs deferred callbacks after a given number of client ticks, driven by a listener at the start
 * of each client tick. New tasks wait in a staging list and join the active list only at the start
 * of the next tick, so a task that schedules another while it runs never touches the list being
 * iterated.
 */
package net.zalrinex.automsg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class AutoMsgTaskManager {
    private static final List<ScheduledTask> tasks = new ArrayList<>();
    private static final List<ScheduledTask> tasksToAdd = new ArrayList<>();
    private static final List<ScheduledTask> tasksToRemove = new ArrayList<>();

    //添加计划任务（以 tick 为单位）
    public static void scheduleTask(int delayTicks, Runnable task) {
        tasksToAdd.add(new ScheduledTask(delayTicks, task));
    }

    //初始化，注册客户端 Tick 事件
    public static void init() {
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            // 添加待添加的任务
            if (!tasksToAdd.isEmpty()) {
                tasks.addAll(tasksToAdd);
                tasksToAdd.clear();
            }

            // 更新任务列表
            Iterator<ScheduledTask> iterator = tasks.iterator();
            while (iterator.hasNext()) {
                ScheduledTask scheduledTask = iterator.next();
                scheduledTask.delayTicks--;
                // A delay of 0 or 1 fires on the tick the task joins; a delay of 20 fires on the
                // 20th tick, counting the joining tick.
                if (scheduledTask.delayTicks <= 0) {
                    scheduledTask.task.run();
                    tasksToRemove.add(scheduledTask);
                }
            }

            // 移除待移除的任务
            if (!tasksToRemove.isEmpty()) {
                // Finished tasks are collected during the loop and removed only after it, not in
                // the middle of iteration.
                tasks.removeAll(tasksToRemove);
                tasksToRemove.clear();
            }
        });
    }

    // 内部类，表示一个计划任务
    private static class ScheduledTask {
        int delayTicks;
        Runnable task;

        public ScheduledTask(int delayTicks, Runnable task) {
            this.delayTicks = delayTicks;
            this.task = task;
        }
    }
}
