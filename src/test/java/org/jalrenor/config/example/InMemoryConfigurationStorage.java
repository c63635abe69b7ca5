package org.jalrenor.config.example;

import java.util.Optional;

import org.jalrenor.config.service.ConfigurationStorageService;

/**
 * Keeps the stored configuration in memory, where a real service uses its database.
 */
public class InMemoryConfigurationStorage implements ConfigurationStorageService<ExampleConfiguration> {
    /**
     * Null until something is saved.
     */
    private ExampleConfiguration storedConfiguration;

    @Override
    public Optional<ExampleConfiguration> findConfig() {
        return Optional.ofNullable(storedConfiguration);
    }

    @Override
    public void saveConfig(ExampleConfiguration configuration) {
        // Keeps the very instance passed in, not a copy, so later edits to it show through
        // findConfig.
        storedConfiguration = configuration;
    }
}
