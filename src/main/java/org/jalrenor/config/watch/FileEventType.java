package org.jalrenor.config.watch;

/**
 * What happened to a watched file or directory.
 */
public enum FileEventType {
    CREATE,
    MODIFY,
    DELETE,
    /**
     * The file was found when its directory was registered.
     */
    REGISTRATION;

    /**
     * @param value the name of a JDK watch event kind, such as {@code ENTRY_CREATE}
     * @return the matching event type
     */
    public static FileEventType fromValue(String value) {
        // REGISTRATION has no JDK kind, so this never returns it; any other name, OVERFLOW
        // included, throws.
        return switch (value) {
            case "ENTRY_CREATE" -> CREATE;
            case "ENTRY_MODIFY" -> MODIFY;
            case "ENTRY_DELETE" -> DELETE;
            default -> throw new IllegalArgumentException("Unknown file event type: " + value);
        };
    }
}
