/*
 * Watches directory trees and notifies listeners of file and directory changes after a debounce
 * delay. A daemon poller thread, started by the constructor, takes watch keys from the adapter and
 * resolves each event to an absolute path. It passes that path to scheduleTask, which cancels any
 * pending notification for the path and schedules a new one on a single-thread scheduler after
 * quietPeriod milliseconds. fileInfos keeps one FileHolder per known file, so block can suppress
 * its events for blockingTime milliseconds. registerDirectory walks a tree recursively, watches
 * every subdirectory and reports every file at once, without delay.
 */
package org.jalrenor.config.watch;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

/**
 * A file change watcher listener for configuration change with a quiet period, that can block certain file path of the changed event to happen
 *
 */
@Slf4j
public class FileWatcher {
    private static final int DEFAULT_SCHEDULER_THREADS = 1;
    private static final String EVENT_THREAD_NAME = "file-watcher-poller";
    private static final String NOTIFICATION_THREAD_NAME_PATTERN = "file-watcher-notifier-%d";

    /**
     * Delay in milliseconds between the last event on a path and the notification sent for it.
     */
    private final long quietPeriod;

    /**
     * Number of milliseconds, counted from the call to block, during which events on that file are
     * dropped.
     */
    private final long blockingTime;

    private final WatchServiceAdapter watcher;
    /**
     * destroy clears this flag. The poller checks it at the loop head, before each event and
     * before resetting a key, so it stops after the current event.
     */
    private final AtomicBoolean runWatch = new AtomicBoolean(true);
    /**
     * Keyed by absolute path. An entry is removed when its file is deleted, and all entries are
     * cleared when a watched directory is deleted, which also drops any block state.
     */
    private final Map<Path, FileHolder> fileInfos = new ConcurrentHashMap<>();
    private final List<FileWatcherListener> fileChangedListeners = new CopyOnWriteArrayList<>();
    /**
     * Concurrent, since the caller thread and the poller thread both touch it.
     */
    private final Set<File> roots = ConcurrentHashMap.newKeySet();
    /**
     * Holds at most one future per path. scheduleTask overwrites the entry, so only the latest
     * future for a path can be cancelled through this map.
     */
    private final Map<Path, ScheduledFuture<?>> aliveTasks = new ConcurrentHashMap<>();
    private final ScheduledExecutorService scheduler;

    /**
     * Wraps the IOException from opening the JDK watch service in an unchecked exception.
     */
    public static FileWatcher create(@Nonnull FileWatcherListener listener, long blockingTime, long quietPeriod) {
        try {
            return new FileWatcher(new JdkWatchService(), listener, blockingTime, quietPeriod);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to initialize file watcher.", e);
        }
    }

    /**
     * The poller thread starts before the constructor returns, which is why the listener is
     * registered first.
     */
    FileWatcher(WatchServiceAdapter watcher, FileWatcherListener listener, long blockingTime, long quietPeriod) {
        this.blockingTime = blockingTime;
        this.quietPeriod = quietPeriod;
        this.watcher = watcher;
        this.scheduler = buildScheduler();
        registerFileChangedListener(listener);

        Thread eventPoller = buildEventPoller(this::doWatch);
        eventPoller.start();
    }

    void registerFileChangedListener(FileWatcherListener fileWatcherListener) {
        log.debug("Registering file watch listener");
        fileChangedListeners.add(fileWatcherListener);
    }

    public void registerDirectory(File directory) {
        registerDirectory(directory, FileEventType.REGISTRATION);
    }

