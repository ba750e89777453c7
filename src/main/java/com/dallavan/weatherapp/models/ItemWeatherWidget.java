package com.dallavan.weatherapp.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Widget snapshot of one location's weather. The parcel order is name, lat, lon, timeText, date,
 * iconUrl, region, lowTemp, updateTime.
 */
public class ItemWeatherWidget implements Parcelable{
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
	
	private String temperature = "";
	/**
	 * condition and temperature are not in the parcel, so after unparceling they keep their ""
	 * defaults.
	 */
	private String condition = "";
	private String timeText = "";
	private String date = "";
	private String iconUrl = "";
	private String region = "";
	private String lowTemp = "";
	private String updateTime = "";

	public ItemWeatherWidget() {

	}

	/**
	 * Argument order differs from field order (timeText comes before lat and lon), so check
	 * positions when calling.
	 */
	public ItemWeatherWidget(String name, String timeText, double lat, double lon, String region, String lowTemp,
							 String urlIcon, String date, String condition, String temperature, String updateTime) {
		this.name = name;
		this.timeText = timeText;
		this.latitude = lat;
		this.longitude = lon;
		this.region = region;
		this.lowTemp = lowTemp;
		this.iconUrl = urlIcon;
		this.date = date;
		this.condition = condition;
		this.temperature = temperature;
		this.updateTime = updateTime;
	}

	public String getTemperature() {
		return temperature;
	}

	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	public String getTimeText() {
		return timeText;
	}

	public void setTimeText(String timeText) {
		this.timeText = timeText;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getLowTemp() {
		return lowTemp;
	}

	public void setLowTemp(String lowTemp) {
		this.lowTemp = lowTemp;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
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
	 * Must mirror writeToParcel field by field, including the two doubles in their position.
	 */
	private ItemWeatherWidget(Parcel source){
		this.name				= source.readString();
		this.latitude			= source.readDouble();
		this.longitude			= source.readDouble();
		this.timeText		= source.readString();
		this.date			= source.readString();
		this.iconUrl			= source.readString();
		this.region 			= source.readString();
		this.lowTemp			= source.readString();
		this.updateTime			= source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeDouble(this.latitude);
		dest.writeDouble(this.longitude);
		dest.writeString(this.timeText);
		dest.writeString(this.date);
		dest.writeString(this.iconUrl);
		dest.writeString(this.region);
		dest.writeString(this.lowTemp);
		dest.writeString(this.updateTime);
	}

	@Override
	public String toString(){
		final StringBuilder mBuilder = new StringBuilder();
		mBuilder.append(ItemWeatherWidget.class.getSimpleName()).append(": ")
		.append("name=").append(name).append("_")
		.append("lat=").append(latitude).append("_")
		.append("lon=").append(longitude);
		return mBuilder.toString();
	}

	@Override
	public boolean equals(Object o) {
		// Equality by name only, and a non-widget object throws ClassCastException. hashCode is
		// left as identity, so hash-based collections will not treat equal names as equal.
		ItemWeatherWidget other = (ItemWeatherWidget) o;
		return this.getName().equals(other.getName());
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}
}
