/* Stand-in for the Urban Airship SDK (not served by any registry): the message inbox; with no server it never updates. */
package com.urbanairship.richpush;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RichPushInbox {
    public interface Listener {
        void onInboxUpdated();
    }

    private final List<Listener> m_listeners = new CopyOnWriteArrayList<Listener>();

    public void addListener(Listener listener) {
        m_listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        m_listeners.remove(listener);
    }
}
