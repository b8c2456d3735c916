/*
 * Holds a duration in milliseconds and splits it into whole hours and leftover minutes; for
 * example, 5,400,000 ms gives hour 1, min 30 and totalMin 90.
 */
package com.ralnenia.BatteryPredictionLite;

public class MySimpleTimeFormat {
	long timeMS;
	
	MySimpleTimeFormat(long timeMS_t){
		timeMS = timeMS_t;
	}
	MySimpleTimeFormat(int timeMin){
		timeMS = timeMin*60*1000;
	}
	
	public int hour(){
		return (int)(timeMS/(60*60*1000));
	}
	public int min(){
		int min = (int)(timeMS/(60*1000));
		return min - hour()*60;
	}
	
	public long totalMS(){
		return timeMS;
	}
	public int totalMin(){
		return (int)(timeMS/(60*1000));
	}
}
