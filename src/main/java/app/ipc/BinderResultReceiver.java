/*
 * Carries a result callback across processes as a binder. Writing it to a parcel creates a local
 * stub once and writes that stub's binder. The copy rebuilt on the other side holds a proxy to
 * that binder. Calls that arrive on the stub are delivered to onReceiveResult, either posted to
 * handler or run directly on the binder thread.
 */
package app.ipc;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.IResultReceiver;

@SuppressLint("BanParcelableUsage")
public class BinderResultReceiver implements Parcelable {
    final boolean oneway = false;
    final Handler handler;
    IResultReceiver callback;

    /**
     * Empty by default; subclasses override it to handle each delivered result.
     */
    protected void onReceiveResult(int resultCode, Bundle resultData) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Binder interface for remote results.
    class ReceiverStub extends IResultReceiver.Stub {
        @Override
        public void send(final int resultCode, final Bundle resultData) {
            if (handler != null) {
                // With a handler, the result is delivered on that handler's thread instead of the
                // binder thread.
                handler.post(new ResultRunnable(resultCode, resultData));
            } else {
                onReceiveResult(resultCode, resultData);
            }
        }
    }

    class ResultRunnable implements Runnable {
        final int index;
        final Bundle data;

        ResultRunnable(int index, Bundle data) {
            this.index = index;
            this.data = data;
        }

        @Override
        public void run() {
            onReceiveResult(index, data);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        synchronized (this) {
            // The stub is created lazily and only once, under this object's lock, so repeated
            // writes reuse the same binder.
            if (callback == null) {
                callback = new ReceiverStub();
            }
            out.writeStrongBinder(callback.asBinder());
        }
    }

    public static final Creator<BinderResultReceiver> CREATOR
            = new Creator<BinderResultReceiver>() {
        public BinderResultReceiver createFromParcel(Parcel in) {
            return new BinderResultReceiver(in);
        }

        public BinderResultReceiver[] newArray(int size) {
            return new BinderResultReceiver[size];
        }
    };

    BinderResultReceiver(Parcel in) {
        handler = null;
        // callback wraps the remote binder, so writing this copy to a parcel again forwards the
        // original binder rather than creating a new stub.
        callback = IResultReceiver.Stub.asInterface(in.readStrongBinder());
    }
}
