/*
 * Writes log lines to a file and to logcat, dropping any message whose level is below a threshold
 * that is kept in key-value storage. The constructor deletes and recreates the log file, opens it
 * for appending through a PrintStream, and then loads the threshold. log() writes a timestamped
 * line to the file when it is open, passes the message to Log.i and flushes. setLevel changes the
 * field and stores it, and getLevel reloads it from storage and overwrites the field.
 */
package com.zalsavex.framework.log;

import android.os.Environment;
import android.util.Log;

import com.zalsavex.framework.service.IService;
import com.zalsavex.framework.storage.SimpleStorage;
import com.zalsavex.framework.transaction.TransactionServiceHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogService implements IService {

	public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd H:m:s", Locale.US);

	public static final String LogStorage = "com.brotherly.framework.log";
	
	public static final String Option_Log_Level = "Log_Level";
	
	public static final String ValentineClock_Name = "ValentineClock";
	public static final String Log_Name = "ValentineClock.log";
	
	public static final String description = "com.brotherly.framework.log.LOG";

	/**
	 * Threshold for log(): a message passes when its level is at least this value. It stays 0
	 * until getLevel reads the stored value.
	 */
	protected int level = 0;
	protected PrintStream printer = null;
	
	/**
	 * Any failure here is swallowed, so printer can stay null; log() then writes to logcat only.
	 */
	public LogService(){
		File file = new File(getLogFilename());
		try {
			file.getParentFile().mkdirs();
			
			// Deleting the old file first means each construction starts with an empty log.
			if(file.exists()){
				file.delete();
			}
			
			file.createNewFile();
			
			FileOutputStream outStream = new FileOutputStream(file, true);
			printer = new PrintStream(outStream);
			
			// If the stored value does not parse, the exception is swallowed here, leaving level
			// at 0 while printer is already open.
			getLevel();
		} catch (Exception e) {
		}
	}

	public void log(int level, String tag, String msg){
		// The test is inclusive, so with level 2 a message of level 2 is written and one of level
		// 1 is dropped.
		if(level >= this.level){
			if(printer != null){
				// The shared formatter is not thread-safe.
				synchronized (DATE_FORMAT) {
					printer.println(String.format("%s %s: %s", DATE_FORMAT.format(new Date()), tag, msg));
				}
			}
			Log.i(tag, msg);
			
			if(printer != null){
				printer.flush();
			}
		}
	}

	/**
	 * Log is saved in ValentineClock/ValentineClock.log on the external storage,
	 * or under the app's data directory when no external storage is mounted.
	 */
	protected String getLogFilename(){
		String pathname = "";
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			/*单独处理没有sdcard的手机*/
			pathname = TransactionServiceHost.getInstance().getApplicationInfo().dataDir;
		}
		else {
			pathname = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		
		// Gives "<base>/ValentineClock/ValentineClock.log", where base is the external storage
		// root or the data directory.
		return String.format("%s/%s/%s", pathname, ValentineClock_Name, Log_Name);
	}
	
	public String getLogFileName() {
		return getLogFilename();
	}
		
	public int getLevel(){
		SimpleStorage simpleStorage = TransactionServiceHost.getInstance().getStorageServ().openStorage(LogStorage);
		String levelStr = simpleStorage.getStringDefault(Option_Log_Level, "0");
		simpleStorage.close();
		
		// A stored value that is not numeric throws NumberFormatException, and outside the
		// constructor that exception reaches the caller.
		this.level = Integer.parseInt(levelStr);
		return this.level;
	}
	
	@Override
	public void init() {
	}
	
	public void setLevel(int level){
		this.level = level;
		SimpleStorage simpleStorage = TransactionServiceHost.getInstance().getStorageServ().openStorage(LogStorage);
		// The level is stored as a decimal string so that getLevel can parse it back.
		simpleStorage.put(Option_Log_Level, "" + level);
		simpleStorage.commit();
		simpleStorage.close();
	}
}
