package org.keycloak.quickstart.storage.user;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.keycloak.common.util.MultivaluedHashMap;
import org.keycloak.component.ComponentModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.storage.adapter.AbstractUserAdapterFederatedStorage;

/**
 * The Keycloak user of a CIAM user. Its id is the provider's StorageId over the username, the CPF.
 * Username, names, email, enabled and the CIAM fields are the entity's, the other fields are user
 * attributes; what Keycloak sets on the user is kept in its federated user storage, and read back
 * where the entity has no value.
 */
public class CiamUserAdapter extends AbstractUserAdapterFederatedStorage {
    private final CiamUserEntity entity;

    public CiamUserAdapter(KeycloakSession session, RealmModel realm, ComponentModel model, CiamUserEntity entity) {
        super(session, realm, model);
        this.entity = entity;
    }

    @Override
    public String getUsername() {
        return entity.getUsername();
    }

    /**
     * The CPF is the user's key in the external API and in its Keycloak id, so it is not changed.
     */
    @Override
    public void setUsername(String username) {
    }

    @Override
    public boolean isEnabled() {
        return entity.isEnabled();
    }

    /**
     * The registration page enables the user it has just registered, so the entity follows.
     */
    @Override
    public void setEnabled(boolean enabled) {
        entity.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    @Override
    public Map<String, List<String>> getAttributes() {
        Map<String, List<String>> attributes = super.getAttributes();
        attributes.putAll(entityAttributes());
        return attributes;
    }

    @Override
    public Stream<String> getAttributeStream(String name) {
        List<String> values = entityAttributes().get(name);
        return values != null ? values.stream() : super.getAttributeStream(name);
    }

    @Override
    public String getFirstAttribute(String name) {
        return getAttributeStream(name).findFirst().orElse(null);
    }

    /**
     * The entity's fields by attribute name, a field without a value left out. The password hash
     * is never shown.
     */
    private MultivaluedHashMap<String, String> entityAttributes() {
        MultivaluedHashMap<String, String> attributes = new MultivaluedHashMap<>();
        addAttribute(attributes, FIRST_NAME, entity.getFirstName());
        addAttribute(attributes, LAST_NAME, entity.getLastName());
        addAttribute(attributes, EMAIL, entity.getEmail());
        addAttribute(attributes, "nome", entity.getNome());
        addAttribute(attributes, "phone", entity.getPhone());
        addAttribute(attributes, "dataNascimento", entity.getDataNascimento());
        addAttribute(attributes, "genero", entity.getGenero());
        addAttribute(attributes, "locked", String.valueOf(entity.isLocked()));
        addAttribute(attributes, "matricula", entity.getMatricula());
        addAttribute(attributes, "carteiras", entity.getCarteiras());
        CiamDependentEntity dependentes = entity.getDependentes();
        if (dependentes != null) {
            addAttribute(attributes, "dependentesCarteiras", dependentes.getCarteiras());
            addAttribute(attributes, "dependentesCpfs", dependentes.getCpfs());
        }
        return attributes;
    }

    private static void addAttribute(MultivaluedHashMap<String, String> attributes, String name, String value) {
        if (value != null) {
            attributes.add(name, value);
        }
    }

    private static void addAttribute(MultivaluedHashMap<String, String> attributes, String name, List<String> values) {
        if (values != null) {
            attributes.addAll(name, values);
        }
    }
}
