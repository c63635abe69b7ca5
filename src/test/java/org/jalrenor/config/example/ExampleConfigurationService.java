/*
 * Binds the configuration service base to one folder that holds the secret, import, patch and
 * latest YAML files. It encrypts the example's only secret, the password, with Base64. Encryption
 * and decryption both work on a YAML clone, so the configuration passed in is left untouched. Each
 * of them sets the encrypted flag to match the form the password now has.
 */
package org.jalrenor.config.example;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.UnaryOperator;

import org.jalrenor.common.YamlUtils;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.jalrenor.config.service.ConfigurationStorageService;
import org.jalrenor.config.service.InternalConfigurationServiceBase;

/**
 * The example's configuration service: its import, patch, secret and latest files lie in one folder.
 */
public class ExampleConfigurationService
        extends InternalConfigurationServiceBase<ExampleConfiguration, ExampleConfiguration, ExampleConfiguration> {
    /**
     * All four file names resolve inside this folder, and nothing here checks that it exists.
     */
    private final File folder;

    public ExampleConfigurationService(ConfigurationStorageService<ExampleConfiguration> storage,
                                       YamlUtils yamlUtils,
                                       DiffFunctions diffFunctions,
                                       File folder) {
        super(storage, yamlUtils, diffFunctions, ExampleConfiguration.class);
        this.folder = folder;
    }

    @Override
    protected File getConfigSecretFile() {
        return new File(folder, "secret.yaml");
    }

    @Override
    protected File getConfigImportFile() {
        return new File(folder, "import.yaml");
    }

    @Override
    protected File getConfigPatchFile() {
        return new File(folder, "patch.yaml");
    }

    @Override
    protected File getConfigLatestFile() {
        return new File(folder, "latest.yaml");
    }

    @Override
    protected void publishEvent(long timestampToUpdate) {
        // Only prints the timestamp; the tests replace this to record it or to make it fail.
        System.out.println("Published configuration change of " + timestampToUpdate);
    }

    @Override
    protected ExampleConfiguration newDefaultInstance() {
        return new ExampleConfiguration();
    }

    /**
     * Base64 stands in for the caller's own encryption here: it is reversible, not secret.
     */
    @Override
    protected ExampleConfiguration getWithEncryptedSecretProperties(ExampleConfiguration config) {
        // For example, "pw" becomes "cHc=".
        return withSecret(config, true,
                password -> Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    protected ExampleConfiguration getWithDecryptedSecretProperties(ExampleConfiguration config) {
        // The Base64 decoder throws IllegalArgumentException on a password that is not valid
        // Base64.
        return withSecret(config, false,
                password -> new String(Base64.getDecoder().decode(password), StandardCharsets.UTF_8));
    }

    private ExampleConfiguration withSecret(ExampleConfiguration config, boolean encrypted,
                                            UnaryOperator<String> convert) {
        // The clone leaves the caller's object, which may be the live configuration, unchanged. A
        // null password stays null.
        ExampleConfiguration copy = yamlUtils.clone(config, ExampleConfiguration.class);
        if (copy.getSecurity().getPassword() != null) {
            copy.getSecurity().setPassword(convert.apply(copy.getSecurity().getPassword()));
        }
        // The flag is set even when there is no password, so a configuration without a secret
        // still reads as encrypted.
        copy.setEncrypted(encrypted);
        return copy;
    }
}
