/*
 * Holds registered listeners in insertion order. add, remove and getListeners synchronize on the
 * public listeners list, as the controllers' clear() methods do.
 */
package util;

import callback.CallbackListener;

import java.util.ArrayList;
import java.util.List;

public class ListenerList {
    public final List<CallbackListener> listeners = new ArrayList<>();

    public void add(CallbackListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void remove(CallbackListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public CallbackListener[] getListeners() {
        synchronized (listeners) {
            return listeners.toArray(new CallbackListener[0]);
        }
    }
}
