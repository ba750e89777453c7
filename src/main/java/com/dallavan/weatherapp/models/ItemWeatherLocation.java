/*
 * One location the app shows weather for: a name, coordinates and the last current temperature,
 * time and icon text, passed between Android components as a Parcelable. writeToParcel and the
 * private Parcel constructor must use the same order: name, lat, lon, curTemp, curTime, urlIcon.
 * selected and enabled are not written, so an unparceled item has both set to false. Equality
 * compares only the name.
 */
package com.dallavan.weatherapp.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ItemWeatherLocation implements Parcelable{
	/**
	 * Android finds this public static CREATOR field by name to rebuild items from a Parcel; it
	 * delegates to the private constructor.
	 */
	public static final Parcelable.Creator<ItemWeatherLocation> CREATOR = new Parcelable.Creator<ItemWeatherLocation>() {
		@Override
		public ItemWeatherLocation createFromParcel(Parcel in) {
			return new ItemWeatherLocation(in);
		}

		@Override
		public ItemWeatherLocation[] newArray(int size) {
			return new ItemWeatherLocation[size];
		}

	};
	/**
	 * Public, and read or written directly rather than through accessors.
	 */
	public boolean selected = false;
	private String name = "";
	private double latitude = 0.0, longitude = 0.0;
	private boolean enabled = false;
	private String curTemp = "";
	private String curTime = "";
	private String urlIcon = "";
	
	public String getCurTemp() {
		return curTemp;
	}

	public void setCurTemp(String curTemp) {
		this.curTemp = curTemp;
	}

	public String getCurTime() {
		return curTime;
	}

	public void setCurTime(String curTime) {
		this.curTime = curTime;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ItemWeatherLocation (String name, double lat, double lon){
		this.latitude = lat;
		this.longitude = lon;
		this.name = name;
	}

	public ItemWeatherLocation (String name, double lat, double lon, String curTemp, 
			String curTime, String urlIcon){
		this.latitude = lat;
		this.longitude = lon;
		this.name = name;
		this.curTemp = curTemp;
		this.curTime = curTime;
		this.urlIcon = urlIcon;
	}
	public ItemWeatherLocation (){
		
	}

	public String getName() {
		return name;
	}

	/**
	 * Reads must follow the write order in writeToParcel exactly; a field added to one method at a
	 * different position shifts every later value.
	 */
	private ItemWeatherLocation(Parcel source){
		this.name = source.readString();
		this.latitude = source.readDouble();
		this.longitude = source.readDouble();
		this.curTemp = source.readString();
		this.curTime = source.readString();
		this.urlIcon = source.readString();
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
		dest.writeString(this.curTemp);
		dest.writeString(this.curTime);
		dest.writeString(this.urlIcon);
	}

	@Override
	public String toString(){
		final StringBuilder mBuilder = new StringBuilder();
		// Joins the fields with "_"; for example, a new three-argument item gives
		// "ItemWeatherLocation: name=A_lat=1.0_lon=2.0_curtemp=_curtime=_urlIcon=".
		mBuilder.append(ItemWeatherLocation.class.getSimpleName()).append(": ")
		.append("name=").append(name).append("_")
		.append("lat=").append(latitude).append("_")
		.append("lon=").append(longitude).append("_")
		.append("curtemp=").append(curTemp).append("_")
		.append("curtime=").append(curTime).append("_")
		.append("urlIcon=").append(urlIcon);
		return mBuilder.toString();
	}

	@Override
	public boolean equals(Object o) {
		ItemWeatherLocation other = (ItemWeatherLocation) o;
		// Only the name counts, so two items with the same name but different coordinates are
		// equal for List contains, indexOf and remove.
		return this.getName().equals(other.getName());
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enable) {
		this.enabled = enable;
	}

	public String getUrlIcon() {
		return urlIcon;
	}

	public void setUrlIcon(String urlIcon) {
		this.urlIcon = urlIcon;
	}

}
