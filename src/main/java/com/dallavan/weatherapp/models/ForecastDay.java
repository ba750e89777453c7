package com.dallavan.weatherapp.models;

/**
 * A daily forecast that keeps its own dayIconUrl; the inherited iconUrl field stays unused
 * through getIconUrl and setIconUrl.
 */
public class ForecastDay extends ForecastBase {
	private String dayIconUrl;
	private String highTemp;
	private String lowTemp;
	
	public ForecastDay() {
		this.dayName = "";
		this.dayIconUrl = "";
		this.highTemp = "";
		this.lowTemp = "";
	}

	public ForecastDay(String dayName, String iconUrl, String highTemp, String lowTemp) {
		this.dayName = dayName;
		this.dayIconUrl = iconUrl;
		this.highTemp = highTemp;
		this.lowTemp = lowTemp;

		// Example: low "12" and high "20" give "12° ~ 20°". Later setHighTemp or setLowTemp
		// calls do not refresh the range.
		this.tempRange = lowTemp + "° ~ " + highTemp + "°";
	}

	public String getDayName2() {
		return dayName;
	}

	public void setDayName2(String dayName) {
		this.dayName = dayName;
	}

	@Override
	public String getIconUrl() {
		return dayIconUrl;
	}

	@Override
	public void setIconUrl(String iconUrl) {
		this.dayIconUrl = iconUrl;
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
}
