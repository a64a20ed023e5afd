/*
 * Fans a message out to registered Handlers. The handler list is created on the first add and set
 * back to null once the last handler is removed, so hasHandlers covers both the null and the empty
 * case.
 */
package ru.pelvivio.clicktovpn;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager broadcasts messages to set of different handlers
 */
public class MessageBroadcaster {
    private List<Handler> handlers;
    private int _capacity;

    public MessageBroadcaster(){
        this(5);
    }
    public MessageBroadcaster(int capacity){
        _capacity = capacity;
    }

    public synchronized void addHandler(Handler handler) {
        if(!hasHandlers()){
            handlers = new ArrayList<>(_capacity);
        }
        handlers.add(handler);
    }

    /**
     * sends a message to all registered handlers
     * @param msg
     */
    protected synchronized void broadcast(Message msg)
    {
        if(hasHandlers()){
            for(Handler h : handlers){
                // Each handler gets its own copy, obtained from that handler, because a single
                // Message object can be queued only once and targets one handler.
                Message handlerMsg = h.obtainMessage();
                handlerMsg.copyFrom(msg);
                h.sendMessage(handlerMsg);
            }
        }
    }

    protected synchronized boolean hasHandlers() {
        return handlers!=null && (!handlers.isEmpty());
    }

    public synchronized void removeHandler(Handler handler) {
        if(hasHandlers()) {
            handlers.remove(handler);
            if(handlers.isEmpty()) handlers=null;
        }
    }
}
