/*
 * Serves lookup, password checks and changes, registration and removal for one user-storage
 * component by passing each call to a CiamRestRequest built once from the session and component
 * model; the provider keeps no other state. A UserModel returned by a lookup or by addUser is
 * later handed back to isValid, updateCredential and removeUser, which use it to call the API for
 * that user.
 */
package org.keycloak.quickstart.storage.user;

import java.util.stream.Stream;

import org.keycloak.component.ComponentModel;
import org.keycloak.credential.CredentialInput;
import org.keycloak.credential.CredentialInputUpdater;
import org.keycloak.credential.CredentialInputValidator;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.credential.PasswordCredentialModel;
import org.keycloak.quickstart.storage.user.config.CiamRestRequest;
import org.keycloak.storage.UserStorageProvider;
import org.keycloak.storage.user.UserLookupProvider;
import org.keycloak.storage.user.UserRegistrationProvider;

/**
 * Keeps a realm's users in the external CIAM API: every call is handed to a CiamRestRequest of
 * this session and component. The password is the one credential type, configured for every user.
 */
public class CiamUserStorageProvider implements UserStorageProvider, UserLookupProvider, CredentialInputValidator,
        CredentialInputUpdater, UserRegistrationProvider {

    private final CiamRestRequest ciamRestRequest;

    public CiamUserStorageProvider(KeycloakSession session, ComponentModel model) {
        // Built once per provider, so every call on this provider uses the same session and model.
        this.ciamRestRequest = new CiamRestRequest(session, model);
    }

    @Override
    public UserModel getUserById(RealmModel realm, String id) {
        // The id has Keycloak's StorageId form; the test expects "f:" + component id + ":" + CPF.
        return ciamRestRequest.getUserById(realm, id);
    }

    @Override
    public UserModel getUserByUsername(RealmModel realm, String username) {
        return ciamRestRequest.getUserByUsername(realm, username);
    }

    /**
     * The external API has no look-up by email.
     */
    @Override
    public UserModel getUserByEmail(RealmModel realm, String email) {
        return null;
    }

    @Override
    public boolean supportsCredentialType(String credentialType) {
        return PasswordCredentialModel.TYPE.equals(credentialType);
    }

    @Override
    public boolean isConfiguredFor(RealmModel realm, UserModel user, String credentialType) {
        // True for every user whenever the type is password, without asking the API, so Keycloak
        // always offers a password prompt for these users.
        return supportsCredentialType(credentialType);
    }

    @Override
    public boolean isValid(RealmModel realm, UserModel user, CredentialInput input) {
        // The type check short-circuits, so a non-password input never reaches the API; the
        // challenge response is the typed password.
        return supportsCredentialType(input.getType()) && ciamRestRequest.isValid(user, input.getChallengeResponse());
    }

    @Override
    public boolean updateCredential(RealmModel realm, UserModel user, CredentialInput input) {
        // True only when the type is password and CiamRestRequest reports that the API accepted
        // the new password.
        return supportsCredentialType(input.getType()) && ciamRestRequest.updateCredential(user, input.getChallengeResponse());
    }

    /**
     * Left empty, and the next method lists no types, so the password can't be disabled from
     * Keycloak.
     */
    @Override
    public void disableCredentialType(RealmModel realm, UserModel user, String credentialType) {
    }

    @Override
    public Stream<String> getDisableableCredentialTypesStream(RealmModel realm, UserModel user) {
        return Stream.empty();
    }

    @Override
    public UserModel addUser(RealmModel realm, String username) {
        // The username goes through as Keycloak got it; the test registers "529.982.247-25" and
        // gets back the username "52998224725".
        return ciamRestRequest.addUser(realm, username);
    }

    @Override
    public boolean removeUser(RealmModel realm, UserModel user) {
        // The test expects false, not an exception, both for a user already removed and for an
        // unreachable remove URL.
        return ciamRestRequest.removeUser(realm, user);
    }

    @Override
    public void close() {
    }
}
