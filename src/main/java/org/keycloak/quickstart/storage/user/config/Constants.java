/*
 * Defines the configuration properties of the user federation provider and the rules around them.
 * A static initializer builds each ProviderConfigProperty and registers it in configMetadataMap
 * under its name, and every other method reads that map. The key prefix decides which set a
 * property belongs to: SAME_PROPERTIES keys belong to both the user-storage set and the
 * registration set, USER_STORAGE_PROPERTIES keys only to the first, and REGISTRATION_PROPERTIES
 * keys only to the second. The list getters supply those sets as form properties, the validate
 * methods check a submitted config against the same sets, and the value getters read single
 * entries from a config map keyed by the same names.
 */
package org.keycloak.quickstart.storage.user.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.logging.Logger;
import org.keycloak.common.util.MultivaluedHashMap;
import org.keycloak.component.ComponentValidationException;
import org.keycloak.provider.ProviderConfigProperty;

public class Constants {

    public static final String PROVIDER_ID = "ciam-user-federation";

    /**
     * Prefix for properties shared by both sets; every key with it is returned and validated for
     * user storage and for registration alike.
     */
    public static final String SAME_PROPERTIES = "USER_STORAGE_AND_REGISTRATION_PROPERTIES_";

    /**
     * Prefix marking a property as user-storage only, so the registration getter and the
     * registration validator skip it.
     */
    public static final String USER_STORAGE_PROPERTIES = "USER_STORAGE_PROPERTIES_";

    public static final String REGISTRATION_PROPERTIES = "REGISTRATION_PROPERTIES_";

    /**
     * The same token appears literally in the default URL_REMOVER_ACESSO path, so code filling in
     * that URL can search for this constant.
     */
    public static final String CPF_PATTERN = "{{CPF}}";

    /**
     * Property descriptors are assigned once in the static block; their getName() values are the
     * keys used both in configMetadataMap and in component config maps.
     */
    static final ProviderConfigProperty CLIENT_ID;
    
    /**
     * Password-typed, with no default and the secret flag set; user-storage validation also masks
     * its value when logging.
     */
    static final ProviderConfigProperty CLIENT_SECRET;
    
    static final ProviderConfigProperty SCOPE;
    
    static final ProviderConfigProperty URL_TOKEN_ACESSO;
    
    static final ProviderConfigProperty URL_CADASTRAR_ACESSO;
    
    static final ProviderConfigProperty URL_REMOVER_ACESSO;
    
    static final ProviderConfigProperty URL_RESET_ACESSO;
    
    static final ProviderConfigProperty URL_VALIDAR_ACESSO;
    
    static final ProviderConfigProperty URL_OBTER_USUARIO;

    /**
     * Registry of every property by name, filled by the static block at class load; the getters
     * and validators only iterate or look up here, so a property not put here is never listed or
     * validated. As a HashMap it has no defined order, so the returned lists and the missing field
     * reported first follow hash order, not declaration order.
     */
    public static Map<String, ProviderConfigProperty> configMetadataMap = new HashMap<>();

