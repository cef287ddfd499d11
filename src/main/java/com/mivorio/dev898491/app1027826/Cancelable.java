package com.mivorio.dev898491.app1027826;

/** Lets a long load or save be stopped from another thread. */
public interface Cancelable {
    void cancel();

    boolean isCancelled();
}
