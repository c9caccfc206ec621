/*
 * Stand-in for Play services' tasks.Task class: an asynchronous operation that listeners can be
 * added to.
 */
package com.google.android.gms.tasks;

/**
 * An asynchronous operation.
 *
 * @param <TResult> the result type
 */
public abstract class Task<TResult> {

    /**
     * Adds a listener that is called on the main thread once the task has succeeded.
     *
     * @param listener the listener
     * @return this task
     */
    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);
}
