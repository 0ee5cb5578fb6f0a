/*
 * Binder interface for handing a notification to another process under the
 * "android.support.v4.app.INotificationSideChannel" descriptor. Stub.asInterface returns the local
 * implementation when the binder lives in this process, and a Proxy otherwise. The Proxy writes
 * the arguments into a Parcel and sends them as a one-way transaction. The receiving side must
 * read the values in the order the Proxy writes them.
 */
package notify;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface NotificationSideChannel extends IInterface {

    void postNotification(String packageName, int id, String tag, Notification notification) throws RemoteException;

    abstract class Stub extends Binder implements NotificationSideChannel {
        /**
         * A null binder gives null. A local object that does not implement this interface is also
         * wrapped in a Proxy.
         */
        public static NotificationSideChannel asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface("android.support.v4.app.INotificationSideChannel");
            if (iInterface == null || !(iInterface instanceof NotificationSideChannel)) {
                return new Proxy(obj);
            }
            return (NotificationSideChannel) iInterface;
        }

        public static NotificationSideChannel getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        private static class Proxy implements NotificationSideChannel {
            public static NotificationSideChannel defaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void postNotification(String packageName, int id, String tag, Notification notification) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("android.support.v4.app.INotificationSideChannel");
                    data.writeString(packageName);
                    data.writeInt(id);
                    data.writeString(tag);
                    // A 1 or 0 marker ahead of the notification tells the reader whether a
                    // Notification follows.
                    if (notification != null) {
                        data.writeInt(1);
                        notification.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Sends transaction code 1 with flag 1 (FLAG_ONEWAY) and no reply Parcel, so
                    // the call does not wait for the other side. When transact returns false and a
                    // default implementation has been set, the call goes to that implementation
                    // instead.
                    if (this.mRemote.transact(1, data, null, 1) || Stub.getDefaultImpl() == null) {
                        return;
                    } else {
                        Stub.getDefaultImpl().postNotification(packageName, id, tag, notification);
                    }
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
