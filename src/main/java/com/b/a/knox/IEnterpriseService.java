/*
 * Declares an empty interface whose nested abstract Stub extends android.os.Binder, so subclasses
 * such as ResultCallback are Binder objects; the Stub constructor and onTransact both throw a
 * RuntimeException.
 */
package com.b.a.knox;

public interface IEnterpriseService {

    public static abstract class Stub extends android.os.Binder implements com.b.a.knox.IEnterpriseService {

        public Stub() {
    		throw new RuntimeException("Stub!");
		}

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
			throw new RuntimeException("Stub!");
		}

    }
	
}
