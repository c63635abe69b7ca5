/*
 * Keeps one live configuration in memory, always stored in decrypted form once it comes from
 * findDiffAndNotifyListener, and routes every change to it through that method. That method swaps
 * the field, diffs the old value against the new one and pushes the result to per-key Guava
 * EventBuses filled by register. initializeConfiguration picks a base (import file, else database,
 * else a default instance) and then applies the patch file and the secret override file on top.
 * updateConfiguration also encrypts secrets, saves to storage and to a rolling latest file, and
 * then calls publishEvent. Subclasses supply the file locations, encryption, the default instance
 * and event publishing.
 */
package org.jalrenor.config.service;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.builder.DiffResult;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.common.YamlUtils;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.jalrenor.common.config.diff.DiffUtils;
import org.jalrenor.config.bean.Configuration;
import org.jalrenor.config.bean.mutable.MutableConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class InternalConfigurationServiceBase<T extends Configuration, M extends MutableConfiguration, I extends M>
        implements InternalConfigurationService<T, M> {

    /**
     * Maps a ConfigurationKey string to its EventBus; entries are created lazily by register and
     * unregister never removes them.
     */
    private final Map<String, EventBus> eventBuses;
    private final ConfigurationStorageService<T> configurationStorageService;
    protected final DiffFunctions diffFunctions;
    /**
     * Used for the instance check, YAML reads, clones and diffs, so all of these work on the same
     * concrete class.
     */
    private final Class<I> implClass;
    protected final YamlUtils yamlUtils;
    private final boolean reloadFromDbDebugLogLevel;
    /**
     * Null until the first load; after that it is set only by findDiffAndNotifyListener or by
     * importDefaultConfiguration.
     */
    private I configuration;
    protected static final Logger log = LoggerFactory.getLogger(InternalConfigurationServiceBase.class);

    /**
     * Creates the service with info level logging of db reloads.
     *
     * @param configurationStorageService - storage service for the configuration
     * @param yamlUtils                   - yamlUtils for clone
     * @param diffFunctions               - diff function for the configuration
     * @param implClass                   - configuration implementation class
     */
    @SuppressWarnings("unused")
    public InternalConfigurationServiceBase(ConfigurationStorageService<T> configurationStorageService,
                                            YamlUtils yamlUtils,
                                            DiffFunctions diffFunctions,
                                            Class<I> implClass) {
        // Passing false makes the reloadFromDb messages log at info level.
        this(configurationStorageService, yamlUtils, diffFunctions, implClass, false);
    }

    public InternalConfigurationServiceBase(ConfigurationStorageService<T> configurationStorageService,
                                            YamlUtils yamlUtils,
                                            DiffFunctions diffFunctions,
                                            Class<I> implClass,
                                            boolean reloadFromDbDebugLogLevel) {
        this.configurationStorageService = configurationStorageService;
        this.diffFunctions = diffFunctions;
        this.implClass = implClass;
        this.eventBuses = new HashMap<>();
        this.yamlUtils = yamlUtils;
        this.reloadFromDbDebugLogLevel = reloadFromDbDebugLogLevel;
    }

    /**
     * Initializes the configuration:
     * <ol>
     *     <li>Try importing configuration from the import file</li>
     *     <li>If no config to import, load latest configuration data from db</li>
     *     <li>If database record doesn't exist - load the default</li>
     *     <li>Patch from the patch file if exists</li>
     *     <li>Override secrets from the secret override file</li>
     * </ol>
     */
    @Override
    public void initializeConfiguration() {
        // The import file wins if present; the database is tried only without one, and the default
        // is used only when the database has no record.
        if (!importFromFile()) {
            if (!reloadFromDb()) {
                importDefaultConfiguration();
            }
        }

        // These run after whichever base was chosen, so patch and secret values are applied on top
        // of it.
        patchFromFile();
        overrideFromSecretFile();
    }

    /**
     * Overrides any secret value from a given secret override file. The file is deleted afterwards.
     */
    private void overrideFromSecretFile() {
        File configSecretFile = getConfigSecretFile();
        if (configSecretFile != null && configSecretFile.exists()) {
            log.debug("Configuration secret file exists. Loading...");
            // A clone is overridden instead of the live object, so the diff still sees the old
            // values; mutating the live object in place would yield no differences.
            I clonedConfiguration = yamlUtils.clone(configuration, implClass);
            I secretConfiguration = yamlUtils.readValue(configSecretFile, implClass);
            // An empty file reads as null; the file is deleted in both branches.
            if (secretConfiguration != null) {
                secretConfiguration.clearSecretSystemProperties();
                clonedConfiguration.overrideSecretPropertyValues(secretConfiguration);
                // This only updates memory and notifies listeners; nothing is saved to storage or
                // to a file, and publishEvent is not called.
                findDiffAndNotifyListener((T) clonedConfiguration);
                log.info("Loading from configuration secret file finished successfully");
            } else {
                log.info("Ignored empty configuration secret file.");
            }
            // A failed delete is rethrown unchecked, which aborts initializeConfiguration after
            // the override was already applied.
            try {
                FileUtils.forceDelete(configSecretFile);
            } catch (IOException e) {
                log.error("Could not delete configuration secret file.", e);
                throw new UncheckedIOException(e);
            }
        }
    }

    private boolean importFromFile() {
        // The import goes through updateConfiguration(File), so it is also saved, written to the
        // latest file and published.
        return processFile(getConfigImportFile(), this::updateConfiguration, "Import");
    }

    private boolean patchFromFile() {
        // With the default null processor, the patch file is still deleted and reported as loaded.
        return processFile(getConfigPatchFile(), getPatchProcessor(), "Patch");
    }

    /**
     * Returns true whenever the file exists, whether or not a processor ran. If the processor
     * throws, the delete is skipped and the file stays for the next start.
     */
    private boolean processFile(File configFile, PatchProcessor process, String label) {
        if (configFile != null && configFile.exists()) {
            log.debug("{} file {} exists. Loading...", label, configFile.getAbsolutePath());
            if (process != null) {
                process.process(configFile);
            }
            deleteLastConfigImportFile(configFile);
            log.info("Loading from {} file {} finished successfully", label, configFile.getAbsolutePath());
            return true;
        }
        return false;
    }

    /**
     * @return Secret configuration file for the implemented service or null if not used
     */
    @Nullable
    protected abstract File getConfigSecretFile();

    /**
     * @return Import configuration file for the implemented service
     */
    protected abstract File getConfigImportFile();

    /**
     * @return Patch configuration file for the implemented service
     */
    protected abstract File getConfigPatchFile();

    /**
     * @return Latest configuration file for the implemented service
     */
    protected abstract File getConfigLatestFile();

    /**
     * Patch Processor. Default to null if not implemented
     *
     * @return {@link PatchProcessor}
     */
    protected PatchProcessor getPatchProcessor() {
        log.debug("getPatchProcessor Not implemented - ignoring");
        return null;
    }

    /**
     * Publishes an event of configuration change.
     *
     * @param timestampToUpdate timestamp of the last configuration change
     */
    protected abstract void publishEvent(long timestampToUpdate);

    /**
     * Failures are ignored here, unlike the secret file, whose delete failure is rethrown.
     */
    private void deleteLastConfigImportFile(File configFile) {
        FileUtils.deleteQuietly(configFile);
    }

    /**
     * Secrets are encrypted first if the current copy is not, so plain secrets never reach the
     * file through this path.
     */
    public void saveCurrentConfigurationToFile() throws IOException {
        T currentConfiguration = getConfiguration();
        T encryptedConfiguration;
        if (currentConfiguration.isEncrypted()) {
            encryptedConfiguration = currentConfiguration;
        } else {
            encryptedConfiguration = getWithEncryptedSecretProperties(currentConfiguration);
        }
        saveConfigurationToFile(encryptedConfiguration);
    }

    /**
     * Saves an updated configuration to file.
     *
     * @param newConfiguration new configuration
     */
    protected void saveConfigurationToFile(T newConfiguration) throws IOException {
        File configLatestFile = getConfigLatestFile();
        // Serialize the new configuration for the latest file
        String newConfigurationAsString = yamlUtils.valueToString(newConfiguration);
        // If the latest file saved on the file system is the same as the new configuration, don't save it
        if (configLatestFile.exists()) {
            String latestConfigAsString = Files.readString(configLatestFile.toPath(), StandardCharsets.UTF_8);
            // A YAML-level comparison skips writing when only formatting differs, so no new
            // rolling file is created for an unchanged configuration.
            if (yamlUtils.isEqual(latestConfigAsString, newConfigurationAsString)) {
                return;
            }
        }
        // The configuration's own retention count is passed to writeContentToRollingFile.
        org.jalrenor.common.FileUtils.writeContentToRollingFile(newConfigurationAsString, configLatestFile,
                newConfiguration.getMaxConfigFilesToRetain());
    }

    private void importDefaultConfiguration() {
        // This is assigned directly, so listeners get no notification and nothing is written to
        // storage.
        this.configuration = newDefaultInstance();
    }

    protected abstract I newDefaultInstance();

    /**
     * Returns false only when storage has no record. A found record replaces the live
     * configuration and notifies listeners of any differences.
     */
    public boolean reloadFromDb() {
        log.debug("Loading configuration data from db");
        Optional<T> dbConfig = configurationStorageService.findConfig();
        if (dbConfig.isEmpty()) {
            logInfoOrDebug("Configuration data wasn't found in db. Loading defaults");
            return false;
        }
        findDiffAndNotifyListener(dbConfig.get());
        logInfoOrDebug("Loading configuration from db finished successfully");
        return true;
    }

    private void logInfoOrDebug(String message) {
        if (reloadFromDbDebugLogLevel) {
            log.debug(message);
        } else {
            log.info(message);
        }
    }

    /**
     * Publish errors are not ignored on this path, so an IllegalStateException from publishEvent
     * reaches the caller.
     */
    public void updateConfiguration(File configFile) {
        updateConfiguration((T) yamlUtils.readValue(configFile, implClass), false);
    }

    public void updateConfiguration(T newConfiguration) {
        updateConfiguration(newConfiguration, false);
    }

    /**
     * The in-memory swap and the listener calls happen first, so listeners have already seen the
     * change if saveConfig or publishEvent throws afterwards.
     */
    public void updateConfiguration(T newConfiguration, boolean ignorePublishError) {
        findDiffAndNotifyListener(newConfiguration);
        // The timestamp is taken after the listeners have run and is passed to publishEvent.
        long timestampToUpdate = ClockUtils.epochMillis();
        T encryptedConfiguration;
        if (newConfiguration.isEncrypted()) {
            encryptedConfiguration = newConfiguration;
        } else {
            encryptedConfiguration = getWithEncryptedSecretProperties(newConfiguration);
        }
        configurationStorageService.saveConfig(encryptedConfiguration);

        // Save the new configuration to a file
        try {
            saveConfigurationToFile(encryptedConfiguration);
        } catch (IOException e) {
            // A file write failure is only logged; the storage save has already happened.
            log.warn("Could not save last configuration change to a file", e);
        }

        // Only IllegalStateException is handled here; it is swallowed when ignorePublishError is
        // true and rethrown otherwise.
        try {
            publishEvent(timestampToUpdate);
        } catch (IllegalStateException e) {
            log.warn("failed to publish configuration change event, ignorePublishError: {}", ignorePublishError);
            log.debug("", e);
            if (!ignorePublishError) {
                throw e;
            }
        }
    }

    /**
     * @param config Configuration
     * @return Copy of the configuration with secret properties encrypted
     */
    protected abstract T getWithEncryptedSecretProperties(T config);

    /**
     * @param config Configuration
     * @return Copy of the configuration with secret properties decrypted
     */
    protected abstract T getWithDecryptedSecretProperties(T config);

    private void findDiffAndNotifyListener(T newConfiguration) {
        I oldConfiguration = configuration;
        // The type check happens before the field is changed, so a wrong implementation leaves the
        // live configuration intact.
        if (!implClass.isInstance(newConfiguration)) {
            throw new IllegalArgumentException("Unknown implementation of Configuration.");
        }
        T decryptedNewConfiguration;
        // Secrets are decrypted here so that the live configuration holds plain values whatever
        // form the caller passed.
        if (newConfiguration.isEncrypted()) {
            decryptedNewConfiguration = getWithDecryptedSecretProperties(newConfiguration);
        } else {
            decryptedNewConfiguration = newConfiguration;
        }
        configuration = (I) decryptedNewConfiguration;
        // On the first load there is nothing to compare against, so no listener is called.
        if (oldConfiguration != null) {
            DiffResult changes = diffFunctions.diffFor(implClass, oldConfiguration, configuration);
            log.debug("Updating configuration data. Count of data differences {}", changes.getDiffs().size());
            // Listeners receive the decrypted configuration that is now live, the same copy the diff
            // was computed against.
            DiffUtils.notifyHierarchicalEventBusIfPresent(eventBuses, changes, diffList ->
                    new InternalConfigurationService.ConfigurationDiffResult<>(oldConfiguration, decryptedNewConfiguration,
                            diffList));
        }
    }

    @FunctionalInterface
    public interface PatchProcessor {
        void process(File configFile);
    }

    private static class ConfigurationListenerImpl<T extends Configuration>
            implements ConfigurationListener<T> {
        final Consumer<InternalConfigurationService.ConfigurationDiffResult<T>> consumer;

        ConfigurationListenerImpl(Consumer<ConfigurationDiffResult<T>> consumer) {
            this.consumer = consumer;
        }

        @Subscribe
        public void onChange(ConfigurationDiffResult<T> diff) {
            consumer.accept(diff);
        }
    }

    public ConfigurationListener<T> register(ConfigurationKey key,
                                             Consumer<ConfigurationDiffResult<T>> onChange) {
        ConfigurationListener<T> configurationListener = new ConfigurationListenerImpl<>(onChange);
        // The key string also serves as the EventBus identifier; each key gets its own bus.
        eventBuses.computeIfAbsent(key.getKey(), EventBus::new).register(configurationListener);
        return configurationListener;
    }

    public ConfigurationListener<T> registerAndExecute(ConfigurationKey key,
                                                       Consumer<ConfigurationDiffResult<T>> onChange) {
        // The callback runs at once on the caller's thread with a null old value and no diffs, and
        // only then is it registered for later changes.
        onChange.accept(new ConfigurationDiffResult<>(null, getConfiguration(), Collections.emptyList()));
        return register(key, onChange);
    }

    public void unregister(ConfigurationKey key, ConfigurationListener unregisterWith) {
        // An unknown key is a no-op; an emptied bus stays in the map.
        eventBuses.computeIfPresent(key.getKey(), (k, value) -> {
            value.unregister(unregisterWith);
            return value;
        });
    }

    public T getConfiguration() {
        return (T) configuration;
    }

    public M cloneMutableConfiguration() {
        // The copy is a YAML round-trip of the live decrypted configuration, so changes to it do
        // not touch the service's state.
        return yamlUtils.clone(configuration, implClass);
    }
}
