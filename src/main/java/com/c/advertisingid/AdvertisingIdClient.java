/*
 * Gets the device advertising identifier by binding to the system advertising-ID service and
 * calling it through raw Binder transactions. getAdvertisingIdInfo binds with an
 * AdServiceConnection and blocks on that connection's one-slot queue until the binder arrives or
 * ten seconds pass. It then wraps the binder in AdvertisingInterface to make both calls and
 * unbinds in a finally block. Because it blocks, it must run off the main thread, and each
 * connection object serves one wait.
 */
package com.c.advertisingid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AdvertisingIdClient {
    
    /**
     * Returns null if the bind succeeds but no binder arrives in time, or if a remote call throws
     * RemoteException. When bindService returns false or throws SecurityException, adInfo is never
     * assigned, so null is returned as well.
     */
    public static AdInfo getAdvertisingIdInfo(Context context){

        // This check comes first because waitForBinder blocks for up to ten seconds, while
        // onServiceConnected is delivered on the main thread. Waiting on that thread would hold up
        // the very callback that supplies the binder.
        if(Looper.myLooper() == Looper.getMainLooper()){
            throw new IllegalStateException("Cannot be called from the main thread");
        }

        AdvertisingInterface adInterface ;

        AdInfo adInfo = null;
        AdServiceConnection connection = new AdServiceConnection();

        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");

        intent.setPackage("com.google.android.gms");

        try{
            // bindService only starts the connection; the binder reaches the queue later, and
            // asynchronously, through onServiceConnected.
            boolean bound = context.bindService(intent,connection,Context.BIND_AUTO_CREATE);

            if(bound){

                IBinder binder = connection.waitForBinder();

                if(binder == null){
                    return null;
                }

                adInterface = new AdvertisingInterface(binder);

                // The identifier is fetched before the limit-tracking flag, both over the same
                // binder, and true is the argument sent with the second call.
                adInfo = new AdInfo(adInterface.getAdvertisingId(),adInterface.fetchLimitTracking(true));

            }

        }catch(SecurityException e){
            e.printStackTrace();

        }catch(RemoteException e){

            e.printStackTrace();

            return null;
        }finally {

            // Unbinding sits in finally so the connection is released on every exit, including the
            // early null returns.
            context.unbindService(connection);

        }

        return adInfo;

    }

    public final static class AdInfo{

        private final String advertisingId;

        private final boolean limitTracking;

        AdInfo(String advertisingId, boolean limitTracking) {

            this.advertisingId = advertisingId;

            this.limitTracking = limitTracking;

        }

        public String getAdvertisingId(){

            return advertisingId;

        }
    }

    /**
     * Passes the binder from the callback thread to the blocked caller through a queue of capacity
     * one. The used flag allows waitForBinder once per instance; a second call throws
     * IllegalStateException.
     */
    private final static class AdServiceConnection implements ServiceConnection {
        boolean used = false;

        private final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);

        AdServiceConnection()
        {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            try
            {
                // The queue holds at most one binder, which waitForBinder takes out with poll.
                this.binderQueue.put(service);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        public IBinder waitForBinder()
        {
            // Checking and setting used inside the lock means that when two callers race, only one
            // gets through and the other gets IllegalStateException.
            synchronized (this)
            {
                if (this.used) {
                    throw new IllegalStateException();
                }
                this.used = true;
            }

            try
            {
                // poll returns null when no binder arrives within 10 seconds, and
                // getAdvertisingIdInfo turns that into a null result; an interrupt also yields
                // null.
                return this.binderQueue.poll(10L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Small Binder proxy. Each call writes the service's interface token, sends a numbered
     * transaction, lets readException rethrow any error the service reported, and then reads the
     * typed result.
     */
    private final static class AdvertisingInterface implements IInterface{

        private IBinder remote;

        public AdvertisingInterface(IBinder pRemote)
        {
            remote = pRemote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }


        public String getAdvertisingId()
                throws RemoteException
        {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try
            {
                data.writeInterfaceToken(
                        "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                remote.transact(1, data, reply, 0);
                // The reply begins with an exception header, so readException must run before the
                // result is read; it throws if the service reported an error.
                reply.readException();
                return reply.readString();
            }
            finally
            {
                // Both parcels are recycled in finally, so they go back to the pool even when
                // transact or readException throws.
                reply.recycle();
                data.recycle();
            }
        }

        public boolean fetchLimitTracking(boolean paramBoolean)
                throws RemoteException
        {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try
            {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // The boolean crosses the binder as an int: true is written as 1 and false as 0.
                data.writeInt(paramBoolean ? 1 : 0);
                remote.transact(2, data, reply, 0);
                reply.readException();

                int result;

                result = reply.readInt();

                boolean limitTracking;

                // Any nonzero reply counts as true, so a reply of 1 or 5 both give true; only 0
                // gives false.
                if (result == 0) {
                    limitTracking = false;
                }else{
                    limitTracking = true;
                }
                return limitTracking;
            }finally
            {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
