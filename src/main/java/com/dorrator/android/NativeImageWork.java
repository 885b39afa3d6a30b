package com.dorrator.android;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Runs concurrent loads of one key once. Every caller gets the same result or the same exception,
 * and the key is forgotten as soon as the work ends, so nothing is remembered past it.
 */
final class NativeImageWork<T> {
    private final ConcurrentHashMap<String, FutureTask<T>> running = new ConcurrentHashMap<>();

    /** The first caller runs work on its own thread; later callers for the key wait for it. */
    T load(String key, Callable<T> work) throws Exception {
        FutureTask<T> created = new FutureTask<>(work);
        FutureTask<T> task = running.putIfAbsent(key, created);
        if (task == null) {
            task = created;
            try {
                task.run();
            } finally {
                running.remove(key, task);
            }
        }
        try {
            return task.get();
        } catch (ExecutionException failure) {
            // call() throws only exceptions and errors, so the cause is one of the two.
            Throwable cause = failure.getCause();
            if (cause instanceof Error) throw (Error) cause;
            throw (Exception) cause;
        }
    }
}
