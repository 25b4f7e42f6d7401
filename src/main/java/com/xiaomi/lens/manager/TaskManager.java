/*
 * Static shortcuts that hand a Runnable to the shared RunnablePool, either as a task or into its
 * pool.
 */
package com.xiaomi.lens.manager;

public class TaskManager {

    public static void startRunnable(Runnable runnable){
        RunnablePool.getInstance().addTask(runnable);
    }

    public static void startRunnableInPool(Runnable runnable){
        RunnablePool.getInstance().addTaskIntoPool(runnable);
    }
}
