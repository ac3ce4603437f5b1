package br.com.draravel.contasteinventario;

import java.io.IOException;

/**
 * A log entry for the API. post queues it in MainActivity.dbTasks and returns at once;
 * TasksWorker sends it.
 */
public class UploadLog {

    public void post(int tipo, int empresa_id, String titulo, String mensagem) {
        try {
            MainActivity.dbTasks.InserirTask("log", ApiClient.empresa(empresa_id) + "&tipo=" + tipo
                    + "&titulo=" + ApiClient.encode(titulo) + "&mensagem=" + ApiClient.encode(mensagem));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
