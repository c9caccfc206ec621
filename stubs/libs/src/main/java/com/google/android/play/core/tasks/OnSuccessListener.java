/*
 * Stand-in for Play Core's tasks.OnSuccessListener interface: told the result of a task that
 * succeeded.
 */
package com.google.android.play.core.tasks;

/**
 * Listener for the result of a {@link Task} that succeeded.
 *
 * @param <ResultT> the result type
 */
public interface OnSuccessListener<ResultT> {

    /**
     * Called on the main thread with the result of the task.
     *
     * @param result the result
     */
    void onSuccess(ResultT result);
}
