package framework;

/**
 * Stand-in for the in-house framework's Task: the running task a Java caller hands to toaster
 * for its status. Toaster and FileSet only hold it; no member of it is called.
 */
public interface Task {
}
