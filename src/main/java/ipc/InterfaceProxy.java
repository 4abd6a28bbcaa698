/*
 * A client-side base for Binder interfaces. Subclasses get a request Parcel that already carries
 * the interface descriptor, fill it, and pass it to one of the two transact helpers, which send it
 * to the remote IBinder and recycle it.
 */
package ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class InterfaceProxy implements IInterface {
  private final String descriptor;
  private final IBinder remote;

  protected InterfaceProxy(IBinder remote, String descriptor) {
    this.remote = remote;
    this.descriptor = descriptor;
  }

  @Override
  public final IBinder asBinder() {
    return this.remote;
  }

  protected final Parcel obtainRequestParcel() {
    Parcel data = Parcel.obtain();
    data.writeInterfaceToken(this.descriptor);
    return data;
  }

  protected final void transactAndRead(int transactionCode, Parcel data) throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      this.remote.transact(transactionCode, data, reply, 0);
      // readException rethrows any exception the remote side wrote into the reply; both parcels
      // are recycled regardless, so callers must not reuse data afterwards.
      reply.readException();
    } finally {
      data.recycle();
      reply.recycle();
    }
  }

  protected final void transactOneway(int transactionCode, Parcel data) {
    try {
      // The call returns without waiting and no reply is read.
      this.remote.transact(transactionCode, data, null, IBinder.FLAG_ONEWAY);
    } catch (RemoteException e) {
      // The RemoteException leaves unchecked, so this method declares no throws.
      throw InterfaceProxy.<RuntimeException>sneakyThrow(e);
    } finally {
      data.recycle();
    }
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased at run time, so the original exception is thrown unchanged; the return
    // type only lets callers write throw.
    throw (T) thrown;
  }
}
