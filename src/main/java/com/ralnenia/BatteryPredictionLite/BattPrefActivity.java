/*
 * Settings screen built from the preference XML resource. Toggling ENABLED starts or stops the
 * app's background service, which is also started whenever the screen opens with the box already
 * checked. Changing the theme or either notification text preference sends one shared broadcast so
 * listeners can refresh. Taps on the help, battery usage, shape and pro entries are handled in
 * onPreferenceTreeClick: they open a web page, the system battery usage screen, a notice, or a
 * store listing.
 */
package com.ralnenia.BatteryPredictionLite;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

public class BattPrefActivity extends PreferenceActivity {

	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findPreference calls below, which look up preferences this XML
        // defines.
        addPreferencesFromResource(R.xml.preference);
        
        
        
        //start or stop the service when the checkbox changes
        CheckBoxPreference checkboxPref = (CheckBoxPreference) getPreferenceManager()
        	    .findPreference("ENABLED");
        // Returning true lets the preference store the new value. The service is started or
        // stopped by its action string, not by its class, within this app's own package.
        checkboxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	    @Override
        	    public boolean onPreferenceChange(Preference preference, Object newValue) {
        	            // A checkbox delivers its new value as a Boolean, so its string form is
        	            // compared with true.
        	            if(newValue.toString().equals("true")){
		        	        Intent intent = new Intent("com.ralnenia.service.batt.lite").setPackage(getPackageName());
		        			startService(intent);
        	            }else{
		        	        Intent intent = new Intent("com.ralnenia.service.batt.lite").setPackage(getPackageName());
		        			stopService(intent);
        	            }
        	    	return true;
        	    }
        	});

        
        // Runs on each creation, so the service is started whenever the screen opens with the box
        // checked, not only when the box is toggled.
        if(checkboxPref.isChecked()){
	        Intent intent = new Intent("com.ralnenia.service.batt.lite").setPackage(getPackageName());
			startService(intent);
        }
        
        ListPreference themePref = (ListPreference) getPreferenceManager()
        	    .findPreference("THEME");
        themePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	    @Override
        	    public boolean onPreferenceChange(Preference preference, Object newValue) {
	    	        // The same action is sent for the theme and both notification text
	    	        // preferences, so one receiver can handle all three. Returning true lets the
	    	        // new choice be saved.
	    	        Intent i = new Intent("com.ralnenia.BatteryPredictionLite.themeChanged" );
	    			sendBroadcast(i);
        	    	return true;
        	    }
        	});
        
        ListPreference notifyText1Pref = (ListPreference) getPreferenceManager()
        	    .findPreference("DEFAULT_NOTIFY_TEXT1");
        notifyText1Pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	    @Override
        	    public boolean onPreferenceChange(Preference preference, Object newValue) {
	    	        Intent i = new Intent("com.ralnenia.BatteryPredictionLite.themeChanged" );
	    			sendBroadcast(i);
        	    	return true;
        	    }
        	});
        
        ListPreference notifyText2Pref = (ListPreference) getPreferenceManager()
        	    .findPreference("DEFAULT_NOTIFY_TEXT2");
        notifyText2Pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        	    @Override
        	    public boolean onPreferenceChange(Preference preference, Object newValue) {
	    	        Intent i = new Intent("com.ralnenia.BatteryPredictionLite.themeChanged" );
	    			sendBroadcast(i);
        	    	return true;
        	    }
        	});
          
    }
    
    
    /**
     * Dispatches on the tapped preference's key; keys not matched here get only the default
     * handling.
     */
    @Override public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
        if (preference.getKey().equals("HELP")) {
        		Uri uri = Uri.parse(getResources().getString(R.string.pref_online_manual));
        		startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }else if(preference.getKey().equals("USUAGE")){
        	try{
        		Intent i = new Intent(Intent.ACTION_MAIN);
        		// The system battery usage screen is addressed by an explicit settings component.
        		// If starting it throws, the exception is caught and a short error toast is shown
        		// instead.
        		ComponentName batteryUseComponent = new ComponentName("com.android.settings", "com.android.settings.fuelgauge.PowerUsageSummary");
        		i.setComponent(batteryUseComponent);
        		startActivity(i);
        	} catch (Exception e){
        		Toast.makeText(this, R.string.pref_battery_usuage_error, Toast.LENGTH_SHORT).show();
           	}	
        }else if(preference.getKey().equals("SHAPE")){
        	Toast.makeText(this, getResources().getString(R.string.pro_version_only), Toast.LENGTH_LONG).show();
        }else if(preference.getKey().equals("PRO")){

            // Opens the store listing for the package named in this market URI.
            Uri uri = Uri.parse("market://details?id=com.ralnenia.BatteryPrediction");
 
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
 
            startActivity(it); 
           
        }
        
 
        
        // Called for every key, including the ones handled above, so the base class still
        // processes the click.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

}
