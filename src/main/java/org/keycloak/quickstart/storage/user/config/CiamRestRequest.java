/*
 * Calls an external REST user API on behalf of a Keycloak user storage component, using URLs,
 * client credentials and scope read from the component configuration. Every public method other
 * than token() starts by calling token(), then hands the bearer token to one private call method.
 * That method builds a SimpleHttp request, sends it through Helper.httpAsString and maps the JSON
 * reply with the shared lenient ObjectMapper into a ClientAPIResponse bean. Methods that take a
 * username or a UserModel strip '.' and '-' first, and lookups and registration turn the reply
 * into a CiamUserAdapter bound to the session, realm and model.
 */
package org.keycloak.quickstart.storage.user.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MultivaluedMap;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.jboss.logging.Logger;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.AuthenticationFlowException;
import org.keycloak.broker.provider.util.SimpleHttp;
import org.keycloak.common.util.MultivaluedHashMap;
import org.keycloak.component.ComponentModel;
import org.keycloak.component.ComponentValidationException;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.quickstart.storage.user.CiamDependentEntity;
import org.keycloak.quickstart.storage.user.CiamUserAdapter;
import org.keycloak.quickstart.storage.user.CiamUserEntity;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.storage.StorageId;
import org.keycloak.utils.StringUtil;

public class CiamRestRequest {
    private static final Logger logger = Logger.getLogger(CiamRestRequest.class);
    private final KeycloakSession session;
    private final ComponentModel model;
    private final MultivaluedHashMap<String, String> config;
    /**
     * Shared by all response parsing; unknown JSON properties are ignored, so extra fields in the
     * API replies do not fail the mapping to ClientAPIResponse classes. Request bodies are built
     * with separate ObjectMapper instances.
     */
    private final ObjectMapper objectMapper = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public CiamRestRequest(KeycloakSession session, ComponentModel model) {
        this.session = session;
        this.model = model;
        this.config = model.getConfig();
    }

