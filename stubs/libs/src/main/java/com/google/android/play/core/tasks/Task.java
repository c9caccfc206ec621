/*
 * Stand-in for Play Core's tasks.Task class: an asynchronous operation that listeners can be added
 * to.
 */
package com.google.android.play.core.tasks;

/**
 * An asynchronous operation.
 *
 * @param <ResultT> the result type
 */
public abstract class Task<ResultT> {

    /**
     * Adds a listener that is called on the main thread once the task has succeeded.
     *
     * @param listener the listener
     * @return this task
     */
    public abstract Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener);

    /**
     * Adds a listener that is called on the main thread once the task has failed.
     *
     * @param listener the listener
     * @return this task
     */
    public abstract Task<ResultT> addOnFailureListener(OnFailureListener listener);
}
