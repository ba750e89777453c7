/*
 * Holds the display strings for one forecast entry, all kept as text with no parsing or checks.
 * The fields are protected so the ForecastDay and ForecastSummary constructors can assign them
 * directly. They have no initializers, so each getter returns null until a setter or a subclass
 * constructor fills it. Subclasses override the icon accessors to choose which field backs them.
 */
package com.dallavan.weatherapp.models;

public class ForecastBase {

	protected String dayName;
	protected String iconUrl;
	/**
	 * ForecastDay's four-argument constructor derives this value as low, then high, each followed
	 * by a degree sign; ForecastSummary takes it ready-made.
	 */
	protected String tempRange;
	protected String humidity;
	protected String dewPoint;
	protected String precipitation;
	protected String cloudCover;
	protected String windChill;
	protected String pressure;
	protected String windSpeed;
	protected String windDirection;

	public String getTempRange() {
		return tempRange;
	}

	public void setTempRange(String tempRange) {
		this.tempRange = tempRange;
	}

	public String getDayName() {
		return dayName;
	}

	public void setDayName(String dayName) {
		this.dayName = dayName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getCloudCover() {
		return cloudCover;
	}

	public void setCloudCover(String cloudCover) {
		this.cloudCover = cloudCover;
	}

	public String getHumidity() {
		return humidity;
	}

	public void setHumidity(String humidity) {
		this.humidity = humidity;
	}

	public String getDewPoint() {
		return dewPoint;
	}

	public void setDewPoint(String dewPoint) {
		this.dewPoint = dewPoint;
	}

	public String getPrecipitation() {
		return precipitation;
	}

	public void setPrecipitation(String precipitation) {
		this.precipitation = precipitation;
	}

	public String getPressure() {
		return pressure;
	}

	public void setPressure(String pressure) {
		this.pressure = pressure;
	}

	public String getWindChill() {
		return windChill;
	}

	public void setWindChill(String windChill) {
		this.windChill = windChill;
	}

	public String getWindDirection() {
		return windDirection;
	}

	public void setWindDirection(String windDirection) {
		this.windDirection = windDirection;
	}

	public String getWindSpeed() {
		return windSpeed;
	}

	public void setWindSpeed(String windSpeed) {
		this.windSpeed = windSpeed;
	}
}
