/*
 * Runs tasks on a fixed number of worker threads that take work from a bounded deque. Callers
 * write into the deque directly, so urgent tasks can go to the front and queued ones can be
 * withdrawn or moved forward.
 */
package com.dorrator.android;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class NativePhotoQueue {
    private final LinkedBlockingDeque<Runnable> queue;
    private final ThreadPoolExecutor workers;

    NativePhotoQueue(int workerCount, int backlogCapacity) {
        queue = new LinkedBlockingDeque<>(backlogCapacity);
        workers = new ThreadPoolExecutor(
                workerCount, workerCount, 0, TimeUnit.MILLISECONDS, queue);
    }

    synchronized void execute(Runnable task, boolean priority) {
        if (workers.isShutdown()) {
            throw new RejectedExecutionException();
        }
        // Tasks skip the executor's execute(), which is what normally starts threads, so the core
        // workers are started here to take tasks from the deque.
        workers.prestartAllCoreThreads();
        // A full queue rejects immediately instead of blocking the caller.
        boolean accepted = priority ? queue.offerFirst(task) : queue.offerLast(task);
        if (!accepted) {
            throw new RejectedExecutionException();
        }
        // If the pool was shut down meanwhile, withdraw the task so it is not left in the deque.
        if (workers.isShutdown() && queue.remove(task)) {
            throw new RejectedExecutionException();
        }
    }

    synchronized boolean remove(Runnable task) {
        return queue.remove(task);
    }

    synchronized void promote(Runnable task) {
        // Moves a task that is still queued to the head; a task a worker has already taken is left
        // alone.
        if (queue.remove(task)) {
            queue.offerFirst(task);
        }
    }

    synchronized void clear() {
        queue.clear();
    }

    synchronized void shutdownNow() {
        workers.shutdownNow();
    }
}
