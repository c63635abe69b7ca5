/*
 * Checks ConfigValidation built on the default Jakarta Bean Validation factory. Valid objects and
 * null inputs pass without error, while a violation raises IllegalStateException. Its message is
 * "Found config violations: " followed by the constraint message.
 */
package org.jalrenor.config.validation;

import jakarta.validation.Validation;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ConfigValidationTest {
    private final ConfigValidation validation = new ConfigValidation(Validation.buildDefaultValidatorFactory());

    @Test
    void validateThrowsOnViolationOnly() {
        validation.validate(new Server("host", 1));
        // A null object and a null collection are both accepted without an exception.
        validation.validate(null);
        validation.validateCollection(null);

        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> validation.validate(new Server("", 1)));
        assertEquals("Found config violations: name is blank", e.getMessage());
    }

    @Test
    void validateCollectionStopsAtFirstInvalidElement() {
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> validation.validateCollection(List.of(new Server("host", 1), new Server("host", 0),
                        new Server("", 1))));
        // Only the second element's message appears, not the third's blank name, so checking stops
        // at the first invalid element.
        assertEquals("Found config violations: port below 1", e.getMessage());
    }

    static class Server {
        /**
         * The messages are fixed here so the expected exception text can be asserted exactly.
         */
        @NotBlank(message = "name is blank")
        private final String name;
        @Min(value = 1, message = "port below 1")
        private final int port;

        Server(String name, int port) {
            this.name = name;
            this.port = port;
        }
    }
}
