/*
 * Drives the factory and provider as Keycloak would, with a mocked session and realm, against an
 * in-process CIAM API server that is loaded from stubs/usuarios.json and listens on a free local
 * port. setUp points every default URL of the settings at that server, so the provider makes real
 * HTTP calls that never leave the machine. Each test builds a new provider for every call, as
 * Keycloak does for each session, so any state that carries over between calls can only be in the
 * API. The tests cover configuration checks, lookup by CPF and by id, password checks and changes,
 * registration from the form, removal, and how transport or API faults become exceptions.
 */
package org.keycloak.quickstart.storage.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import ciam.CiamApi;
import com.sun.net.httpserver.HttpServer;

import jakarta.ws.rs.core.MultivaluedHashMap;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;

import org.apache.http.impl.client.HttpClients;
import org.jboss.logging.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.authentication.AuthenticationFlowException;
import org.keycloak.broker.provider.util.SimpleHttp;
import org.keycloak.component.ComponentModel;
import org.keycloak.component.ComponentValidationException;
import org.keycloak.connections.httpclient.HttpClientProvider;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserCredentialModel;
import org.keycloak.models.UserModel;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.quickstart.storage.user.config.Constants;
import org.keycloak.quickstart.storage.user.config.Helper;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.storage.federated.UserFederatedStorageProvider;

/**
 * Calls the factory and the provider as Keycloak does, through CiamRestRequest to the CIAM API
 * stand-in of stubs/, started in-process with stubs/usuarios.json.
 */
class CiamUserStorageProviderTest {
    /**
     * A user present in the loaded users file, written with digits only, which is the form the
     * provider keeps as the username.
     */
    private static final String CPF = "12345678909";

    /**
     * Deep stubs let the single chain session.getContext().getHttpRequest()… in setUp be stubbed
     * without mocking each step.
     */
    private final KeycloakSession session = mock(KeycloakSession.class, RETURNS_DEEP_STUBS);
    private final RealmModel realm = mock(RealmModel.class);
    /**
     * Stands for the registration form that the provider reads through the decoded form
     * parameters; tests fill it before calling addUser.
     */
    private final MultivaluedHashMap<String, String> form = new MultivaluedHashMap<>();
    private final ComponentModel model = new ComponentModel();
    private final CiamUserStorageProviderFactory factory = new CiamUserStorageProviderFactory();
    private CiamApi api;
    private String base;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the client id and secret must match the ones
        // put into the model below, or every token request gets a 401.
        api = new CiamApi(0, "keycloak", "segredo");
        api.carregar(new File("stubs/usuarios.json"));
        base = "http://127.0.0.1:" + api.porta();

        HttpClientProvider httpClientProvider = mock(HttpClientProvider.class);
        // A real Apache client, so SimpleHttp makes actual requests to the local server.
        when(httpClientProvider.getHttpClient()).thenReturn(HttpClients.createDefault());
        // Stubbed to a large limit, since an unstubbed Mockito mock would return 0.
        when(httpClientProvider.getMaxConsumedResponseSize()).thenReturn(1_000_000L);
        doReturn(httpClientProvider).when(session).getProvider(HttpClientProvider.class);
        // The adapter's federated-storage base class looks this provider up; the mock answers with
        // Mockito's defaults instead of throwing.
        doReturn(mock(UserFederatedStorageProvider.class)).when(session).getProvider(UserFederatedStorageProvider.class);
        when(session.getContext().getHttpRequest().getDecodedFormParameters()).thenReturn(form);

