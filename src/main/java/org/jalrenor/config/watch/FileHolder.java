/*
 * Pairs a path, made absolute once, with the time until which change events for it are ignored.
 * FileWatcher reads that time before it schedules a notification.
 */
package org.jalrenor.config.watch;

import java.io.File;
import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FileHolder {
    private final File file;

    private final Path path;

    /**
     * Epoch milliseconds. It stays zero until block is called, so a new holder is never blocked.
     */
    private long blockedUntil;

    public FileHolder(Path path) {

        this.file = path.toAbsolutePath().toFile();
        this.path = path.toAbsolutePath();
    }

    public File getFile() {
        return file;
    }

    public Path getPath() {
        return path;
    }

    public void block(long blockingTime) {
        this.blockedUntil = System.currentTimeMillis() + blockingTime;
    }

    long getBlockedUntil() {
        return blockedUntil;
    }
}
