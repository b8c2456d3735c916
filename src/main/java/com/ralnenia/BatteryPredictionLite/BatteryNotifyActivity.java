/*
 * Shows the battery graph and a row of mode buttons, but holds no history itself: it requests the
 * history by broadcast from BattService and draws whatever comes back. onCreate finds the views,
 * registers the two answer receivers, sends the request for the default mode and wires the
 * buttons. Each mode button sends a history or estimation request and records the mode in
 * btnPressed. When an answer arrives, the receiver hands it to DrawGraph and calls setBtnStatus,
 * which redraws the buttons from btnPressed and from how much data the history has. onDestroy
 * unregisters the receivers and releases the views and drawables.
 */
package com.ralnenia.BatteryPredictionLite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

public class BatteryNotifyActivity extends Activity {
	// Button related
	private int btnPressed;
	private ImageButton btn_normal;
	private ImageButton btn_esti;
	private ImageButton btn_esti10m;
	private ImageButton btn_esti30m;
	private ImageButton btn_esti1h;
	private ImageButton btn_esti2h;
	private ImageButton btn_esti3h;
	private ImageButton btn_pref;
	private DrawGraph graph;
	
	//Constants
	private final int NORMAL = 11;
	/**
	 * NORMAL and ESTIMATION tell graph.setHistoryData which kind of graph to draw.
	 */
	private final int ESTIMATION = 12;
		
	private SharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
       
        // findViewById only works once the layout is inflated, so this must follow setContentView.
        getViewRef();
        prefs = PreferenceManager.getDefaultSharedPreferences(this); 

        
		// button pressed initialization
        final int BTN_NORMAL = 21;
        final int BTN_ESTI = -1;
        final int BTN_ESTI10M = 10; 
        final int BTN_ESTI30M = 30; 
        final int BTN_ESTI1H = 60; 
        final int BTN_ESTI2H = 120; 
        final int BTN_ESTI3H = 180; 
        
		btnPressed = BTN_NORMAL;
		
		// register receiver
		registerReceiver(mBattHistoryReceiver, 
			new IntentFilter("com.ralnenia.BatteryPredictionLite.historyAnswer"));
		
		// Both receivers are registered before broadcastDefaultGraph sends its request, so the
		// service's answer has somewhere to arrive.
		registerReceiver(mBattEstiReceiver, 
			new IntentFilter("com.ralnenia.BatteryPredictionLite.estiAnswer"));
		
		broadcastDefaultGraph();
		
        	// Event listeners	
		btn_normal.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            	//Get Newest history from service
            	Intent i = new Intent 
	            		("com.ralnenia.BatteryPredictionLite.historyRequest");
	        	sendBroadcast(i);
	        		