        // This id becomes the middle part of every user id, for example "f:ciam:12345678909".
        model.setId("ciam");
        model.setProviderId(Constants.PROVIDER_ID);
        // Validation accepts only NO_CACHE, so setUp sets it here.
        model.put("cachePolicy", "NO_CACHE");
        for (ProviderConfigProperty property : factory.getConfigProperties()) {
            model.put(property.getName(), String.valueOf(property.getDefaultValue()).replaceFirst("^https://[^/]+", base));
        }
        // These overwrite whatever the loop above wrote for the client credentials.
        model.put("USER_STORAGE_PROPERTIES_CLIENT_ID", "keycloak");
        model.put("USER_STORAGE_PROPERTIES_CLIENT_SECRET", "segredo");
    }

    @AfterEach
    void tearDown() {
        // Each test gets a new server reloaded from the file, so passwords changed and users
        // removed or registered in one test don't reach the next.
        api.parar();
    }

    /**
     * A new provider on every call, as one session would get.
     */
    private CiamUserStorageProvider provider() {
        return factory.create(session, model);
    }

    @Test
    void configurationNeedsNoCacheAndEverySetting() {
        // The count of settings is fixed here, so adding a property to Constants means changing
        // this number.
        assertEquals(9, factory.getConfigProperties().size());
        factory.validateConfiguration(session, realm, model);

        model.put("cachePolicy", "DEFAULT");
        // With any cache policy but NO_CACHE the component is refused, and the exact message is
        // checked.
        assertEquals("Cache Policy: apenas NO_CACHE",
                assertThrows(ComponentValidationException.class, () -> factory.validateConfiguration(session, realm, model)).getMessage());

        model.put("cachePolicy", "NO_CACHE");
        // Removing one required URL gives that setting's own "required" message.
        model.getConfig().remove("USER_STORAGE_PROPERTIES_URL_REMOVER_ACESSO");
        assertEquals("URL Remover Acesso é de preenchimento obrigatório!",
                assertThrows(ComponentValidationException.class, () -> factory.validateConfiguration(session, realm, model)).getMessage());
    }

    @Test
    void findsUserByCpfWithOrWithoutPunctuation() {
        // A punctuated CPF still finds the user, and the username comes back with digits only.
        UserModel user = provider().getUserByUsername(realm, "123.456.789-09");
        assertEquals(CPF, user.getUsername());
        assertEquals("Maria", user.getFirstName());
        assertEquals("da Silva", user.getLastName());
        assertTrue(user.isEnabled());
        assertEquals("M-0001", user.getFirstAttribute("matricula"));
        // The dependents' CPFs come out of getAttributes as one attribute with several values, in
        // the file's order.
        assertEquals(List.of("98765432100", "11144477735"), user.getAttributes().get("dependentesCpfs"));

        assertEquals(CPF, provider().getUserByUsername(realm, CPF).getUsername());
        // An unknown CPF gives null rather than an exception; the server answers 200 without a
        // userId.
        assertNull(provider().getUserByUsername(realm, "000.000.000-00"));
    }

    @Test
    void findsUserByKeycloakId() {
        String id = provider().getUserByUsername(realm, CPF).getId();
        // The id is "f:" + component id + ":" + CPF, and looking up by that id finds the same
        // user.
        assertEquals("f:ciam:" + CPF, id);
        assertEquals("Maria", provider().getUserById(realm, id).getFirstName());
    }

    @Test
    void logsInWithThePasswordOfTheApi() {
        UserModel user = provider().getUserByUsername(realm, CPF);
        assertTrue(provider().isValid(realm, user, UserCredentialModel.password("senha123")));
        // A wrong password gives false, not an exception.
        assertFalse(provider().isValid(realm, user, UserCredentialModel.password("errada")));
    }

    @Test
    void setsPasswordInTheApi() {
        UserModel user = provider().getUserByUsername(realm, CPF);
        // A change of password is stored in the API; the checks that follow show the new password
        // accepted and the old one refused.
        assertTrue(provider().updateCredential(realm, user, UserCredentialModel.password("nova-senha")));
        assertTrue(provider().isValid(realm, user, UserCredentialModel.password("nova-senha")));
        assertFalse(provider().isValid(realm, user, UserCredentialModel.password("senha123")));
    }

    @Test
    void registersUserFromTheRegistrationFormAndRefusesTheSameCpfTwice() {
        // The registration reads these form fields; the "user.attributes." prefix is the one
        // Keycloak's registration form uses for custom attributes.
        form.putSingle("nome", "João Souza");
        form.putSingle("password", "segredo-do-joao");
        form.putSingle("email", "joao@example.com");
        form.putSingle("user.attributes.aceitarEmail", "true");

        // The punctuated CPF is stored with digits only, and the returned user already carries the
        // form's nome before any lookup.
        UserModel registered = provider().addUser(realm, "529.982.247-25");
        assertEquals("52998224725", registered.getUsername());
        assertEquals("João Souza", registered.getFirstAttribute("nome"));

        UserModel found = provider().getUserByUsername(realm, "52998224725");
        // After a fresh lookup the first name is the first word of nome, since the server splits
        // nome on its first space.
        assertEquals("João", found.getFirstName());
        assertTrue(provider().isValid(realm, found, UserCredentialModel.password("segredo-do-joao")));

        // Registering the same CPF a second time is refused; the API's message is placed after a
        // "<br>" at the end of the user error message.
        AuthenticationFlowException refused = assertThrows(AuthenticationFlowException.class, () -> provider().addUser(realm, "52998224725"));
        assertTrue(refused.getUserErrorMessage().endsWith("<br>CPF 52998224725 já está cadastrado"));
    }

    @Test
    void removesUserAndAnswersFalseOnAnyFailure() {
        UserModel user = provider().getUserByUsername(realm, CPF);
        // Removal works once; afterwards the lookup gives null and a second removal gives false.
        assertTrue(provider().removeUser(realm, user));
        assertNull(provider().getUserByUsername(realm, CPF));
        assertFalse(provider().removeUser(realm, user));

        // Nothing is expected to listen on port 1, so the connection fails, and removeUser still
        // answers false instead of throwing.
        model.put("USER_STORAGE_PROPERTIES_URL_REMOVER_ACESSO", "http://127.0.0.1:1/{{CPF}}");
        assertFalse(provider().removeUser(realm, user));
    }

    @Test
    void apiFaultsBecome503OrAValidationError() throws Exception {
        // The same description is expected for every kind of token failure.
        String label = "Falha na comunicação com a API [URL obter TOKEN]";
        // A refused connection and a path the server doesn't know both become a 503 with that
        // description.
        for (String tokenUrl : new String[] {"http://127.0.0.1:1/token", base + "/sem-rota"}) {
            model.put("USER_STORAGE_PROPERTIES_URL_TOKEN_ACESSO", tokenUrl);
            ErrorResponseException e = assertThrows(ErrorResponseException.class, () -> provider().getUserByUsername(realm, CPF));
            assertEquals(503, e.getResponse().getStatus());
            assertEquals(label, e.getErrorDescription());
        }

        model.put("USER_STORAGE_PROPERTIES_URL_TOKEN_ACESSO", base + "/api/oauth/token");
        // A wrong client secret makes the token endpoint answer 401, which gives the same 503
        // error.
        model.put("USER_STORAGE_PROPERTIES_CLIENT_SECRET", "outro");
        assertEquals(label, assertThrows(ErrorResponseException.class, () -> provider().getUserByUsername(realm, CPF)).getErrorDescription());

        model.put("USER_STORAGE_PROPERTIES_CLIENT_SECRET", "segredo");
        // A second local server: any path answers 200 with the plain text "ok", and /falha answers
        // 500 with "{}".
        HttpServer text = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        text.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        text.createContext("/falha", exchange -> {
            exchange.sendResponseHeaders(500, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        text.start();
        model.put("USER_STORAGE_PROPERTIES_URL_OBTER_USUARIO", "http://127.0.0.1:" + text.getAddress().getPort() + "/usuario");
        try {
            // A 200 answer whose body isn't JSON becomes a ComponentValidationException, not a
            // 503.
            assertThrows(ComponentValidationException.class, () -> provider().getUserByUsername(realm, CPF));
            model.put("USER_STORAGE_PROPERTIES_URL_OBTER_USUARIO", "http://127.0.0.1:" + text.getAddress().getPort() + "/falha");
            // An HTTP 500 from the user endpoint becomes a 503.
            assertEquals(503, assertThrows(ErrorResponseException.class, () -> provider().getUserByUsername(realm, CPF)).getResponse().getStatus());
        } finally {
            // Stops the extra server even when an assertion fails.
            text.stop(0);
        }
    }

    @Test
    void publicCallsThatNothingCallsStillWork() throws Exception {
        // The registration settings consist of the scope property alone.
        assertEquals(List.of("USER_STORAGE_AND_REGISTRATION_PROPERTIES_SCOPE"),
                Constants.getConfigPropertiesForRegistration().stream().map(ProviderConfigProperty::getName).toList());
        Constants.validateConfigurationForRegistration(Logger.getLogger(getClass()), model.getConfig());
        model.getConfig().remove("USER_STORAGE_AND_REGISTRATION_PROPERTIES_SCOPE");
        assertThrows(ComponentValidationException.class,
                () -> Constants.validateConfigurationForRegistration(Logger.getLogger(getClass()), model.getConfig()));

        // A token request without client credentials; the server answers 401, and Helper turns
        // that into a 503.
        SimpleHttp refused = SimpleHttp.doPost(base + "/api/oauth/token", session).param("grant_type", "client_credentials");
        assertEquals(503, assertThrows(ErrorResponseException.class,
                () -> Helper.httpAsStringTest(Logger.getLogger(getClass()), "test", refused, base, "Token")).getResponse().getStatus());
        SimpleHttp granted = SimpleHttp.doPost(base + "/api/oauth/token", session).param("grant_type", "client_credentials")
                .param("client_id", "keycloak").param("client_secret", "segredo");
        // With the right credentials Helper returns the raw body, which holds the access token.
        assertTrue(Helper.httpAsStringTest(Logger.getLogger(getClass()), "test", granted, base, "Token").contains("access_token"));
    }
}
