/*
 * Stand-in for Play Core's tasks.OnFailureListener interface: told the error of a task that
 * failed.
 */
package com.google.android.play.core.tasks;

/**
 * Listener for the error of a {@link Task} that failed.
 */
public interface OnFailureListener {

    /**
     * Called on the main thread with the error of the task.
     *
     * @param e the error
     */
    void onFailure(Exception e);
}
