/*
 * Runs Jakarta Bean Validation on config objects with validators from the injected factory and
 * turns any constraint violations into an IllegalStateException. validate checks each element of
 * an Iterable argument before it checks the container itself, and validateCollection skips a null
 * collection and null elements.
 */
package org.jalrenor.config.validation;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ValidatorFactory;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigValidation {
    private static final Logger log = LoggerFactory.getLogger(ConfigValidation.class);
    private final ValidatorFactory validatorFactory;

    public ConfigValidation(ValidatorFactory factory) {
        validatorFactory = factory;
    }

    public void validateCollection(Iterable itr) {
        if (itr != null) {
            for (Object obj : itr) {
                validate(obj);
            }
        }
    }
    public ValidatorFactory getValidatorFactory() {
        return validatorFactory;
    }
    public void validate(Object object) {
        if (object != null) {
            // Elements are checked first, so the first invalid element throws before the
            // container's own constraints are looked at.
            if (object instanceof Iterable) {
                validateCollection((Iterable)object);
            }
            long timer = System.currentTimeMillis();
            Set<ConstraintViolation<Object>> violations = validatorFactory.getValidator().validate(object);
            log.trace("validated Diff in {} milliseconds",System.currentTimeMillis()-timer);
            if (violations.size() > 0) {
                // Messages are collected in a set, so two violations with the same text appear
                // once, and the joined order follows set iteration rather than violation order.
                Set<String> violationMessages = new HashSet<>();
                for (ConstraintViolation<Object> violation : violations) {
                    violationMessages.add(violation.getMessage());
                }
                throw new IllegalStateException("Found config violations: " + String.join(", ", violationMessages));
            }
        }
    }
}
