package com.mivorio.dev898491.app1027826;

/** A Cancelable that is a flag, set once. */
public final class CancelFlag implements Cancelable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }
}
