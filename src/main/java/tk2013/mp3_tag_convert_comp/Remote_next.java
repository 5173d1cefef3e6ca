/*
 * Lets a start request trigger one call into AudioPlay_service through its IServiceMethod AIDL
 * interface. onStartCommand only asks to bind; the call itself is made in onServiceConnected, and
 * a RemoteException is printed and ignored. START_NOT_STICKY means the service isn't recreated
 * after being killed. onBind throws, so clients cannot bind to this service directly.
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
 * Started, never bound. Each start binds AudioPlay_service, calls CallNextMethod once, then
 * unbinds and stops itself.
 */
public class Remote_next extends Service{
	private Globals globals;
	// サービスへの参照保持 
	private IServiceMethod aidl =null;
	public Remote_next(){
		SdLog.put("conn");
	}
	@Override
	public void onCreate() {
	}
	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("RemoteService", "Service Reached");
		Intent i = new Intent(this, AudioPlay_service.class);
        //Local Service コネクションを開始
        bindService(i, serviceConnection, BIND_AUTO_CREATE);
		SdLog.put("conn");
		return START_NOT_STICKY;
	}
	private ServiceConnection serviceConnection = new ServiceConnection() { 
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		
		// The stub's asInterface wraps the binder, returning a local object or an IPC proxy.
		aidl = IServiceMethod.Stub.asInterface(binder); 
		try {
			// ここでサービス呼び出し！！
			aidl.CallNextMethod();
		} catch (RemoteException re) {
			re.printStackTrace();
		}
		SdLog.put("conn");
		// The binding is released as soon as the call returns, and stopSelf ends the service.
		unbindService(serviceConnection);
		stopSelf();
	} 

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// The system calls this only when the bound service's process is lost; unbindService never
		// triggers it.
		aidl = null;
		SdLog.put("disconn");
	} 
 }; 

}
