/*
 * Tracks whether the server is reachable and notifies listeners. A connectivity broadcast receiver
 * registered in the constructor checks for an active network. If there is one, it pings the server
 * on a new thread; otherwise it reports offline at once. Each result goes through onStatuChange,
 * which stores it for isDataConnected, starts a retry timer when a network exists but the server
 * is not online, and calls the listeners. shutdown unregisters the receiver and drops the
 * singleton.
 */
package org.zenvevex.neshan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.CountDownTimer;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.JSONParser;
import org.zenvevex.map.utils.DeviceUuidFactory;

public class ConnectivityChecker {
	public interface OnConnectionStatucChange{
		public boolean onChange(boolean status);
	}
	
	private static ConnectivityChecker instance = null;
	Deque<OnConnectionStatucChange> listeners;
	private Context context;
	private boolean isConnectedToNetwork;
	private boolean connectionStatus = false;
	
	private BroadcastReceiver contivityListener = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if(hasDataConnection()){
	    		checkConnection();
	    	}
	    	else
	    		onStatuChange(false);
	    }
	};
	
	/**
	 * After 30 seconds, onFinish runs another ping. The 10-second ticks only log.
	 */
	private CountDownTimer timer =new CountDownTimer(30000, 10000) {
		
		@Override
		public void onTick(long millisUntilFinished) {
			Log.d("qq","timer tick");
		}
		
		@Override
		public void onFinish() {
			checkConnection();
			
		}
	};
	
	private ConnectivityChecker(Context ctx) {
		listeners=new ArrayDeque<ConnectivityChecker.OnConnectionStatucChange>();
		context=ctx;
		context.registerReceiver(contivityListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	/**
	 * Only the first call uses ctx, to create the instance and register the receiver.
	 */
	public static ConnectivityChecker getInstance(Context ctx){
		if(instance==null)
			instance=new ConnectivityChecker(ctx);
		return instance;
	}
	
	public static void shutdown() {
		if(instance!=null)
			instance.finish();
		instance=null;
	}
	
	protected void finish() {
		context.unregisterReceiver(contivityListener);	
	}
	
	public void setOnConnectionStatucChange(OnConnectionStatucChange obj){
		// Newest listeners are called first.
		listeners.addFirst(obj);
	}
	
	public boolean removeOnConnectionStatucChange(OnConnectionStatucChange obj){
		return listeners.remove(obj);		
	}
	
	
	private void checkConnection(){
		new Thread(new Runnable() {
			@Override
			public void run() {
		    	JSONParser req=new JSONParser();
				List<NameValuePair> params = new ArrayList<NameValuePair>(2);
				params.add(new BasicNameValuePair("module", "Native"));
				params.add(new BasicNameValuePair("method", "ping"));
				params.add(new BasicNameValuePair("resName", "res"));
				params.add(new BasicNameValuePair("uuid",DeviceUuidFactory.getInstance(context).getDeviceUuid().toString()));
				Log.v("ddddd",params.toString());
				// The server counts as online only if the response has res.data equal to "online",
				// ignoring case. Any other value or a parse error is reported as offline.
				JSONObject json = req.getJSONFromUrl("http://traffic.example/controller.php",params);
				// A null response means the server could not be reached, so it reports offline.
				if(json!=null){
					try {
						json=json.getJSONObject("res");
						String online=json.getString("data");
						if(online!=null&&online.compareToIgnoreCase("online")==0){
							onStatuChange(true);
						}
						else
							onStatuChange(false);
					} catch (JSONException e) {
						e.printStackTrace();
						onStatuChange(false);
					}
				}
				else
					onStatuChange(false);
			}
		}).start();
	}
	
	private  void onStatuChange(boolean b){
		Log.d("mm","connection:"+String.valueOf(b));
		connectionStatus=b;
		// isConnectedToNetwork is set only by hasDataConnection, so this reflects the last
		// connectivity broadcast.
		if(!b&&isConnectedToNetwork)
			timer.start();
		
		// Listeners run on the caller's thread, which is the background thread for ping results. A
		// listener that returns true stops the rest from being called.
		for (OnConnectionStatucChange ev :listeners)
			if(ev.onChange(b))break;
	}
	
	
    private boolean hasDataConnection() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, getActiveNetworkInfo returns null, and the exception that
            // follows is caught and counts as disconnected.
            isConnectedToNetwork = cm.getActiveNetworkInfo().isConnectedOrConnecting();
        } catch (Exception ex) {
            isConnectedToNetwork = false;
        }
        return isConnectedToNetwork;
    }
	
    public boolean isDataConnected(){
    	return connectionStatus;
    }
	
}
