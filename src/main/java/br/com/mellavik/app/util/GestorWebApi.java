/*
 * Posts forms to the church administration's web API. Each public method puts its arguments into
 * an ordered map and passes it to enviar with a resource path. enviar encodes the map as a UTF-8
 * form body, posts it to the base address plus that path, and returns the status code and body
 * text. HTTP error statuses come back in the map rather than as exceptions, so callers tell
 * success from refusal by "statusCode". Connection and read failures are thrown as IOException.
 */
package br.com.mellavik.app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calls the church administration's web API. Each call posts a form and returns "statusCode" and
 * "inputStream" (the body of the answer as text, error answers included). The API's address is the
 * system property "gestor.api.url", the production address when it is not set.
 */
public class GestorWebApi {

    /**
     * Read once, when the object is built, so a change to the system property affects only
     * instances created afterwards.
     */
    private final String urlApi = System.getProperty("gestor.api.url", "https://app.church-admin.example/api");

    public Map<String, String> login(String usuario, String senha, String plataforma, String modelo, String googleToken, String appToken) throws IOException {
        // LinkedHashMap keeps insertion order, so the body lists the fields in the order they are
        // put, starting usuario=...&senha=...
        Map<String, String> campos = new LinkedHashMap<>();
        campos.put("usuario", usuario);
        campos.put("senha", senha);
        campos.put("plataforma", plataforma);
        campos.put("modelo", modelo);
        campos.put("google_token", googleToken);
        campos.put("app_token", appToken);
        return enviar("/login", campos);
    }

    // parametro: account_usr, account_email ou account_phone
    public Map<String, String> recuperarAcesso(String parametro, String informacao) throws IOException {
        Map<String, String> campos = new LinkedHashMap<>();
        campos.put(parametro, informacao);
        return enviar("/recuperar-acesso", campos);
    }

    public Map<String, String> primeiroAcesso(String codigoIgreja, String nome, String dataNascimento, String eMail, String telefone, String cpf, String googleToken) throws IOException {
        Map<String, String> campos = new LinkedHashMap<>();
        campos.put("codigo", codigoIgreja);
        campos.put("nome", nome);
        campos.put("data_nascimento", dataNascimento);
        campos.put("email", eMail);
        campos.put("telefone", telefone);
        campos.put("cpf", cpf);
        campos.put("google_token", googleToken);
        return enviar("/primeiro-acesso", campos);
    }

    public Map<String, String> atualizarToken(String accountId, String appToken, String googleToken) throws IOException {
        Map<String, String> campos = new LinkedHashMap<>();
        campos.put("account_id", accountId);
        campos.put("app_token", appToken);
        campos.put("google_token", googleToken);
        return enviar("/token", campos);
    }

    private Map<String, String> enviar(String recurso, Map<String, String> campos) throws IOException {
        StringBuilder corpo = new StringBuilder();
        for (Map.Entry<String, String> campo : campos.entrySet()) {
            // Adds '&' only between pairs, so the body never starts or ends with one.
            if (corpo.length() > 0) {
                corpo.append('&');
            }
            // Form encoding turns spaces into '+' and reserved characters into %XX, e.g. "Ana
            // Paula" becomes Ana+Paula.
            corpo.append(URLEncoder.encode(campo.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(campo.getValue(), "UTF-8"));
        }

        HttpURLConnection conexao = (HttpURLConnection) new URL(urlApi + recurso).openConnection();
        try {
            conexao.setRequestMethod("POST");
            // Both limits are 15 seconds; going past either raises SocketTimeoutException, which
            // is an IOException.
            conexao.setConnectTimeout(15000);
            conexao.setReadTimeout(15000);
            conexao.setDoOutput(true);
            conexao.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The output stream is closed before getResponseCode, which completes the request and
            // waits for the status line.
            try (OutputStream saida = conexao.getOutputStream()) {
                saida.write(corpo.toString().getBytes("UTF-8"));
            }

            int statusCode = conexao.getResponseCode();
            // For a status of 400 or more the body is on the error stream. That stream can be null
            // when the answer has no body, and the next line turns that case into "".
            InputStream entrada = statusCode < 400 ? conexao.getInputStream() : conexao.getErrorStream();

            Map<String, String> retorno = new HashMap<>();
            retorno.put("statusCode", String.valueOf(statusCode));
            retorno.put("inputStream", entrada == null ? "" : new String(ler(entrada), "UTF-8"));
            return retorno;
        } finally {
            // Runs whether the body was read or an exception was thrown.
            conexao.disconnect();
        }
    }

    /**
     * Package-private so Utils can reuse it for image downloads. It copies the stream in 8192-byte
     * chunks until end of stream and closes it, even when a read fails. An empty stream gives an
     * empty array.
     */
    static byte[] ler(InputStream entrada) throws IOException {
        try (InputStream in = entrada) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int lidos;
            while ((lidos = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, lidos);
            }
            return bytes.toByteArray();
        }
    }
}
