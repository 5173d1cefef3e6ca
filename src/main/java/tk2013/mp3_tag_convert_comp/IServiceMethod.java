/*
 * Binder interface for the four player commands. Stub is the service-side base class. asInterface
 * returns the Stub itself when the caller is in the same process, and otherwise a Proxy that turns
 * each call into a transaction. Codes are FIRST_CALL_TRANSACTION plus 0 for back, 1 for next, 2
 * for pause and 3 for stop, and onTransact and Proxy.call must keep the same numbering.
 */
package tk2013.mp3_tag_convert_comp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// AudioPlay_service の操作窓口。aidl が
// interface IServiceMethod { void CallBackMethod(); void CallNextMethod(); void CallPauseMethod(); void CallStopMethod(); }
// から生成するものを手で書いたもの
public interface IServiceMethod extends IInterface {
	void CallBackMethod() throws RemoteException;
	void CallNextMethod() throws RemoteException;
	void CallPauseMethod() throws RemoteException;
	void CallStopMethod() throws RemoteException;

	public static abstract class Stub extends Binder implements IServiceMethod {
		private static final String DESCRIPTOR = "tk2013.mp3_tag_convert_comp.IServiceMethod";

		public Stub() {
			// Registers this object under DESCRIPTOR so queryLocalInterface can find it in the
			// same process.
			attachInterface(this, DESCRIPTOR);
		}

		public static IServiceMethod asInterface(IBinder obj) {
			if (obj == null) return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IServiceMethod) return (IServiceMethod) iin;
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Answers the interface query with the descriptor.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Codes outside the four calls go to Binder's default handling.
			if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 3) {
				return super.onTransact(code, data, reply, flags);
			}
			// Checks the token that Proxy writes with writeInterfaceToken.
			data.enforceInterface(DESCRIPTOR);
			switch (code - FIRST_CALL_TRANSACTION) {
			case 0: CallBackMethod(); break;
			case 1: CallNextMethod(); break;
			case 2: CallPauseMethod(); break;
			default: CallStopMethod();
			}
			// Lets reply.readException in Proxy return normally.
			reply.writeNoException();
			return true;
		}

		private static class Proxy implements IServiceMethod {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			private void call(int n) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 make the call wait for the reply.
					mRemote.transact(FIRST_CALL_TRANSACTION + n, data, reply, 0);
					reply.readException();
				} finally {
					// Recycled in finally, even when transact throws.
					reply.recycle();
					data.recycle();
				}
			}

			public void CallBackMethod() throws RemoteException { call(0); }
			public void CallNextMethod() throws RemoteException { call(1); }
			public void CallPauseMethod() throws RemoteException { call(2); }
			public void CallStopMethod() throws RemoteException { call(3); }
		}
	}
}
