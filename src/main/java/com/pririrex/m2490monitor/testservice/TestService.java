/*
 * Registers a broadcast receiver for the "VV_CUSTOM_EVENT" action each time the service is
 * started, and unregisters it when the service is destroyed; it offers no binding.
 */
package com.pririrex.m2490monitor.testservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.pririrex.vvlogger.VVLogger;

public class TestService extends Service {

	private static final VVLogger VV_LOGGER = new VVLogger();
	private static final String TAG = "VirtualVega:TestService";
	private BroadcastReceiver m_receiver;
	
	public TestService() {
		super();
		// The same receiver object must reach both registerReceiver and unregisterReceiver, so it
		// is created once per service instance.
		m_receiver = new TestCommandReceiver();
	}

	@Override
	public IBinder onBind(Intent arg) {
		return null;
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		
		VV_LOGGER.logInfo(TAG,"TestService is started.");
		
        IntentFilter filter = new IntentFilter("VV_CUSTOM_EVENT");
        registerReceiver(m_receiver, filter);
        
        return START_NOT_STICKY;
    }

	@Override
	public void onDestroy() {
		unregisterReceiver(m_receiver);
		super.onDestroy();
	}
}
