package org.jalrenor.config.bean;

/**
 * A service's configuration, implemented by the caller.
 */
public interface Configuration {

    /**
     * @return true when the secret properties hold their encrypted form
     */
    boolean isEncrypted();

    /**
     * @return how many configuration files, the latest one included, are kept on disk
     */
    int getMaxConfigFilesToRetain();
}