            	// The answer is delivered later on the main thread, so btnPressed already holds
            	// the new mode when setBtnStatus runs.
            	btnPressed = BTN_NORMAL;
          }});

        btn_esti.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            	//Get Newest history from service
            	Intent i = new Intent 
	            		("com.ralnenia.BatteryPredictionLite.estiRequest");
            	
            	// -1 asks for the estimate over the whole current charge state; the service sends
            	// it back in the answer.
            	i.putExtra("estiTimeAgoMin", BTN_ESTI);  
	        	sendBroadcast(i);
	        	
            	btnPressed = BTN_ESTI;
                  
          }});
        
        btn_esti10m.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            	//Get Newest history from service
            	Intent i = new Intent 
	            		("com.ralnenia.BatteryPredictionLite.estiRequest");

            	i.putExtra("estiTimeAgoMin", BTN_ESTI10M);  
	        	sendBroadcast(i);
	        	
            	btnPressed = BTN_ESTI10M;
                  
          }});	        
        
        btn_esti30m.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            	//Get Newest history from service
            	Intent i = new Intent 
	            		("com.ralnenia.BatteryPredictionLite.estiRequest");

            	i.putExtra("estiTimeAgoMin", BTN_ESTI30M);  
	        	sendBroadcast(i);
	        	
            	btnPressed = BTN_ESTI30M;
          }});
        
        btn_esti1h.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            	//Get Newest history from service
            	Intent i = new Intent 
	            		("com.ralnenia.BatteryPredictionLite.estiRequest");

            	i.putExtra("estiTimeAgoMin", BTN_ESTI1H);  
	        	sendBroadcast(i);
	        	
            	btnPressed = BTN_ESTI1H;
          }});
        
        btn_esti2h.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            	//Get Newest history from service
            	Intent i = new Intent 
	            		("com.ralnenia.BatteryPredictionLite.estiRequest");

            	i.putExtra("estiTimeAgoMin", BTN_ESTI2H);  
	        	sendBroadcast(i);
	        	
            	btnPressed = BTN_ESTI2H;
          }});
        
        btn_esti3h.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            	//Get Newest history from service
            	Intent i = new Intent 
	            		("com.ralnenia.BatteryPredictionLite.estiRequest");

            	i.putExtra("estiTimeAgoMin", BTN_ESTI3H);  
	        	sendBroadcast(i);
	        	
            	btnPressed = BTN_ESTI3H;
          }});        
    
        btn_pref.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
            	// Opens the preferences screen without sending a request, so the graph keeps its
            	// current data.
            	Intent i=new Intent(BatteryNotifyActivity.this, BattPrefActivity.class);  
            	startActivity(i);    
          }});
    }
    
	// Broadcast default setting
	private void broadcastDefaultGraph() {
		// Request the data for the default graph mode from the service.
        final int BTN_NORMAL = 21;

		Intent ii;

		// DEFAULT_GRAPH_MODE is either "normal" or a window in minutes stored as a string. For
		// example, "60" sends an estimation request for 60 and sets btnPressed to 60. Any other
		// non-numeric value throws NumberFormatException in Integer.valueOf.
		if (prefs.getString("DEFAULT_GRAPH_MODE", "normal").equals("normal"))
		{
			ii = new Intent 
		    		("com.ralnenia.BatteryPredictionLite.historyRequest");
			btnPressed = BTN_NORMAL;
		}
		else //estimation mode
		{
			ii = new Intent 
            		("com.ralnenia.BatteryPredictionLite.estiRequest");
        	int min = Integer.valueOf(
			        		prefs.getString("DEFAULT_GRAPH_MODE", "30"));
			ii.putExtra("estiTimeAgoMin", min);
			btnPressed = Integer.valueOf(
			        		prefs.getString("DEFAULT_GRAPH_MODE", "30"));  
		}
        
      
        sendBroadcast(ii);
        
	}

	@Override
	public void onResume()
	{
		super.onResume();

	}
    
	private BroadcastReceiver mBattHistoryReceiver = new BroadcastReceiver() { 
    	@Override 
        public void onReceive(Context context, Intent intent) {
    		try
			{
    			// The graph reads the history from the whole intent itself; this copy is only used
    			// to enable or disable the buttons.
    			BattHistory history= intent.getParcelableExtra("historyInfo");
    			graph.setHistoryData(intent, NORMAL, prefs);
    	    	
    			graph.setBackgroundResource(R.drawable.graph_back3);
    			graph.invalidate();
    			setBtnStatus(history);
			}
			catch (Exception e)
			{
				// Errors are logged and swallowed so that a bad answer leaves the activity
				// running.
				Log.e("My_TAG", "Error in mBattHistoryReceiver::onReceive");
				e.printStackTrace();
			}  			
        }
    }; 

    private BroadcastReceiver mBattEstiReceiver = new BroadcastReceiver() { 
    	@Override 
        public void onReceive(Context context, Intent intent) {
    		try
    		{
    			BattHistory history= intent.getParcelableExtra("historyInfo");
    			graph.setHistoryData(intent, ESTIMATION, prefs);
    	
    			graph.setBackgroundResource(R.drawable.graph_back3);
    			graph.invalidate();
    			setBtnStatus(history);
    		}
    		catch (Exception e)
    		{
    			Log.e("My_TAG", "Error in mBattEstiReceiver::onReceive");
    			e.printStackTrace();
    		}  			
        }
    }; 
    
    
	/**
	 * Only the normal, whole-state and 30-minute buttons can become enabled. The 10-minute,
	 * 1-hour, 2-hour and 3-hour buttons are disabled on every call, without changing their images.
	 */
	private void setBtnStatus(BattHistory history) {

        final int BTN_NORMAL = 21;
        final int BTN_ESTI = -1;
        final int BTN_ESTI30M = 30; 
        
        
    	if (btnPressed == BTN_NORMAL)
	  		btn_normal.setImageResource(R.drawable.btn_normal_pressed);
	  	else
	  		btn_normal.setImageResource(R.drawable.btn_normal_normal);

    	
		// The whole-state estimate button is enabled only when the history has enough data for
		// window -1; otherwise it shows its disabled image.
		if (history.isDataEnoughForEsti(BTN_ESTI))
		{
			btn_esti.setEnabled(true);

			if (btnPressed == BTN_ESTI)
		  		btn_esti.setImageResource(R.drawable.btn_esti_pressed);
			else
		  		btn_esti.setImageResource(R.drawable.btn_esti_normal);			
		}
		else
		{
			btn_esti.setEnabled(false);
	  		btn_esti.setImageResource(R.drawable.btn_esti_disabled);
		}
		 

		btn_esti10m.setEnabled(false);

		
		// The same rule for the 30-minute window.
		if (history.isDataEnoughForEsti(BTN_ESTI30M))
		{
			btn_esti30m.setEnabled(true);

			if (btnPressed == BTN_ESTI30M)
				btn_esti30m.setImageResource(R.drawable.btn_esti30m_pressed);
		  	else
		  		btn_esti30m.setImageResource(R.drawable.btn_esti30m_normal);		  		
		}
		else
		{
			btn_esti30m.setEnabled(false);
		  	btn_esti30m.setImageResource(R.drawable.btn_esti30m_disabled);
		}
		 
	 
		btn_esti1h.setEnabled(false);
		btn_esti2h.setEnabled(false);
		btn_esti3h.setEnabled(false);
	}

	private void getViewRef()
    {
        btn_normal = (ImageButton)findViewById(R.id.BtnNormal);
        btn_esti = (ImageButton)findViewById(R.id.BtnEsti);
        btn_esti10m = (ImageButton)findViewById(R.id.BtnEsti10m);
        btn_esti30m = (ImageButton)findViewById(R.id.BtnEsti30m);
        btn_esti1h = (ImageButton)findViewById(R.id.BtnEsti1h);
        btn_esti2h = (ImageButton)findViewById(R.id.BtnEsti2h);
        btn_esti3h = (ImageButton)findViewById(R.id.BtnEsti3h);
        btn_pref = (ImageButton)findViewById(R.id.ButtonPref);
		graph = (DrawGraph) findViewById(R.id.graphView);                         
    }
	
	/**
	 * Dropping the fields lets the views be collected after the activity is destroyed.
	 */
	private void deleteViewRef()
    {
        btn_normal = null;
        btn_esti = null;
        btn_esti10m = null;
        btn_esti30m = null;
        btn_esti1h = null;
        btn_esti2h = null;
        btn_esti3h = null;
        btn_pref = null;
		graph = null;                         
    }
	
	private void clearBackOfView() {
        btn_normal.setBackgroundDrawable(null);
        btn_esti.setBackgroundDrawable(null);
        btn_esti10m.setBackgroundDrawable(null);
        btn_esti30m.setBackgroundDrawable(null);
        btn_esti1h.setBackgroundDrawable(null);
        btn_esti2h.setBackgroundDrawable(null);
        btn_esti3h.setBackgroundDrawable(null);
        btn_pref.setBackgroundDrawable(null);

        graph.setBackgroundDrawable(null);
	}
		
	protected void onDestroy() 
	{
		super.onDestroy();
		
		unregisterReceiver(mBattHistoryReceiver);
		unregisterReceiver(mBattEstiReceiver);
		// clearBackOfView needs the fields, so it must run before deleteViewRef nulls them. The
		// root view is then looked up again by ID because the fields are gone.
		clearBackOfView();
		deleteViewRef();
	
		unbindDrawables(findViewById(R.id.RootView));
	    
		// This is only a request to the runtime to collect garbage.
		System.gc();
	}
	
 

	
	// Free memory
	private void unbindDrawables(View view) 
	{	
 	   // Detaches each background drawable's callback, since the callback points back to the view,
 	   // then recurses into children and empties every group.
 	   if (view.getBackground() != null) 
 		   view.getBackground().setCallback(null);
 	
 	   if (view instanceof ViewGroup) {
    	  // Children are visited before removeAllViews, because after that call getChildCount
    	  // would return 0 and the loop would skip them.
    	  for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
    	   unbindDrawables(((ViewGroup) view).getChildAt(i));
    	  }
    	  ((ViewGroup) view).removeAllViews();
     	}
	}

}
