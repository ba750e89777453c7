package com.dallavan.weatherapp.models;

/**
 * A daily forecast that keeps its own summaryText; the inherited summary field stays unused
 * through getSummary and setSummary.
 */
public class ForecastDay extends ForecastBase {
	private String summaryText;
	private String highTemp;
	private String lowTemp;
	
	public ForecastDay() {
		this.dayName = "";
		this.summaryText = "";
		this.highTemp = "";
		this.lowTemp = "";
	}

	public ForecastDay(String dayName, String summary, String highTemp, String lowTemp) {
		this.dayName = dayName;
		this.summaryText = summary;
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
	public String getSummary() {
		return summaryText;
	}

	@Override
	public void setSummary(String summary) {
		this.summaryText = summary;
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
