/*
 * Tracks network traffic of this app and of the whole device, split into mobile and wifi, for each
 * day of a sliding window of MAX_DAY days and for the current month. Init must run first: it
 * stores the context, builds one slot per day labelled by date, restores saved totals from
 * SharedPreferences and takes a baseline reading. Each Watch reads the cumulative TrafficStats
 * counters and diffs them against the previous reading. It adds the differences to today's slot
 * and to the month item, and saves when the app's own traffic grew. Exit takes a final reading and
 * always saves. All state is static.
 */
package com.zalsavex.framework.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class NetworkWatch {

	/**
	 * Number of day slots. Right after Init, index 0 is the oldest day and index MAX_DAY - 1 is
	 * today.
	 */
	final static public int MAX_DAY = 15;

	static DateItem[] datas = null;
	static Context context = null;
	/**
	 * Holds the last raw counter reading, not totals; Watch subtracts it to get deltas.
	 */
	static DateItem currentData = null;
	public static final String SP_NETWORKWATCH = "SP_NETWORKWATCH";
	static DateItem todayData = null;
	/**
	 * Its date holds the month number, 1 to 12, as a string.
	 */
	static public DateItem curMonthData = null;

	static public class DateItem {
		public long appAll = 0;
		public long appGprs = 0;
		public long appWifi = 0;

		public long systemAll = 0;
		public long systemGprs = 0;
		public long systemWifi = 0;
		public String date = "undefine";

		/**
		 * Writes six longs and then the date, in a fixed order that Load must match.
		 */
		public void Save(DataOutputStream don) {
			try {
				don.writeLong(appAll);
				don.writeLong(appGprs);
				don.writeLong(appWifi);

				don.writeLong(systemAll);
				don.writeLong(systemGprs);
				don.writeLong(systemWifi);

				don.writeUTF(date);
			} catch (Exception e) {
			}
		}

		/**
		 * If reading fails partway, for example on truncated data, the fields not yet read keep
		 * their old values.
		 */
		public void Load(DataInputStream din) {
			try {
				appAll = din.readLong();
				appGprs = din.readLong();
				appWifi = din.readLong();

				systemAll = din.readLong();
				systemGprs = din.readLong();
				systemWifi = din.readLong();

				date = din.readUTF();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Adds the change in each counter since the last call; the first call only takes the counters'
	 * values as the base, so every delta is 0.
	 */
	public static void Watch() {
		int uid = android.os.Process.myUid();

		long appAll = TrafficStats.getUidRxBytes(uid)
				+ TrafficStats.getUidTxBytes(uid);
		long systemAll = TrafficStats.getTotalRxBytes()
				+ TrafficStats.getTotalTxBytes();
		long systemGprs = TrafficStats.getMobileRxBytes()
				+ TrafficStats.getMobileTxBytes();
		// Wifi is taken as all traffic that is not mobile.
		long systemWifi = systemAll - systemGprs;

		if (currentData == null) {
			currentData = new DateItem();
			currentData.appAll = appAll;
			currentData.appGprs = 0;
			currentData.appWifi = 0;
			currentData.systemAll = systemAll;
			currentData.systemGprs = systemGprs;
			currentData.systemWifi = systemWifi;
		}

		long appAll_Add = appAll - currentData.appAll;
		long appGprs_Add = 0;
		long appWifi_Add = 0;

		long systemAll_Add = systemAll - currentData.systemAll;
		long systemGprs_Add = systemGprs - currentData.systemGprs;
		long systemWifi_Add = systemWifi - currentData.systemWifi;

		currentData.appAll = appAll;
		currentData.appGprs = 0;
		currentData.appWifi = 0;
		currentData.systemAll = systemAll;
		currentData.systemGprs = systemGprs;
		currentData.systemWifi = systemWifi;

		// Attribute the app's traffic to mobile or wifi from the system-wide growth of each
		if (appAll_Add > 0 && systemAll_Add > 0) {
			assert (systemAll_Add >= appAll_Add);
			// When both mobile and wifi grew by at least the app's amount, all of it is counted as
			// wifi.
			if (systemGprs_Add >= appAll_Add && systemWifi_Add >= appAll_Add) {
				appWifi_Add = appAll_Add;
			} else if (systemGprs_Add >= appAll_Add) {
				appGprs_Add = appAll_Add;
			} else if (systemWifi_Add >= appAll_Add) {
				appWifi_Add = appAll_Add;
			} else {
				// This splits in proportion: with an app delta of 100 and a system delta of 150,
				// of which 60 is mobile and 90 is wifi, mobile gets 100*60/150 = 40 and wifi gets
				// 60. Integer division can leave the sum up to 1 short.
				appGprs_Add += appAll_Add * systemGprs_Add / systemAll_Add;
				appWifi_Add += appAll_Add * systemWifi_Add / systemAll_Add;
			}
		}

		// This is null on the first Watch after startup.
		if (todayData == null) {
			todayData = todayItem();
		}

		todayData.appAll += appAll_Add;
		todayData.appGprs += appGprs_Add;
		todayData.appWifi += appWifi_Add;
		todayData.systemAll += systemAll_Add;
		todayData.systemGprs += systemGprs_Add;
		todayData.systemWifi += systemWifi_Add;
		// The slot is fetched again after the deltas are added, so when the date has changed,
		// those deltas stay with the previous day and the window shifts for the next call.
		todayData = todayItem();
		// Needs Init to have run, because curMonthData and datas are only set there.
		curMonthData.appAll += appAll_Add;
		curMonthData.appGprs += appGprs_Add;
		curMonthData.appWifi += appWifi_Add;
		curMonthData.systemAll += systemAll_Add;
		curMonthData.systemGprs += systemGprs_Add;
		curMonthData.systemWifi += systemWifi_Add;

		int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
		String monthStr = String.valueOf(month);
		// The deltas above went into the old item, so a month change discards them with it. The
		// new item starts at zero.
		if (!curMonthData.date.equals(monthStr)) {
			curMonthData = new DateItem();
			curMonthData.date = monthStr;
		}

		// Only growth of the app's own traffic triggers a save; changes in system traffic alone
		// wait for a later save or for Exit.
		if (appAll_Add > 0) {
			Save();
		}
	}

	public static void Init(Context cxt) {
		context = cxt;
		
		curMonthData = new DateItem();
		int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
		curMonthData.date = String.valueOf(month);
		
		datas = new DateItem[MAX_DAY];

		for (int i = 0; i < MAX_DAY; ++i) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, -i);
			// This gives labels with month and day but no year, such as "3月5日", so the same day a
			// year apart gets the same label.
			SimpleDateFormat datesdf = new SimpleDateFormat("M月d日", Locale.getDefault());
			String date = datesdf.format(c.getTime());
			DateItem item = new DateItem();
			item.date = date;
			// With i = 0, today goes into the last slot.
			datas[MAX_DAY - i - 1] = item;
		}

		// Reads back what Save stored; a saved day outside this window is dropped.
		try {
			String saved = context.getSharedPreferences(SP_NETWORKWATCH, Context.MODE_PRIVATE).getString("NetworkWatch", null);
			if (saved != null) {
				DataInputStream din = new DataInputStream(new ByteArrayInputStream(Base64.decode(saved, Base64.DEFAULT)));
				// The data is read in the order Save wrote it: the month item first, then MAX_DAY
				// day items. A restored day replaces the slot with the same label.
				curMonthData.Load(din);
				for (int i = 0; i < MAX_DAY; ++i) {
					DateItem item = new DateItem();
					item.Load(din);
					for (int j = 0; j < MAX_DAY; ++j) {
						if (datas[j].date.equals(item.date)) {
							datas[j] = item;
						}
					}
				}
			}
		} catch (Exception e) {
		}

		// On the first call this sets the baseline in currentData, so no traffic is added yet.
		Watch();
	}

	public static void Exit() {
		Watch();
		Save();
	}

	private static void Save() {

		try {
			ByteArrayOutputStream barr = new ByteArrayOutputStream();
			DataOutputStream don = new DataOutputStream(barr);
			curMonthData.Save(don);
			for (DateItem item : datas) {
				item.Save(don);
			}
			// The whole record is stored as Base64 text under the key "NetworkWatch", which Init
			// reads back.
			String Base64String = Base64.encodeToString(barr.toByteArray(), Base64.DEFAULT);
			SharedPreferences pre = context.getSharedPreferences(
					SP_NETWORKWATCH, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pre.edit();
			edit.putString("NetworkWatch", Base64String);
			edit.commit();
		
		} catch (Exception e) {
		}
	}

	private static DateItem todayItem() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat datesdf = new SimpleDateFormat("M月d日", Locale.getDefault());
		String date = datesdf.format(c.getTime());

		// Searches by date label; a match means today's slot already exists.
		for (DateItem item : datas) {
			if (item.date.equals(date)) {
				return item;
			}
		}

		DateItem item = new DateItem();
		item.date = date;

		// Drop the oldest day and append today at the end
		for (int i = 0; i < datas.length - 1; ++i) {
			datas[i] = datas[i + 1];
		}

		datas[datas.length - 1] = item;

		return item;
	}
	
	/**
	 * Returns the live array, so a caller sees later shifts and counter updates.
	 */
	public static DateItem[] getNetDate() {
		return datas;
	}
}
