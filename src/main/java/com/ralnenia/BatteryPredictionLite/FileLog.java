/*
 * Appends timestamped text lines to a log file in an app-named folder under external storage. The
 * constructor sets static path fields that every instance and the static reset share, so the most
 * recently constructed FileLog decides the target file. reset therefore needs a constructor to
 * have run first. Each write opens the file in append mode, writes the line and closes it again.
 */
package com.ralnenia.BatteryPredictionLite;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class FileLog {
	
	private static String m_strLogFileFolderPath;
	private static String m_strLogAppName;
	private static String m_strLogFileName;
	
	FileLog( String strFileName ) {
		// With no mounted storage the folder path is empty, so the file path begins directly with
		// "/".
		boolean bSDCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);   //判斷sd卡是否存在
	    if(bSDCardExist) {
	    	m_strLogFileFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	    } else {
	    	m_strLogFileFolderPath = "";
	    }
	    m_strLogAppName = "com.ralnenia.BatteryNotify.Lite";
	    m_strLogFileName = strFileName;
	}
	
	//刪除記錄檔案
	public static void reset() {
		File file = new File(m_strLogFileFolderPath + "/" + m_strLogAppName + "/" + m_strLogFileName);
		file.delete();
	}

	//put string into log
	public void write(String strMessage, Object... args) {
		// Empty or null messages are skipped. The message is used as a format only when arguments
		// are given, so a message without arguments is written exactly as passed.
		if(strMessage ==null || strMessage.length()==0) {
			return;
		} else if (args.length != 0) {
			strMessage = String.format(strMessage, args);
		}
		strMessage = getCurrentTime() + " " + strMessage + "\n";
		File file = new File(m_strLogFileFolderPath + "/" + m_strLogAppName + "/" + m_strLogFileName);
		// Creates the app folder if it is missing, before the file is opened.
		file.getParentFile().mkdirs();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file , true);
			if (fos !=null) {
				fos.write(strMessage.getBytes());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos !=null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	//get current time text
	private static String getCurrentTime() {
		Calendar calendar = Calendar.getInstance();
		// %2d pads with spaces, not zeros: 9:05:07 becomes " 9: 5: 7".
		String strTime = String.format("%2d-%2d-%2d %2d:%2d:%2d",
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH)+1,
				calendar.get(Calendar.DATE),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE),
				calendar.get(Calendar.SECOND));
		return strTime;
	}
}
