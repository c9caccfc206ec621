/*
 * Stand-in for Play services' tasks.OnSuccessListener interface: told the result of a task that
 * succeeded.
 */
package com.google.android.gms.tasks;

/**
 * Listener for the result of a {@link Task} that succeeded.
 *
 * @param <TResult> the result type
 */
public interface OnSuccessListener<TResult> {

    /**
     * Called on the main thread with the result of the task.
     *
     * @param result the result
     */
    void onSuccess(TResult result);
}
