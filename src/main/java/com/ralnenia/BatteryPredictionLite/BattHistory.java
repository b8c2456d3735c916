/*
 * Keeps a rolling five-hour record of battery level samples and the start of the current charging
 * or discharging period, and turns them into rate-based estimates and localized messages. Callers
 * feed samples through add and period changes through updateStateChange. The query methods take a
 * window in minutes, with -1 meaning the whole current period. getLevelChange and getTimeElapsed
 * choose the same span for a given window, so getRemainTime divides one by the other and
 * extrapolates to 0 or 100, and the message builders format the results with string resources.
 * State survives through a cache file and through Parcel, each writer emitting the fields in a
 * fixed order that its reader follows.
 */
package com.ralnenia.BatteryPredictionLite;

import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class BattHistory implements Parcelable {
	
	//Elements
	public ArrayList<Long> timeList = new ArrayList<Long>();
	/**
	 * Parallel to timeList: entry i is the level (compared against 100 elsewhere) read at
	 * timeList's entry i, in milliseconds since the epoch. add, removeOldHistory and both readers
	 * and writers change the two lists together to keep them the same length.
	 */
	public ArrayList<Integer> levelList = new ArrayList<Integer>();

	/**
	 * Start of the current charging or discharging period, in System.currentTimeMillis terms, with
	 * the level at that moment in the next field; updateStateChange resets both together whenever
	 * it returns true.
	 */
	private long recentStateChangedTime;
	private int levelAtTheRecentChangedTime;
	private boolean isCharging=false;
	
	/**
	 * Samples older than this many milliseconds (5 × 3,600,000 = 18,000,000) are trimmed by
	 * removeOldHistory.
	 */
	long timeOutThreshold = 5*(60*60*1000);//5 hr
	//Constructors
	BattHistory(){}
	
	public BattHistory(Parcel in){
		// Fills the lists and period fields from a Parcel written by writeToParcel; CREATOR uses
		// this.
		readFromParcel(in);
	}
	//Functions
	public void add(long t, int l){
		timeList.add(t);
		levelList.add(l);
		// Trimming on each add keeps the lists bounded to the five-hour window.
		removeOldHistory();
	}
	
	public void removeOldHistory(){
		try{
			// An empty timeList makes get(0) throw, which the catch below absorbs.
			while(System.currentTimeMillis()-timeOutThreshold > timeList.get(0)){
				if(timeList.isEmpty() == false){
					// Clamp the oldest sample to one millisecond inside the window, so one sample
					// from before the window keeps standing for the level at its start. If the
					// clamped time now passes the next sample's time, that next sample is also
					// outside the window, so the first pair is dropped. Example: with samples 6 h
					// and 5.5 h ago, the 6 h one is clamped to just under 5 h ago, later than 5.5
					// h ago, so it is removed and the 5.5 h one is clamped next.
					timeList.set(0, System.currentTimeMillis()-timeOutThreshold+1);		
					if(timeList.size()>1 && timeList.get(0)>timeList.get(1)){
						timeList.remove(0);
						levelList.remove(0);
					}
				}
			}
		}catch(Exception e){
			Log.e("My_TAG","Error in removeOldHistory");
			e.printStackTrace();	
		}
	}
	
	/**
	 * Returns true when a new period begins, either because the charging flag flips or because the
	 * level jumps by 10 or more. Any status other than discharging counts as charging. The jump is
	 * measured against the last stored sample, so it only shows if this runs before the new level
	 * is added.
	 */
	public boolean updateStateChange(int status, int level){
		try{
			//if the charging state flipped, start a new period from the current level.
			if(status == BatteryManager.BATTERY_STATUS_DISCHARGING){
				if(isCharging==true){
					isCharging=false;
					recentStateChangedTime = System.currentTimeMillis();
					levelAtTheRecentChangedTime = level;
					return true;
				}
			}else{
				if(isCharging==false){
					isCharging=true;
					recentStateChangedTime = System.currentTimeMillis();
					levelAtTheRecentChangedTime = level;
					return true;
				}
			}
			
			//check if the level has jitter
			int diff = level - getRecentLevel();
			// A jump of 10 points or more, e.g. 40 to 52, starts a new period rather than feeding
			// a rate. With no samples getRecentLevel gives -1, so any level of 9 or more counts as
			// a jump (9 - (-1) = 10).
			if(diff > 9 || diff < -9){
				if(status == BatteryManager.BATTERY_STATUS_DISCHARGING){
					isCharging=false;
				}else{
					isCharging=true;	
				}
				recentStateChangedTime = System.currentTimeMillis();
				levelAtTheRecentChangedTime = level;
				return true;	
			}
			return false;
		}catch(Exception e){
			Log.e("My_TAG","Error in BattHistory::updateStateChange");
			e.printStackTrace();	
		}
		return false;
	}
	
	//getter
	public int getLevelAtTheRecentChangedTime(){
		return levelAtTheRecentChangedTime;
	}
	
	/**
	 * Level of the newest sample, or -1 when the list is empty.
	 */
	public int getRecentLevel(){
		int v = -1;
		try{		
			if(levelList.size() > 0){
				v=levelList.get(levelList.size()-1);
			}
		}catch(Exception e){
			Log.e("My_TAG","Error in BattHistory::getRecentLevel");
			e.printStackTrace();	
		}
		return v;
	}
	
	/**
	 * Returns the stored period-start level when t is exactly the period start. Otherwise it scans
	 * from newest to oldest for the latest sample strictly earlier than t, giving -1 if none is
	 * earlier.
	 */
	public int getLevelAtTime(long t){
		try{	
			if(t==recentStateChangedTime){
				return levelAtTheRecentChangedTime;
			}
	
			for( int ii=levelList.size()-1; ii>=0; ii--){
				if(timeList.get(ii) < t){
					return levelList.get(ii);
				}
			}
		}catch(Exception e){
			Log.e("My_TAG","Error in BattHistory::getLevelAtTime");
			e.printStackTrace();	
		}
		return -1;
	}
	
	/**
	 * timeAgo is in minutes, and -1 means the whole current period. When the current period is
	 * shorter than timeAgo the change is measured from the period start instead. For example,
	 * timeAgo 30 with 20 minutes elapsed compares the latest level to the level at the period
	 * start.
	 */
	public int getLevelChange(int timeAgo){
		try{	
			//recent change
			if(timeAgo == -1){
				return getRecentLevel()-levelAtTheRecentChangedTime;
			}
			
			//history data
			MySimpleTimeFormat t = getTimeElapsedInCurrentState();
			
			if(t.totalMin()<timeAgo){
				return getRecentLevel()-levelAtTheRecentChangedTime;
			}else{
				//compare with the level recorded timeAgo minutes ago
				return getRecentLevel()-getLevelAtTime(System.currentTimeMillis()-(60000*timeAgo));
			}
		}catch(Exception e){
			Log.e("My_TAG","Error in BattHistory::getLevelChange");
			e.printStackTrace();	
		}
		return 0;
	}
	
		
	public long getRecentStateChangedTime(){
		return recentStateChangedTime;
	}
	
	/**
	 * Milliseconds since the period start, wrapped in MySimpleTimeFormat.
	 */
	public MySimpleTimeFormat getTimeElapsedInCurrentState(){
		long t = System.currentTimeMillis()-recentStateChangedTime;
		return new MySimpleTimeFormat(t);
	}
	
	/**
	 * Makes the same window choice as getLevelChange, so the level change and the elapsed span
	 * returned for one timeAgo cover the same interval.
	 */
	public MySimpleTimeFormat getTimeElapsed(int timeAgo){
		//recent change
		if(timeAgo == -1){
			return getTimeElapsedInCurrentState();
		}
		
		//history data
		if(getTimeElapsedInCurrentState().totalMin()<timeAgo)
			return getTimeElapsedInCurrentState();
		else
			return new MySimpleTimeFormat(timeAgo);
	}
	
	public MySimpleTimeFormat getRemainTime(int timeAgo){
		int diff = getLevelChange(timeAgo);
		MySimpleTimeFormat t = getTimeElapsed(timeAgo);
		double r = (double)diff/t.totalMS();//5%/10min -> diff=5, time=10min=(10*60*1000)ms -> r=5/600000=0.0000083
		double remain=0;
		
		// A fall extrapolates to 0 and a rise to 100. No change leaves remain at 0, which
		// getEstiMsg reads as no estimate. Example: level 50 falling 5 over 10 minutes gives r =
		// -5/600000 per ms, and remain = 50/(5/600000) = 6,000,000 ms, i.e. 100 minutes.
		if(diff<0){
			//time until the level reaches 0
			remain=getRecentLevel()/-r;
		}else if (diff>0){
			//time until the level reaches 100
			remain=(100-getRecentLevel())/r;
		}
		
		return new MySimpleTimeFormat(Math.round(remain));
	}
	
	public boolean getChargingStatus(){
		return isCharging;
	}
	
	/**
	 * For the whole period at least 3 minutes must have elapsed. For a window, the current period
	 * must already span the full timeAgo minutes.
	 */
	public boolean isDataEnoughForEsti(int timeAgo){
		boolean enough = false;
		try{
			MySimpleTimeFormat timeElapsed = getTimeElapsed(timeAgo);
			if(timeAgo==-1){
				if(timeElapsed.totalMin()<3){
					enough = false;
				}else{
					enough = true;
				}
			}else{
				if(timeElapsed.totalMin()<timeAgo){
					enough = false;
				}else{
					enough = true;
				}
			}	
		}catch(Exception e){
			Log.e("My_TAG","Error in BattHistory::isDataEnoughForEsti");
			e.printStackTrace();	
		}
		return enough;
	}
	
	/**
	 * Picks the hours-and-minutes, hours-only or minutes-only resource format. A zero span still
	 * uses the minutes format, so it reads as 0 minutes.
	 */
	private String getTimeMsg(Resources res, MySimpleTimeFormat t){
		String msg="";
		try{
			if(t.hour()>0 && t.min()>0){//4hr5min
				msg = String.format(res.getString(R.string.graph_time_msg_both), t.hour(), t.min());
			}else if(t.hour()>0 && t.min()==0){//5hr
				msg = String.format(res.getString(R.string.graph_time_msg_hour), t.hour());
			}else if(t.hour()==0 && t.min()>0){//5min
				msg = String.format(res.getString(R.string.graph_time_msg_min), t.min());
			}else if (t.hour()==0 && t.min()==0){//0min
				msg = String.format(res.getString(R.string.graph_time_msg_min), t.min());//0min
			}
			
		}catch(Exception e){
			Log.e("My_TAG","Error in BattHistory::getTimeMsg");
			e.printStackTrace();	
		}
		return msg;			
	}
	
	/**
	 * -1 selects the whole-period title. Any other window puts the formatted span from
	 * getTimeElapsed before the charging word.
	 */
	public String getInfoTitleMsg (Resources res, int timeAgo){
		String chargingMsg="";
		String msg="";
		try{
			if(isCharging){
				chargingMsg = res.getString(R.string.graph_charging);
			}else{
				chargingMsg = res.getString(R.string.graph_discharging);
			}
			
			if(timeAgo ==-1){ //-1 --> entire period
				msg = String.format(res.getString(R.string.graph_info_title_entire_msg), chargingMsg);
			}else{
				msg = String.format(res.getString(R.string.graph_info_title_recent_msg), getTimeMsg(res,getTimeElapsed(timeAgo)), chargingMsg);
			}
		}catch(Exception e){
			Log.e("My_TAG","Error in BattHistory::getInfoTitleMsg");
			e.printStackTrace();	
		}
		
		return msg;
	}
	
	/**
	 * Chooses the unchanged, discharged or charged text by the sign of getLevelChange; a fall is
	 * passed in as a positive amount.
	 */
	public String getSummaryMsg (Resources res, int timeAgo){
		String msg = "";
		try{
			int diff = getLevelChange(timeAgo);
			
			MySimpleTimeFormat t = getTimeElapsed(timeAgo);
			String timeMsg = getTimeMsg(res, t);
			
			
			if(diff == 0){		
				msg = String.format(res.getString(R.string.graph_nochanged), timeMsg);
			}else if (diff<0){
				msg = String.format(res.getString(R.string.graph_discharged), timeMsg, -diff);
			}else if (diff>0){
				msg = String.format(res.getString(R.string.graph_charged), timeMsg, diff);
			}
		}catch(Exception e){
			Log.e("My_TAG","Error in BattHistory::getSummaryMsg");
			e.printStackTrace();	
		}
		return msg;
	}
		
	//estimation
	public String getEstiMsg (Resources res, int timeAgo ){
		String msg = "";
		try{
			MySimpleTimeFormat s = getRemainTime(timeAgo);
			
			if(s.totalMS()!=0){
				String timeMsg = getTimeMsg(res, s);
				if(getChargingStatus()){
					if(getRecentLevel()==100){
						msg = res.getString(R.string.graph_fully_charged);
					}else{
						msg = String.format(res.getString(R.string.graph_charging_complete), timeMsg) ;
					}
				}else{
					msg = String.format(res.getString(R.string.graph_discharging_complete), timeMsg) ;
				}
			}else{
				if(getRecentLevel()!=100){
					msg = res.getString(R.string.main_not_enough_data);
				}else{
					msg = res.getString(R.string.graph_fully_charged);	
				}
			}	
		}catch(Exception e){
			Log.e("My_TAG","Error in BattHistory::getEstiMsg");
			e.printStackTrace();	
		}
		return msg;
	}
	
	/**
	 * Writes historyCache inside fileDir. The two lists go through an ObjectOutputStream, then the
	 * three period fields through a DataOutputStream on the same file stream; restoreFromFile
	 * reads them back in exactly this order. Errors are only printed.
	 */
	public void saveToFile (File fileDir){
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		DataOutputStream dos = null;

		try {
		  fos = new FileOutputStream(new File(fileDir+"/historyCache"));
		  oos = new ObjectOutputStream(fos);
		  dos = new DataOutputStream(fos);
		  oos.writeObject(timeList); 
		  oos.writeObject(levelList); 
		  dos.writeLong(recentStateChangedTime);
		  dos.writeInt(levelAtTheRecentChangedTime);
		  dos.writeBoolean(isCharging);
		} catch (Exception e) {
		  e.printStackTrace();
		}finally{
			try{
				if(fos != null){
					fos.close();
				}
				if(oos != null){
					oos.close();
				}			
				if(dos != null){
					dos.close();
				}
			}catch(IOException e){
			  e.printStackTrace();
			}
		}
		
	}
	
	
	/**
	 * Reads historyCache in the order saveToFile wrote it. If reading fails partway, fields not
	 * yet reached keep their current values.
	 */
	@SuppressWarnings("unchecked")
	public  void restoreFromFile (File fileDir){
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		DataInputStream dis = null;

		try {
		  fis = new FileInputStream(new File(fileDir+"/historyCache"));
		  ois = new ObjectInputStream(fis);
		  dis = new DataInputStream(fis);
		  // Both lists are replaced only once both are read, so a broken file leaves them aligned.
		  ArrayList<Long> times = (ArrayList<Long>) ois.readObject(); 
		  levelList = (ArrayList<Integer>) ois.readObject(); 
		  timeList = times;
		  recentStateChangedTime = dis.readLong();
		  levelAtTheRecentChangedTime = dis.readInt();
		  isCharging = dis.readBoolean();
		} catch (Exception e) {
		  e.printStackTrace();
		}finally{
			try{
				if(fis != null){
					fis.close();
				}
				if(ois != null){
					ois.close();
				}			
				if(dis != null){
					dis.close();
				}
			}catch(IOException e){
			  e.printStackTrace();
			}
		}
		
	}
	
	//Parcelable
	public static final Parcelable.Creator<BattHistory> CREATOR
	= new Parcelable.Creator<BattHistory>() {
		public BattHistory createFromParcel(Parcel in) {
			return new BattHistory(in);
		}
	
		public BattHistory[] newArray(int size) {
			return new BattHistory[size];
		}
	};
	
	@Override
	public int describeContents() {
	return 0;
	}

	/**
	 * Unboxes both lists into primitive arrays, then writes the count, the arrays and the three
	 * period fields. The boolean is written as the string true or false, which readFromParcel
	 * parses back. The loop indexes levelList by timeList's length, so it relies on both lists
	 * having equal size.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		try{
			//Create empty arrays and transfer the arraylists from objects to long/int
			Object timeObjArray[]=timeList.toArray();
			Object levelObjArray[]=levelList.toArray();
			long timeArray[]=new long[timeObjArray.length];
			int levelArray[]=new int[levelObjArray.length];
			for(int ii=0;ii<timeObjArray.length; ii++){
				Long tt = (Long)timeObjArray[ii];
				Integer ll = (Integer)levelObjArray[ii];
				timeArray[ii]=tt;
				levelArray[ii]=ll;
			}
			
			dest.writeInt(timeArray.length);
			dest.writeLongArray(timeArray);
			dest.writeIntArray(levelArray);
			dest.writeLong(recentStateChangedTime);
			dest.writeInt(levelAtTheRecentChangedTime);
			dest.writeString(String.valueOf(isCharging));
		}catch(Exception e){
			Log.e("My_TAG","Error in BattHistory::writeToParcel");
			e.printStackTrace();	
		}
	}

	/**
	 * Must read in writeToParcel's order. The count sizes both arrays, whose lengths readLongArray
	 * and readIntArray expect to match what was written. The values are appended to the existing
	 * lists.
	 */
	private void readFromParcel(Parcel in) {
		try{
			int size = in.readInt();
			// The arrays are read even when empty, as writeToParcel always writes them.
			long timeArray[]=new long[size];
			int levelArray[]=new int[size];
			in.readLongArray(timeArray);
			in.readIntArray(levelArray);
			
			//transfer the arrays to arraylists
			for(int ii=0;ii<timeArray.length; ii++){
				Log.i("MyLog","Inside the loop : "+String.valueOf(ii)+"/"+String.valueOf(timeArray.length)+"/"+String.valueOf(timeList.size())  );
				timeList.add(timeArray[ii]);
				levelList.add(levelArray[ii]);
			}
			recentStateChangedTime = in.readLong();
			levelAtTheRecentChangedTime = in.readInt();
			isCharging = Boolean.valueOf(in.readString());
		}catch(Exception e){
			Log.e("My_TAG","Error in BattHistory::readFromParcel");
			e.printStackTrace();	
		}
	}
}
