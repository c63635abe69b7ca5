/*
 * Wires the example service to in-memory storage and to a file watcher over the folder named by
 * the first argument, and registers a listener for the security key. It then initializes the
 * service, prints the configuration, changes the security user on a detached clone and applies it.
 * The watcher prints each file or directory event it sees.
 */
package org.jalrenor.config.example;

import java.io.File;

import org.jalrenor.common.YamlUtils;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.jalrenor.config.watch.FileEventType;
import org.jalrenor.config.watch.FileHolder;
import org.jalrenor.config.watch.FileWatcher;
import org.jalrenor.config.watch.FileWatcherListener;

/**
 * Runs the library as a caller does, on the folder given as the only argument.
 */
public final class ExampleMain {
    private static final long QUIET_PERIOD_MILLIS = 500;
    private static final long BLOCKING_TIME_MILLIS = 1000;

    private ExampleMain() {
    }

    public static void main(String[] args) throws InterruptedException {
        // Throws ArrayIndexOutOfBoundsException when no argument is given.
        File folder = new File(args[0]);
        ExampleConfigurationService service = new ExampleConfigurationService(new InMemoryConfigurationStorage(),
                new YamlUtils(), new DiffFunctions(), folder);
        FileWatcher watcher = FileWatcher.create(new FileWatcherListener() {
            @Override
            public void fileChanged(FileHolder fileHolder, FileEventType eventType) {
                System.out.println("File " + eventType + ": " + fileHolder.getFile());
            }

            @Override
            public void directoryChanged(FileHolder fileHolder, FileEventType eventType) {
                System.out.println("Directory " + eventType + ": " + fileHolder.getFile());
            }
        }, BLOCKING_TIME_MILLIS, QUIET_PERIOD_MILLIS);
        watcher.registerDirectory(folder);
        // The listener is registered before initialization so it can also see changes made while
        // initializing.
        service.register(() -> "security", result -> System.out.println("Security changed: " + result.getDiffs()));

        service.initializeConfiguration();
        System.out.println("Configuration: " + service.getConfiguration());

        // The clone is detached, so the change reaches the service only through
        // updateConfiguration, and that yields a security.user diff for the listener.
        ExampleConfiguration changed = service.cloneMutableConfiguration();
        changed.getSecurity().setUser(changed.getSecurity().getUser() + "-changed");
        service.updateConfiguration(changed);

        // Waits 1000 ms, twice the quiet period, before destroy stops the watcher.
        Thread.sleep(2 * QUIET_PERIOD_MILLIS);
        watcher.destroy();
    }
}
