/*
 * Holds one location's current and daily weather as display text, plus coordinates, and is passed
 * between Android components as a Parcelable. Every string defaults to "" and is stored as given,
 * with no parsing. Equality uses only the name, and toString prints just the name and coordinates.
 */
package com.dallavan.weatherapp.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Widget snapshot of one location's weather. The parcel order is name, lat, lon, date, time,
 * temperature, highTemp, lowTemp, wind.
 */
public class ItemWeatherWidget implements Parcelable{
	/**
	 * Android looks up this field by name to rebuild instances; it delegates to the private Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<ItemWeatherWidget> CREATOR = new Parcelable.Creator<ItemWeatherWidget>() {
		@Override
		public ItemWeatherWidget createFromParcel(Parcel in) {
			return new ItemWeatherWidget(in);
		}

		@Override
		public ItemWeatherWidget[] newArray(int size) {
			return new ItemWeatherWidget[size];
		}

	};
	private String name = "";
	private double latitude = 0.0, longitude = 0.0;
	
	private String condition = "";
	/**
	 * iconUrl and condition are not in the parcel, so after unparceling they keep their ""
	 * defaults.
	 */
	private String iconUrl = "";
	private String date = "";
	private String time = "";
	private String temperature = "";
	private String highTemp = "";
	private String lowTemp = "";
	private String wind = "";

	/**
	 * Leaves every string "" and both coordinates 0.0 until setters run.
	 */
	public ItemWeatherWidget() {

	}

	/**
	 * Argument order differs from field order (date comes before lat and lon), so check
	 * positions when calling.
	 */
	public ItemWeatherWidget(String name, String date, double lat, double lon, String highTemp, String lowTemp,
							 String temperature, String time, String iconUrl, String condition, String wind) {
		this.name = name;
		this.date = date;
		this.latitude = lat;
		this.longitude = lon;
		this.highTemp = highTemp;
		this.lowTemp = lowTemp;
		this.temperature = temperature;
		this.time = time;
		this.iconUrl = iconUrl;
		this.condition = condition;
		this.wind = wind;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTemperature() {
		return temperature;
	}

	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	public String getHighTemp() {
		return highTemp;
	}

	public void setHighTemp(String highTemp) {
		this.highTemp = highTemp;
	}

	public String getLowTemp() {
		return lowTemp;
	}

	public void setLowTemp(String lowTemp) {
		this.lowTemp = lowTemp;
	}

	public String getWind() {
		return wind;
	}

	public void setWind(String wind) {
		this.wind = wind;
	}

	
	public double getLatitude() {
		return latitude;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getName() {
		return name;
	}
	/**
	 * Reads in the same order that writeToParcel writes; a new field must go into both methods at
	 * the same position, or every later value lands in the wrong field.
	 */
	private ItemWeatherWidget(Parcel source){
		this.name				= source.readString();
		this.latitude			= source.readDouble();
		this.longitude			= source.readDouble();
		this.date		= source.readString();
		this.time			= source.readString();
		this.temperature			= source.readString();
		this.highTemp 			= source.readString();
		this.lowTemp			= source.readString();
		this.wind			= source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// flags is not consulted; the same nine values are written in every case.
		dest.writeString(this.name);
		dest.writeDouble(this.latitude);
		dest.writeDouble(this.longitude);
		dest.writeString(this.date);
		dest.writeString(this.time);
		dest.writeString(this.temperature);
		dest.writeString(this.highTemp);
		dest.writeString(this.lowTemp);
		dest.writeString(this.wind);
	}

	@Override
	public String toString(){
		final StringBuilder mBuilder = new StringBuilder();
		// For example, name A at 1.0, 2.0 gives "ItemWeatherWidget: name=A_lat=1.0_lon=2.0"; the
		// weather fields are left out.
		mBuilder.append(ItemWeatherWidget.class.getSimpleName()).append(": ")
		.append("name=").append(name).append("_")
		.append("lat=").append(latitude).append("_")
		.append("lon=").append(longitude);
		return mBuilder.toString();
	}

	@Override
	public boolean equals(Object o) {
		ItemWeatherWidget other = (ItemWeatherWidget) o;
		// Only the name counts, so two snapshots of one location with different weather compare
		// equal.
		return this.getName().equals(other.getName());
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
}
