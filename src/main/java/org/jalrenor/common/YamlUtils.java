package org.jalrenor.common;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Reads, writes, copies and compares values as YAML; I/O and parse failures are thrown as
 * {@link UncheckedIOException}.
 */
public class YamlUtils {
    /**
     * One mapper serves every call; Jackson's ObjectMapper can be shared across threads once
     * configured.
     */
    private final ObjectMapper mapper = new ObjectMapper(new YAMLFactory());

    /**
     * @return the value read from the file, or null when the file holds no content
     */
    public <T> T readValue(File file, Class<T> type) {
        // Peeking at the first token lets an empty file give null instead of a parse error; the
        // parser is closed on every path.
        try (JsonParser parser = mapper.createParser(file)) {
            return parser.nextToken() == null ? null : mapper.readValue(parser, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return the value as YAML text
     */
    public String valueToString(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return a copy of the value, made by a round trip through YAML text
     */
    public <T> T clone(Object value, Class<T> type) {
        try {
            // Only what the mapper writes survives, so fields it skips come back at the type's
            // defaults.
            return mapper.readValue(valueToString(value), type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return true when both texts parse to the same tree, whatever their formatting and key order
     */
    public boolean isEqual(String yaml1, String yaml2) {
        try {
            // Invalid YAML in either text throws rather than giving false.
            return mapper.readTree(yaml1).equals(mapper.readTree(yaml2));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
