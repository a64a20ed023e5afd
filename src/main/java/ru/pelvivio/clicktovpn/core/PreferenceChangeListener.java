/*
 * Keeps the service's connectivity receiver in step with the kill switch preference, whose key
 * comes from resources. A change to true registers the receiver and a change to false, or a
 * removed value read as false, unregisters it; other keys are ignored.
 */
package ru.pelvivio.clicktovpn.core;

import android.content.SharedPreferences;

import ru.pelvivio.clicktovpn.App;
import ru.pelvivio.clicktovpn.R;

class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    final OVPNService service;
    private final String preferenceKey;

    PreferenceChangeListener(OVPNService owner){
        service = owner;
        preferenceKey = App.getAppContext().getString(R.string.KILL_SWITCH_PREFERENCE);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals(preferenceKey)) {
            boolean value = sharedPreferences.getBoolean(preferenceKey, false);

            if (value)
                service.registerConnectivityReceiver();
            else
                service.unregisterConnectivityReceiver();
        }
    }
}
