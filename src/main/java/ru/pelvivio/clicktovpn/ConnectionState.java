/*
 * Connection states, each tied to a string resource that getDisplayText resolves through the
 * application context each time it is called.
 */
package ru.pelvivio.clicktovpn;

public enum ConnectionState {
    DISCONNECTED(R.string.disconnected)
    ,CONNECTING(R.string.connecting)
    ,CONNECTED(R.string.action_connected)
    ,RETRIEVING_INTERSTITIAL_AD(R.string.connecting)
;

    ConnectionState(int stringResId) {
        this.stringResId = stringResId;
    }
    private int stringResId;

    public String getDisplayText()
    {
        return App.getAppContext().getString(stringResId);
    }
}
