/*
 * Declares six upgrade-service calls and their binder plumbing. Stub is extended by the service.
 * asInterface hands clients either that Stub itself or a Proxy. The Proxy writes the interface
 * token and one argument into a Parcel and transacts. onTransact checks the token, reads the
 * argument in the same order, calls the method and writes the reply.
 */
package com.mitator.recognition;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder interface of ModelUpgradeService, written by hand in the shape the AIDL tool generates
 * (the build has no AIDL step): a local call when the service runs in this process, a Proxy over
 * transact when it runs in its own.
 */
public interface IModelUpgradeServiceInterface extends IInterface {
    boolean forceExtract() throws RemoteException;

    void setAppAuth(String appAuth) throws RemoteException;

    void setIsTrial(boolean istp) throws RemoteException;

    void setProductNo(String productNo) throws RemoteException;

    void startExtract() throws RemoteException;

    void stopExtract() throws RemoteException;

    abstract class Stub extends Binder implements IModelUpgradeServiceInterface {
        /**
         * Must be the same string on both sides: writeInterfaceToken sends it and enforceInterface
         * checks it.
         */
        private static final String DESCRIPTOR = "com.mitator.recognition.IModelUpgradeServiceInterface";
        /**
         * The codes are consecutive in declaration order, which lets onTransact treat
         * forceExtract..stopExtract as one range.
         */
        static final int TRANSACTION_forceExtract = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setAppAuth = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setIsTrial = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_setProductNo = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_startExtract = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_stopExtract = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface returns it to callers
            // in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IModelUpgradeServiceInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IModelUpgradeServiceInterface) {
                return (IModelUpgradeServiceInterface) local;
            }
            // Any other binder, e.g. from a service in another process, is wrapped in a Proxy that
            // marshals each call.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the system's descriptor query with the interface name.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_forceExtract || code > TRANSACTION_stopExtract) {
                // Codes outside the six go to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
            }
            // Throws if the caller's token differs from DESCRIPTOR, before any argument is read.
            data.enforceInterface(DESCRIPTOR);
            if (code == TRANSACTION_forceExtract) {
                boolean result = forceExtract();
                reply.writeNoException();
                // The boolean travels as an int, 1 or 0, matching Proxy.forceExtract's readInt()
                // != 0.
                reply.writeInt(result ? 1 : 0);
                return true;
            } else if (code == TRANSACTION_setAppAuth) {
                setAppAuth(data.readString());
            } else if (code == TRANSACTION_setIsTrial) {
                setIsTrial(data.readInt() != 0);
            } else if (code == TRANSACTION_setProductNo) {
                setProductNo(data.readString());
            } else if (code == TRANSACTION_startExtract) {
                startExtract();
            } else {
                // The range check above leaves stopExtract as the only code reaching this branch.
                stopExtract();
            }
            // Every call but forceExtract gets an empty no-exception reply, which Proxy.call's
            // readException consumes.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IModelUpgradeServiceInterface {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Returns the reply Parcel, which the caller must recycle. On failure, this method
             * recycles the reply and rethrows; data is recycled in every case.
             */
            private Parcel call(int code, Object arg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // setIsTrial's boolean arrives boxed as Boolean and is sent as an int. The two
                    // string codes send a string, and a null arg writes nothing, matching what
                    // onTransact reads for each code.
                    if (arg instanceof Boolean) {
                        data.writeInt((Boolean) arg ? 1 : 0);
                    } else if (code == TRANSACTION_setAppAuth || code == TRANSACTION_setProductNo) {
                        data.writeString((String) arg);
                    }
                    // Flags 0 make a blocking two-way call, so the caller waits until the service
                    // method returns.
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception that the service side wrote into the reply.
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            @Override
            public boolean forceExtract() throws RemoteException {
                Parcel reply = call(TRANSACTION_forceExtract, null);
                // Reads the result int that follows the no-exception header, nonzero meaning true.
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }

            @Override
            public void setAppAuth(String appAuth) throws RemoteException {
                call(TRANSACTION_setAppAuth, appAuth).recycle();
            }

            @Override
            public void setIsTrial(boolean istp) throws RemoteException {
                call(TRANSACTION_setIsTrial, istp).recycle();
            }

            @Override
            public void setProductNo(String productNo) throws RemoteException {
                call(TRANSACTION_setProductNo, productNo).recycle();
            }

            @Override
            public void startExtract() throws RemoteException {
                call(TRANSACTION_startExtract, null).recycle();
            }

            @Override
            public void stopExtract() throws RemoteException {
                call(TRANSACTION_stopExtract, null).recycle();
            }
        }
    }
}
