/*
 * A background task that registers the device with Google Cloud Messaging, using the sender id
 * from PushHelper. If a registration id is already stored, it passes that id to the optional
 * listener. Otherwise it only starts registration and calls no listener.
 */
package org.obsatix.notifies;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

public class GCMAsyncTask extends AsyncTask<Context, Void, Void> {
	/**
	 * Optional; when null, an existing registration id is only logged.
	 */
	private OnRegistedGCMListener mListener;
	
	public void setListener( final OnRegistedGCMListener listener )
	{
		mListener = listener;
	}

	@Override
	protected Void doInBackground(Context... params) {
		try
		{
			// execute must be given a context; without one the index fails and the generic catch
			// logs it.
			Context ctx = params[0] ;
			final String senderId = PushHelper.getInstance().getGcmSenderId();
			// Throws UnsupportedOperationException on devices without GCM support, which is logged
			// below.
			GCMRegistrar.checkDevice(ctx);
			String regId = GCMRegistrar.getRegistrationId(ctx);
			if (TextUtils.isEmpty(regId)) 
			{
				Log.d( "HGLocalPush", "GCMAsyncTask waiting for Helpshift register"  );
				GCMRegistrar.register(ctx, senderId);
			}
			else
			{
				Log.d( "HGLocalPush", "GCMAsyncTask already has regId " + regId );
				
				//Notice cb
				if(mListener != null)
				{
					mListener.onSuccessRegister(regId);
				}
			}
		}catch( UnsupportedOperationException e){
			Log.e( "HGLocalPush", e.toString() ) ;
		} catch (Exception e) {
			Log.e( "HGLocalPush", e.toString() ) ;
		}
		
		return null ;
	}
}
