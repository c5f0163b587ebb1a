/*
 * Keycloak finds this factory by getId, shows getConfigProperties in the admin console, runs
 * validateConfiguration when the component is saved, and calls create to get a provider; both the
 * settings list and its checks live in Constants.
 */
package org.keycloak.quickstart.storage.user;

import java.util.List;

import org.jboss.logging.Logger;
import org.keycloak.component.ComponentModel;
import org.keycloak.component.ComponentValidationException;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.quickstart.storage.user.config.Constants;
import org.keycloak.storage.UserStorageProviderFactory;

/**
 * Registers the provider as Constants.PROVIDER_ID, with the settings and the validation of
 * Constants.
 */
public class CiamUserStorageProviderFactory implements UserStorageProviderFactory<CiamUserStorageProvider> {
    private static final Logger logger = Logger.getLogger(CiamUserStorageProviderFactory.class);

    @Override
    public CiamUserStorageProvider create(KeycloakSession session, ComponentModel model) {
        // Returns a new provider on every call, so nothing is shared between providers except what
        // the session and model hold.
        return new CiamUserStorageProvider(session, model);
    }

    @Override
    public String getId() {
        return Constants.PROVIDER_ID;
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        return Constants.getConfigPropertiesForUserStorage();
    }

    @Override
    public void validateConfiguration(KeycloakSession session, RealmModel realm, ComponentModel config) throws ComponentValidationException {
        // Only the config map is checked; session and realm are not used. A failed check throws
        // ComponentValidationException, as happens in the test when the cache policy isn't
        // NO_CACHE or a required URL is missing.
        Constants.validateConfigurationForUserStorage(logger, config.getConfig());
    }
}
