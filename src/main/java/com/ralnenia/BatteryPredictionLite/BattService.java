/*
 * Keeps an ongoing status-bar notification that shows the battery level, and builds a history of
 * level samples that is restored from and saved to the app's files directory. onCreate registers
 * four receivers. System battery broadcasts drive updateNotification, which picks the icon from
 * the theme and level, fills the two text lines chosen in preferences and appends a sample to the
 * history. Theme broadcasts rebuild the same notification from the sticky battery intent. History
 * and estimation requests are answered with a broadcast that carries the pruned history as a
 * Parcelable extra. onDestroy cancels the notification, unregisters every receiver and saves the
 * history.
 */
package com.ralnenia.BatteryPredictionLite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;

public class BattService extends Service {

	/**
	 * Level samples, appended on every battery update and sent to the activity by reference as a
	 * Parcelable extra; historyReset may swap in a new empty instance.
	 */
	private BattHistory history;
	private SharedPreferences prefs;
	/**
	 * Picks the icon family in updateNotification: 1 white, 2 black, 5 ginger, and any other value
	 * the ics set.
	 */
	public int theme;
	/**
	 * Counts consecutive failures of updateNotification; a success sets it back to 0.
	 */
	private int errorCount; 
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind; the service is only started and then reached
		// through broadcasts.
		return null;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
    public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		//Register receiver to get battery status
		registerReceiver(mBatInfoReceiver, 
			new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		//Register receiver to get theme change request
		registerReceiver(mThemeChangeReceiver,
				new IntentFilter("com.ralnenia.BatteryPredictionLite.themeChanged"));
	
		//Register receiver to get history request
		registerReceiver(mBattHistoryAnswerReceiver,
				new IntentFilter("com.ralnenia.BatteryPredictionLite.historyRequest"));
		
		//Register receiver to get estimation request
		registerReceiver(mBattEstiAnswerReceiver,
				new IntentFilter("com.ralnenia.BatteryPredictionLite.estiRequest"));		

		// These receivers run on the main thread, so their first callback comes after onCreate
		// returns and prefs and history are set.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);         
        // THEME is stored as a string, so a value that is not numeric throws NumberFormatException
        // here.
        theme = Integer.valueOf(
        			prefs.getString("THEME", "1"));
        
        
        //Init history data
        history = new BattHistory();
        // The fresh BattHistory is filled from the saved file, so samples survive a restart of the
        // service.
        historyRestore();

        errorCount = 0;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStart(intent, startId);
        // START_STICKY makes the system recreate the service after it is killed, which
        // re-registers the receivers and restores the history.
        return Service.START_STICKY;
	}	
	

