/*
 * Runs ValueHolder tasks one at a time on its own thread, each at or after a requested delay.
 * schedule() inserts a node into a singly linked list ordered by due time and wakes the thread.
 * run() repeatedly takes the due head through takeNext() and passes it to the TaskHandler outside
 * the lock. Every list access except dumpQueue() synchronizes on this thread object. quit() sets a
 * flag that ends both loops, after which the queue is cleared and schedule() refuses new tasks.
 */
package com.zenrilin.recorder;

public class DelayedTaskThread extends Thread {

    /**
     * An Android thread priority, applied at the start of run(), because
     * android.os.Process.setThreadPriority(int) affects only the calling thread.
     */
    private int priority;

    private TaskHandler handler;

    /**
     * Kept in ascending runAt order, except that zero-delay tasks are pushed to the front. It is
     * only touched under this object's monitor.
     */
    private TaskNode head;

    /**
     * Volatile because other threads read it through isRunning() while run() sets it around each
     * handle() call.
     */
    private volatile boolean running;

    /**
     * Volatile because run() reads it without holding the lock.
     */
    private volatile boolean quit;

    private static class TaskNode {

        ValueHolder task;

        /**
         * Absolute due time on the System.currentTimeMillis() clock.
         */
        long runAt;

        TaskNode next;
    }

    public interface TaskHandler {
        void handle(ValueHolder valueHolder);
    }

    public DelayedTaskThread(
            String str,
            int i,
            TaskHandler taskHandler) {
        super(str);
        this.priority = i;
        this.handler = taskHandler;
        this.head = null;
        this.running = false;
        this.quit = false;
    }

    /**
     * Clear the waiting list
     */
    private synchronized void clearQueue() {
        // Breaks each next link before dropping head, so no node keeps the rest of the list
        // reachable.
        TaskNode taskNode = this.head;
        while (taskNode != null) {
            TaskNode taskNode2 = taskNode.next;
            taskNode.next = null;
            taskNode = taskNode2;
        }
        this.head = null;
    }

    private void dumpQueue() {
        TaskNode taskNode = this.head;
        int i = 0;
        while (taskNode != null) {
            int i2 = i + 1;

            DeviceInfo.logDebugStub(
                    i + ", " + taskNode.task.typeCode + ", " + taskNode.task.flags
                            + ", " + taskNode.task.retries
                            + ", " + taskNode.runAt);
            i = i2;
            taskNode = taskNode.next;
        }
    }

    /**
     * Get next entry that should be run
     *
     * @return NULL if this thread should be aborted
     */
    private synchronized ValueHolder takeNext() {
        Exception th;
        ValueHolder valueHolder = null;
        // An exception from wait(), such as an interrupt, is caught, and the loop simply checks
        // the list again.
        while (!this.quit) {
            if (this.head == null) {
                try {
                    // wait() releases the monitor so schedule() can insert; its notifyAll() then
                    // wakes this call.
                    wait();
                } catch (Exception th2) {
                    th = th2;
                }
            } else {
                //chain is not empty
                long currentTimeMillis = System.currentTimeMillis();
                // Only the head is checked, since the list keeps it first to run.
                if (currentTimeMillis >= this.head.runAt) {
                    ValueHolder valueHolder2 = this.head.task;
                    this.head = this.head.next;
                    return valueHolder2;
                }
                // j is positive because the head is not yet due. For example, runAt 5000 at time
                // 4200 waits up to 800 ms, unless schedule() or quit() wakes it sooner.
                long j = this.head.runAt - currentTimeMillis;
                try {
                    wait(j);
                } catch (Exception th3) {
                    th = th3;
                }
            }
        }
        // Reached only once quit is set, so null here means the thread is stopping.
        return valueHolder;
    }

    /**
     * @return True if a task is running
     */
    public boolean isRunning() {
        return this.running;
    }

