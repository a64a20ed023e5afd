/*
 * Keeps one Retrofit ApiService for the whole process. getService builds it lazily, and init(true)
 * rebuilds it on demand; it uses Gson for JSON and one shared OkHttp cache. Every entry point
 * locks the class, so a rebuild and a lookup never interleave.
 */
package ru.pelvivio.clicktovpn.api;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.IOException;

import retrofit.GsonConverterFactory;
import retrofit.Retrofit;
import ru.pelvivio.clicktovpn.App;
import ru.pelvivio.clicktovpn.R;
import ru.pelvivio.clicktovpn.log.Logger;

/**
 * Holds the API's client. Its HTTP cache lives in the app's cache folder; the base address is the
 * api_base_url setting.
 */
public class ApiClient {
    private static final String TAG = ApiClient.class.getSimpleName();
    /**
     * 10 MiB, which is 10485760 bytes on disk.
     */
    private static final long CACHE_SIZE = 10 * 1024 * 1024;

    /**
     * HostedTest resets both fields to null through reflection by name, so renaming them breaks
     * the tests.
     */
    private static Cache cache;
    private static ApiService service;

    /**
     * Builds the client when there is none yet, and anew when asked to, after the network under
     * the app changed, so that no connection of the old network is kept.
     */
    public static synchronized void init(boolean rebuild) {
        if (service == null || rebuild) {
            OkHttpClient client = new OkHttpClient();
            // The same Cache object is reused across rebuilds, so cached responses outlive a
            // rebuild.
            client.setCache(getCache());
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(App.getAppContext().getString(R.string.api_base_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build();
            service = retrofit.create(ApiService.class);
        }
    }

    public static synchronized ApiService getService() {
        init(false);
        return service;
    }

    /**
     * Drops every cached response.
     */
    public static synchronized void invalidateCache() {
        try {
            // Creates the cache first if none exists yet; a failed eviction is only logged.
            getCache().evictAll();
        } catch (IOException e) {
            Logger.errorWithThrowable(TAG, "Unable to clear the API cache", e);
        }
    }

    /**
     * Called only from synchronized methods, and that lock guards the lazy creation.
     */
    private static Cache getCache() {
        if (cache == null) {
            cache = new Cache(new File(App.getAppContext().getCacheDir(), "api"), CACHE_SIZE);
        }
        return cache;
    }
}
