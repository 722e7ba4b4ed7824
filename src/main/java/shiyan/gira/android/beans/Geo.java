/*
 * Holds three lists that are never null (string tags, hot cities and common cities) plus a current
 * city that stays null until set. The getters return the live lists, so callers fill them by
 * adding to what is returned.
 */
package shiyan.gira.android.beans;

import java.util.ArrayList;
import java.util.List;

public class Geo {

	private List<String> tagList = new ArrayList<String>();
	private List<City> hotlist = new ArrayList<City>();
	private List<City> commlist = new ArrayList<City>();
	private City currentCity;

	public Geo() {
	}

	public List<String> getTagList() {
		return tagList;
	}

	public List<City> getHotList() {
		return hotlist;
	}

	public List<City> getCommList() {
		return commlist;
	}
	
	public void setCurrentCity(City city) {
		currentCity = city;
	}

	public City getCurrentCity() {
		return currentCity;
	}
}
