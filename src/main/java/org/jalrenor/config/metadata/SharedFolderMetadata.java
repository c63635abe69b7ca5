package org.jalrenor.config.metadata;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Holds metadata of shared-folders. This data comes from SharedConfigMetadata, but only stores the relevant fields:
 * folder, encrypted and protectedConfig.
 */
@Data
@AllArgsConstructor
public class SharedFolderMetadata {
    private File folder;
    private boolean encrypted;
    private boolean protectedConfig;

    /**
     * Copies only the folder, encrypted and protectedConfig fields; defaultContent and mandatory
     * are dropped.
     */
    public SharedFolderMetadata(SharedConfigMetadata configFolderMetadata) {
        folder = configFolderMetadata.getFile();
        encrypted = configFolderMetadata.isEncrypted();
        protectedConfig = configFolderMetadata.isProtectedConfig();
    }
}
