package com.dallavan.weatherapp.models;

/**
 * Mutable location metadata. All fields default to "" so the getters never return null.
 */
public class LocationInfo {
	private String city = "";
	private String region = "";
	private String timezone = "";
	private String updatedAt = "";
	private String units = "";

	public LocationInfo() {
	}

	/**
	 * The parameter order (timeZone, units, updatedAt) differs from the field declaration order.
	 */
	public LocationInfo(String city, String region, String timeZone, String units, String updatedAt) {
		super();
		this.city = city;
		this.region = region;
		this.timezone = timeZone;
		this.units = units;
		this.updatedAt = updatedAt;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timeZone) {
		this.timezone = timeZone;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(String lastBuildDate) {
		this.updatedAt = lastBuildDate;
	}

	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		this.units = units;
	}

	/**
	 * A new instance with the same five string references; strings are immutable, so this counts
	 * as a full copy.
	 */
	public LocationInfo copy() {
		return new LocationInfo(city, region, timezone, units, updatedAt);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
