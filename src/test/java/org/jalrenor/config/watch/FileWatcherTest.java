/*
 * JUnit tests that drive a FileWatcher over a temporary folder and check which change events reach
 * its listener. Before each test a watcher is created whose listener turns every callback into a
 * string such as "MODIFY kept.txt" or "CREATE dir sub" and adds it to a shared queue. Each test
 * registers the folder, changes files on disk and then polls the queue with time limits. The
 * watcher is destroyed after each test.
 */
package org.jalrenor.config.watch;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class FileWatcherTest {
    /**
     * Passed to the watcher as its quiet period and also used to size waits that prove no event
     * comes: 3 × 200 = 600 ms.
     */
    private static final long QUIET_PERIOD_MILLIS = 200;

    @TempDir
    File folder;
    /**
     * Listener callbacks come from the watcher's threads, so a blocking queue hands them over and
     * lets tests wait with a timeout.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private FileWatcher watcher;

    @BeforeEach
    void createWatcher() {
        watcher = FileWatcher.create(new FileWatcherListener() {
            @Override
            public void fileChanged(FileHolder fileHolder, FileEventType eventType) {
                // Relativizing against the temp folder makes the strings independent of where the
                // folder lives.
                events.add(eventType + " " + folder.toPath().relativize(fileHolder.getPath()));
            }

            @Override
            public void directoryChanged(FileHolder fileHolder, FileEventType eventType) {
                events.add(eventType + " dir " + folder.toPath().relativize(fileHolder.getPath()));
            }
        }, 10_000, QUIET_PERIOD_MILLIS);
    }

    @AfterEach
    void destroyWatcher() {
        watcher.destroy();
    }

    @Test
    void reportsEachChangeOnceAfterQuietPeriod() throws Exception {
        File kept = new File(folder, "kept.txt");
        File gone = new File(folder, "gone.txt");
        Files.writeString(kept.toPath(), "1");
        Files.writeString(gone.toPath(), "1");
        watcher.registerDirectory(folder);
        // Plain poll() does not wait, so this passes only if registration has already queued both
        // events when registerDirectory returns.
        assertEquals(Set.of("REGISTRATION kept.txt", "REGISTRATION gone.txt"), Set.of(events.poll(), events.poll()));

        Files.writeString(new File(folder, "new.txt").toPath(), "1");
        Files.writeString(kept.toPath(), "2");
        Files.writeString(kept.toPath(), "3");
        Files.delete(gone.toPath());

        // Two writes to kept.txt are expected to merge into one MODIFY, and the new file is
        // expected as MODIFY, not CREATE.
        assertEquals(Set.of("MODIFY new.txt", "MODIFY kept.txt", "DELETE gone.txt"), nextEvents(3));
        // Nothing more may arrive within three quiet periods, so each change was reported only
        // once.
        assertNull(events.poll(3 * QUIET_PERIOD_MILLIS, TimeUnit.MILLISECONDS));
    }

    @Test
    void dropsEventsOfBlockedFile() throws Exception {
        watcher.registerDirectory(folder);
        File blocked = new File(folder, "blocked.txt");
        // Blocked before the write so the watcher can drop that file's events.
        watcher.block(blocked);

        Files.writeString(blocked.toPath(), "x");
        Files.writeString(new File(folder, "open.txt").toPath(), "x");

        // A MODIFY for blocked.txt reaching the queue first would fail this check.
        assertEquals("MODIFY open.txt", nextEvent());
    }

    @Test
    void reportsNewAndDeletedSubDirectory() throws Exception {
        watcher.registerDirectory(folder);
        File subDirectory = new File(folder, "sub");
        Files.createDirectory(subDirectory.toPath());
        assertEquals("CREATE dir sub", nextEvent());

        Files.writeString(new File(subDirectory, "b.txt").toPath(), "x");
        assertEquals("MODIFY sub/b.txt", nextEvent());
        // Delivered by the one notifier thread after the task of b.txt has ended
        Files.writeString(new File(folder, "c.txt").toPath(), "x");
        assertEquals("MODIFY c.txt", nextEvent());

        FileUtils.deleteDirectory(subDirectory);
        // The test expects deleting the subdirectory to also bring a REGISTRATION of c.txt.
        assertEquals(Set.of("REGISTRATION c.txt", "DELETE sub/b.txt", "DELETE sub"), nextEvents(3));
        Files.writeString(new File(folder, "d.txt").toPath(), "x");
        // Shows the watcher still reports changes in the folder after the subdirectory is gone.
        assertEquals("MODIFY d.txt", nextEvent());
    }

    @Test
    void goesOnWatchingWhenNewDirectoryFailsToRegister(@TempDir File outside) throws Exception {
        watcher.registerDirectory(folder);
        // A link back to its own directory makes the walk of the moved-in directory fail
        File looped = new File(outside, "looped");
        Files.createDirectory(looped.toPath());
        Files.createSymbolicLink(new File(looped, "self").toPath(), Path.of("."));
        Files.move(looped.toPath(), new File(folder, "looped").toPath());
        Files.writeString(new File(folder, "after.txt").toPath(), "x");

        // after.txt still being reported shows the failed walk did not stop watching.
        assertEquals(Set.of("CREATE dir looped", "MODIFY after.txt"), nextEvents(2));
    }

    @Test
    void reportsNothingAfterDestroy() throws Exception {
        watcher.registerDirectory(folder);
        watcher.destroy();

        Files.writeString(new File(folder, "late.txt").toPath(), "x");

        assertNull(events.poll(3 * QUIET_PERIOD_MILLIS, TimeUnit.MILLISECONDS));
    }

    private String nextEvent() throws InterruptedException {
        // Returns null after 10 seconds without an event, which then fails the assertion.
        return events.poll(10, TimeUnit.SECONDS);
    }

    /**
     * A set ignores delivery order; a missing or repeated event leaves it unequal to the expected
     * set.
     */
    private Set<String> nextEvents(int count) throws InterruptedException {
        Set<String> received = new HashSet<>();
        for (int i = 0; i < count; i++) {
            received.add(nextEvent());
        }
        return received;
    }
}
