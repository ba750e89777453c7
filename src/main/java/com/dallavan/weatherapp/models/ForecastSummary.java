/*
 * A forecast entry whose temperature range is passed in already formatted; the no-argument
 * constructor sets day name, icon and range to "" and leaves the other inherited fields null.
 */
package com.dallavan.weatherapp.models;

public class ForecastSummary extends ForecastBase {
	
	public ForecastSummary() {
		dayName = "";
		iconUrl = "";
		tempRange = "";
	}
	
	public ForecastSummary(String dayName, String iconUrl, String tempRange) {
		this.dayName = dayName;
		this.iconUrl = iconUrl;
		this.tempRange = tempRange;
	}

	public String getDayName3() {
		return dayName;
	}

	public void setDayName3(String dayName) {
		this.dayName = dayName;
	}

	@Override
	public String getIconUrl() {
		return iconUrl;
	}

	@Override
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	/**
	 * Reads the same field as the inherited getTempRange.
	 */
	public String getTempRange2() {
		return tempRange;
	}

	public void setTempRange2(String tempRange) {
		this.tempRange = tempRange;
	}
}
