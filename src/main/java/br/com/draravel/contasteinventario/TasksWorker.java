package br.com.draravel.contasteinventario;

/**
 * Sends the calls queued in MainActivity.dbTasks, drops those the API took, and runs again on
 * MainActivity.taskshandler after INTERVALO ms.
 */
public class TasksWorker {

    static final int INTERVALO = 60 * 1000;

    public void Start() {
        for (String[] task : MainActivity.dbTasks.listTasks()) {
            if (ApiClient.sucesso(task[1], task[2])) {
                MainActivity.dbTasks.ApagarTask(task[0]);
            }
        }
        MainActivity.taskshandler.removeMessages(0);
        MainActivity.taskshandler.postDelayed(new Runnable() {
            public void run() {
                Start();
            }
        }, INTERVALO);
    }
}