    /**
     * URLEncoder does form encoding, which turns a space into '+', so '+' is replaced with %20 to
     * make a valid path segment; a literal '+' in the input is already %2B and is left alone.
     * Example: "123 45" becomes "123%2045".
     */
    private static String encodePathSegment(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Gets an OAuth2 access token with the client-credentials grant, posting client id, secret and
     * scope from the config as form parameters. Nothing is cached, so each public operation makes
     * two HTTP round trips, one here and one for the real call. A reply without access_token is
     * logged and raised as an internal communication error.
     */
    private String callObterTokenParaChamarApi() throws ComponentValidationException {
        String url = Constants.getUrlTokenAcesso (config);
        String label = Constants.getLabelUrlTokenAcesso ();
        Helper.trace(logger, "callObterTokenParaChamarApi", "iniciando chamada para " + url);

        SimpleHttp http = SimpleHttp.doPost(url, session);
        http.param("grant_type", "client_credentials");
        http.param("client_id", Constants.getClientId (config));
        http.param("client_secret", Constants.getClientSecret (config));
        http.param("scope", Constants.getScope (config));

        String json = Helper.httpAsString (logger, "callObterTokenParaChamarApi", http, url, label);
        Helper.trace (logger, "callObterTokenParaChamarApi", "response received");

        ClientAPIResponse.Token response = Helper.responseAsBean (logger, "callObterTokenParaChamarApi", this.objectMapper, json, ClientAPIResponse.Token.class);
        if (response.access_token != null) {
            Helper.debug (logger, "callObterTokenParaChamarApi", "access_token obtained");
            return response.access_token;
        } else {
            Helper.error (logger, "callObterTokenParaChamarApi", "[INVALID_RESPONSE] for [" + label + "] " + json);
            throw Helper.raiseInternalCommunicationError (label);
        }
    }

    /**
     * Posts {cpf, senha} as JSON with the bearer token; the result is only the reply's valido
     * flag, and mensagem and the error fields are not looked at.
     */
    private boolean callValidarAcessoUsuario (final String auth, final String cpf, final String senha) throws ErrorResponseException
    {
        Helper.info (logger, "callValidarAcessoUsuario", " " + cpf + " ");
        String url = Constants.getUrlValidarAcesso (this.config);

        SimpleHttp http = SimpleHttp.doPost(url, session);
        http.auth(auth);

        ObjectNode node = new ObjectMapper().createObjectNode()
                .put ("cpf", cpf)
                .put ("senha", senha);
        Helper.info (logger, "callValidarAcessoUsuario", "cpf: " + cpf);
        http.entity(new StringEntity (node.toString(), ContentType.APPLICATION_JSON));
        http.acceptJson();
        Helper.info (logger, "callValidarAcessoUsuario", "" + http);
        String json = Helper.httpAsString (logger, "callValidarAcessoUsuario", http, url, Constants.getLabelValidarAcesso ());

        ClientAPIResponse.Sucesso response = Helper.responseAsBean (logger, "callValidarAcessoUsuario", this.objectMapper, json, ClientAPIResponse.Sucesso.class);

        return response.valido;
    }

    /**
     * Sends the same {cpf, senha} JSON shape as the validation call, but to the reset URL, and
     * returns valido from the reply.
     */
    private boolean callResetPassword (final String auth, final String cpf, final String senha) throws ErrorResponseException
    {
        Helper.trace (logger, "callResetPassword", cpf);
        String url = Constants.getUrlResetPassword (this.config);
        String label = Constants.getLabelResetPassword ();

        SimpleHttp http = SimpleHttp.doPost(url, session);
        http.auth(auth);

        ObjectNode node = new ObjectMapper().createObjectNode()
                .put ("cpf", cpf)
                .put ("senha", senha);
        http.entity(new StringEntity (node.toString(), ContentType.APPLICATION_JSON));

        String json = Helper.httpAsString(logger, "callResetPassword", http, url, label);

        ClientAPIResponse.Sucesso response = Helper.responseAsBean(logger, "callResetPassword", this.objectMapper, json, ClientAPIResponse.Sucesso.class);

        return response.valido;
    }

    /**
     * Puts the encoded CPF in place of Constants.CPF_PATTERN in the configured URL and sends
     * DELETE with the token. Any exception from the request or the parsing is caught and returned
     * as false, which is the same result as a reply with valido false.
     */
    private boolean callRemoverAcesso (final String auth, final String cpf) throws ErrorResponseException
    {
        Helper.trace (logger, "callRemoverAcesso", "username: " + cpf);

        String url = Constants.getUrlRemoverAcesso (this.config);
        String label = Constants.getLabelRemoverAcesso ();
        String urlPathCpf = url.replace (Constants.CPF_PATTERN, encodePathSegment (cpf));

        Helper.trace (logger, "callRemoverAcesso", "url: " + url + ", label: " + label);
        Helper.trace (logger, "callRemoverAcesso", "urlPathCpf: " + urlPathCpf + ", label: " + label);

        SimpleHttp http = SimpleHttp.doDelete (urlPathCpf, session);

        http.auth(auth);

        try {

            String json = Helper.httpAsString(logger, "callRemoverAcesso", http, urlPathCpf, label);

            ClientAPIResponse.Sucesso response = Helper.responseAsBean(logger, "callRemoverAcesso", this.objectMapper, json, ClientAPIResponse.Sucesso.class);

            return response.valido;

        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Registers a new user from the fields of the current HTTP request's form, so it depends on
     * being called while a form submission is being processed. The CPF passed by the caller
     * becomes the username, and every other value is read by its form field name.
     */
    private UserModel callRegistrarUsuario(RealmModel realm, final String auth, final String cpf) throws WebApplicationException
    {
        Helper.info (logger, "callRegistrarUsuario", cpf);
        MultivaluedMap<String, String> decodedFormParameters = this.session.getContext().getHttpRequest().getDecodedFormParameters();

        String url = Constants.getUrlCadastrarAcesso (this.config);
        String label = Constants.getLabelCadastrarAcesso ();
        Helper.debug (logger, "callRegistrarUsuario", "url: " + url + " label: " + label);

        String username = cpf;
        String nome = decodedFormParameters.getFirst("nome");
        String password = decodedFormParameters.getFirst("password");
        String email = decodedFormParameters.getFirst("email");
        String celular = decodedFormParameters.getFirst("phoneNumber");
        String dataNascimento = decodedFormParameters.getFirst("aniversario");
        String genero = decodedFormParameters.getFirst("user.attributes.genero");
        // parseBoolean gives true only for "true" in any letter case; an absent field or any other
        // value, including "on", gives false.
        boolean enviarComunicado = Boolean.parseBoolean(decodedFormParameters.getFirst("user.attributes.enviarComunicado"));
        boolean aceitarEmail = Boolean.parseBoolean(decodedFormParameters.getFirst("user.attributes.aceitarEmail"));
        boolean aceitarSms = Boolean.parseBoolean(decodedFormParameters.getFirst("user.attributes.aceitarSms"));

        Helper.debug (logger, "callRegistrarUsuario", " url: " + url + " username: " + username + " celular: " + celular + " email: " + email);
        SimpleHttp http = SimpleHttp.doPost(url, session);

        http.auth(auth);

        // Jackson writes a null String as JSON null, so a missing form field is sent as null
        // rather than left out.
        ObjectNode node = new ObjectMapper().createObjectNode()
                .put("cpf", username)
                .put ("nome", nome)
                .put ("senha", password)
                .put("email", email)
                .put ("celular", celular)
                .put ("dataNascimento", dataNascimento)
                .put ("genero", genero)
                .put ("aceitarEmail", aceitarEmail)
                .put ("enviarComunicado", enviarComunicado)
                .put ("aceitarSms", aceitarSms);
        Helper.info (logger, "callRegistrarUsuario", "cpf: " + username);
        http.entity(new StringEntity (node.toString(), ContentType.APPLICATION_JSON));
        http.acceptJson();

        String json = Helper.httpAsString(logger, "callRegistrarUsuario", http, url, Constants.getLabelCadastrarAcesso());

        ClientAPIResponse.Sucesso response = Helper.responseAsBean(logger, "callRegistrarUsuario", this.objectMapper, json, ClientAPIResponse.Sucesso.class);

        // On success the adapter is built only from the submitted data; no id from the API reply
        // is set on the entity.
        if (response.valido) {

            CiamUserEntity ciamUserEntity = new CiamUserEntity ();

            ciamUserEntity.setUsername (username);
            ciamUserEntity.setNome (nome);
            ciamUserEntity.setEmail (email);
            ciamUserEntity.setPhone (celular);

            ciamUserEntity.setDataNascimento (dataNascimento);
            ciamUserEntity.setGenero (genero);

            return new CiamUserAdapter(this.session, realm, this.model, ciamUserEntity);
        }
        else {

            // The text is joined with an HTML break so that the API's mensagem appears on its own
            // line wherever the message is rendered as HTML. The flow error uses
            // identity_provider_error as its message key.
            String lineSeparator = "<br>";

            String errorMessage = "Este usuário não pode ser registrado na Base de Dados externa: " + lineSeparator + response.mensagem;
            throw new AuthenticationFlowException(AuthenticationFlowError.GENERIC_AUTHENTICATION_ERROR, "identity_provider_error", errorMessage);
        }
    }

    /**
     * The username, or "" when it is null or empty, is encoded into the CPF placeholder of the
     * URL. A "username" query parameter carries the external part of the Keycloak storage id when
     * id is not blank, and the username otherwise. Example: getUserById passes username null, so
     * the placeholder becomes "" and the id's external part is sent only as the query parameter.
     */
    private UserModel callObterUsuario(RealmModel realm, final String auth, final String id, final String username) throws ComponentValidationException {
        String url = Constants.getUrlObterUsuario(config);
        String label = Constants.getLabelObterUsuario();

        String user = (username != null && !username.isEmpty()) ? username
                                                                : "";

        String urlPathCpf = url.replace (Constants.CPF_PATTERN, encodePathSegment (user));

        Helper.trace (logger, "callObterUsuario", "iniciando chamada para " + url);

        SimpleHttp http = SimpleHttp.doGet (urlPathCpf, session);

        http.auth(auth);
        String param = "username";
        String value =  (StringUtil.isNotBlank(id)) ? StorageId.externalId(id)
                                                    : username;
        http.param (param, value);
        String json = Helper.httpAsString(logger, "callObterUsuario", http, url, label);
        Helper.trace (logger, "callObterUsuario", "param[ " + param + " ], value[ " + value + " ], response: " + json);

        ClientAPIResponse.UsuarioCam response = Helper.responseAsBean (logger, "callObterUsuario", this.objectMapper, json, ClientAPIResponse.UsuarioCam.class);

        // A non-null reply can still mean no user: toUserModel returns null when userId is
        // missing, and that null is what callers receive as not found.
        if (response != null)
        {
            Helper.debug (logger, "callObterUsuario", "Usuário: " + response);
            return toUserModel (realm, response, value);
        } else {
            Helper.error (logger, "callObterUsuario", "[INVALID_RESPONSE] for [" + label + "] " + json);
            throw Helper.raiseInternalCommunicationError (label);
        }
    }

    /**
     * Copies the reply into a CiamUserEntity, with a CiamDependentEntity holding the dependents'
     * carteiras and CPFs. The stored username is the lookup value and not the reply's username
     * field, so a lookup through getUserById gets the external id as its username.
     */
    private UserModel toUserModel (RealmModel realm, ClientAPIResponse.UsuarioCam usuarioCiam, String username)
    {
        if (usuarioCiam.userId == null) return null;

        CiamUserEntity ciamUserEntity = new CiamUserEntity ();
        CiamDependentEntity ciamDependentEntity = new CiamDependentEntity ();

        ciamUserEntity.setId (usuarioCiam.userId);
        ciamUserEntity.setUsername (username);
        ciamUserEntity.setFirstName (usuarioCiam.firstName);
        ciamUserEntity.setLastName (usuarioCiam.lastName);
        ciamUserEntity.setEmail (usuarioCiam.email);
        ciamUserEntity.setEnabled (usuarioCiam.enabled);
        ciamUserEntity.setLocked (usuarioCiam.locked);
        ciamUserEntity.setPasswordHash (usuarioCiam.passwordHash);

        ciamUserEntity.setMatricula (usuarioCiam.matricula);
        ciamUserEntity.setCarteiras (usuarioCiam.carteiras);

        ciamDependentEntity.setCarteiras (usuarioCiam.dependentes.carteiras);
        ciamDependentEntity.setCpfs (usuarioCiam.dependentes.cpfs);
        ciamUserEntity.setDependentes (ciamDependentEntity);


        CiamUserAdapter ciamUserAdapter = new CiamUserAdapter (session, realm, model, ciamUserEntity);

        Helper.debug (logger, "toUserModel", ciamUserAdapter.toString ());

        return ciamUserAdapter;
    }

    /**
     * Each call makes a new token request.
     */
    public String token () { return callObterTokenParaChamarApi();}

    // CPF punctuation ('.' and '-') is stripped before calling the external API
    public UserModel getUserByUsername(RealmModel realm, String username) {
        String token = token ();
        // Example: "123.456.789-09" is sent as "12345678909"; id is null, so the query parameter
        // falls back to this same value.
        return callObterUsuario (realm, token, null, username.replaceAll("[.-]", ""));
    }

    /**
     * No punctuation is stripped here, because the id is a storage id and only its external part
     * is sent.
     */
    public UserModel getUserById(RealmModel realm, String id) {
        String token = token ();
        return callObterUsuario (realm, token, id, null);
    }

    public UserModel addUser(RealmModel realm, String username) {
        String token = token();
        // The cleaned CPF becomes both the registered username and the cpf field of the request
        // body.
        return callRegistrarUsuario(realm, token, username.replaceAll("[.-]", ""));
    }

    public boolean removeUser(RealmModel realm, UserModel user) {
        String token = token ();
        // The result is false both when the API refuses the removal and when the call itself
        // fails.
        return callRemoverAcesso (token, user.getUsername().replaceAll("[.-]", ""));
    }

    public boolean updateCredential(UserModel user, String senha) {
        String token = token ();
        // The Keycloak username is cleaned the same way as on lookup, so a stored "123.456.789-09"
        // resets the password for "12345678909".
        return callResetPassword (token, user.getUsername().replaceAll("[.-]", ""), senha);
    }

    public boolean isValid(UserModel user, String senha) {
        String token = token ();
        // The Keycloak username is cleaned the same way before the password is checked against the
        // external API.
        return callValidarAcessoUsuario (token, user.getUsername().replaceAll("[.-]", ""), senha);
    }
}
