/*
 * Holds the weather preferences (city list, selected city, auto-update flag and update period) and
 * mirrors them to the "autoUpdate" SimpleStorage. update reads stored values over the constructor
 * defaults. addCity and deleteCity change the list in memory and then call Save, which writes
 * every field back. The city list is stored as one string, with each name followed by a vertical
 * bar.
 */
package com.zalsavex.framework.service;

import android.content.Context;
import android.util.Log;

import com.zalsavex.framework.storage.SimpleStorage;
import com.zalsavex.framework.storage.SimpleStorageService;

/**
 * 天气配置文件描述
 * 
 * 
 */
public class WeatherSetting {
	public String[] settedCitys;
	public String settedCitySelected;
	public boolean autoUpdate;
	/**
	 * Stored in minutes: Save divides by 60000 and update multiplies back, so the default 1800000
	 * round-trips as "30".
	 */
	public int updateperiod;//单位毫秒

	public WeatherSetting() {
		settedCitys = new String[] { "当前城市" };
		settedCitySelected = "当前城市";
		autoUpdate = false;
		updateperiod = 1800000;//单位毫秒
	}

	//更新天气配置
	public void update(Context context, SimpleStorageService simpleStorageService) {
		if (simpleStorageService != null) {
			try {
				SimpleStorage simpleStorage = simpleStorageService.openStorage("autoUpdate");
				if (simpleStorage != null) {
					String add_citys = simpleStorage.get("add_city");
					String select_city = simpleStorage.get("select_city");
					String updateState = simpleStorage.get("updateState");
					String time = simpleStorage.get("time");
					Log.i("AppCommService", "citys=" + add_citys + "  select=" + select_city + "   state=" + updateState
							+ "   period=" + time);

					if (add_citys != null) {
						// Save leaves a trailing bar, which split drops: "A|B|" gives {"A","B"}.
						settedCitys = add_citys.split("\\|");//按竖线分割，竖线需转义
					}
					settedCitySelected = select_city;
					// A missing or empty selection falls back to the first listed city.
					if (settedCitySelected == null || settedCitySelected.length() <= 0) {
						if (settedCitys != null && settedCitys.length > 0) {
							settedCitySelected = settedCitys[0];
						}
					}
					// Only the exact string "on" enables updates; a missing value keeps the
					// current flag.
					if (updateState != null) {
						if (updateState.equals("on")) {
							autoUpdate = true;
						} else {
							autoUpdate = false;
						}
					}
					if (time != null && time.length() > 0) {
						// A non-numeric value throws here, and the empty catch leaves the period
						// unchanged while the fields already assigned keep their new values.
						int period = Integer.parseInt(time);
						updateperiod = period * 60 * 1000;
					}
				}
			} catch (Exception e) {
			}
		}
	}

	//将城市city保存到配置
	public void setCity(Context context, SimpleStorageService simpleStorageService, String city) {
		if (simpleStorageService != null) {
			try {
				SimpleStorage simpleStorage = simpleStorageService.openStorage("autoUpdate");
				if (simpleStorage != null) {
					simpleStorage.put("select_city", city);
					simpleStorage.commit();
				}
				settedCitySelected = city;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	//将定位城市locate_city保存到配置
	public void setLocateCity(Context context, SimpleStorageService simpleStorageService, String city) {
		if (simpleStorageService != null) {
			try {
				SimpleStorage simpleStorage = simpleStorageService.openStorage("autoUpdate");
				if (simpleStorage != null) {
					simpleStorage.put("locate_city", city);
					simpleStorage.commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 添加城市
	public void addCity(Context context, SimpleStorageService simpleStorageService, String city) {
		settedCitySelected = city;
		// New cities go to the front, so adding B to {A} gives {B, A}, and B also becomes the
		// selection.
		String[] myCitys = new String[settedCitys.length + 1];
		myCitys[0] = city;
		for (int i = 0; i < settedCitys.length; ++i) {
			myCitys[i + 1] = settedCitys[i];
		}
		settedCitys = myCitys;
		Save(context, simpleStorageService);
	}

	public boolean deleteCity(Context context, SimpleStorageService simpleStorageService, String city) {
		boolean bDeletCurrent = false;
		// Deleting the selected city resets the selection to the default label and reports true to
		// the caller.
		if (settedCitySelected.equals(city)) {
			settedCitySelected = "当前城市";
			bDeletCurrent = true;
		}
		int arrIndex = 0;
		// The result is one shorter, so the list is expected to contain the city; without it
		// index length-1 overflows.
		String[] myCitys = new String[settedCitys.length - 1];
		for (int i = 0; i < settedCitys.length; ++i) {
			// Only its first entry is dropped; every entry after it is shifted back one slot.
			if (arrIndex == 0 && settedCitys[i].equals(city)) {
				arrIndex = 1;
				continue;
			}
			// Example: deleting B from {A,B,C} puts A in slot 0, skips B, then puts C in slot 1.
			myCitys[i - arrIndex] = settedCitys[i];
		}
		settedCitys = myCitys;
		Save(context, simpleStorageService);
		return bDeletCurrent;
	}

	//保存各项配置到文件系统中
	public void Save(Context context, SimpleStorageService simpleStorageService) {
		try {
			if (simpleStorageService != null) {
				SimpleStorage simpleStorage = simpleStorageService.openStorage("autoUpdate");
				if (simpleStorage != null) {
					simpleStorage.put("select_city", settedCitySelected);
					StringBuffer buffer = new StringBuffer();
					for (String s : settedCitys) {
						buffer.append(s);
						buffer.append("|");
					}
					simpleStorage.put("add_city", buffer.toString());
					simpleStorage.put("updateState", autoUpdate ? "on" : "off");
					// Integer division truncates, so a period below one minute is stored as 0.
					simpleStorage.put("time", String.valueOf(updateperiod / (1000 * 60)));
					simpleStorage.commit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
