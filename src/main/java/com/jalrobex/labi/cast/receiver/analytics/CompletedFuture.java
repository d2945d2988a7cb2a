package com.jalrobex.labi.cast.receiver.analytics;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** A flush with nothing to send: already done, never cancelled, no result. */
public final class CompletedFuture implements Future<Object> {
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public Object get() {
        return null;
    }

    @Override
    public Object get(long timeout, TimeUnit unit) {
        return null;
    }
}
