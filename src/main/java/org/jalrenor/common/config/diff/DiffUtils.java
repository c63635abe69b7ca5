package org.jalrenor.common.config.diff;

import com.google.common.eventbus.EventBus;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.Diff;
import org.apache.commons.lang3.builder.DiffResult;

/**
 * Hands configuration diffs to the listeners of the keys they touch.
 */
public final class DiffUtils {

    private DiffUtils() {
    }

    /**
     * Posts one event on each bus whose key the changes touch: the diffs whose field name is the key,
     * or lies under it, are turned into that event by the factory.
     *
     * @param eventBuses   event buses by configuration key
     * @param changes      the diffs of a configuration change
     * @param eventFactory makes the event from a key's diffs
     */
    public static void notifyHierarchicalEventBusIfPresent(Map<String, EventBus> eventBuses, DiffResult<?> changes,
                                                           Function<List<Diff<?>>, ?> eventFactory) {
        // Each bus gets at most one event per call, holding all its matching diffs.
        eventBuses.forEach((key, eventBus) -> {
            // The dot after the key keeps the key port from matching a field named portRange,
            // while security matches security.password.
            List<Diff<?>> keyDiffs = changes.getDiffs().stream()
                    .filter(diff -> diff.getFieldName().equals(key) || diff.getFieldName().startsWith(key + "."))
                    .collect(Collectors.toList());
            // A key the changes do not touch gets no event.
            if (!keyDiffs.isEmpty()) {
                eventBus.post(eventFactory.apply(keyDiffs));
            }
        });
    }
}
