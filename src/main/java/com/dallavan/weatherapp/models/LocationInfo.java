/*
 * A mutable holder for one city's current weather as display text, with every field defaulting to
 * "". copy builds a new instance carrying the same five field values, and clone delegates to it.
 */
package com.dallavan.weatherapp.models;

public class LocationInfo {
	private String city = "";
	private String temperature = "";
	private String localTime = "";
	private String condition = "";
	private String iconUrl = "";

	public LocationInfo() {
	}

	/**
	 * The parameter order (localTime, iconUrl, condition) differs from the field declaration order.
	 */
	public LocationInfo(String city, String temperature, String localTime, String iconUrl, String condition) {
		super();
		this.city = city;
		this.temperature = temperature;
		this.localTime = localTime;
		this.iconUrl = iconUrl;
		this.condition = condition;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getTemperature() {
		return temperature;
	}

	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	public String getLocalTime() {
		return localTime;
	}

	public void setLocalTime(String localTime) {
		this.localTime = localTime;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public LocationInfo copy() {
		// The arguments follow the constructor's order, with localTime before iconUrl and
		// condition, not the field order.
		return new LocationInfo(city, temperature, localTime, iconUrl, condition);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Returns copy() instead of calling Object.clone, so the class needs no Cloneable and this
		// method never throws the declared exception.
		return copy();
	}
}
