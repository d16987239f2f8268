package de.elradex.knubbi;

/**
 * 
 * Callback for results of asynchronous tasks
 * 
 */
public interface KnubbiTaskListener {
    /**
     * Receives each result a task reports, along with two flags set by the task.
     */
    void notifyFromTask(KnubbiAsyncErg obj, boolean replace, boolean finish);
}
