package com.solberen.ptandroid;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Receives GCM pushes, shows each text message as a notification, and passes the registration id
 * to native code.
 */
public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onError(Context context, String errorId) {
    }

    /**
     * Lives only as long as the process; after a restart ids begin at 1 again and can replace
     * notifications still on screen.
     */
    static int notifId = 0;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB) 
    @SuppressWarnings("deprecation")
	  @Override
    protected void onMessage(Context context, Intent intent) {
    	Bundle extras = intent.getExtras();
    	if (extras != null) {

    		String message = extras.getString("message");
    		// Falls back to "msg" when "message" is absent or empty. If both are empty, the push
    		// is treated as data-only and no notification is shown.
    		if (message == null || message.equals("")) {
    			message = extras.getString("msg");
    		}

    		// if we have a message (and not a data only message) then create a new push notification.
    		if (message != null && !message.equals("")) {

    			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    			Notification notification;

    			// Retrieve the actual app name, this will make the app name remain consistent even if name is changed in the manifest
    			PackageManager pm = getApplicationContext().getPackageManager();
    			ApplicationInfo ai;
    			try {
    				ai = pm.getApplicationInfo(this.getPackageName(), 0);
    			} catch (final PackageManager.NameNotFoundException e) {
    				ai = null;
    			}
    			// A fixed label is used when the package lookup fails.
    			final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "Puzzle Trooper");

    			Intent notifIntent = new Intent(context, PuzzleActivity.class);
    			notifIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			final PendingIntent contentIntent;

    			// Request code 0 and no flags, so every notification shares one PendingIntent to
    			// PuzzleActivity.
    			contentIntent = PendingIntent.getActivity(context, 0, notifIntent, 0);

    			// If we have Jelly Bean create the advanced style
    			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {

    				Notification.Builder builder = new Notification.Builder(context)
    				.setContentText(message)
    				.setContentTitle(applicationName)
    				.setSmallIcon(R.drawable.icon)
    				.setAutoCancel(true)
    				.setContentIntent(contentIntent)
    				.setWhen(System.currentTimeMillis())
    				.setLights(0xFF00FFFF, 2000, 1000);

    				// Create the "Big Text" style. This gives us more flexibility with the message we need to deliver.
    				Notification.BigTextStyle style = new Notification.BigTextStyle(builder);
    				style.bigText(message);
    				notification = style.build();
    			} else {
    				// If we have anything lower than jelly bean use the compatibility library
    				NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
    				.setContentText(message)
    				.setContentTitle(applicationName)
    				.setSmallIcon((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ? R.drawable.icon : android.R.drawable.ic_dialog_info))
    				.setAutoCancel(true)
    				.setContentIntent(contentIntent)
    				.setWhen(System.currentTimeMillis())
    				.setLights(0xFF00FFFF, 2000, 1000);

    				notification = builder.build();
    			}

    			// Set the default config for our notification.
    			notification.defaults |= Notification.DEFAULT_SOUND;
    			notification.defaults |= Notification.DEFAULT_VIBRATE;
    			// These values are set after build, so they override the colour and 2000/1000 ms
    			// timing given to setLights.
    			notification.ledARGB = 0xFFF9F046;
    			notification.ledOnMS = 300;
    			notification.ledOffMS = 3000;
    			notification.flags |= Notification.FLAG_SHOW_LIGHTS;

    			// Increase the notification ID and pass it to our notification manager.
    			// We don't want to override any other notifications we have.
    			notifId++;

    			notificationManager.notify(notifId, notification);
    		}
    	}
    }


    @Override
    protected String[] getSenderIds(Context context) {

            return new String[] {"YOUR_GCM_SENDER_ID"};

    }

    @Override
    protected void onRegistered(Context context, String deviceId) {

        // Before the activity exists the id goes straight to native code. Otherwise the call is
        // queued on the GL thread so it runs with the renderer.
        if(Cocos2dxActivity.me==null)
            Cocos2dxActivity.nativeSetDeviceRegistrationId(deviceId);
        else
        {
            Cocos2dxGLSurfaceView glview =((Cocos2dxActivity)Cocos2dxActivity.me).getGLView();
            glview.queueEvent(new Runnable() {
                    @Override
                    public void run() 
                    {   
                        Cocos2dxActivity.nativeSetDeviceRegistrationId(deviceId);
                    }

                    }
                );
            Log.v("onRegistered", "device registered");
        }
    }

    @Override
    protected void onUnregistered(Context context, String deviceId) {
    }
}
