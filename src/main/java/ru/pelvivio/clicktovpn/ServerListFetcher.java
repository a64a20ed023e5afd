/*
 * Runs on its own thread to fetch the server list synchronously and write the chosen server into
 * slot 0 of the shared array, which the caller reads after join. If an IOException occurs, the
 * slot is left untouched.
 */
package ru.pelvivio.clicktovpn;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import retrofit.Response;

import java.io.IOException;
import java.util.List;

import ru.pelvivio.clicktovpn.api.ApiService;
import ru.pelvivio.clicktovpn.model.ServerInfo;

final class ServerListFetcher implements Runnable {
    final ApiService serverApi;
    final ServerInfo[] resultHolder;
    ServerListFetcher(ApiService serverApi, ServerInfo[] resultHolder) {
        this.serverApi = serverApi;
        this.resultHolder = resultHolder;
    }

    @Override
    public void run() {
        try {
            Response<List<ServerInfo>> res = serverApi.getServers().execute();
            List<ServerInfo> servers = res.body();
            // If there is no body, a toast is shown and findServerForCountry returns null, so null
            // is stored in the slot.
            if(servers==null){
                // A toast needs a looper, which this worker thread lacks: the main thread shows it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(App.getAppContext(), "Network is not available", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            ServerInfo server = AppPreferences.findServerForCountry(App.getAppContext(), servers);
            resultHolder[0]=server;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
