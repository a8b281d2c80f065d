/*
 * Defines a Binder interface of nine remote calls, covering VPN control and several login
 * requests, together with both ends of the transport. A client calls a Proxy method, which writes
 * the interface token and arguments into a Parcel, sends them under a fixed transaction code, and
 * reads back an exception header and the result. In the service, a Stub subclass receives
 * onTransact, checks the token, reads the arguments in the same order, calls its own
 * implementation, and writes a no-exception header and the result. The codes and field order are
 * the contract between the two ends, so a change on one side must be matched on the other.
 */
package net.lorvira.SecuwaySSLU.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMobileApi
        extends IInterface {
    /**
     * Every method declares RemoteException so that a failed transaction, or an exception the
     * service reported, reaches the caller.
     */
    public String AirCuveLogin(String arg0, String arg1, String arg2, String arg3, String arg4)
            throws RemoteException;

    public String AirCuveLogin2(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5)
            throws RemoteException;

    public String CertAndIdLogin(String arg0, String arg1, String arg2, String arg3, String arg4, int arg5)
            throws RemoteException;

    public String CertLogin(String arg0, String arg1, String arg2, String arg3, int arg4)
            throws RemoteException;

    public String OtpLogin(String arg0, String arg1, String arg2, String arg3, boolean arg4)
            throws RemoteException;

    public String OtpRequest(String arg0, String arg1, String arg2)
            throws RemoteException;

    public String StartVpn(String url, String id, String pw)
            throws RemoteException;

    public void StopVpn()
            throws RemoteException;

    public int VpnStatus()
            throws RemoteException;

    /**
     * Service side: a subclass implements the nine methods, and this class turns incoming
     * transactions into calls to them.
     */
    public static abstract class Stub
            extends Binder
            implements IMobileApi {
        /**
         * Written first into every request and checked by enforceInterface, so a Parcel meant for
         * another interface is rejected. It also keys the local lookup in asInterface.
         */
        private static final String DESCRIPTOR = "net.lorvira.SecuwaySSLU.service.IMobileApi";
        /**
         * Transaction codes shared by Stub and Proxy. The numbers, not the declaration order,
         * drive the dispatch, and each must stay distinct for the switch to compile.
         */
        static final int TRANSACTION_AirCuveLogin = 5;
        static final int TRANSACTION_AirCuveLogin2 = 6;
        static final int TRANSACTION_CertAndIdLogin = 7;
        static final int TRANSACTION_CertLogin = 4;
        static final int TRANSACTION_OtpLogin = 9;
        static final int TRANSACTION_OtpRequest = 8;
        static final int TRANSACTION_StartVpn = 1;
        static final int TRANSACTION_StopVpn = 2;
        static final int TRANSACTION_VpnStatus = 3;

        /**
         * Registering this object under DESCRIPTOR lets queryLocalInterface find it when the
         * caller is in the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. It returns the Stub itself when the Stub lives in this
         * process, so calls are plain method calls with no Parcel. Otherwise it returns a Proxy
         * that marshals every call across the Binder.
         */
        public static IMobileApi asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            if ((localInterface != null) && ((localInterface instanceof IMobileApi))) {
                return (IMobileApi) localInterface;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs once for each incoming transaction. Returning true marks the code as handled, and
         * unknown codes go to Binder's own handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            String result;
            switch (code) {
                default:
                    return super.onTransact(code, data, reply, flags);
                // Answers a descriptor query from the remote side with this interface's name.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_StartVpn:
                    // Throws a SecurityException if the Parcel's token is not this DESCRIPTOR,
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments from left to right, so the three reads take the
                    // fields in the order the Proxy wrote them: url, id, then pw.
                    result = StartVpn(data.readString(), data.readString(), data.readString());
                    // The no-exception header must come before the result because the Proxy's
                    // readException consumes it first. If the implementation throws, this line is
                    // never reached.
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case TRANSACTION_StopVpn:
                    data.enforceInterface(DESCRIPTOR);
                    StopVpn();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_VpnStatus:
                    data.enforceInterface(DESCRIPTOR);
                    int status = VpnStatus();
                    reply.writeNoException();
                    reply.writeInt(status);
                    return true;
                case TRANSACTION_CertLogin:
                    data.enforceInterface(DESCRIPTOR);
                    // The int read follows the four strings, matching the order in which the
                    // Proxy's CertLogin writes them.
                    result = CertLogin(data.readString(), data.readString(), data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case TRANSACTION_AirCuveLogin:
                    data.enforceInterface(DESCRIPTOR);
                    result = AirCuveLogin(data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case TRANSACTION_AirCuveLogin2:
                    data.enforceInterface(DESCRIPTOR);
                    result = AirCuveLogin2(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case TRANSACTION_CertAndIdLogin:
                    data.enforceInterface(DESCRIPTOR);
                    result = CertAndIdLogin(data.readString(), data.readString(), data.readString(), data.readString(), data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case TRANSACTION_OtpRequest:
                    data.enforceInterface(DESCRIPTOR);
                    result = OtpRequest(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                case TRANSACTION_OtpLogin:
                    data.enforceInterface(DESCRIPTOR);
                    // A boolean travels as an int: any nonzero value becomes true, and the Proxy
                    // writes 1 or 0.
                    result = OtpLogin(data.readString(), data.readString(), data.readString(), data.readString(), data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
            }
        }

        /**
         * Client side: stands in for the remote service and turns each call into one synchronous
         * transact on the held binder.
         */
        private static class Proxy
                implements IMobileApi {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Pattern shared by every Proxy method: obtain two pooled Parcels, write the token and
             * arguments in the Stub's read order, transact, then read the exception header and the
             * result.
             */
            public String AirCuveLogin(String arg0, String arg1, String arg2, String arg3, String arg4)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(arg0);
                    data.writeString(arg1);
                    data.writeString(arg2);
                    data.writeString(arg3);
                    data.writeString(arg4);
                    // Flags of 0 make a two-way call, so this thread blocks until the service has
                    // written the reply.
                    this.mRemote.transact(Stub.TRANSACTION_AirCuveLogin, data, reply, 0);
                    // Rethrows an exception that the service wrote in place of writeNoException,
                    // before any result is read.
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Recycling in finally returns both Parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public String AirCuveLogin2(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(arg0);
                    data.writeString(arg1);
                    data.writeString(arg2);
                    data.writeString(arg3);
                    data.writeString(arg4);
                    data.writeString(arg5);
                    this.mRemote.transact(Stub.TRANSACTION_AirCuveLogin2, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String CertAndIdLogin(String arg0, String arg1, String arg2, String arg3, String arg4, int arg5)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(arg0);
                    data.writeString(arg1);
                    data.writeString(arg2);
                    data.writeString(arg3);
                    data.writeString(arg4);
                    data.writeInt(arg5);
                    this.mRemote.transact(Stub.TRANSACTION_CertAndIdLogin, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String CertLogin(String arg0, String arg1, String arg2, String arg3, int arg4)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(arg0);
                    data.writeString(arg1);
                    data.writeString(arg2);
                    data.writeString(arg3);
                    data.writeInt(arg4);
                    this.mRemote.transact(Stub.TRANSACTION_CertLogin, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Answered locally from the constant, without a transaction.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public String OtpLogin(String arg0, String arg1, String arg2, String arg3, boolean arg4)
                    throws RemoteException {
                int flag = 0;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(arg0);
                    data.writeString(arg1);
                    data.writeString(arg2);
                    data.writeString(arg3);
                    // true is sent as 1 and false as 0, which the Stub turns back into a boolean
                    // with != 0.
                    if (arg4) {
                        flag = 1;
                    }
                    data.writeInt(flag);
                    this.mRemote.transact(Stub.TRANSACTION_OtpLogin, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String OtpRequest(String arg0, String arg1, String arg2)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(arg0);
                    data.writeString(arg1);
                    data.writeString(arg2);
                    this.mRemote.transact(Stub.TRANSACTION_OtpRequest, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String StartVpn(String url, String id, String pw)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(url);
                    data.writeString(id);
                    data.writeString(pw);
                    this.mRemote.transact(Stub.TRANSACTION_StartVpn, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Sends only the token. The reply carries just the exception header, which still has
             * to be read so that a service-side failure surfaces here.
             */
            public void StopVpn()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_StopVpn, data, reply, 0);
                    reply.readException();
                    return;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int VpnStatus()
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(Stub.TRANSACTION_VpnStatus, data, reply, 0);
                    reply.readException();
                    // Reads the int that the Stub's VpnStatus case writes after the header.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
