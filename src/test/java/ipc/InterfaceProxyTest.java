/*
 * Runs a proxy against an in-process stub that is passed directly as its binder, so each
 * transaction is delivered synchronously and the stub's fields can be checked right after a call.
 * The one test covers a plain call, a descriptor mismatch, an exception written into the reply,
 * and a oneway call.
 */
package ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterfaceProxyTest {
    private static final String DESCRIPTOR = "test.IEcho";

    /** Records each code and value it gets, and answers code 2 with an exception. */
    static class EchoStub extends InterfaceStub {
        int lastCode;
        int lastValue;

        EchoStub() {
            super(DESCRIPTOR);
        }

        @Override
        protected boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags) {
            lastCode = code;
            if (code == 2) {
                reply.writeException(new IllegalStateException("refused"));
            } else {
                lastValue = data.readInt();
                // reply is checked for null so that the same branch also serves notify's oneway
                // transaction.
                if (reply != null) reply.writeNoException();
            }
            return true;
        }
    }

    static class EchoProxy extends InterfaceProxy {
        EchoProxy(IBinder remote, String descriptor) {
            super(remote, descriptor);
        }

        void call(int code, int value) throws RemoteException {
            Parcel data = obtainRequestParcel();
            data.writeInt(value);
            transactAndRead(code, data);
        }

        void notify(int code, int value) {
            Parcel data = obtainRequestParcel();
            data.writeInt(value);
            transactOneway(code, data);
        }
    }

    @Test
    public void proxyCallsStubWithTokenExceptionsAndOnewayCodes() throws Exception {
        EchoStub stub = new EchoStub();
        EchoProxy proxy = new EchoProxy(stub, DESCRIPTOR);

        proxy.call(1, 42);
        assertEquals(1, stub.lastCode);
        assertEquals(42, stub.lastValue);

        // A proxy built with a different descriptor is refused with a SecurityException.
        EchoProxy stranger = new EchoProxy(stub, "test.IOther");
        assertThrows(SecurityException.class, () -> stranger.call(1, 42));

        // The exception that the stub writes into the reply comes back out of the proxy's call
        // with its type and message.
        IllegalStateException thrown = assertThrows(IllegalStateException.class, () -> proxy.call(2, 0));
        assertEquals("refused", thrown.getMessage());

        // A oneway call still reaches the stub and records its code and value.
        proxy.notify(7, 43);
        assertEquals(7, stub.lastCode);
        assertEquals(43, stub.lastValue);
    }
}