    /**
     * @return True if this thread is aborted.
     */
    public boolean isQuit() {
        return this.quit;
    }

    /**
     * Abort this thread, clear the waiting list, the running task is not affected
     */
    public synchronized void quit() {
        this.quit = true;
        notifyAll();
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(this.priority);

        while (!this.quit) {
            ValueHolder takeNext = takeNext();
            if (takeNext != null) {
                this.running = true;
                // handle() runs without the lock, so schedule(), cancel() and hasTask() on other
                // threads are not blocked while a task runs.
                this.handler.handle(takeNext);
                this.running = false;
            }
        }

        //quited
        clearQueue();
    }

    /**
     * Add to the task to the waiting list
     *
     * @param delay If delay > 0, a task will be scheduled to run after delay in milliseconds.
     * @return false if this thread is aborted
     */
    public synchronized boolean schedule(
            ValueHolder valueHolder,
            long delay) {
        boolean z = true;
        if (this.quit) {
            z = false;
        } else {
            TaskNode taskNode = new TaskNode();
            taskNode.task = valueHolder;
            taskNode.runAt = System.currentTimeMillis() + delay;
            // A zero delay always goes to the front, even ahead of overdue tasks, so two
            // zero-delay calls run in reverse order with the later one first.
            if (this.head == null || delay == 0 || taskNode.runAt < this.head.runAt) {
                taskNode.next = this.head;
                this.head = taskNode;
            } else {
                TaskNode taskNode2 = this.head;
                TaskNode taskNode3 = this.head.next;
                // Stops at the first node with a strictly larger runAt, so a task tied with
                // existing ones goes after them. For example, with times 100 and 200, a new 200
                // lands at the end.
                while (taskNode3 != null) {
                    TaskNode taskNode4 = taskNode3;
                    if (taskNode.runAt < taskNode3.runAt) {
                        break;
                    }
                    taskNode2 = taskNode4;
                    taskNode3 = taskNode4.next;
                }
                taskNode.next = taskNode3;
                taskNode2.next = taskNode;
            }
            // Wakes takeNext() so it recomputes its wait against the possibly new head.
            notifyAll();
        }
        return z;
    }

    public synchronized void cancel(int i) {
        cancel(i, null);
    }

    public synchronized void cancel(
            int typeCode,
            Object payload) {
        // Does not call notifyAll(). If takeNext() is sleeping until a removed head's time, it
        // wakes then and recomputes from the new head.
        TaskNode taskNode2 = this.head;
        TaskNode taskNode = this.head;
        while (true) {
            TaskNode taskNode3 = taskNode;
            if (taskNode3 == null) {
                break;
            }
            // Payloads are compared with ==, not equals(). A null payload argument matches any
            // payload of that typeCode, and every match is removed.
            if (taskNode3.task.typeCode == typeCode && (payload == null || taskNode3.task.payload == payload)) {
                // When the match is the head, taskNode2 moves to the new head, so consecutive
                // matches at the front are removed too.
                if (taskNode2 == taskNode3) {
                    this.head = taskNode3.next;
                    taskNode2 = this.head;
                } else {
                    taskNode2.next = taskNode3.next;
                }
            } else {
                taskNode2 = taskNode3;
            }
            taskNode = taskNode3.next;
        }
    }

    public synchronized boolean hasTask(int typeCode) {
        return hasTask(typeCode, null);
    }

    /**
     * Uses the same matching rule as cancel() and stops at the first match. The task currently in
     * handle() is no longer in the list and is not found.
     */
    public synchronized boolean hasTask(
            int typeCode,
            Object payload) {
        boolean z = false;
        TaskNode taskNode = this.head;
        while (true) {
            if (taskNode == null) {
                break;
            } else if (taskNode.task.typeCode == typeCode && (payload == null || taskNode.task.payload == payload)) {
                z = true;
                break;
            } else {
                taskNode = taskNode.next;
            }
        }
        return z;
    }
}
