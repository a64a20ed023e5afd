/*
 * Declares the Retrofit calls, each with a path relative to the api_base_url that ApiClient sets.
 * Every method returns a Call that runs once, either blocking with execute() or answering through
 * a callback with enqueue(). Bodies and answers pass through Gson, so the model field names are
 * the JSON keys.
 */
package ru.pelvivio.clicktovpn.api;

import com.squareup.okhttp.ResponseBody;

import java.util.List;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import ru.pelvivio.clicktovpn.model.AppSettings;
import ru.pelvivio.clicktovpn.model.ConnectionHistory;
import ru.pelvivio.clicktovpn.model.MobileDeviceInfo;
import ru.pelvivio.clicktovpn.model.ServerInfo;

/**
 * The API: the server list and each server's OpenVPN config, the app settings, the device records
 * with their traffic allowance, and the connection history.
 */
public interface ApiService {
    @GET("servers")
    Call<List<ServerInfo>> getServers();

    /**
     * For example, getVpnConfig("de", "de0.ovpn") requests configs/de/de0.ovpn and returns the raw
     * bytes without parsing them.
     */
    @GET("configs/{countryCode}/{configFile}")
    Call<ResponseBody> getVpnConfig(@Path("countryCode") String countryCode, @Path("configFile") String configFile);

    @GET("settings")
    Call<AppSettings> getAppSettings();

    @GET("devices/{uuid}")
    Call<MobileDeviceInfo> getMobileDevice(@Path("uuid") String uuid);

    @POST("devices")
    Call<MobileDeviceInfo> postMobileDevice(@Body MobileDeviceInfo deviceInfo);

    @PUT("devices")
    Call<MobileDeviceInfo> updateRestBytes(@Body MobileDeviceInfo deviceInfo);

    @POST("history")
    Call<ConnectionHistory> sendConnectionHistory(@Body ConnectionHistory history);
}
