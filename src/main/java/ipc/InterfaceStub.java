package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class InterfaceStub extends Binder implements IInterface {
  protected InterfaceStub(String descriptor) {
    attachInterface(this, descriptor);
  }

  @Override
  public final IBinder asBinder() {
    return this;
  }

  @Override
  public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    // Codes above 16777215 (LAST_CALL_TRANSACTION) are system transactions that Binder handles
    // first. Other codes must carry the matching descriptor, or enforceInterface throws.
    if (code > 16777215) {
      boolean handled = super.onTransact(code, data, reply, flags);
      if (handled) {
        return true;
      }
    } else {
      data.enforceInterface(getInterfaceDescriptor());
    }
    boolean dispatchResult = dispatchTransact(code, data, reply, flags);
    return dispatchResult;
  }

  protected abstract boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags);
}
