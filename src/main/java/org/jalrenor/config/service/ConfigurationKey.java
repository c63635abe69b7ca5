package org.jalrenor.config.service;

/**
 * The part of the configuration a listener is registered for.
 */
public interface ConfigurationKey {

    /**
     * @return a dotted path into the configuration, such as {@code security} or {@code security.ldap}
     */
    String getKey();
}