	/**
	 * Maps a preference key to notification text, where the number is the window in minutes and -1
	 * means the current charge state. "_change" keys go to getSummaryMsg and "_esti" keys to
	 * getEstiMsg; an unknown key gives an empty string.
	 */
	private String getNotifyMsg(String mode, Intent intent)
	{
		String msg = "";
		
		if (mode.equals("temperature"))
		{
			// EXTRA_TEMPERATURE is in tenths of a degree Celsius, and the integer division
			// truncates, so 315 shows as 31; a missing extra (-1) shows as 0.
			int temp= intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
			msg =  (getResources().getString(R.string.noti_temp_title)) +
					 "   " + String.valueOf(temp/10) + " " + 
					 (getResources().getString(R.string.noti_temp_unit));
		}
		else if (mode.equals("state_change"))
			msg = history.getSummaryMsg(getResources(), -1);
		else if (mode.equals("10m_change"))
			msg = history.getSummaryMsg(getResources(), 10);
		else if (mode.equals("30m_change"))
			msg = history.getSummaryMsg(getResources(), 30);
		else if (mode.equals("1h_change"))
			msg = history.getSummaryMsg(getResources(), 60);
		else if (mode.equals("2h_change"))
			msg = history.getSummaryMsg(getResources(), 120);
		else if (mode.equals("3h_change"))
			msg = history.getSummaryMsg(getResources(), 180);
		
		else if (mode.equals("state_esti"))
			msg = history.getEstiMsg(getResources(), -1);
		else if (mode.equals("10m_esti"))
			msg = history.getEstiMsg(getResources(), 10);
		else if (mode.equals("30m_esti"))
			msg = history.getEstiMsg(getResources(), 30);
		else if (mode.equals("1h_esti"))
			msg = history.getEstiMsg(getResources(), 60);
		else if (mode.equals("2h_esti"))
			msg = history.getEstiMsg(getResources(), 120);
		else if (mode.equals("3h_esti"))
			msg = history.getEstiMsg(getResources(), 180);

		return msg;
	}
	
	
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override 
		public void onReceive(Context context, Intent intent) {

            updateNotification(context, intent);
		}
	};	
	
	
	/**
	 * Any exception here is caught and counted by historyReset instead of stopping the service.
	 */
	private void updateNotification(Context context, Intent intent)
	{
		try
		{
			// Extract battery info
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int status = 
				intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
						
			// Get the drawabledID
			int batteryImageNum;
			if (theme == 1)
				batteryImageNum = R.drawable.white_000;
			else if (theme == 2)
				batteryImageNum = R.drawable.black_000;
			else if (theme == 5)
				batteryImageNum = R.drawable.ginger_000;
			else
				batteryImageNum = R.drawable.ics_000;
					
				// This relies on the 101 level drawables of each theme having consecutive IDs. For
				// example, theme 2 at level 57 while charging gives black_000 + 57 + 101.
				batteryImageNum+=level;
			switch(status){
	    	// The charging icons sit 101 IDs after the discharging ones, one slot for each level
	    	// from 0 to 100.
	    	case BatteryManager.BATTERY_STATUS_CHARGING:
	    		// drawableID offset if charging
	    		batteryImageNum+=101;
	    		break;
			}
	    	
	    
			// Defaults are temperature for the title and the 30-minute estimate for the second
			// line.
			String notiTitle = 
					getNotifyMsg(
							prefs.getString("DEFAULT_NOTIFY_TEXT1", "temperature"),
							intent);
			String notiSub = getNotifyMsg(
							prefs.getString("DEFAULT_NOTIFY_TEXT2", "30m_esti"),
							intent);						

			// build notification
			Notification notify =
					new Notification(batteryImageNum, 
									getResources().getString(R.string.app_name), 
									0);
			notify.flags |= Notification.FLAG_NO_CLEAR;  //not clearable
			notify.flags |= Notification.FLAG_ONGOING_EVENT;  //Always on
			
			Intent graphIntent = new Intent(this, BatteryNotifyActivity.class);		
			
			PendingIntent pendingIntent = 
	                PendingIntent.getActivity(this, 0,
		            		   graphIntent,0);

			
			notify.setLatestEventInfo(
					this, 
					notiTitle, 
					notiSub, 
					pendingIntent);
 
	        NotificationManager mNotifyManager = 
	                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	        
	        // Reusing ID 4098 replaces the earlier notification instead of adding a new one;
	        // onDestroy cancels the same ID.
	        mNotifyManager.notify(4098, notify);		
        
	        
	        // check Charging/discharge/full charge status only in debug builds
	        boolean stateChanged;
	        if (BuildConfig.DEBUG)
	        	stateChanged= history.updateStateChange(status, level);
	        else
	        	stateChanged= false;
	        		
			// Add battery info to the tail of history
	        history.add(System.currentTimeMillis(), level);

	    	// After add, the new sample is the last entry, so the second-to-last entry is the
	    	// previous level. The file is written only when the level moved, not on broadcasts
	    	// where only temperature or status changed.
	    	if (!history.timeList.isEmpty()
	    			&& history.timeList.size() > 1
	    			&& history.levelList.get( history.levelList.size()-2 ) != level )
	    	{
	    		historySave();
	    	}
	    	
	        if (BuildConfig.DEBUG)
	        {
	        	if (stateChanged)
	        		historySave();		
	        }
	        
			errorCount = 0;
		 }
		 catch (Exception e)
		 {
			Log.e("My_TAG", "Error in BattService::updateNotification");
			e.printStackTrace();
			// A failed update does not clear the history at once; historyReset decides.
			historyReset();
		 }  		
	}
	

	/**
	 * Clears the history only on the third consecutive failure: counts 1 and 2 keep it, count 3
	 * replaces it with an empty BattHistory and sets the count back to 0.
	 */
	private void historyReset() {
		errorCount++;

		if (errorCount > 2)
		{
			history= new BattHistory();
			errorCount = 0;
		}
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		NotificationManager mNotifyManager = 
	                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    
	    mNotifyManager.cancel(4098);
	    
		unregisterReceiver(mBatInfoReceiver);
		unregisterReceiver(mThemeChangeReceiver);
		unregisterReceiver(mBattHistoryAnswerReceiver);
		unregisterReceiver(mBattEstiAnswerReceiver);

		// Samples added since the last level change are not yet on disk, so this final save writes
		// them.
		historySave();
	}
		  
	private void historySave(){
		File fileDir = getFilesDir();
    	history.saveToFile(fileDir);  	
	}
	
	private void historyRestore()
	{
		File fileDir = getFilesDir();
    	history.restoreFromFile(fileDir);  		
	}
	
	
	/**
	 * The theme is read from preferences, not from the broadcast. registerReceiver with a null
	 * receiver only returns the current sticky battery intent. Its level, temperature and status
	 * are copied into the received intent so that updateNotification can read them as if from a
	 * battery broadcast; this also appends a history sample.
	 */
	private BroadcastReceiver mThemeChangeReceiver =
		new BroadcastReceiver() {
			@Override 
		    public void onReceive(Context context, Intent intent) {

		    	theme=Integer.valueOf(
		        		prefs.getString("THEME", "1"));

		    	//Rebuild notification
	    		Intent batteryIntent = 
					registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    			intent.putExtra(BatteryManager.EXTRA_LEVEL, 
    					batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
    			intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, 
    					batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1));
    			intent.putExtra(BatteryManager.EXTRA_STATUS, 
    					batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
    			
    			updateNotification(context, intent);
			}
	    };
	    
	    
	private BroadcastReceiver mBattHistoryAnswerReceiver = 
			new BroadcastReceiver() {
				@Override 
			    public void onReceive(Context context, Intent intent) {
					Intent i = new Intent("com.ralnenia.BatteryPredictionLite.historyAnswer");
					// Old samples are pruned before sending, so the activity only gets the
					// retained window.
					history.removeOldHistory();				
					i.putExtra("historyInfo", history);
					sendBroadcast(i);
				}
		    };
	    
		    
	private BroadcastReceiver mBattEstiAnswerReceiver = 
				new BroadcastReceiver() {
					@Override 
				    public void onReceive(Context context, Intent intent) {
						Intent i = new Intent("com.ralnenia.BatteryPredictionLite.estiAnswer");
						history.removeOldHistory();

						// The window is sent back unchanged so the activity knows which estimate
						// it asked for; 0 if the request carried none.
						int min=intent.getIntExtra("estiTimeAgoMin", 0);
						i.putExtra("estiTimeAgoMin", min);
						i.putExtra("historyInfo", history);
						sendBroadcast(i);
					}
			        };
}
