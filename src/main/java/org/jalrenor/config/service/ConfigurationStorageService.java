package org.jalrenor.config.service;

import java.util.Optional;

import org.jalrenor.config.bean.Configuration;

/**
 * Stores the configuration, in its encrypted form, for the caller (a database in a real service).
 */
public interface ConfigurationStorageService<T extends Configuration> {

    /**
     * @return the stored configuration, or empty when none was stored
     */
    Optional<T> findConfig();

    /**
     * @param configuration configuration to store
     */
    void saveConfig(T configuration);
}
