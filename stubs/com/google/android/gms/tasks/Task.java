/*
 * Stand-in for Google Play services Tasks (not served by Maven Central): a finished task and the
 * listeners that hear of it.
 */
package com.google.android.gms.tasks;

public final class Task<TResult> {
    private final Exception exception;

    private Task(Exception exception) {
        this.exception = exception;
    }

    public static <T> Task<T> failed(Exception exception) {
        return new Task<>(exception);
    }

    public Exception getException() {
        return exception;
    }

    /** The task is already over, so the listener hears of it at once. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
