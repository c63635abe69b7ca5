package org.jalrenor.config.watch;

/**
 * Receives the events of a {@link FileWatcher}.
 */
public interface FileWatcherListener {

    /**
     * @param fileHolder the file that changed
     * @param eventType  what happened to it
     */
    void fileChanged(FileHolder fileHolder, FileEventType eventType);

    /**
     * @param fileHolder the directory that changed
     * @param eventType  what happened to it
     */
    void directoryChanged(FileHolder fileHolder, FileEventType eventType);
}
