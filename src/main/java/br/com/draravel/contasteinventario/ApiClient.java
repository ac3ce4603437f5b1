package br.com.draravel.contasteinventario;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The API calls of the Download and Upload classes: form fields POSTed to AppURL() + "?act=NAME",
 * the body read back as text, as the calls in MainActivity do.
 */
class ApiClient {

    /**
     * On the main looper the request runs on another thread, and the caller waits for its answer.
     */
    static String post(final String act, final String data) throws IOException {
        if (Looper.myLooper() != Looper.getMainLooper()) return enviar(act, data);
        FutureTask<String> pedido = new FutureTask<>(() -> enviar(act, data));
        new Thread(pedido).start();
        try {
            return pedido.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static String enviar(String act, String data) throws IOException {
        URLConnection conn = new URL(MainActivity.AppURL() + "?act=" + act).openConnection();
        conn.setDoOutput(true);
        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
        wr.write(data);
        wr.flush();
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        wr.close();
        reader.close();
        return sb.toString();
    }

    static String encode(String valor) throws IOException {
        return URLEncoder.encode(valor, "UTF-8");
    }

    /**
     * The token and company fields that every company call starts with.
     */
    static String empresa(Integer empresa_id) {
        return "AppToken=" + MainActivity.AppToken + "&empresa_id=" + empresa_id;
    }

    /**
     * Posts and reads the answer's success flag; false when the API can't be reached.
     */
    static boolean sucesso(String act, String data) {
        try {
            return new JSONObject(post(act, data)).getBoolean("success");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The total a count act reports for the company; 0 when the API can't be reached.
     */
    static Integer total(String act, Integer empresa_id) {
        try {
            return new JSONObject(post(act, empresa(empresa_id))).getInt("total");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * One page of quantidade records from inicio on; empty when the API can't be reached.
     */
    static JSONArray pagina(String act, Integer empresa_id, Integer inicio, Integer quantidade) {
        try {
            return new JSONArray(post(act, empresa(empresa_id) + "&inicio=" + inicio + "&quantidade=" + quantidade));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }
}
