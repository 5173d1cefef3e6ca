/*
 * Asks the audio playback service to stop, from a service that exists only to relay that request.
 * onStartCommand binds to AudioPlay_service. When the binding connects, the listener calls
 * CallStopMethod through the AIDL interface, then unbinds and stops this service. The aidl field
 * is set only between connect and disconnect.
 */
package tk2013.mp3_tag_convert_comp;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class Remote_stop extends Service {
	private IServiceMethod aidl = null;
	private Globals globals;

	public Remote_stop() {
		SdLog.put("conn");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Nothing can bind to this service; it is driven only through startService.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder ibinder) {

			aidl = IServiceMethod.Stub.asInterface(ibinder);
			try {
				aidl.CallStopMethod();
				
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			// Unbinding right after the single call means the binding lives only as long as that
			// call, and stopSelf ends this relay service too.
			unbindService(serviceConnection);
			stopSelf();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			aidl = null;
			SdLog.put("disconn");

		}
	};

	@Override
	public void onCreate() {

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("RAJATH", "Service Reached");
		Intent i = new Intent(this, AudioPlay_service.class);
		bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		SdLog.put("conn");
		
		// NOT_STICKY: if the process is killed before the connection arrives, the system does not
		// restart this service to retry.
		return START_NOT_STICKY;
	}

}
