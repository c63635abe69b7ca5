/*
 * Wraps the default file system's WatchService and keeps, for each registration key, the absolute
 * directory it watches, so that an event's relative context can be turned back into a full path.
 * Registering, resolving and checking all go through that key-to-directory map. Recreate closes
 * the current service, drops every mapping and opens a new one, so directories must be registered
 * again after it.
 */
package org.jalrenor.config.watch;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

/**
 * Watches directories through the default file system's {@link WatchService}.
 */
class JdkWatchService implements WatchServiceAdapter {
    private final Map<WatchKey, Path> directories = new ConcurrentHashMap<>();
    /**
     * Volatile so that other threads read the service that recreate installs.
     */
    private volatile WatchService watchService;

    JdkWatchService() throws IOException {
        watchService = FileSystems.getDefault().newWatchService();
    }

    @Override
    public void registerDir(Path dir) throws IOException {
        Path absoluteDir = dir.toAbsolutePath();
        // The absolute form is stored so that resolvePath and isWatched work the same whether the
        // caller passed a relative or an absolute path.
        directories.put(absoluteDir.register(watchService, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE), absoluteDir);
    }

    @Override
    public WatchKey take() throws InterruptedException {
        return watchService.take();
    }

    @Override
    public Path resolvePath(WatchKey key, Path context) {
        Path dir = directories.get(key);
        // A key the map does not hold, such as one issued before recreate, gives null rather than
        // a path.
        return dir == null ? null : dir.resolve(context);
    }

    @Override
    public boolean isWatched(Path path) {
        // This is a linear scan over the registered directories.
        return directories.containsValue(path.toAbsolutePath());
    }

    @Override
    public void recreate() throws IOException {
        // The old service is closed before the map is cleared, so none of its keys stay mapped.
        close();
        directories.clear();
        watchService = FileSystems.getDefault().newWatchService();
    }

    @Override
    public void close() throws IOException {
        watchService.close();
    }
}
