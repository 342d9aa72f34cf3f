package com.braneno.goodfonandroid.utils;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Unbounded work queue that hands out the newest task first. A task equal to one already queued
 * replaces it at the top, so the latest request for the same image runs next.
 */
public final class LifoPopuppingBlockingSetStack extends LinkedBlockingDeque<Runnable> {

    private static final long serialVersionUID = 1L;

    @Override
    public synchronized boolean offer(final Runnable task) {
        removeFirstOccurrence(task);
        return offerFirst(task);
    }

    @Override
    public boolean add(final Runnable task) {
        return offer(task);
    }

    @Override
    public void put(final Runnable task) {
        offer(task);
    }
}
