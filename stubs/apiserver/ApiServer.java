package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the inventory API that MainActivity.AppURL() names, which can't be had here.
 * It serves every act the app calls on 127.0.0.1, starting from a data file (users, their
 * companies with settings, products and packages) and keeping in memory what the app sends
 * (new companies, products, counts by company and section, log entries). The licence check
 * always refuses.
 *
 * Start: java apiserver.ApiServer PORT DATA_FILE; the app then uses http://127.0.0.1:PORT/api/.
 */
public class ApiServer {

    /** The data file's tree, with what the app has sent since. */
    public final JsonObject dados;
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final HttpServer http;

    public ApiServer(int port, Reader dataFile) throws IOException {
        dados = JsonParser.parseReader(dataFile).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", this::atender);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(Integer.parseInt(args[0]), new FileReader(args[1], StandardCharsets.UTF_8));
        System.out.println("API stand-in on " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    public void stop() {
        http.stop(0);
    }

    private void atender(HttpExchange troca) throws IOException {
        Map<String, String> campos = new HashMap<>();
        try (InputStream corpo = troca.getRequestBody()) {
            for (String par : new String(corpo.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int igual = par.indexOf('=');
                if (igual > 0) {
                    campos.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String query = troca.getRequestURI().getQuery();
        String act = query != null && query.startsWith("act=") ? query.substring(4) : "";
        byte[] resposta;
        synchronized (this) {
            resposta = responder(act, campos).getBytes(StandardCharsets.UTF_8);
        }
        troca.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        troca.sendResponseHeaders(200, resposta.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(resposta);
        }
    }

    private String responder(String act, Map<String, String> campos) {
        if (act.equals("login")) {
            for (JsonElement usuario : dados.getAsJsonArray("usuarios")) {
                JsonObject u = usuario.getAsJsonObject();
                if (u.get("email").getAsString().equals(campos.get("email"))
                        && u.get("senha").getAsString().equals(campos.get("senha"))) {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, u);
                    return token;
                }
            }
            return "usuario_invalido";
        }
        if (act.equals("validaLicenca")) {
            return falha("Licença não encontrada para este dispositivo.");
        }
        JsonObject usuario = tokens.get(campos.get("AppToken"));
        if (usuario == null) {
            return falha("token_invalido");
        }
        JsonArray empresasDoUsuario = usuario.getAsJsonArray("empresas");
        if (act.equals("empresas")) {
            JsonArray lista = new JsonArray();
            for (JsonElement id : empresasDoUsuario) {
                JsonObject empresa = empresa(id.getAsInt());
                JsonObject item = new JsonObject();
                item.add("empresa", empresa.get("empresa"));
                item.add("empresa_id", empresa.get("empresa_id"));
                lista.add(item);
            }
            return lista.toString();
        }
        if (act.equals("gravarEmpresa")) {
            String nome = campos.getOrDefault("empresa", "").trim();
            if (nome.isEmpty()) {
                return "nome_invalido";
            }
            JsonArray empresas = dados.getAsJsonArray("empresas");
            int id = 0;
            for (JsonElement e : empresas) {
                id = Math.max(id, e.getAsJsonObject().get("empresa_id").getAsInt());
            }
            JsonObject nova = new JsonObject();
            nova.addProperty("empresa_id", id + 1);
            nova.addProperty("empresa", nome);
            nova.add("configuracoes", dados.get("configuracoes_padrao").deepCopy());
            empresas.add(nova);
            empresasDoUsuario.add(id + 1);
            return "nova_empresa_ok";
        }
        if (act.equals("log")) {
            JsonObject log = new JsonObject();
            campos.forEach(log::addProperty);
            log.remove("AppToken");
            lista(dados, "logs").add(log);
            return sucesso();
        }
        int empresaId = Integer.parseInt(campos.getOrDefault("empresa_id", "0"));
        if (!empresasDoUsuario.contains(new JsonPrimitive(empresaId))) {
            return falha("empresa_invalida");
        }
        JsonObject empresa = empresa(empresaId);
        switch (act) {
            case "db_version":
                JsonObject versao = new JsonObject();
                versao.addProperty("secoes", numero(empresa, "versao_secoes"));
                versao.addProperty("produtos", numero(empresa, "versao_produtos"));
                return versao.toString();
            case "configuracoes":
                return empresa.get("configuracoes").toString();
            case "totalProdutos":
                return total(lista(empresa, "produtos"));
            case "produtos":
                return pagina(lista(empresa, "produtos"), campos);
            case "totalEmbalagens":
                return total(lista(empresa, "embalagens"));
            case "embalagens":
                return pagina(lista(empresa, "embalagens"), campos);
            case "cadastraProdutos":
                return cadastrarProdutos(empresa, JsonParser.parseString(campos.get("produtos")).getAsJsonArray());
            case "enviaContagem":
                return receberContagem(empresa, campos.get("secao"), JsonParser.parseString(campos.get("contagem")).getAsJsonArray());
            default:
                return falha("act_desconhecido");
        }
    }

    /** Products registered on the device join the company's list, unless the barcode is known. */
    private String cadastrarProdutos(JsonObject empresa, JsonArray novos) {
        JsonArray produtos = lista(empresa, "produtos");
        for (JsonElement novo : novos) {
            String barcode = novo.getAsJsonObject().get("barcode").getAsString();
            boolean existe = false;
            for (JsonElement p : produtos) {
                existe |= p.getAsJsonObject().get("barcode").getAsString().equals(barcode);
            }
            if (!existe) {
                JsonObject produto = new JsonObject();
                produto.addProperty("id", produtos.size() + 1);
                produto.addProperty("barcode", barcode);
                produto.add("produto", novo.getAsJsonObject().get("produto"));
                produto.addProperty("cod_interno", "");
                produtos.add(produto);
                empresa.addProperty("versao_produtos", numero(empresa, "versao_produtos") + 1);
            }
        }
        return sucesso();
    }

    /** Counts are kept by section name and hash: a count sent again replaces the one held. */
    private String receberContagem(JsonObject empresa, String secao, JsonArray contagens) {
        if (secao == null || secao.isEmpty()) {
            return falha("secao_invalida");
        }
        JsonObject secoes = objeto(empresa, "contagens");
        if (!secoes.has(secao)) {
            empresa.addProperty("versao_secoes", numero(empresa, "versao_secoes") + 1);
        }
        JsonObject porHash = objeto(secoes, secao);
        for (JsonElement contagem : contagens) {
            porHash.add(contagem.getAsJsonObject().get("hash").getAsString(), contagem);
        }
        return sucesso();
    }

    private JsonObject empresa(int id) {
        for (JsonElement e : dados.getAsJsonArray("empresas")) {
            if (e.getAsJsonObject().get("empresa_id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray lista(JsonObject pai, String nome) {
        if (!pai.has(nome)) {
            pai.add(nome, new JsonArray());
        }
        return pai.getAsJsonArray(nome);
    }

    private static JsonObject objeto(JsonObject pai, String nome) {
        if (!pai.has(nome)) {
            pai.add(nome, new JsonObject());
        }
        return pai.getAsJsonObject(nome);
    }

    private static int numero(JsonObject pai, String nome) {
        return pai.has(nome) ? pai.get(nome).getAsInt() : 0;
    }

    private static String total(JsonArray registros) {
        JsonObject total = new JsonObject();
        total.addProperty("total", registros.size());
        return total.toString();
    }

    private static String pagina(JsonArray registros, Map<String, String> campos) {
        int inicio = Integer.parseInt(campos.getOrDefault("inicio", "0"));
        int fim = Math.min(registros.size(), inicio + Integer.parseInt(campos.getOrDefault("quantidade", "0")));
        JsonArray pagina = new JsonArray();
        for (int i = inicio; i < fim; i++) {
            pagina.add(registros.get(i));
        }
        return pagina.toString();
    }

    private static String sucesso() {
        JsonObject resposta = new JsonObject();
        resposta.addProperty("success", true);
        return resposta.toString();
    }

    private static String falha(String mensagem) {
        JsonObject resposta = new JsonObject();
        resposta.addProperty("success", false);
        resposta.addProperty("message", mensagem);
        return resposta.toString();
    }
}
