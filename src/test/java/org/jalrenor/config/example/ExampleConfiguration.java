package org.jalrenor.config.example;

import lombok.Data;

import org.jalrenor.config.bean.ConfigImplBase;
import org.jalrenor.config.bean.mutable.MutableConfiguration;

/**
 * The example's configuration: a few plain fields and a security part holding one secret, the
 * password.
 */
@Data
public class ExampleConfiguration extends ConfigImplBase<ExampleConfiguration> implements MutableConfiguration {
    /**
     * System property that may carry the password when the service starts.
     */
    public static final String PASSWORD_PROPERTY = "example.security.password";

    /**
     * These defaults are what a fresh instance holds, and so what the service uses when nothing is
     * stored.
     */
    private String serverName = "localhost";
    private int port = 8080;
    private Security security = new Security();
    /**
     * Set by the service when it converts the secret: true in the stored form, false in the form
     * in use.
     */
    private boolean encrypted;
    /**
     * Three means latest.yaml plus the copies .1 and .2.
     */
    private int maxConfigFilesToRetain = 3;

    @Override
    public void clearSecretSystemProperties() {
        System.clearProperty(PASSWORD_PROPERTY);
    }

    @Override
    public void overrideSecretPropertyValues(MutableConfiguration secretConfiguration) {
        // The cast requires the secret file to have been read as this class.
        String password = ((ExampleConfiguration) secretConfiguration).getSecurity().getPassword();
        // A secret file without a password leaves the current one unchanged.
        if (password != null) {
            security.setPassword(password);
        }
    }

    /**
     * The nested part listeners register for under the key {@code security}.
     */
    @Data
    public static class Security extends ConfigImplBase<Security> {
        private String user = "admin";
        /**
         * The only secret; null means none is set, and null is never converted.
         */
        private String password;
    }
}
