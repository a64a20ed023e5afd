/*
 * Receives the answer to the server list request that openServerChooser enqueues, and starts
 * ChooseServerActivity for a result with request code 75.
 */
package ru.pelvivio.clicktovpn.ads;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;
import ru.pelvivio.clicktovpn.ChooseServerActivity;
import ru.pelvivio.clicktovpn.log.Logger;
import ru.pelvivio.clicktovpn.model.ServerInfo;

/**
 * Opens the server list (request 75) with the servers that the API returned.
 */
class ServerListCallback implements Callback<List<ServerInfo>> {
    final Activity activity;

    ServerListCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Response<List<ServerInfo>> response, Retrofit retrofit) {
        // A response that is not a success opens nothing.
        if (response.isSuccess()) {
            List<ServerInfo> servers = response.body();
            Intent intent = new Intent(activity, ChooseServerActivity.class);
            // Passed under SERVER_INFO as a ServerInfo array, which makes it a Serializable extra.
            intent.putExtra("SERVER_INFO", servers.toArray(new ServerInfo[servers.size()]));
            activity.startActivityForResult(intent, 75);
        }
    }

    @Override
    public void onFailure(Throwable t) {
        // Failures are only logged under the presenter's tag, and the chooser does not open.
        Logger.errorWithThrowable(InterstitialAdPresenter.TAG, "Unable to get the server list", t);
    }
}
