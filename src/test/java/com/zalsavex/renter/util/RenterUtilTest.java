/*
 * Checks three things in RenterUtil and JSonSax. First, RenterUtil saves the city, device id and
 * picture switch, so a new instance reads them back and derives the city id and base URL from the
 * city. Second, it builds districts with their communities, and subway lines with their stations,
 * from index lists cached in the remoteinterface preferences. Third, JSonSax writes JSON that
 * json-simple parses back equal to the expected object.
 */
package com.zalsavex.renter.util;

import static org.junit.Assert.*;

import android.content.Context;

import com.zalsavex.renter.remoteinterface.RemoteServerConstant;

import java.io.StringWriter;
import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The current city and its index lists as RenterUtil keeps them, and JSonSax. */
@RunWith(RobolectricTestRunner.class)
public class RenterUtilTest {

	@Test
	public void citySavedIsReadBackByANewInstance() {
		RenterUtil u = new RenterUtil();
		// A fresh instance has no city until one is set.
		assertNull(u.getCurrentCity());
		u.setCurrentCity("上海");
		u.setDeviceId("d1");
		u.setPictureSwitch(false);
		// A second instance reads only what the first one saved, so this checks persistence and
		// not in-memory state.
		RenterUtil read = new RenterUtil();
		assertEquals("上海", read.getCurrentCity());
		// 上海 maps to city id 310000 and uses the base URL for cities other than Beijing.
		assertEquals("310000", read.getCurrentCityId());
		assertFalse(read.isBeiJing());
		assertEquals(RemoteServerConstant.URL_Other_Base, read.getBaseUrl());
		assertEquals("d1", read.getDeviceId());
		assertFalse(read.getPictureSwitch());
		read.setCurrentCity("北京");
		read = new RenterUtil();
		// Changing back to 北京 gives id 110000 and the Beijing base URL.
		assertEquals("110000", read.getCurrentCityId());
		assertTrue(read.isBeiJing());
		assertEquals(RemoteServerConstant.URL_BeiJing_Base, read.getBaseUrl());
	}

	private static String docs(String docs) {
		// Wraps documents in a reply with numFound fixed at 3 and turns single quotes into double
		// quotes, so the literals below stay readable.
		return "{\"numFound\":3,\"start\":0,\"docs\":[" + docs.replace('\'', '"') + "]}";
	}

	/**
	 * Flattens the areas to "district id:community id,…;", for example "浦东新区11:陆家嘴1101,;".
	 */
	private static String areas(CityData city) {
		StringBuilder s = new StringBuilder();
		for (CityData.Area a : city.areas) {
			s.append(a.name).append(a.disId).append(':');
			for (CityData.AreaItem i : a.area) {
				s.append(i.name).append(i.bbdId).append(',');
			}
			s.append(';');
		}
		return s.toString();
	}

	@Test
	public void cachedIndexListsBecomeAreasAndSubwayLines() {
		Context app = RuntimeEnvironment.getApplication();
		// Beijing's lists use the keys BJQY, BJSQ and BJSubway, while another city uses its id
		// followed by QY or SQ.
		app.getSharedPreferences("com.zalsavex.renter.remoteinterface", 0).edit()
				.putString("BJQY", docs("{'id':'2','bdName':'海淀区','dispNo':2},{'id':'1','bdName':'朝阳区','dispNo':1}"))
				.putString("BJSQ", docs("{'cityId':'110000','bdId':'1','id':'101','bbdName':'望京'},"
						+ "{'cityId':'110000','bdId':'2','id':'201','bbdName':'中关村'},{'cityId':'110000','bdId':'1','id':'102','bbdName':'国贸'}"))
				.putString("310000QY", docs("{'cityId':'310000','id':'11','bdName':'浦东新区','dispNo':1}"))
				.putString("310000SQ", docs("{'cityId':'310000','disId':'11','id':'1101','name':'陆家嘴'}"))
				.putString("BJSubway", docs("{'bslId':'1','dispNo':1,'id':'101','subwayLineName':'1号线','subwayStationName':'国贸'},"
						+ "{'bslId':'10','dispNo':3,'id':'1001','subwayLineName':'10号线','subwayStationName':'三元桥'},"
						+ "{'bslId':'1','dispNo':2,'id':'102','subwayLineName':'1号线','subwayStationName':'王府井'}"))
				.commit();
		RenterUtil u = new RenterUtil();
		// 朝阳区 comes first because its dispNo is 1, even though it is cached second. Its
		// communities 望京 and 国贸 join it by bdId 1 in the order they were cached.
		assertEquals("朝阳区1:望京101,国贸102,;海淀区2:中关村201,;", areas(u.getCityArea(app, "110000")));
		assertEquals("浦东新区11:陆家嘴1101,;", areas(u.getCityArea(app, "310000")));
		// A city with no cached lists gives no areas rather than failing.
		assertEquals("", areas(u.getCityArea(app, "120000")));
		StringBuilder s = new StringBuilder();
		for (CityData.SubWay line : u.getSubWay(app)) {
			s.append(line.name).append(line.bslId).append(':');
			for (CityData.SubWayDepot d : line.depot) {
				s.append(d.name).append(d.bssId).append(',');
			}
		}
		assertEquals("1号线1:国贸101,王府井102,10号线10:三元桥1001,", s.toString());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void jsonSaxOutputParsesBack() throws Exception {
		StringWriter out = new StringWriter();
		JSonSax sax = new JSonSax(out);
		sax.startMap();
		// The key holds a quote and a newline, so the writer's escaping is checked.
		sax.writeString("a\"\n");
		sax.startArray();
		sax.writeLong(-3);
		sax.writeDouble(0.5);
		// NaN has no JSON form, and it is expected to parse back as null.
		sax.writeDouble(Double.NaN);
		sax.startMap();
		sax.endMap();
		sax.endArray();
		sax.writeString("s");
		sax.writeString("北京");
		sax.endMap();
		sax.flush();
		JSONObject expected = new JSONObject();
		expected.put("a\"\n", new JSONArray());
		((JSONArray) expected.get("a\"\n")).addAll(Arrays.asList(-3L, 0.5, null, new JSONObject()));
		expected.put("s", "北京");
		assertEquals(expected, new JSONParser().parse(out.toString()));
	}
}
