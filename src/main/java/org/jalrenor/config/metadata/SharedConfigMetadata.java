/*
 * Lombok-generated value holder pairing a file with its default content and mandatory, encrypted
 * and protected flags.
 */
package org.jalrenor.config.metadata;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SharedConfigMetadata {
    private File file;
    private String defaultContent;
    private boolean mandatory;
    private boolean encrypted;
    private boolean protectedConfig;
}
