package ru.pelvivio.clicktovpn;

import android.content.Context;
import android.os.Looper;

import java.util.List;

import ru.pelvivio.clicktovpn.api.ApiClient;
import ru.pelvivio.clicktovpn.api.ApiService;
import ru.pelvivio.clicktovpn.model.ServerInfo;

/**
 * Every value here lives in the "APP_PREFS" preferences file.
 */
public class AppPreferences extends PrefsStore {
    public static void setShowStartInfo(boolean value)
    {
        getPreferences("APP_PREFS").edit().putBoolean("isShowStartInfo",value).apply();
    }
    public static boolean isShowStartInfo()
    {
        // Defaults to true, so the start info shows until the user turns it off.
        return getPreferences("APP_PREFS").getBoolean("isShowStartInfo",true);
    }
    public static boolean isDebugMode()
    {
        return false;
    }
    public static void setSelectedServer(ServerInfo server)
    {
        // A null server is ignored, so this never clears a stored selection.
        if(server!=null) {
            // Despite the key name, the stored value is the gson.toJson form of the whole server
            // object.
            String json = gson.toJson(server);
            getPreferences("APP_PREFS").edit().putString("SELECTED_SERVER_ID", json).apply();
        }
    }

    public static ServerInfo getSelectedServer()
    {
        String json = getPreferences("APP_PREFS").getString("SELECTED_SERVER_ID", null);
        if(json==null){
            // no saved server yet: fetch the server list and pick one. The main thread does not
            // wait on the network and gets null; StartupTask stores a server at the start.
            if (Looper.myLooper() == Looper.getMainLooper()) return null;
            final ApiService serverListService = ApiClient.getService();
            final ServerInfo[] holder = new ServerInfo[1];
            Thread thread = new Thread(new ServerListFetcher(serverListService, holder));
            thread.start();
            try {
                // Blocks the worker thread until the fetch thread ends. If the wait is interrupted,
                // whatever the holder contains at that point is used.
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // If the fetch failed, holder[0] is null. Storing it is skipped and null is returned,
            // so the next call fetches again.
            setSelectedServer(holder[0]);
            return holder[0];
        }
        else{
            return gson.fromJson(json,ServerInfo.class);
        }

    }
    public final static ServerInfo findServerForCountry(Context context, List<ServerInfo> data)
    {
        ServerInfo ret = null;
        if(data!=null){

            String countryCode = context.getString(R.string.country_code);
            // Falls back to the first entry when no server matches the country code from
            // resources. The list must not be empty.
            ret = data.get(0);//pick first one if desired country wasn't found

            for(ServerInfo s : data){
                if(countryCode.equals(s.countryCode)){
                    ret = s;
                    break;
                }
            }
        }
        return ret;
    }
    public static String getServersInfoVersion()
    {
        // "0" means no server info version has been stored yet.
        return getPreferences("APP_PREFS").getString("SERVERS_INFO_VERSION", "0");
    }

    public static void setServersInfoVersion(String value)
    {
        getPreferences("APP_PREFS").edit().putString("SERVERS_INFO_VERSION", value).apply();
    }
    public static int getVersionCode()
    {
        return getPreferences("APP_PREFS").getInt("VERSION_CODE", 0);
    }
    public static void setVersionCode(int version) 
    {
        getPreferences("APP_PREFS").edit().putInt("VERSION_CODE",version).apply();
    }
    public static boolean isTrialTrafficExceeded()
    {
        return getPreferences("APP_PREFS").getBoolean("isTrialTrafficExceeded",false);
    }

    public static void setTrialTrafficExceeded(boolean value)
    {
        getPreferences("APP_PREFS").edit().putBoolean("isTrialTrafficExceeded", value).apply();
    }

    public static void clearPreferences(){
        // commit writes synchronously, unlike the apply calls above, so the clear is finished when
        // this returns.
        getPreferences("APP_PREFS").edit().clear().commit();
    }

}
