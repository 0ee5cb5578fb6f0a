/*
 * Holds pending render requests as a one-to-one pairing of data and view, kept in a list and two
 * maps whose sizes must always agree. enqueue places each request at the head, displacing any
 * earlier request for the same view or the same data, and dequeue takes from the head, so the
 * newest request is rendered first. Every mutating method is synchronized on the queue.
 */
package app.render;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RenderQueue<Data, TargetView> {
    private final List<Data> queue = new ArrayList<>();
    private final Map<TargetView, Data> viewToData = new HashMap<>();
    private final Map<Data, TargetView> dataToView = new HashMap<>();

    private int enqueueCount = 0;
    private int dequeueCount = 0;

    /**
     * Any mismatch among the three sizes means the pairing broke, so it throws
     * IllegalStateException rather than carry on.
     */
    private void checkConsistency() {
        int v = viewToData.size();
        int d = dataToView.size();
        int q = queue.size();

        if (q != d || q != v) {
            throw new IllegalStateException("RenderQueue corruption: q=" + q + ", v-d=" + v + ", d-v=" + d);
        }
    }

    synchronized void removeView(TargetView targetView) {
        checkConsistency();

        Data data = viewToData.remove(targetView);
        if (data != null) {
            dataToView.remove(data);
            queue.remove(data);
        }

        checkConsistency();
    }

    synchronized Item dequeue() {
        // Snapshots taken before mutating, logged only if the removed entry turns out to have no
        // matching view.
        List<Data> queueCopy = new ArrayList<>(queue);
        Map<Data, TargetView> dataToViewCopy = new HashMap<>(dataToView);
        Map<TargetView, Data> viewToDataCopy = new HashMap<>(viewToData);

        checkConsistency();

        TargetView targetView;
        // The queue must not be empty, since ArrayList.remove(0) throws IndexOutOfBoundsException
        // otherwise.
        Data data = queue.remove(0);
        targetView = dataToView.remove(data);
        boolean consistentState = false;

        if (targetView != null) {
            if (viewToData.remove(targetView) != null) {
                consistentState = true;
            }
        }

        if (!consistentState) {
            int v = viewToData.size();
            int d = dataToView.size();
            int q = queue.size();

            Log.d("nextapp.maui", "INITIAL STATE:");
            Log.d("nextapp.maui", "queue:" + queueCopy);
            Log.d("nextapp.maui", "dataToView:" + dataToViewCopy);
            Log.d("nextapp.maui", "viewToData:" + viewToDataCopy);
            String msg = "State: q=" + q + "(+1), v-d=" + v + ", d-v=" + d;
            throw new IllegalStateException("RenderQueue corrupted, removing: " + data + ", view: " + targetView + ", stats:" + msg);
        }

        dequeueCount++;

        checkConsistency();

        return new Item(data, targetView);
    }

    synchronized void enqueue(Data data, TargetView targetView) {
        // Drop any earlier entry for this view or this data before adding the new one at the head.
        Data oldData = viewToData.remove(targetView);
        TargetView oldView = dataToView.remove(data);

        if (oldData != null) {
            dataToView.remove(oldData);
            queue.remove(oldData);
        }
        // Data already paired with another view: for example, with queue [A] and A->V1, enqueue(A,
        // V2) drops V1's entry and the old A, leaving A->V2 alone at the head.
        if (oldView != null) {
            oldData = viewToData.remove(oldView);
            if (oldData != null) {
                queue.remove(oldData);
            }
        }

        checkConsistency();

        viewToData.put(targetView, data);
        dataToView.put(data, targetView);
        queue.add(0, data);

        checkConsistency();

        enqueueCount++;
    }

    synchronized boolean containsView(TargetView view) {
        return viewToData.containsKey(view);
    }

    synchronized int size() {
        return queue.size();
    }

    @Override
    public String toString() {
        // The counters record lifetime enqueues and dequeues and are read only here.
        return getClass().getName() + ": #Enqueue=" + enqueueCount + ", #Dequeue=" + dequeueCount;
    }

    /**
     * Dequeued pair; only dequeue creates it.
     */
    class Item {
        final Data data;
        final TargetView view;

        private Item(Data data, TargetView view) {
            this.data = data;
            this.view = view;
        }
    }
}