    static {

        // Each name is built as prefix plus suffix and registered right away under getName(), so
        // the map key and the config key always match.
        CLIENT_ID = new ProviderConfigProperty(USER_STORAGE_PROPERTIES + "CLIENT_ID", "Client ID",
            "Identificador do cliente usado para chamar a API de Token", ProviderConfigProperty.STRING_TYPE,
            "YOUR_CLIENT_ID");
        configMetadataMap.put(CLIENT_ID.getName(), CLIENT_ID);

        CLIENT_SECRET = new ProviderConfigProperty(USER_STORAGE_PROPERTIES + "CLIENT_SECRET", "Client Secret",
            "Senha do cliente usado para chamar a API de Token", ProviderConfigProperty.PASSWORD, null, true);
        configMetadataMap.put(CLIENT_SECRET.getName(), CLIENT_SECRET);

        // SCOPE is the only property here with the shared prefix, so it appears in both the
        // user-storage set and the registration set.
        SCOPE = new ProviderConfigProperty(SAME_PROPERTIES + "SCOPE", "Client SCOPE",
            "Escopo do cliente usado para chamar a API de Token", ProviderConfigProperty.STRING_TYPE,
            "resource.WRITE, resource.READ");
        configMetadataMap.put(SCOPE.getName(), SCOPE);

        URL_TOKEN_ACESSO = new ProviderConfigProperty(USER_STORAGE_PROPERTIES + "URL_TOKEN_ACESSO", "URL obter TOKEN",
            "Caminho completo da URL obter o token necessário para chamar os demais serviços", ProviderConfigProperty.STRING_TYPE,
            "https://auth-api-dev.provider.example/api/oauth/token");
        configMetadataMap.put(URL_TOKEN_ACESSO.getName(), URL_TOKEN_ACESSO);
        
        URL_CADASTRAR_ACESSO = new ProviderConfigProperty(USER_STORAGE_PROPERTIES + "URL_CADASTRAR_ACESSO", "URL Cadastrar Acesso",
            "Caminho completo da URL para cadastrar o acesso", ProviderConfigProperty.STRING_TYPE,
            "https://api-dev.provider.example/acessos/usuarios");
        configMetadataMap.put(URL_CADASTRAR_ACESSO.getName(), URL_CADASTRAR_ACESSO);

        URL_REMOVER_ACESSO = new ProviderConfigProperty(USER_STORAGE_PROPERTIES + "URL_REMOVER_ACESSO", "URL Remover Acesso",
            "Caminho completo da URL para remover o acesso", ProviderConfigProperty.STRING_TYPE,
            "https://api-dev.provider.example/acessos/por-cpf/{{CPF}}/usuario");
        configMetadataMap.put(URL_REMOVER_ACESSO.getName(), URL_REMOVER_ACESSO);
        
        URL_RESET_ACESSO = new ProviderConfigProperty(USER_STORAGE_PROPERTIES + "URL_RESET_ACESSO", "URL Resetar Acesso",
            "Caminho completo da URL para resetar o acesso", ProviderConfigProperty.STRING_TYPE,
            "https://api-dev.provider.example/acessos/reset-senha");
        configMetadataMap.put(URL_RESET_ACESSO.getName(), URL_RESET_ACESSO);        

        URL_VALIDAR_ACESSO = new ProviderConfigProperty(USER_STORAGE_PROPERTIES + "URL_VALIDAR_ACESSO", "URL Validar Acesso",
            "Caminho completo da URL para validar a autenticação", ProviderConfigProperty.STRING_TYPE,
            "https://api-dev.provider.example/acessos/valida");
        configMetadataMap.put(URL_VALIDAR_ACESSO.getName(), URL_VALIDAR_ACESSO);

        URL_OBTER_USUARIO = new ProviderConfigProperty(USER_STORAGE_PROPERTIES + "URL_OBTER_USUARIO", "URL Obter Usuário",
            "Caminho completo da URL para obter o usuário", ProviderConfigProperty.STRING_TYPE,
            "https://api-dev.provider.example/acessos/usuarios/app");
        configMetadataMap.put(URL_OBTER_USUARIO.getName(), URL_OBTER_USUARIO);

    }

    /**
     * Rejects the config unless cachePolicy is exactly NO_CACHE, and a missing value fails too. It
     * then requires a value for every shared and user-storage key. The loop stops at the first key
     * whose getFirst is null, so each save reports only one missing field, picked by hash order.
     */
    public static void validateConfigurationForUserStorage(Logger log, MultivaluedHashMap<String, String> config) throws ComponentValidationException {

        if (!"NO_CACHE".equals(config.getFirst("cachePolicy"))) {
            throw new ComponentValidationException("Cache Policy: apenas NO_CACHE");
        }

        for (String key : configMetadataMap.keySet()) {
            if (! (key.startsWith(Constants.SAME_PROPERTIES) || key.startsWith(Constants.USER_STORAGE_PROPERTIES)) ) {
                continue;
            }
            String value = config.getFirst(key);
            // Only the client secret is masked, and only when present; a null secret is logged as
            // null just before the exception below.
            String loggedValue = CLIENT_SECRET.getName().equals(key) && value != null ? "******" : value;
            Helper.trace(log, "validateConfiguration", "SPI validation for attribute: " + key + " value: " + loggedValue);
            if (value == null) {
                throw new ComponentValidationException(getLabel(key) + " é de preenchimento obrigatório!");
            }
        }
    }

