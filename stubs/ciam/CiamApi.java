/*
 * Stand-in for the external CIAM REST API, a company's own server that can't be had here. It
 * serves, in memory, the calls that CiamRestRequest makes on the paths of the default URLs in
 * Constants: token (client_credentials), register, validate, reset, remove and get user. It listens
 * on 127.0.0.1 only.
 *
 * Run: java -cp <test classpath> ciam.CiamApi <port> <client id> <client secret> [users file]
 */
package ciam;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CiamApi {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, ObjectNode> usuarios = new ConcurrentHashMap<>();

    public CiamApi(int porta, String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        server.createContext("/api/oauth/token", this::token);
        server.createContext("/acessos/usuarios", autenticada(this::registrar));
        server.createContext("/acessos/usuarios/app", autenticada(this::obterUsuario));
        server.createContext("/acessos/valida", autenticada(this::validar));
        server.createContext("/acessos/reset-senha", autenticada(this::resetSenha));
        server.createContext("/acessos/por-cpf/", autenticada(this::remover));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        CiamApi api = new CiamApi(Integer.parseInt(args[0]), args[1], args[2]);
        if (args.length > 3) {
            api.carregar(new File(args[3]));
        }
        System.out.println("CIAM API stand-in on http://127.0.0.1:" + api.porta());
    }

    /**
     * Loads users from a JSON array of objects shaped like a registration, plus userId, locked,
     * matricula, carteiras and dependentes where the file has them.
     */
    public void carregar(File arquivo) throws IOException {
        for (JsonNode usuario : JSON.readTree(arquivo)) {
            usuarios.put(usuario.path("cpf").asText(), (ObjectNode) usuario);
        }
    }

    public int porta() {
        return server.getAddress().getPort();
    }

    public void parar() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = formulario(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!"client_credentials".equals(form.get("grant_type")) || !clientId.equals(form.get("client_id"))
                || !clientSecret.equals(form.get("client_secret"))) {
            responder(exchange, 401, erro("invalid_client", "Cliente ou segredo inválido"));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        responder(exchange, 200, JSON.createObjectNode().put("access_token", token).put("token_type", "Bearer"));
    }

    private HttpHandler autenticada(HttpHandler handler) {
        return exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                responder(exchange, 401, erro("invalid_token", "Token ausente ou inválido"));
            } else {
                handler.handle(exchange);
            }
        };
    }

    private void registrar(HttpExchange exchange) throws IOException {
        ObjectNode usuario = (ObjectNode) JSON.readTree(exchange.getRequestBody());
        String cpf = usuario.path("cpf").asText();
        usuario.put("userId", UUID.randomUUID().toString());
        boolean novo = usuarios.putIfAbsent(cpf, usuario) == null;
        responder(exchange, 200, resultado(novo, novo ? "Usuário cadastrado" : "CPF " + cpf + " já está cadastrado"));
    }

    private void validar(HttpExchange exchange) throws IOException {
        JsonNode pedido = JSON.readTree(exchange.getRequestBody());
        ObjectNode usuario = usuarios.get(pedido.path("cpf").asText());
        boolean valido = usuario != null && usuario.path("senha").equals(pedido.path("senha"));
        responder(exchange, 200, resultado(valido, valido ? "Acesso válido" : "CPF ou senha inválidos"));
    }

    private void resetSenha(HttpExchange exchange) throws IOException {
        JsonNode pedido = JSON.readTree(exchange.getRequestBody());
        ObjectNode usuario = usuarios.get(pedido.path("cpf").asText());
        if (usuario != null) {
            usuario.set("senha", pedido.path("senha"));
        }
        responder(exchange, 200, resultado(usuario != null, usuario != null ? "Senha alterada" : "CPF não cadastrado"));
    }

    /**
     * DELETE /acessos/por-cpf/{cpf}/usuario
     */
    private void remover(HttpExchange exchange) throws IOException {
        String cpf = exchange.getRequestURI().getPath().split("/")[3];
        boolean removido = usuarios.remove(cpf) != null;
        responder(exchange, 200, resultado(removido, removido ? "Usuário removido" : "CPF não cadastrado"));
    }

    /**
     * GET ?username={cpf}: a registered user's first name is the first word of its nome, the last
     * name the rest. An unknown CPF is answered 200 with no userId, which the provider reads as no
     * user.
     */
    private void obterUsuario(HttpExchange exchange) throws IOException {
        String cpf = formulario(exchange.getRequestURI().getRawQuery()).get("username");
        ObjectNode usuario = cpf == null ? null : usuarios.get(cpf);
        if (usuario == null) {
            responder(exchange, 200, erro("not_found", "Usuário não encontrado"));
            return;
        }
        String[] nome = usuario.path("nome").asText().split(" ", 2);
        ObjectNode resposta = JSON.createObjectNode()
                .put("userId", usuario.path("userId").asText())
                .put("username", cpf)
                .put("firstName", nome[0])
                .put("lastName", nome.length > 1 ? nome[1] : "")
                .put("email", usuario.path("email").asText(null))
                .put("enabled", true)
                .put("locked", usuario.path("locked").asBoolean())
                .put("matricula", usuario.path("matricula").asText(null));
        resposta.set("carteiras", usuario.withArrayProperty("carteiras"));
        ObjectNode dependentes = usuario.withObjectProperty("dependentes");
        dependentes.withArrayProperty("carteiras");
        dependentes.withArrayProperty("cpfs");
        resposta.set("dependentes", dependentes);
        responder(exchange, 200, resposta);
    }

    private static Map<String, String> formulario(String corpo) {
        Map<String, String> campos = new HashMap<>();
        for (String par : corpo == null ? new String[0] : corpo.split("&")) {
            String[] chaveValor = par.split("=", 2);
            if (chaveValor.length == 2) {
                campos.put(URLDecoder.decode(chaveValor[0], StandardCharsets.UTF_8), URLDecoder.decode(chaveValor[1], StandardCharsets.UTF_8));
            }
        }
        return campos;
    }

    private static ObjectNode resultado(boolean valido, String mensagem) {
        return JSON.createObjectNode().put("valido", valido).put("mensagem", mensagem);
    }

    private static ObjectNode erro(String error, String description) {
        return JSON.createObjectNode().put("error", error).put("error_description", description);
    }

    private static void responder(HttpExchange exchange, int status, ObjectNode corpo) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(corpo);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
