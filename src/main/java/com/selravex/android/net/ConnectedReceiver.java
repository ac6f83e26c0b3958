/*
 * Keeps one shared object that asks Android to turn on the mobile network feature named "wap" and
 * passes connectivity broadcasts on to a single ConnectionListener. startUsingNetworkFeature
 * registers a connectivity broadcast receiver the first time it runs, then releases any earlier
 * feature request and asks for the feature again. Each broadcast goes to whichever listener was
 * set last. destroy unregisters the receiver and stops the feature. The two flags keep
 * registration to one at a time and stop the stop call from repeating.
 */
package com.selravex.android.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class ConnectedReceiver{

	private Context								mContext;
	
	private ConnectionListener					mConnectionListener;
	
	private ConnectivityManager					mConnMgr;
	
	//广播接受相关
	private BroadcastReceiver 					mNetworkStateIntentReceiver;
	private IntentFilter 						mNetworkStateChangedFilter; 
	
	/**
	 * isStartFeature is true from a start call until the next stop; isReceiverRun is true while
	 * the receiver is registered.
	 */
	private boolean								isStartFeature = false;
	private boolean								isReceiverRun = false;
	
	private static ConnectedReceiver			mConnectedReceiver;
	
	private ConnectedReceiver( Context context ){
		
		this.mContext = context;
		
		this.mConnMgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
	}
	
	/**
	 * Creates the instance on the first call with that context; every later call returns the same
	 * instance, whatever context is passed.
	 */
	public static ConnectedReceiver getInstance( Context context ){
		
		if( mConnectedReceiver == null ){
			
			mConnectedReceiver = new ConnectedReceiver(context);
			
		}
		
		return mConnectedReceiver;
		
	}
	
	public void setConnectionListener( ConnectionListener l ){
		
		this.mConnectionListener = null;
		
		this.mConnectionListener = l;
		
	}
	
	public boolean isStartFeature() {
		return isStartFeature;
	}

	public ConnectivityManager getConnectivityManager(){
		return mConnMgr;
	}
	
	public void startUsingNetworkFeature(){
		
			if( isReceiverRun == false ){
				
				isReceiverRun = true;
				
				registerReceiver();
				
			}
			
			// Stopping first means a repeated start releases the earlier mobile feature request
			// before asking for it again.
			stopUsingNetworkFeature();
			
			isStartFeature = true;
			
			mConnMgr.startUsingNetworkFeature(
					ConnectivityManager.TYPE_MOBILE,
		            "wap"
				);
		
	}
	
	public void stopUsingNetworkFeature(){
		
		if( isStartFeature ){
			
			isStartFeature = false;
			
			mConnMgr.stopUsingNetworkFeature(
					ConnectivityManager.TYPE_MOBILE,
					"wap"
		        );
			
		}
		
	}
	
	private void registerReceiver(){
		
		if (mContext != null) {
			
	        mNetworkStateChangedFilter = new IntentFilter();
	        mNetworkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	        
	        mNetworkStateIntentReceiver = new BroadcastReceiver() {
	        	
	            @Override
	            public void onReceive(Context context, Intent intent) {
	            	
	            	// The listener is read when the broadcast arrives, so the one set last gets
	            	// the event; with no listener the broadcast is dropped.
	            	if( mConnectionListener != null ){
	            		
	            		 mConnectionListener.onReceive(context, intent);
	            		 
	            	}
	            	
	            }
	            
	        };
	        
	        mContext.registerReceiver(mNetworkStateIntentReceiver, 
	                mNetworkStateChangedFilter);
	        
		}
        
	}
	
	/**
	 * Unregister failures are swallowed; isReceiverRun is cleared, so a later start registers again.
	 */
	public void destroy(){
		
		if( isReceiverRun ){
			
			isReceiverRun = false;
			
			try{
				
				if (mContext != null) {

					mContext.unregisterReceiver(mNetworkStateIntentReceiver);

				}
				
			}catch(Exception e){}
			
		}
		
		// Runs whether or not a receiver was registered, so it also stops a feature that is still
		// started.
		stopUsingNetworkFeature();
		
	}

}
