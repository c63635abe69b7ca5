package org.jalrenor.config.watch;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.WatchKey;

/**
 * The watch service a {@link FileWatcher} polls.
 */
interface WatchServiceAdapter {

    /**
     * Watches the directory's direct entries only; a subdirectory needs its own registration.
     */
    void registerDir(Path dir) throws IOException;

    /**
     * Blocks until a key is signalled.
     */
    WatchKey take() throws InterruptedException;

    /**
     * @return the absolute path of the event's context in the key's directory, or null for an unknown key
     */
    Path resolvePath(WatchKey key, Path context);

    /**
     * @return true when the path is a registered directory
     */
    boolean isWatched(Path path);

    /**
     * Replaces the service with a fresh one, forgetting every registered directory.
     */
    void recreate() throws IOException;

    /**
     * After closing, no further key can be taken.
     */
    void close() throws IOException;
}
