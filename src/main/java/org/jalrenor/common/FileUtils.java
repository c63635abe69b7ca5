package org.jalrenor.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

/**
 * File helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Writes the content to the file (UTF-8). An existing file is first kept as {@code <name>.1},
     * older copies shift to {@code <name>.2}, {@code <name>.3}…, and copies past the retain count are
     * deleted, so the file and its copies number at most maxFilesToRetain.
     *
     * @param content          content to write
     * @param file             file to write
     * @param maxFilesToRetain how many files, the file itself included, are kept
     */
    public static void writeContentToRollingFile(String content, File file, int maxFilesToRetain) throws IOException {
        // A retain count of 1 or less keeps no copies: the file is overwritten, and every existing
        // copy is deleted by the loop below.
        int copiesToRetain = Math.max(maxFilesToRetain - 1, 0);
        // With a retain count of 3, .1 moves to .2 (replacing the old .2), then the file moves to
        // .1.
        if (copiesToRetain > 0 && file.exists()) {
            // The oldest retained copy is replaced by the one before it
            for (int i = copiesToRetain - 1; i > 0; i--) {
                // Runs from the highest kept index down, so a copy is moved before its target slot
                // is filled.
                Path copy = rolledCopy(file, i);
                if (Files.exists(copy)) {
                    Files.move(copy, rolledCopy(file, i + 1), REPLACE_EXISTING);
                }
            }
            // The new content is written only after the old file has been moved aside.
            Files.move(file.toPath(), rolledCopy(file, 1), REPLACE_EXISTING);
        }
        // Deletion stops at the first index with no file.
        for (int i = copiesToRetain + 1; Files.deleteIfExists(rolledCopy(file, i)); i++) {
            // Deletes the copies left from a larger retain count
        }
        Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
    }

    private static Path rolledCopy(File file, int index) {
        return new File(file.getPath() + "." + index).toPath();
    }
}
