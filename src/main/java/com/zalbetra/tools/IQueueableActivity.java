package com.zalbetra.tools;

/**
 * An activity that runs tasks on its UI thread and on the game's GL thread.
 */
public interface IQueueableActivity {
    void queueUITask(Runnable r);

    void queueUITask(Runnable r, long delay);

    void executeUITasks();

    /**
     * Queues r for the GL thread. Global.runGLTask goes through this.
     */
    void queue(Runnable r);
}
