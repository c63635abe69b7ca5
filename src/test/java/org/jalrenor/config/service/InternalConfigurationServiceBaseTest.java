/*
 * Tests the configuration service base through the example service, over a temporary folder and
 * in-memory storage. Its patch processor is replaced by a recorder of handed-on files, and its
 * publisher by a recorder that can be made to throw. The cases cover initialization from the
 * import, stored, secret and default sources, listener delivery by key, encrypted storage, the
 * rolling latest file, publish failures, reload from storage and clone detachment.
 */
package org.jalrenor.config.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.jalrenor.common.YamlUtils;
import org.jalrenor.common.config.diff.DiffFunctions;
import org.jalrenor.config.example.ExampleConfiguration;
import org.jalrenor.config.example.ExampleConfigurationService;
import org.jalrenor.config.example.InMemoryConfigurationStorage;
import org.jalrenor.config.service.InternalConfigurationService.ConfigurationDiffResult;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InternalConfigurationServiceBaseTest {
    private static final ConfigurationKey SECURITY = () -> "security";

    @TempDir
    File folder;
    private final InMemoryConfigurationStorage storage = new InMemoryConfigurationStorage();
    private final YamlUtils yamlUtils = new YamlUtils();
    /**
     * These three lists record what the service hands out, so the assertions can inspect calls
     * after they happen.
     */
    private final List<File> patchedFiles = new ArrayList<>();
    private final List<Long> published = new ArrayList<>();
    private final List<ConfigurationDiffResult<ExampleConfiguration>> securityEvents = new ArrayList<>();
    /**
     * When true, publishEvent throws, to check whether updateConfiguration rethrows or ignores the
     * failure.
     */
    private boolean publishFails;
    private ExampleConfigurationService service;

    @BeforeEach
    void createService() {
        service = new ExampleConfigurationService(storage, yamlUtils, new DiffFunctions(), folder) {
            @Override
            protected PatchProcessor getPatchProcessor() {
                // Records each patch file the service hands on instead of applying it.
                return patchedFiles::add;
            }

            @Override
            protected void publishEvent(long timestampToUpdate) {
                if (publishFails) {
                    throw new IllegalStateException("publisher down");
                }
                published.add(timestampToUpdate);
            }
        };
    }

    @Test
    void initializeImportsFileOverStoredConfigurationAndHandsOnPatch() throws IOException {
        // The stored server name differs from the imported one, so the assertions show that the
        // import wins over storage.
        storage.saveConfig(configuration("stored", encoded("stored"), true));
        write("import.yaml", "server-name: imported\nsecurity:\n  password: pw\n");
        write("patch.yaml", "port: 1\n");

        service.initializeConfiguration();

        assertEquals("imported", service.getConfiguration().getServerName());
        assertEquals("pw", service.getConfiguration().getSecurity().getPassword());
        ExampleConfiguration stored = storage.findConfig().orElseThrow();
        assertTrue(stored.isEncrypted());
        // Storage holds the encrypted form, encoded("pw"), while the live configuration holds
        // "pw".
        assertEquals(encoded("pw"), stored.getSecurity().getPassword());
        // The latest file matches the stored configuration exactly, the encrypted password
        // included.
        assertEquals(stored, yamlUtils.readValue(file("latest.yaml"), ExampleConfiguration.class));
        assertEquals(1, published.size());
        // The patch is handed on once, and afterwards the import and patch files are both gone.
        assertEquals(List.of(file("patch.yaml")), patchedFiles);
        assertFalse(file("import.yaml").exists());
        assertFalse(file("patch.yaml").exists());
    }

    @Test
    void initializeLoadsStoredConfigurationDecryptedOrDefaults() throws IOException {
        storage.saveConfig(configuration("stored", encoded("pw"), true));
        // An empty secret file reads as no value, yet it is still deleted, as the assertion below
        // shows.
        write("secret.yaml", "");

        service.initializeConfiguration();

        assertEquals("stored", service.getConfiguration().getServerName());
        assertEquals("pw", service.getConfiguration().getSecurity().getPassword());
        assertFalse(service.getConfiguration().isEncrypted());
        assertFalse(file("secret.yaml").exists());

        // Saving null empties findConfig, so the second initialization falls back to a default
        // instance.
        storage.saveConfig(null);
        service.initializeConfiguration();
        assertEquals(new ExampleConfiguration(), service.getConfiguration());
    }

    @Test
    void initializeOverridesSecretFromSecretFile() throws IOException {
        storage.saveConfig(configuration("stored", encoded("pw"), true));
        service.register(SECURITY, securityEvents::add);
        // Only the password is taken from the secret file, because overrideSecretPropertyValues
        // copies nothing else; the server name here is ignored.
        write("secret.yaml", "server-name: ignored\nsecurity:\n  password: rotated\n");

        service.initializeConfiguration();

        assertEquals("rotated", service.getConfiguration().getSecurity().getPassword());
        assertEquals("stored", service.getConfiguration().getServerName());
        // A listener registered before initialization receives the password change, named by its
        // dotted path under security.
        assertEquals(List.of("security.password"), diffNames(securityEvents.get(0)));
        assertFalse(file("secret.yaml").exists());
    }

    @Test
    void updateNotifiesListenersUnderTheirKeyAndStoresEncrypted() {
        service.initializeConfiguration();
        List<ConfigurationDiffResult<ExampleConfiguration>> portEvents = new ArrayList<>();
        service.register(SECURITY, securityEvents::add);
        service.register(() -> "port", portEvents::add);
        // Neither "port" nor "security.user" matches the only diff, security.password. The new
        // configuration keeps the default port and user, and a key matches only itself or a path
        // under it.
        service.register(() -> "security.user", portEvents::add);

        service.updateConfiguration(configuration("localhost", "pw", false));

        assertEquals(1, securityEvents.size());
        assertEquals(List.of("security.password"), diffNames(securityEvents.get(0)));
        assertTrue(portEvents.isEmpty());
        assertEquals(encoded("pw"), storage.findConfig().orElseThrow().getSecurity().getPassword());
    }

    @Test
    void updateWritesLatestFileAndRollsCopies() throws IOException {
        service.initializeConfiguration();
        service.updateConfiguration(configuration("a", null, false));
        // Exact text: the name is quoted and encrypted reads true although the update passed
        // false. The null password and the default port and user do not appear.
        assertEquals("---\nserver-name: \"a\"\nencrypted: true\n", read("latest.yaml"));

        service.updateConfiguration(configuration("a", null, false));
        // Applying an identical configuration again leaves no rolled copy.
        assertFalse(file("latest.yaml.1").exists());

        // With maxConfigFilesToRetain at 3, two copies are kept. After b, c and d, latest holds d,
        // .1 holds c and .2 holds b, while a is pushed out, so no .3 exists.
        for (String serverName : List.of("b", "c", "d")) {
            service.updateConfiguration(configuration(serverName, null, false));
        }
        assertTrue(read("latest.yaml").contains("\"d\""));
        assertTrue(read("latest.yaml.1").contains("\"c\""));
        assertTrue(read("latest.yaml.2").contains("\"b\""));
        assertFalse(file("latest.yaml.3").exists());
    }

    @Test
    void updateRethrowsPublishErrorUnlessIgnored() {
        service.initializeConfiguration();
        publishFails = true;

        // Without the flag the publish error reaches the caller; with true as the second argument
        // the update still applies.
        assertThrows(IllegalStateException.class, () -> service.updateConfiguration(configuration("a", null, false)));
        service.updateConfiguration(configuration("b", null, false), true);
        assertEquals("b", service.getConfiguration().getServerName());
    }

    @Test
    void updateFromFileReadsIt() throws IOException {
        service.initializeConfiguration();
        write("new.yaml", "server-name: from-file\n");

        service.updateConfiguration(file("new.yaml"));

        assertEquals("from-file", service.getConfiguration().getServerName());
    }

    @Test
    void reloadFromDbHandsListenersTheDecryptedConfiguration() {
        // Reload reports false while storage holds nothing.
        assertFalse(service.reloadFromDb());
        service.initializeConfiguration();
        service.register(SECURITY, securityEvents::add);
        storage.saveConfig(configuration("localhost", encoded("pw"), true));

        assertTrue(service.reloadFromDb());

        ExampleConfiguration newConfiguration = securityEvents.get(0).getNewConfiguration();
        assertEquals("pw", newConfiguration.getSecurity().getPassword());
        // The listener receives the same object the service now serves, not a copy.
        assertSame(service.getConfiguration(), newConfiguration);
    }

    @Test
    void registerAndExecuteCallsBackUntilUnregistered() {
        service.initializeConfiguration();
        InternalConfigurationService.ConfigurationListener<ExampleConfiguration> listener =
                service.registerAndExecute(SECURITY, securityEvents::add);
        // registerAndExecute calls back at once, with no old configuration and no diffs.
        assertNull(securityEvents.get(0).getOldConfiguration());
        assertTrue(securityEvents.get(0).getDiffs().isEmpty());

        service.updateConfiguration(configuration("localhost", "pw", false));
        service.unregister(SECURITY, listener);
        service.updateConfiguration(configuration("localhost", "other", false));

        // There are two events: the immediate one and the update before unregister. The update
        // after unregister is not delivered.
        assertEquals(2, securityEvents.size());
    }

    @Test
    void cloneIsDetachedAndCurrentConfigurationSavesEncrypted() throws IOException {
        service.initializeConfiguration();
        service.updateConfiguration(configuration("localhost", "pw", false), true);
        ExampleConfiguration copy = service.cloneMutableConfiguration();
        copy.getSecurity().setPassword("changed");
        assertEquals("pw", service.getConfiguration().getSecurity().getPassword());

        // The file is deleted so that the one read next can only come from
        // saveCurrentConfigurationToFile.
        Files.delete(file("latest.yaml").toPath());
        service.saveCurrentConfigurationToFile();

        // The saved file holds the encrypted password, though the live configuration holds it in
        // plain form.
        assertEquals(encoded("pw"),
                yamlUtils.readValue(file("latest.yaml"), ExampleConfiguration.class).getSecurity().getPassword());
    }

    /**
     * Every field except these three keeps its default, and a null password is allowed.
     */
    private static ExampleConfiguration configuration(String serverName, String password, boolean encrypted) {
        ExampleConfiguration configuration = new ExampleConfiguration();
        configuration.setServerName(serverName);
        configuration.getSecurity().setPassword(password);
        configuration.setEncrypted(encrypted);
        return configuration;
    }

    /**
     * Uses the same Base64 encoding as the example service's encryption, so expected stored values
     * can be built.
     */
    private static String encoded(String password) {
        return Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> diffNames(ConfigurationDiffResult<ExampleConfiguration> result) {
        return result.getDiffs().stream().map(diff -> diff.getFieldName()).collect(Collectors.toList());
    }

    private File file(String name) {
        return new File(folder, name);
    }

    private void write(String name, String content) throws IOException {
        Files.writeString(file(name).toPath(), content);
    }

    private String read(String name) throws IOException {
        return Files.readString(file(name).toPath());
    }
}