    /**
     * Every call adds the directory to roots, including subdirectories that the poller registers
     * on creation, so they are walked again whenever roots are re-registered.
     */
    public void registerDirectory(File dir, FileEventType eventType) {
        log.debug("Registering root directory to watch:{}", dir);
        roots.add(dir.getAbsoluteFile());
        try {
            // The walk follows links and has no depth limit. An IOException, including one for an
            // unreadable file, aborts the rest of the walk and is rethrown as
            // IllegalStateException.
            Files.walkFileTree(dir.toPath(), EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult postVisitDirectory(Path visitDir, IOException ioe) throws IOException {
                    if (ioe != null) {
                        log.warn("Recursive registry: Read of directory:{} not complete", visitDir, ioe);
                    } else {
                        log.debug("Recursive registry: Identified directory:{}", visitDir);
                    }
                    watcher.registerDir(visitDir);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path visitFile, BasicFileAttributes attrs) {
                    log.debug("Recursive registry: Identified file:{}", visitFile);
                    // A fresh holder replaces any existing one, so an earlier block on this file
                    // is lost. The event is sent at once on the calling thread, bypassing both the
                    // quiet period and the block check.
                    FileHolder fileHolder = new FileHolder(visitFile);
                    fileInfos.put(visitFile.toAbsolutePath(), fileHolder);
                    sendEvents(fileHolder, eventType);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException("Failed to register directory to file watcher.", e);
        }
    }

    @SuppressWarnings({"unchecked"})
    private void doWatch() {
        log.info("Starting watch of folder configurations");
        while (runWatch.get()) {
            WatchKey key;
            try {
                try {
                    // Waits until a key is signalled. An interrupt ends the poller thread without
                    // logging the closing line.
                    key = watcher.take();
                } catch (InterruptedException ex) {
                    return;
                }

                for (WatchEvent<?> event : key.pollEvents()) {
                    if (!runWatch.get()) {
                        break;
                    }
                    // Overflow events are dropped, and nothing is rescanned.
                    if (event.kind() == OVERFLOW) {
                        continue;
                    }

                    WatchEvent.Kind<?> kind = event.kind();

                    WatchEvent<Path> ev = (WatchEvent<Path>) event;
                    Path targetPath = watcher.resolvePath(key, ev.context());
                    if (targetPath == null) {
                        log.warn("Event:{} for {} from unknown source", kind.name(), ev.context());
                        continue;
                    }
                    File target = targetPath.toFile().getAbsoluteFile();
                    log.debug("Event:{} is Dir:{} path:{} ", kind.name(), target.isDirectory(), targetPath);
                    // A deleted entry no longer exists, so it counts as a file only if it was not
                    // a watched directory. For example, deleting conf/app.yml gives isDirectory
                    // false, exists false and isWatched false, so the file branch runs, while
                    // deleting a watched subdirectory takes the else branch.
                    if (!target.isDirectory() && (target.exists() || !watcher.isWatched(targetPath))) {
                        // computeIfAbsent reuses the holder that block may have marked, which is
                        // what lets a block suppress this event.
                        FileHolder fileHolder = fileInfos.computeIfAbsent(targetPath, FileHolder::new);
                        log.debug("Firing new file change event:{}", targetPath);
                        scheduleTask(fileHolder, FileEventType.fromValue(kind.name()));
                        if (kind == ENTRY_DELETE) {
                            log.debug("Deleting file:{} ", targetPath);
                            // The scheduled task keeps its own reference to the holder, so the
                            // delete notification still runs after the entry is removed here.
                            fileInfos.remove(targetPath);
                        }
                    } else {
                        if (kind == ENTRY_CREATE) {
                            log.debug("Found new directory:{} ", targetPath);
                            // A directory that fails to register (gone again, a link cycle) must not
                            // cost the rest of the batch or the reset of its parent's key.
                            try {
                                // Files already inside the new directory are reported as CREATE
                                // right away through registerDirectory.
                                registerDirectory(target, FileEventType.CREATE);
                            } catch (IllegalStateException e) {
                                log.warn("Failed to register new directory:{}", targetPath, e);
                            }
                        } else if (kind == ENTRY_DELETE) {
                            log.debug("Deleting directory:{} ", targetPath);
                            // The watch service is recreated, and each root that still exists is
                            // walked again, which sends a REGISTRATION event for every file under
                            // it.
                            roots.remove(target);
                            // Clearing the map drops all block state, so blocks set before the
                            // deletion no longer apply.
                            fileInfos.clear();
                            log.debug("Initializing watcher service:{} ", roots);
                            watcher.recreate();
                            roots.stream().filter(File::exists).forEach(dir -> {
                                try {
                                    registerDirectory(dir, FileEventType.REGISTRATION);
                                } catch (IllegalStateException e) {
                                    log.warn("Failed to register root directory again:{}", dir, e);
                                }
                            });
                        }
                        log.debug("Firing new directory change event:{}", targetPath);
                        // Directory events get a new holder that is never stored in fileInfos, so
                        // block never suppresses them. For a deleted directory, sendEvents finds
                        // no directory on disk and calls fileChanged.
                        FileHolder fileHolder = new FileHolder(targetPath);
                        scheduleTask(fileHolder, FileEventType.fromValue(kind.name()));
                    }
                }
                if (runWatch.get()) {
                    // A false result means the key's directory is no longer watched, and nothing
                    // here registers it again.
                    boolean valid = key.reset();
                    if (!valid) {
                        log.warn("Fatal error can't synchronize between Artifactory Config files");
                    }
                }
            } catch (ClosedWatchServiceException e) {
                if (runWatch.get()) {
                    log.error("Watch service was closed for synchronize between Artifactory Config files due to: " + e.getMessage(), e);
                } else {
                    log.info("Watch service ended on destroy");
                }
            } catch (Exception e) {
                // Any other failure is logged, and the loop goes on to the next key.
                log.error("Unknown exception while watching for file changes: " + e.getMessage(), e);
            }
        }
        log.info("End watch of folder configurations");
    }


    public void destroy() {
        // The flag is set first so the poller ignores any remaining events. cancel(false) lets a
        // notification that is already running finish, and shutdown then discards delayed tasks
        // because of the policy set in buildScheduler.
        runWatch.set(false);
        aliveTasks.keySet().forEach(this::cancelTask);
        scheduler.shutdown();
        try {
            // If take then throws ClosedWatchServiceException, the poller logs it at info level
            // and leaves the loop, because runWatch is already false.
            watcher.close();
        } catch (IOException e) {
            log.error("Failed to close file watcher");
        }
    }

    public void block(File file) {
        // The key must equal the poller's absolute target path for the block to reach the same
        // holder. For example, with blockingTime 2000, a call at 10000 ms suppresses events on the
        // file until 12000 ms.
        Path path = file.getAbsoluteFile().toPath();
        FileHolder fileHolder = fileInfos.computeIfAbsent(path, FileHolder::new);
        fileHolder.block(blockingTime);
    }

    public void cancelTaskOfFile(File file) {
        // Only a pending notification is cancelled; one that is already running completes.
        cancelTask(file.getAbsoluteFile().toPath());
    }

    private void scheduleTask(FileHolder fileInfo, FileEventType eventType) {
        Path filePath = fileInfo.getPath();
        // The pending notification is cancelled before the block check, so a blocked event also
        // discards notifications from earlier events. For example, with quietPeriod 500, events at
        // 0, 200 and 400 ms leave a single notification, which runs at 900 ms.
        cancelTask(filePath);
        if (fileInfo.getBlockedUntil() > System.currentTimeMillis()) {
            log.debug("event {} on file {} blocked", eventType, filePath);
            return;
        }
        log.debug("Schedule to run {} on file {} to run after a quite period of {} ms", eventType, filePath, quietPeriod);
        // The task needs its own future to remove its map entry, but that future exists only once
        // schedule returns, so it is handed over through this reference.
        AtomicReference<ScheduledFuture<?>> task = new AtomicReference<>();
        task.set(scheduler.schedule(() -> {
                    sendEvents(fileInfo, eventType);
                    // Removed only after listeners return, and only its own entry, so a newer task
                    // of the path stays cancellable; a task cancelled while pending stays in the map
                    // until the path is scheduled again.
                    aliveTasks.remove(filePath, task.get());
                }, quietPeriod, TimeUnit.MILLISECONDS));
        aliveTasks.put(filePath, task.get());
    }

    private void cancelTask(Path filePath) {
        ScheduledFuture<?> task = aliveTasks.get(filePath);
        if (task != null && !task.isCancelled()) {
            try {
                log.debug("Canceling an existed task of file {}", filePath);
                // With the remove-on-cancel policy, the cancelled future also leaves the
                // scheduler's queue.
                task.cancel(false);
            } catch (Exception e) {
                log.error("Failed to cancel 'file changed' event of path:{}", filePath, e);
            }
        }
    }

    private void sendEvents(FileHolder fileInfo, FileEventType eventType) {
        log.debug("Send event:{} about file:{} to {} listeners", eventType, fileInfo.getFile(), fileChangedListeners.size());
        // Each listener is called on its own and its exception is logged, so a failing listener
        // does not stop the others.
        fileChangedListeners.forEach(listener -> {
            try {
                // The choice depends on whether the path is a directory on disk now, not on the
                // event that caused the call.
                if (fileInfo.getFile().isDirectory()) {
                    listener.directoryChanged(fileInfo, eventType);
                } else {
                    listener.fileChanged(fileInfo, eventType);
                }
            } catch (Exception e) {
                log.warn("Failed to notify listener with {} event for: {}", eventType, fileInfo, e);
            }
        });
    }

    private static Thread buildEventPoller(Runnable handler) {
        Thread t = new Thread(handler);
        t.setName(EVENT_THREAD_NAME);
        t.setDaemon(true);
        return t;
    }

    private static ScheduledExecutorService buildScheduler() {
        // Daemon threads do not keep the JVM alive, and an uncaught error in a notifier thread is
        // logged.
        ThreadFactory tf = new BasicThreadFactory.Builder().namingPattern(NOTIFICATION_THREAD_NAME_PATTERN).daemon(true)
                .uncaughtExceptionHandler((t, e) -> log.error("Unexpected error in thread: id={}, name={}", t.getId(), t.getName(), e)).build();
        // With one thread, delayed notifications run one at a time, in the order they become due.
        ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(DEFAULT_SCHEDULER_THREADS, tf);
        scheduler.setRemoveOnCancelPolicy(true);
        scheduler.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        return scheduler;
    }
}
