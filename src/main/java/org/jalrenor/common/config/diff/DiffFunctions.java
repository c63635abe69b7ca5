package org.jalrenor.common.config.diff;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.builder.DiffBuilder;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Finds the differences between two configurations.
 */
public class DiffFunctions {

    /**
     * Compares the fields of the type and its superclasses, static and transient ones skipped. A field
     * holding an object of the caller's own classes on both sides is compared field by field, its
     * diffs named by the dotted path ({@code security.ldap.url}); any other value is compared whole.
     *
     * @return one diff for each field value that differs
     */
    @SuppressWarnings("unchecked")
    public <T> DiffResult<T> diffFor(Class<T> type, T left, T right) {
        // Left and right are the whole objects; each field's diff is appended under the field's
        // name.
        DiffBuilder<T> diffBuilder = DiffBuilder.<T>builder().setLeft(left).setRight(right).build();
        // Superclass fields are included, so a field shadowed by a subclass is compared under the
        // same name twice.
        for (Field field : FieldUtils.getAllFieldsList(type)) {
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) {
                continue;
            }
            Object leftValue = readField(field, left);
            Object rightValue = readField(field, right);
            // Recursion needs non-null values of the same class on both sides; a null or a change
            // of type is one whole-value diff.
            if (isComparedByFields(leftValue) && isComparedByFields(rightValue)
                    && leftValue.getClass() == rightValue.getClass()) {
                // Appending a nested result prefixes its field names with this name and a dot,
                // giving names such as security.password.
                diffBuilder.append(field.getName(),
                        diffFor((Class<Object>) leftValue.getClass(), leftValue, rightValue));
            } else {
                // The builder records a diff here only when the two values differ.
                diffBuilder.append(field.getName(), leftValue, rightValue);
            }
        }
        return diffBuilder.build();
    }

    private static Object readField(Field field, Object target) {
        try {
            // Access is forced, so private fields are read as well.
            return FieldUtils.readField(field, target, true);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Could not read field " + field.getName(), e);
        }
    }

    private static boolean isComparedByFields(Object value) {
        // Arrays, enums, collections, maps and java.* classes are compared whole; every other
        // class is walked field by field.
        return value != null && !value.getClass().isArray() && !(value instanceof Enum)
                && !(value instanceof Collection) && !(value instanceof Map)
                && !value.getClass().getName().startsWith("java.");
    }
}
