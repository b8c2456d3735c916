/*
 * Draws a battery-level history chart on an Android View, with an optional dashed forecast toward
 * empty or full. A caller must first give setHistoryData the history, mode and preferences,
 * because onDraw reads them on every redraw. On each draw, onDraw sizes the layout from the
 * canvas, sets the time window, draws the box, grid and labels, and then draws the curve and info
 * text for the chosen mode. Every element is placed by mapping a time in milliseconds to x within
 * [leftXBoundary, rightXBoundary], and a level from 0 to 100 to y, with 100 at the top.
 */
package com.ralnenia.BatteryPredictionLite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class DrawGraph extends View { 
	
	// positions for time labels (x) and info text boxes
	final int BOTTOM = 1;
	final int TOP = 2;
	private final int TEXTBOX1 = 3;
	private final int TEXTBOX2 = 4;
	private final int TEXTBOX3 = 5;
	
	/**
	 * graphMode is compared against these two values; any other value gets the outline and level
	 * labels but no time labels and no curve.
	 */
	private final int NORMAL = 11;
	private final int ESTIMATION = 12;
	
	private int graphMode;
	
	// parameter need to be set for each activity
	private BattHistory history;
	/**
	 * Minutes passed to the history queries that pick the estimation start; it stays 0 when the
	 * intent has no such extra.
	 */
	private int estiTimeAgoMin;
	/**
	 * Fixed when setHistoryData runs, not on each redraw, so "now" on the chart is the moment the
	 * data was set.
	 */
	private long currentTime;
	private long estiStartTime;
	private int estiStartLevel;
	
	private SharedPreferences prefs;
	/**
	 * Time-axis bounds in epoch milliseconds, set by setBoundary; totalXDuration is their
	 * difference and is the divisor in every x mapping.
	 */
	double leftXBoundary;
	double rightXBoundary;
	double totalXDuration;
	
	// variables that describe canvas and graph
	double canvasWidth;
	/**
	 * Pixel layout recomputed from the canvas at the start of every draw by setEnvParameters.
	 */
	double canvasHeight;
	double gTop;
	double gLeft;
	double graphWidth;
	double graphHeight;
	float fontSize;
	float textFontSize;
	
	// variables that describe axis grid and rule
	double[] yGrid;
	/**
	 * Hour offsets from currentTime, negative meaning past; xLabelStr holds the matching label for
	 * each index.
	 */
	double[] xGrid;
	String[] xLabelStr;
	
	
	// Default constructors
    public DrawGraph(Context context) {
        super(context);
    }
    public DrawGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public DrawGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    
    /**
     * Sizes and bounds are computed before anything is drawn, and the black-filled box comes
     * before the curve so the fill does not hide it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
    	try {
    		// Calc necessary parameters
    		setEnvParameters(canvas);
    		setBoundary();
    		
		    // Draw Graph figures
			drawGraphOutline(canvas);
			drawLabel(canvas);
			
			// Draw history curve
			 if(history.levelList.size() > 0){
				// Reached only with at least one sample, which is needed because drawHistoryCurve
				// and drawTrendLine read the first and last entries.
				if(graphMode == NORMAL){
					drawNormalGraph(canvas);
				}else if(graphMode == ESTIMATION){
					drawEstiGraph(canvas);					
				}
			 }
		} catch (Exception e) {
			
		}
   }
	
    // Normal Graph
    private void drawNormalGraph(Canvas canvas){
    	Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// history line, then filled graph
	    mPaint.setStyle(Paint.Style.STROKE);
	    mPaint.setColor(prefs.getInt("COLOR_LINE", 0xFFFFFFFF));
	    mPaint.setStrokeWidth(prefs.getInt("THICK_LINE",3));
	    // The same path is drawn twice: first as a stroked outline, then closed down to the
	    // baseline and filled.
	    drawHistoryCurve(canvas, mPaint, false);
	    mPaint.setStyle(Paint.Style.FILL);
	    mPaint.setColor(prefs.getInt("COLOR_FILL", 0xAAFFFFFF));
	    mPaint.setStrokeWidth(0.5f);
	    drawHistoryCurve(canvas, mPaint, true);
	    
	    //  Last state changed
	    if( leftXBoundary < history.getRecentStateChangedTime() ){
	    	mPaint.setStyle(Paint.Style.STROKE);
		    mPaint.setColor(prefs.getInt("COLOR_RECENT", 0xBBF3E50B));
		    mPaint.setStrokeWidth(prefs.getInt("THICK_RECENT",1));
		    drawVerticalLine(canvas, mPaint, history.getRecentStateChangedTime());
	    }

	    
	    // Info text
	    mPaint.setPathEffect(null);
    	mPaint.setStyle(Paint.Style.FILL);
    	mPaint.setTextSize(textFontSize);
    	Typeface mType = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		mPaint.setTypeface(mType);
		
		mPaint.setColor(Color.rgb(202, 255, 202));
		// -1 is passed where the estimation mode passes estiTimeAgoMin.
		typeTextBox(canvas, mPaint, TEXTBOX1, history.getInfoTitleMsg(getResources(), -1));
		mPaint.setColor(Color.LTGRAY);
		typeTextBox(canvas, mPaint, TEXTBOX2, history.getSummaryMsg(getResources(), -1));
    }
    
    // Estimation Graph
    private void drawEstiGraph(Canvas canvas){
    	Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	// history line, then filled graph
	    mPaint.setStyle(Paint.Style.STROKE);
	    mPaint.setColor(prefs.getInt("COLOR_LINE", 0xFFFFFFFF));
	    mPaint.setStrokeWidth(prefs.getInt("THICK_LINE",3));
	    drawHistoryCurve(canvas, mPaint, false);
	    mPaint.setStyle(Paint.Style.FILL);
	    mPaint.setColor(prefs.getInt("COLOR_FILL", 0xAAFFFFFF));
	    mPaint.setStrokeWidth(0.5f);
	    drawHistoryCurve(canvas, mPaint, true);
	
	    // Last state changed
	    if( leftXBoundary < history.getRecentStateChangedTime() ){
	    	mPaint.setStyle(Paint.Style.STROKE);
		    mPaint.setColor(prefs.getInt("COLOR_RECENT", 0xBBF3E50B));
		    mPaint.setStrokeWidth(prefs.getInt("THICK_RECENT",1));
		    drawVerticalLine(canvas, mPaint, history.getRecentStateChangedTime());
	    }
	    
	    // Estimation curve
	    DashPathEffect dashPath = new DashPathEffect(new float[]{5,5}, 1);
	    // Dashes of 5 px on and 5 px off mark the estimation start line and the trend as
	    // forecasts, unlike the solid history.
	    mPaint.setPathEffect(dashPath);
	    mPaint.setStyle(Paint.Style.STROKE);
	    mPaint.setColor(prefs.getInt("COLOR_TREND", 0xBBF38E0B));
	    mPaint.setStrokeWidth(prefs.getInt("THICK_TREND",1));
	    drawVerticalLine(canvas, mPaint, estiStartTime);
	    // The trend line is skipped when the remaining time is zero; in that case setBoundary puts
	    // the right edge at currentTime.
	    if(history.getRemainTime(estiTimeAgoMin).totalMS()!=0){
	    	drawTrendLine(canvas, mPaint);
	    }
	    
	    //  Info text
	    mPaint.setPathEffect(null);
    	mPaint.setStyle(Paint.Style.FILL);
    	mPaint.setTextSize(textFontSize);
    	Typeface mType = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		mPaint.setTypeface(mType);
		
		mPaint.setColor(Color.rgb(202, 255, 202));
		typeTextBox(canvas, mPaint, TEXTBOX1, history.getInfoTitleMsg(getResources(), estiTimeAgoMin));

		mPaint.setColor(Color.LTGRAY);
		typeTextBox(canvas, mPaint, TEXTBOX2, history.getSummaryMsg(getResources(), estiTimeAgoMin));
		
		mType = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		mPaint.setTypeface(mType);
		mPaint.setColor(Color.rgb(255, 202, 202));
		typeTextBox(canvas, mPaint, TEXTBOX3, history.getEstiMsg(getResources(), estiTimeAgoMin));
		
		
    }
    /**
     * Joins the estimation start point to the right edge of the chart, which setBoundary places at
     * currentTime plus the remaining time, so the line meets 0% or 100% at the predicted moment.
     */
    private void drawTrendLine(Canvas canvas, Paint mPaint) {
    	// Start Point
    	double beforeXPosPerc = (estiStartTime - leftXBoundary )/totalXDuration;
    	double beforeXPos = gLeft + graphWidth * beforeXPosPerc; 
    	double beforeYPos = gTop + graphHeight *(100-estiStartLevel)/100d;
    	
    	// End Point
    	double finalXPos = gLeft + graphWidth; 
    	double finalYPos;
    	// When the latest level is below the start level, the battery is treated as draining and
    	// the line ends at the bottom (0%); otherwise it ends at the top (100%).
    	if(history.levelList.get(history.levelList.size() - 1) - estiStartLevel < 0){
    		finalYPos = gTop + graphHeight;
    	}else{
    		finalYPos = gTop;
    	}
    	canvas.drawLine( (float)beforeXPos, (float)beforeYPos, 
		 				 (float)finalXPos, (float)finalYPos, mPaint);
	}

	// Draw graph outline (box, background, grids)
    private void drawGraphOutline(Canvas canvas){ 
    	// The box border is stroked first, then filled black over the same rectangle, and the grid
    	// is drawn last so it stays visible on the black fill.
    	Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	
    	// Outline and background
    	mPaint.setStyle(Paint.Style.STROKE);
    	mPaint.setColor(Color.LTGRAY);
    	mPaint.setStrokeWidth(2f);
    	canvas.drawRect((float)gLeft, (float)gTop, 
				 		(float)(gLeft+graphWidth), (float)(gTop+graphHeight), mPaint);
    	mPaint.setStyle(Paint.Style.FILL);
    	mPaint.setColor(Color.BLACK);
    	mPaint.setStrokeWidth(0.1f);
    	canvas.drawRect((float)gLeft, (float)gTop, 
		 				(float)(gLeft+graphWidth), (float)(gTop+graphHeight), mPaint);
    	
    	// Grids
    	// Horizonal Grid lines (y level)
    	mPaint.setColor(Color.LTGRAY);
    	mPaint.setStrokeWidth(0.5f);
    	// The 50% line is drawn alone with a thicker stroke, which is why yGrid leaves out 0.5.
    	canvas.drawLine((float)gLeft, (float)(gTop+graphHeight/2d), 
		 				(float)(gLeft+graphWidth), (float)(gTop+graphHeight/2d), mPaint);
    	mPaint.setStrokeWidth(0.3f);
    	for(int ii=0; ii<yGrid.length; ii++){
    		canvas.drawLine((float)gLeft, (float)(gTop+graphHeight*yGrid[ii]), 
	 				(float)(gLeft+graphWidth), (float)(gTop+graphHeight*yGrid[ii]), mPaint);
    	}
    	// Vertical lines (x time)
    	mPaint.setStrokeWidth(0.3f);
    	for(int ii=0; ii<xGrid.length; ii++){
    		// Lines sit at whole hours before currentTime. A line whose time is before
    		// leftXBoundary maps to an x left of gLeft.
    		drawVerticalLine(canvas, mPaint, currentTime + xGrid[ii]*1000*60*60);
    	}
    	// Grid lines from current time up to the right boundary
    	int xGridStep = (int) Math.round(xGrid[0] - xGrid[1]);
    	int ii = 0;
    	// Draws future hour lines from currentTime up to the right edge. In NORMAL mode
    	// rightXBoundary equals currentTime, so the loop draws none. The long cast keeps step × ii
    	// × 3,600,000 from overflowing an int.
    	while( currentTime + (long)xGridStep * ii * 1000*60*60 < rightXBoundary ){
    		drawVerticalLine(canvas, mPaint, currentTime + (long)xGridStep * ii * 1000*60*60);
    		ii++;
    	}
    }
    
    private void drawLabel(Canvas canvas){
    	Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	
    	// battery level label
    	mPaint.setColor(Color.LTGRAY);
    	mPaint.setTextSize(fontSize);
    	Typeface mType = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
		mPaint.setTypeface(mType);
    	// The labels are padded to three characters in a monospace font so they line up on the
    	// right. They sit 2.5 font sizes left of the box and are shifted down 0.3 font sizes so
    	// the text centres on its grid line.
    	canvas.drawText("100",(float)(gLeft-fontSize*2.5), (float)(gTop+graphHeight*0+fontSize*.3), mPaint);
    	canvas.drawText(" 50",(float)(gLeft-fontSize*2.5), (float)(gTop+graphHeight*.5+fontSize*.3), mPaint);
    	canvas.drawText("  0",(float)(gLeft-fontSize*2.5), (float)(gTop+graphHeight*1+fontSize*.3), mPaint);
    	
    	// time label
    	if(graphMode == NORMAL){
    		for(int ii=0; ii<xLabelStr.length; ii++){
        		// NORMAL mode labels the past hour lines and then the current time.
        		typeXLabel(canvas, mPaint, TOP, currentTime+xGrid[ii]*1000*60*60, xLabelStr[ii]);
        	}
    		typeXLabel(canvas, mPaint, TOP, currentTime, getResources().getString(R.string.graph_current_time));
    	}else if(graphMode == ESTIMATION){
    		String labelLeftBoundary;
    		// The left label follows setBoundary: the whole threshold window when the estimation
    		// start lies inside it, and otherwise the hours since the last state change, truncated
    		// to whole hours.
    		if(estiStartTime > currentTime-history.timeOutThreshold){
    			labelLeftBoundary = "-"+String.valueOf(history.timeOutThreshold/(60*60*1000))+"h";
    		}else{
    			labelLeftBoundary = "-"+String.valueOf((currentTime-history.getRecentStateChangedTime())/(60*60*1000))+"h";
    		}
    		typeXLabel(canvas, mPaint, TOP, leftXBoundary, labelLeftBoundary);
    	}
    }
    
    /**
     * Maps each sample to a point. For example, with gTop 100 and graphHeight 400, level 75 gives
     * y = 100 + 400 × 25/100 = 200. When filledGraph is true, the path is closed along the bottom
     * edge between the last and first sample times.
     */
    private void drawHistoryCurve(Canvas canvas, Paint mPaint, boolean filledGraph){
    	// draw lines and fill in border
    	Path mPath = new Path();
    	for(int ii=0; ii<history.levelList.size(); ii++){
    		double xPosPercent = (history.timeList.get(ii) - leftXBoundary )/totalXDuration;
    		double xPos = gLeft + graphWidth * xPosPercent; 
    		double yPos = gTop + graphHeight *(100-history.levelList.get(ii))/100d;
    		if(ii==0){
    			mPath.moveTo((float)xPos, (float)yPos);
    		}else{
    			mPath.lineTo((float)xPos, (float)yPos);
    		}
    	}
    	// fill border
    	if(filledGraph == true){
	    	double xPosPercent = (history.timeList.get(history.timeList.size()-1) - leftXBoundary )/totalXDuration;
			double xPos = gLeft + graphWidth * xPosPercent; 
			double yPos = gTop + graphHeight;
			mPath.lineTo((float)xPos, (float)yPos);
	    	xPosPercent = (history.timeList.get(0) - leftXBoundary )/totalXDuration;
	    	xPos = gLeft + graphWidth * xPosPercent;
	    	mPath.lineTo((float)xPos, (float)yPos);
			mPath.close();
    	}
    	
    	// draw path
    	canvas.drawPath(mPath, mPaint);
    }
    /**
     * Draws a full-height line at the x that the time maps to, with no clipping to the box.
     */
    private void drawVerticalLine(Canvas canvas, Paint mPaint, double time){
    	double xPosPercent = (time - leftXBoundary )/totalXDuration;
		double xPos = gLeft + graphWidth * xPosPercent; 
		canvas.drawLine((float)xPos, (float)gTop, (float)xPos, (float)(gTop+graphHeight), mPaint);
    }
    /**
     * Places text at the mapped time, about centred: half the width is estimated as 0.4 font sizes
     * per character. TOP puts it 0.8 font sizes above the box; only TOP is passed in this class.
     */
    private void typeXLabel(Canvas canvas, Paint mPaint, int position, double time, String str){
		double yPos = 0;
		double xPosPercent = (time - leftXBoundary )/totalXDuration;
		double xPos = gLeft + graphWidth * xPosPercent; 
		if(position == TOP){
			yPos = gTop - fontSize * 0.8;
		}else if(position == BOTTOM){
			yPos = gTop+graphHeight + fontSize * 1.2;
		}
    	canvas.drawText(str, (float)(xPos - fontSize*str.length()*.4), (float)yPos, mPaint);
    }
    /**
     * The text rows start below the graph at 1.25 × graphHeight from gTop. With gTop 100 and
     * graphHeight 400, TEXTBOX1 sits at y 600, TEXTBOX2 at 600 + 1.3 × textFontSize, and TEXTBOX3
     * at 600 + 2.5 × textFontSize. Boxes 2 and 3 are indented further than box 1.
     */
    private void typeTextBox(Canvas canvas, Paint mPaint, int position, String str){
		double xPos = 0;
		double yPos = 0;
		
		if(position == TEXTBOX1){
			xPos = textFontSize;
			yPos = gTop + graphHeight * 1.25;
		}else if(position == TEXTBOX2){
			xPos = textFontSize * 2.5;
			yPos = gTop + graphHeight * 1.25 + textFontSize * 1.3;
		}else if(position == TEXTBOX3){
			xPos = textFontSize * 2.5;
			yPos = gTop + graphHeight * 1.25 + textFontSize * 2.5;
		}
    	canvas.drawText(str, (float)xPos, (float)yPos, mPaint);
    }
    
    
    private void setEnvParameters(Canvas canvas){
    	// canvas
    	canvasWidth = canvas.getWidth();
		canvasHeight = canvas.getHeight();
		
		// graph dimension (w*0.7) (h*0.4)
		graphWidth = canvasWidth * 0.7;
		graphHeight = canvasHeight * 0.4;
		Log.i("MyLog", "canvasWidth = " + String.valueOf(canvasWidth));
		Log.i("MyLog", "canvasHeight = " + String.valueOf(canvasHeight));
		Log.i("MyLog", "graphWidth = " + String.valueOf(graphWidth));
		Log.i("MyLog", "graphHeight = " + String.valueOf(graphHeight));
		
		// font size
		fontSize = (float)(canvasWidth / 30d) ;
		textFontSize = fontSize * 1.3f;
		
		// reference point: top left 
		gLeft = canvasWidth/2.0 - graphWidth/2.0;
		gTop = canvasHeight * 0.1 ;
		
		// axis grid  
		xGrid = new double[]{-1, -2, -3, -4};
		xLabelStr = new String[]{"-1h", "-2h", "-3h", "-4h"};
		yGrid = new double[]{0.1,0.2,0.3,0.4,0.6,0.7,0.8,0.9};
    }
    
    /**
     * Must be called before the first draw. Each group is wrapped in its own try, so a failure is
     * logged and later groups still run. A failure partway through the last group leaves its
     * remaining fields, prefs included, unassigned.
     */
    public void setHistoryData(Intent intent, int graphMode_t, SharedPreferences prefs_t){
    	try{
    		history = intent.getParcelableExtra("historyInfo");
    	} catch(Exception e){
    		Log.e("My_TAG", "Error in setHistoryData::getParcelableExtra()");
    		e.printStackTrace();
    	}
    	try{
    		estiTimeAgoMin = intent.getIntExtra("estiTimeAgoMin", 0);
    	} catch(Exception e){
    		Log.e("My_TAG", "Error in setHistoryData::getIntExtra()");
    		e.printStackTrace();
    	}
    	try{
    		currentTime = System.currentTimeMillis();
    		graphMode = graphMode_t;
    		// The estimation start is the time and level from estiTimeAgoMin: now minus the
    		// elapsed time, and the recent level minus the change over that span.
    		estiStartTime = currentTime - history.getTimeElapsed(estiTimeAgoMin).totalMS();
    		estiStartLevel = history.getRecentLevel() - history.getLevelChange(estiTimeAgoMin);
    		prefs = prefs_t;
    	} catch(Exception e){
    		Log.e("My_TAG", "Error in setHistoryData::  currentTime, graphMode");
    		e.printStackTrace();
    	}
    	
    }
    /**
     * NORMAL shows the threshold window ending now. ESTIMATION keeps that window when
     * estiStartTime falls inside it, otherwise it starts at the last state change, and it ends at
     * now plus the remaining time. For example, a 4 h threshold, a start 2 h ago and 3 h remaining
     * give a left edge of now − 4 h, a right edge of now + 3 h, and a span of 25,200,000 ms.
     */
    public void setBoundary(){
    	if(graphMode == NORMAL){
    		leftXBoundary = currentTime - history.timeOutThreshold;
    		rightXBoundary = currentTime;
    	}else if(graphMode == ESTIMATION){
    		if(estiStartTime > currentTime - history.timeOutThreshold){ 
    			leftXBoundary = currentTime - history.timeOutThreshold;
    		}else{
    			leftXBoundary = history.getRecentStateChangedTime();
    		}
    		rightXBoundary = currentTime + history.getRemainTime(estiTimeAgoMin).totalMS();
    	}
    	totalXDuration = rightXBoundary - leftXBoundary;
    	
    	
    }
}