    /**
     * Same presence check over shared and registration keys, but without the cache policy rule and
     * without masking; CLIENT_SECRET has the user-storage prefix, so it is never visited here.
     */
    public static void validateConfigurationForRegistration(Logger log, MultivaluedHashMap<String, String> config) throws ComponentValidationException {

        for (String key : configMetadataMap.keySet()) {
            if (! (key.startsWith(Constants.SAME_PROPERTIES) || key.startsWith(Constants.REGISTRATION_PROPERTIES)) ) {
                continue;
            }
            String value = config.getFirst(key);
            Helper.trace(log, "validateConfiguration", "SPI validation for attribute: " + key + " value: " + value);
            if (value == null) {
                throw new ComponentValidationException(getLabel(key) + " é de preenchimento obrigatório!");
            }
        }
    }

    /**
     * Keeps descriptors whose key has the shared or user-storage prefix; with the entries above
     * that is all nine, eight user-storage ones plus SCOPE. The list capacity is the whole map
     * size as an upper bound.
     */
    public static List<ProviderConfigProperty> getConfigPropertiesForUserStorage() {
        List<ProviderConfigProperty> list = new ArrayList<>(configMetadataMap.keySet().size());
        for (String key : configMetadataMap.keySet()) {
            if (! (key.startsWith(Constants.SAME_PROPERTIES) || key.startsWith(Constants.USER_STORAGE_PROPERTIES)) ) {
                continue;
            }
            list.add(configMetadataMap.get(key));
        }
        return list;
    }

    /**
     * Same filter with the registration prefix; given the entries registered above, this returns a
     * one-element list holding SCOPE.
     */
    public static List<ProviderConfigProperty> getConfigPropertiesForRegistration() {
        List<ProviderConfigProperty> list = new ArrayList<>(configMetadataMap.keySet().size());
        for (String key : configMetadataMap.keySet()) {
            if (! (key.startsWith(Constants.SAME_PROPERTIES) || key.startsWith(Constants.REGISTRATION_PROPERTIES)) ) {
                continue;
            }
            list.add(configMetadataMap.get(key));
        }
        return list;
    }

    /**
     * Callers pass only names that come from the map or from the descriptors registered in it, so
     * this lookup finds an entry.
     */
    private static String getLabel(String key) {
        return configMetadataMap.get(key).getLabel();
    }

    /**
     * The label accessors return each endpoint's display name from the form, which suits the
     * apiLabel argument of Helper's HTTP methods so error messages name the endpoint as the admin
     * sees it.
     */
    public static String getLabelUrlTokenAcesso() {
        return getLabel(URL_TOKEN_ACESSO.getName());
    }

    public static String getLabelValidarAcesso() {
        return getLabel(URL_VALIDAR_ACESSO.getName());
    }
    
    public static String getLabelRemoverAcesso() {
        return getLabel(URL_REMOVER_ACESSO.getName());
    }
    
    public static String getLabelCadastrarAcesso() {
        return getLabel(URL_CADASTRAR_ACESSO.getName());
    }
	
	public static String getLabelResetPassword() {
        return getLabel(URL_RESET_ACESSO.getName());
    }
    
    public static String getLabelObterUsuario() {
        return getLabel(URL_OBTER_USUARIO.getName());
    }

    /**
     * The value getters return the first configured value for a key, or null when it is absent;
     * non-null values are ensured only where the user-storage validator has run.
     */
    public static String getUrlTokenAcesso(MultivaluedHashMap<String, String> config) {
        return config.getFirst(URL_TOKEN_ACESSO.getName());
    }

    public static String getUrlValidarAcesso(MultivaluedHashMap<String, String> config) {
        return config.getFirst(URL_VALIDAR_ACESSO.getName());
    }
    
    public static String getUrlResetPassword(MultivaluedHashMap<String, String> config) {
        return config.getFirst(URL_RESET_ACESSO.getName());
    }
        
    public static String getUrlRemoverAcesso(MultivaluedHashMap<String, String> config) {
        return config.getFirst(URL_REMOVER_ACESSO.getName());
    }
    
    public static String getUrlCadastrarAcesso(MultivaluedHashMap<String, String> config) {
        return config.getFirst(URL_CADASTRAR_ACESSO.getName());
    }
    
    public static String getUrlObterUsuario(MultivaluedHashMap<String, String> config) {
        return config.getFirst(URL_OBTER_USUARIO.getName());
    }

    public static String getClientId(MultivaluedHashMap<String, String> config) {
        return config.getFirst(CLIENT_ID.getName());
    }    
    
    public static String getClientSecret(MultivaluedHashMap<String, String> config) {
        return config.getFirst(CLIENT_SECRET.getName());
    }

    public static String getScope(MultivaluedHashMap<String, String> config) {
        return config.getFirst(SCOPE.getName());
    }
}
