/*
 * Keeps a list of observers and pushes each value to all of them in order of registration, unless
 * notifications are switched off.
 */
package com.braneno.goodfonandroid.interfaces;

import java.util.ArrayList;
import java.util.List;

public abstract class ObserverMan<T> {

    /**
     * Duplicates are allowed, so a watcher added twice is called twice per value.
     */
    private final List<Observer<T>> watchers = new ArrayList<>();
    private boolean observerEnabled = true;

    public final void addWatcher(Observer<T> watcher) {
        watchers.add(watcher);
    }

    /**
     * While disabled, values are dropped rather than queued, and re-enabling does not replay them.
     */
    public final void notifyAll(T data) {
        if (observerEnabled) computeNotify(data);
    }

    private void computeNotify(T data) {
        for (Observer<T> watcher : watchers) {
            watcher.onChange(data);
        }
    }

    public final void setObserverEnabled(boolean observerEnabled) {
        this.observerEnabled = observerEnabled;
    }

}
