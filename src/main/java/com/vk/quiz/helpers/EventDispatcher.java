/*
 * Provides a process-wide publish/subscribe registry keyed by int event type. Listeners are stored
 * as plain Objects and cast to EventListener when an event is dispatched. dispatch calls the
 * listeners for one type in list order. While any dispatch is running, including nested ones,
 * addListener and removeListener queue their changes in the pending maps instead of changing the
 * live lists. The outermost dispatch applies the queued removals and then the queued additions as
 * it returns. Apart from getInstance, none of the state is synchronized.
 */
package com.vk.quiz.helpers;

import android.util.SparseArray;

import java.util.ArrayList;

public class EventDispatcher {

    private SparseArray<ArrayList<Object>> listeners = new SparseArray<>();
    private SparseArray<ArrayList<Object>> pendingRemovals = new SparseArray<>();
    private SparseArray<ArrayList<Object>> pendingAdditions = new SparseArray<>();
    /**
     * Depth of nested dispatch calls; any non-zero value means a listener list is being iterated.
     */
    private int dispatchDepth = 0;

    private static volatile EventDispatcher instance = null;

    public static EventDispatcher getInstance() {
        EventDispatcher localInstance = EventDispatcher.instance;
        if (localInstance == null) {
            synchronized (EventDispatcher.class) {
                localInstance = EventDispatcher.instance;
                if (localInstance == null) {
                    EventDispatcher.instance = localInstance = new EventDispatcher();
                }
            }
        }
        return localInstance;
    }

    public void dispatch(int eventType, Object...args) {
        dispatchDepth++;
        ArrayList<Object> list = listeners.get(eventType);
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                // The cast throws ClassCastException for a registered object that does not
                // implement EventListener.
                EventListener listener = (EventListener) list.get(i);
                listener.onEvent(eventType, args);
            }
        }
        dispatchDepth--;
        // Changes requested while dispatching are applied once the outermost dispatch has finished
        if (dispatchDepth == 0) {
            int a;
            // Removals run before additions, so a listener removed and then re-added during one
            // dispatch ends up registered. Because depth is already 0, these calls change the live
            // lists directly.
            if (pendingRemovals.size() != 0) {
                for (int b = 0; b < pendingRemovals.size(); b++) {
                    a = pendingRemovals.keyAt(b);
                    ArrayList<Object> arr = pendingRemovals.get(a);
                    for (int c = 0; c < arr.size(); c++) {
                        removeListener(arr.get(c), a);
                    }
                }
                pendingRemovals.clear();
            }
            if (pendingAdditions.size() != 0) {
                for (int b = 0; b < pendingAdditions.size(); b++) {
                    a = pendingAdditions.keyAt(b);
                    ArrayList<Object> arr = pendingAdditions.get(a);
                    for (int c = 0; c < arr.size(); c++) {
                        addListener(arr.get(c), a);
                    }
                }
                pendingAdditions.clear();
            }
        }
    }

    /**
     * Duplicates are rejected only on the direct path. Queued duplicates are harmless because
     * applying them goes back through the contains check.
     */
    public void addListener(Object listener, int eventType) {
        if (dispatchDepth != 0) {
            ArrayList<Object> list = pendingAdditions.get(eventType);
            if (list == null) {
                list = new ArrayList<>();
                pendingAdditions.put(eventType, list);
            }
            list.add(listener);
            return;
        }
        ArrayList<Object> list = listeners.get(eventType);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(eventType, list);
        }
        if (list.contains(listener)) {
            return;
        }
        list.add(listener);
    }

    /**
     * ArrayList.remove(Object) drops only the first equal entry. An unknown event type or listener
     * is ignored.
     */
    public void removeListener(Object listener, int eventType) {
        if (dispatchDepth != 0) {
            ArrayList<Object> list = pendingRemovals.get(eventType);
            if (list == null) {
                list = new ArrayList<>();
                pendingRemovals.put(eventType, list);
            }
            list.add(listener);
            return;
        }
        ArrayList<Object> list = listeners.get(eventType);
        if (list != null) {
            list.remove(listener);
        }
    }

    public interface EventListener {
        void onEvent(int eventType, Object... args);
    }
}
