package com.zalsavex.renter.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A city's areas with their business areas, as the search screen lists them; ids are integer text.
 */
public class CityData {

	public List<Area> areas = new ArrayList<Area>();

	public static class Area {
		public String disId;
		public String name;
		/**
		 * The area's business areas in cache order, filled in by RenterUtil.getCityArea.
		 */
		public List<AreaItem> area;
	}

	public static class AreaItem {
		public String bbdId;
		public String name;
	}

	public static class SubWay {
		public String bslId;
		public String name;
		/**
		 * The line's stations, in the order their docs were cached.
		 */
		public List<SubWayDepot> depot;
	}

	public static class SubWayDepot {
		public String bssId;
		public String name;
	}
}
