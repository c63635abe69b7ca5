package org.jalrenor.config.service;

import java.io.IOException;
import java.util.Collection;
import java.util.function.Consumer;

import lombok.Data;

import org.apache.commons.lang3.builder.Diff;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.jalrenor.config.bean.Configuration;
import org.jalrenor.config.bean.mutable.MutableConfiguration;

public interface InternalConfigurationService<T extends Configuration, M extends MutableConfiguration> {

    /**
     * Initializes the configuration from db or default if needed.
     */
    void initializeConfiguration();

    /**
     * Reload configuration from the database synchronously.
     *
     * @return true if loaded successfully, false otherwise.
     */
    boolean reloadFromDb();

    /**
     * Saves a new configuration in db, and notifies listeners.
     *
     * @param newConfiguration Configuration to save.
     */
    void updateConfiguration(T newConfiguration);

    /**
     * When ignorePublishError is true, an IllegalStateException from publishing the change event
     * is logged instead of rethrown.
     */
    void updateConfiguration(T newConfiguration, boolean ignorePublishError);

    void saveCurrentConfigurationToFile() throws IOException;

    ConfigurationListener<T> register(ConfigurationKey key,
                                      Consumer<ConfigurationDiffResult<T>> onChange);

    ConfigurationListener<T> registerAndExecute(ConfigurationKey key,
                                                Consumer<ConfigurationDiffResult<T>> onChange);

    void unregister(ConfigurationKey key, ConfigurationListener<T> unregisterWith);

    /**
     * @return Immutable current configuration.
     */
    T getConfiguration();

    /**
     * @return Mutable copy of the current configuration.
     */
    M cloneMutableConfiguration();

    /**
     * Does nothing by default; implementations that support merging a YAML fragment override it.
     */
    default void mergeConfiguration(String yamlToMerge, DiffFunctions diffFunctions) {
    }

    interface ConfigurationListener<T extends Configuration> {
        void onChange(ConfigurationDiffResult<T> diff);
    }

    /**
     * Listeners get this through the event bus; oldConfiguration is null for the initial call made
     * by registerAndExecute.
     */
    @Data
    final class ConfigurationDiffResult<T extends Configuration> {
        private final T oldConfiguration;
        private final T newConfiguration;
        private final Collection<Diff<?>> diffs;
    }
}
