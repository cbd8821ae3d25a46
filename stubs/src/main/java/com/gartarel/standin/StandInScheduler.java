/*
 * Stand-in for the server's scheduler, written for GartaRel's development; not the real server.
 * One main thread runs sync tasks and console lines at 20 ticks a second; async tasks run on a
 * cached pool of worker threads.
 */
package com.gartarel.standin;

import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {

    private static final long TICK_MILLIS = 50L;

    private final Thread mainThread;
    /** Work that runs on the main thread as soon as it is free, between ticks. */
    private final BlockingQueue<Runnable> immediate = new LinkedBlockingQueue<>();
    /** Sync tasks by due tick, then by scheduling order; guarded by itself. */
    private final PriorityQueue<Task> due = new PriorityQueue<>();
    private final ExecutorService workers;
    /** Repeating tasks still alive, so shutdown can end their waits. */
    private final Set<Task> timers = ConcurrentHashMap.newKeySet();
    private final AtomicInteger ids = new AtomicInteger();
    private volatile long tick;
    private volatile boolean running = true;

    StandInScheduler() {
        AtomicInteger workerCount = new AtomicInteger();
        this.workers = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "StandIn async " + workerCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        this.mainThread = new Thread(this::loop, "Server thread");
        this.mainThread.setDaemon(true);
        this.mainThread.start();
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1L);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        Task scheduled = new Task(plugin, task);
        synchronized (due) {
            scheduled.dueTick = tick + Math.max(1L, delay);
            due.add(scheduled);
        }
        return scheduled;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task scheduled = new Task(plugin, task);
        workers.execute(scheduled::run);
        return scheduled;
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        Task scheduled = new Task(plugin, task);
        timers.add(scheduled);
        workers.execute(() -> {
            long wait = Math.max(0L, delay) * TICK_MILLIS;
            try {
                // The latch opens on cancel, which ends the wait and the loop at once.
                while (!scheduled.stopped.await(wait, TimeUnit.MILLISECONDS)) {
                    scheduled.run();
                    wait = Math.max(1L, period) * TICK_MILLIS;
                }
            } catch (InterruptedException stop) {
                Thread.currentThread().interrupt();
            } finally {
                timers.remove(scheduled);
            }
        });
        return scheduled;
    }

    boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    /**
     * Runs the work on the main thread and waits until it returns; runs it in place when already
     * on the main thread or after shutdown.
     */
    void callOnMain(Runnable work) {
        if (isMainThread() || !running) {
            work.run();
            return;
        }
        FutureTask<Void> future = new FutureTask<>(work, null);
        immediate.add(future);
        try {
            future.get();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException failure) {
            if (failure.getCause() instanceof RuntimeException unchecked) {
                throw unchecked;
            }
            throw new IllegalStateException(failure.getCause());
        }
    }

    /**
     * Drops the pending sync tasks, cancels the timers, ends the main thread and gives running
     * workers five seconds before interrupting them.
     */
    void shutdown() {
        running = false;
        synchronized (due) {
            due.clear();
        }
        timers.forEach(Task::cancel);
        mainThread.interrupt();
        workers.shutdown();
        try {
            if (!isMainThread()) {
                mainThread.join(5_000L);
            }
            if (!workers.awaitTermination(5L, TimeUnit.SECONDS)) {
                workers.shutdownNow();
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            next += TimeUnit.MILLISECONDS.toNanos(TICK_MILLIS);
            // After a long stall the clock starts afresh instead of running a burst of ticks.
            if (System.nanoTime() - next > TimeUnit.SECONDS.toNanos(1)) {
                next = System.nanoTime();
            }
            try {
                for (long wait = next - System.nanoTime(); wait > 0; wait = next - System.nanoTime()) {
                    Runnable work = immediate.poll(wait, TimeUnit.NANOSECONDS);
                    if (work != null) {
                        work.run();
                    }
                }
            } catch (InterruptedException stop) {
                break;
            }
            tick++;
            while (running) {
                Task task;
                synchronized (due) {
                    if (due.isEmpty() || due.peek().dueTick > tick) {
                        break;
                    }
                    task = due.poll();
                }
                task.run();
            }
        }
        // Work handed over while stopping still runs, so no caller of callOnMain waits forever.
        for (Runnable work = immediate.poll(); work != null; work = immediate.poll()) {
            work.run();
        }
    }

    private final class Task implements BukkitTask, Comparable<Task> {
        private final Plugin plugin;
        private final Runnable body;
        private final int id = ids.incrementAndGet();
        private final CountDownLatch stopped = new CountDownLatch(1);
        private long dueTick;

        Task(Plugin plugin, Runnable body) {
            this.plugin = plugin;
            this.body = body;
        }

        void run() {
            // Tasks of a plugin that has been disabled no longer run.
            if (stopped.getCount() == 0 || !plugin.isEnabled()) {
                return;
            }
            try {
                body.run();
            } catch (Throwable failure) {
                plugin.getLogger().log(Level.WARNING,
                        "Task #" + id + " for " + plugin.getName() + " generated an exception", failure);
            }
        }

        @Override
        public void cancel() {
            stopped.countDown();
        }

        @Override
        public int compareTo(Task other) {
            return dueTick != other.dueTick ? Long.compare(dueTick, other.dueTick) : Integer.compare(id, other.id);
        }
    }
}
