/*
 * Holds the current connection state in a static field and tells registered Handlers about each
 * change. setState stores the value and, when handlers exist, broadcasts a message with what 1 and
 * the new state as obj. The broadcaster is created on the first registration and dropped when the
 * last handler is unregistered.
 */
package ru.pelvivio.clicktovpn;

import android.os.Handler;
import android.os.Message;

public class VpnStateManager {
    // Handlers that are notified when the connection state changes.
    private static MessageBroadcaster broadcaster = null;
    private synchronized static void notifyStateChanged(ConnectionState state)
    {
        // No message is built when no handler is listening.
        if(broadcaster==null || !broadcaster.hasHandlers()) return;
        Message message = new Message();
        message.what=1; // state changed
        message.obj=state;
        broadcast(message);
    }

    private static ConnectionState state = ConnectionState.DISCONNECTED;
    public synchronized static ConnectionState getState()
    {
        return state;
    }
    public static final synchronized void registerHandler(Handler handler)
    {
        if(broadcaster==null) broadcaster= new MessageBroadcaster(2);
        broadcaster.addHandler(handler);
    }
    private static final void broadcast(Message message)
    {
        if(broadcaster!=null) broadcaster.broadcast(message);
    }
    public static synchronized void setState(ConnectionState value)
    {
        state=value;
        // Handlers are notified even when the value equals the current state, so each repeated
        // setState call reaches them.
        notifyStateChanged(value);
    }
    public static final synchronized void unregisterHandler(Handler handler)
    {
        if(broadcaster!=null && broadcaster.hasHandlers()) {
            broadcaster.removeHandler(handler);
            if(!broadcaster.hasHandlers()) broadcaster=null;
        }
    }

    public static boolean isRetrievingInterstitialAd()
    {
        return getState() == ConnectionState.RETRIEVING_INTERSTITIAL_AD;
    }
    public static boolean isConnected()
    {
        return getState()==ConnectionState.CONNECTED;
    }
    public static boolean isConnecting()
    {
        return getState()==ConnectionState.CONNECTING;
    }
    public static boolean isDisconnected()
    {
        return getState()==ConnectionState.DISCONNECTED;
    }
}
