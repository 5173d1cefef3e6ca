/*
 * Each start request binds to AudioPlay_service, creating it if needed. When the connection
 * arrives, the callback picks an IServiceMethod call from the remote code in globals. It then
 * resets the code to 0, drops the binding and stops the service, so each connection sends at most
 * one command.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

/**
 * Relays one command to AudioPlay_service for each start request, then unbinds and stops itself.
 */
public class CopyOfRemote_restart extends Service{

	private IServiceMethod aidl = null;
	private Globals globals;

	public CopyOfRemote_restart() {
		SdLog.put("conn");
	}

	@Override
	public void onCreate() {

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("RAJATH", "Service Reached");
		Intent i = new Intent(this, AudioPlay_service.class);
		bindService(i, serviceConnection,BIND_AUTO_CREATE);
		SdLog.put("conn");
		return START_STICKY;
	}

	private ServiceConnection serviceConnection = new ServiceConnection(){

		@Override//サービスと接続されたら
		public void onServiceConnected(ComponentName name, IBinder ibinder) {
			aidl = IServiceMethod.Stub.asInterface(ibinder);
			// Codes 1 to 4 select CallBackMethod, CallStopMethod, CallPauseMethod and
			// CallNextMethod. Any other value sends nothing but still resets, unbinds and stops.
			switch(globals.remote){
			case 1:
				// A failed remote call is only printed, so the cleanup after the switch still
				// runs.
				try {
					aidl.CallBackMethod();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				try {
					aidl.CallStopMethod();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			case 3:
				try {
					aidl.CallPauseMethod();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			case 4:
				try {
					aidl.CallNextMethod();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			}
			SdLog.put("conn");
			// Clearing the code means a later connection with no new code set sends nothing.
			globals.remote=0;
			unbindService(serviceConnection);
			stopSelf();
		}

		@Override//サービスとの接続が解除されたら
		public void onServiceDisconnected(ComponentName name) {
			aidl = null;
			SdLog.put("disconn");
		}
	};


	@Override
	public IBinder onBind(Intent intent) {
		// Binding to this relay is not supported; callers must start it instead.
		throw new UnsupportedOperationException("Not yet implemented");
	}
}
