/*
 * Runs the weather service's location-to-forecast flow on a Looper-backed Handler. A place comes
 * from the GPS and network listeners, from the saved location list, or from an IP lookup. Each
 * successful lookup reaches loadLocation, which reverse-geocodes a missing name.
 * displayWeatherInfo then passes the place to registered UI callbacks, or starts a tab 0 forecast
 * fetch itself when the app-killed flag is set. ForecastTask reports back through the
 * ForecastListener methods, which fan results out to the per-tab fragment listener and the lock
 * screen listener. For tab 0 the same results also fill notificationData and widgetData, which
 * onLocationUpdated publishes to the home-screen widgets and the foreground notification.
 */
package com.dallavan.weatherapp.services;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dallavan.weatherapp.MainActivity;
import com.dallavan.weatherapp.activities.WLockScreenActivity1;
import com.dallavan.weatherapp.callbacks.CallbackRegistry;
import com.dallavan.weatherapp.core.Constants;
import com.dallavan.weatherapp.core.Logger;
import com.dallavan.weatherapp.core.PrefsManager;
import com.dallavan.weatherapp.core.WeatherNotification;
import com.dallavan.weatherapp.core.WeatherUtils;
import com.dallavan.weatherapp.core.WeatherUtils2;
import com.dallavan.weatherapp.fragments.WeatherFragment;
import com.dallavan.weatherapp.fragments.WeatherPagerFragment;
import com.dallavan.weatherapp.models.ItemWeatherLocation;
import com.dallavan.weatherapp.models.ItemWeatherWidget;
import com.dallavan.weatherapp.models.LocationInfo;
import com.dallavan.weatherapp.receivers.WeatherAppWidgetProvider;
import com.dallavan.weatherapp.tasks.ForecastTask;
import com.dallavan.weatherapp.tasks.IpLocationTask;
import com.dallavan.weatherapp.tasks.ReverseGeocodeTask;
import com.tplay.local.weatherpro.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Implements ForecastListener so a ForecastTask can deliver parsed results here, and
 * NotificationListener so WeatherNotification can ask for reloads and foreground restoration.
 */
public class WeatherLocationHandler extends Handler implements
				ForecastTask.ForecastListener, WeatherNotification.NotificationListener {
		
	private static final String TAG = WeatherLocationHandler.class
					.getSimpleName();
	
	private WeatherService service;
	
	/**
	 * Index 0 serves GPS and index 1 the network provider, and startLocationUpdates and
	 * useLastKnownLocation rely on that order. The provider string only names the empty Location
	 * each listener starts with.
	 */
	ProviderLocationListener[] listeners = new ProviderLocationListener[]{
		new ProviderLocationListener("gps"), 
		new ProviderLocationListener("network")};

	/**
	 * A zero distance means delivery is driven by time alone, roughly every
	 * LOCATION_UPDATE_INTERVAL_MS, until the first fix removes the listeners.
	 */
	private static final float MIN_DISTANCE_METERS = 0;
	
	// location update interval
	private static final int LOCATION_UPDATE_INTERVAL_MS = 2000;
	
	private int tabIndex = 0;
		
	/**
	 * Filled piece by piece, only for tab 0: the city in loadWeatherData, condition and
	 * temperature in updateCurrentSummary, local time in updateTimezone. It is then handed whole
	 * to the notifier.
	 */
	private LocationInfo notificationData = new LocationInfo();
	
	private LocationManager locationManager = null;

	/**
	 * Collects tab 0 current conditions and the daily range. saveLocationToWidget adds the name
	 * and coordinates and then persists it.
	 */
	private ItemWeatherWidget widgetData = new ItemWeatherWidget();
	
	private WeatherNotification notifier = null;
	
	/**
	 * The callback argument is not kept. The constructor calls start(), so the LocationManager
	 * lookup and the update requests happen on the constructing thread.
	 */
	public WeatherLocationHandler(Looper looper, WeatherService service,
			WeatherService.LocationCallback callback) {
		super(looper);
		
		this.service = service;
		
		start();
	}

	/**
	 * Re-requests location updates, since the first fix removes both listeners, and then reloads
	 * tab 0.
	 */
	public void refresh(){
		startLocationUpdates();
		loadWeatherInfo(0);
	}
	
	public void handleIntent(Intent intent) {
	}

	/**
	 * The cache file name depends on the tab; for example, tab 2 gives
	 * LoadWeatherInfoAsync_tab_2.json. Only tab 0 can take the cached branch, so other tabs always
	 * go to the IP lookup, or show the toast when offline.
	 */
	public void loadWeatherInfo(int tabIndex) {
		
		this.tabIndex = tabIndex;
		
		// get cache file
		File cache = null;
		if (this.tabIndex != 0) {
			// not main tab
			cache = new File(service.getCacheDir(), String.format("LoadWeatherInfoAsync_tab_%d.json", tabIndex));
		} else {
			// main tab
			cache = new File(service.getCacheDir(), "LoadWeatherInfoAsync.json");
		}
		
		// The file only gates this branch. The locations themselves come from
		// WeatherUtils.loadLocations. The first one is marked selected so that displayWeatherInfo
		// will not save it again.
		if (cache.exists() && tabIndex == 0) {
			List<ItemWeatherLocation> listItems = WeatherUtils.loadLocations();
			Logger.debug(TAG,"load from cache=" + listItems.size());
			if (listItems.size() > 0) {
				ItemWeatherLocation itemWeatherLocation = WeatherUtils
								.loadLocations().get(0);
				itemWeatherLocation.selected = true;
				Logger.debug(TAG,"load from cached item ="
								+ itemWeatherLocation);
				Logger.debug("cached item from prefs: "
								+ itemWeatherLocation);
				loadLocation(itemWeatherLocation);
				// After the saved place is shown, an IP-based refresh runs only when the network
				// is up and the device location setting is off. Otherwise the listeners registered
				// in start supply any new fix.
				if (WeatherUtils.isNetworkConnected(service)&&!WeatherUtils.isLocationEnabled(service)) {
					Logger.debug(TAG,"load from network");
					fetchDefaultLocationWeather();
				} else {
					Logger.debug(TAG,"no network to load data.");
				}
			} else {
				// cache exists but has no items -> load from network
				// delete cache
				cache.delete();
				// The deleted file makes cache.exists() false, so this recursive call takes the
				// network branch and cannot recurse again.
				loadWeatherInfo(tabIndex);
			}
		} else {
			// load data from the network
			if (WeatherUtils.isNetworkConnected(service)) {
				fetchDefaultLocationWeather();
			} else {
				Toast.makeText(service, service.getString(R.string.please_connect_to_network), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/* METHODS */
	
	// look up the location with an empty query
	private void fetchDefaultLocationWeather()
	{
		fetchWeatherForQuery("");
	}

	// look up the location for the given query
	private void fetchWeatherForQuery(String query)
	{
		// The lookup runs on the shared thread pool. A null result goes to onLocationLookupFailed
		// instead of loadLocation.
		new IpLocationTask(service, query).setListener(location -> {
											if (location != null)
											loadLocation(location);
											else
											onLocationLookupFailed();
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Beyond logging, this does nothing when no load-failure listener is registered in
	 * CallbackRegistry.
	 */
	private void onLocationLookupFailed()
	{
		Logger.debug(TAG,"handleLoadLocationFailed at service handle");
		CallbackRegistry.LoadFailureListener listener = CallbackRegistry.getInstance()
						.getLoadFailureListener();
		if (listener != null)
		{
			listener.onLocationFailed();
		}
	}

	/**
	 * Fixes from the location listeners arrive with a null name, so they pass through
	 * ReverseGeocodeTask first. Named places, such as saved or IP results, go straight to
	 * displayWeatherInfo.
	 */
	private void loadLocation(final ItemWeatherLocation location)
	{
		// get the city name for given coordinates
		if (location.getName() == null)
		{
				new ReverseGeocodeTask(service).setListener(geocoded -> {
										location.setName(geocoded.getName());
										displayWeatherInfo(location);
										
					}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						location.getLatitude(), location.getLongitude());
		}
		else
		{
			displayWeatherInfo(location);
		}
	}

	/* WEATHER METHODS TO RETRIEVE FROM SERVER & DISPLAY ON UI */

	public void loadWeatherData(ItemWeatherLocation location, int tabIndex) {
		
		Logger.debug("loadWeatherData for tabIndex: " + tabIndex);
		// Only tab 0 feeds the notification city.
		if (tabIndex == 0)
			notificationData.setCity(location.getName());
		long currentTime = System.currentTimeMillis();
		// The timestamp is stored per tab under "EXTRA_LAST_UPDATED_<tab>" and defaults to 0. A
		// tab never updated therefore has a stepTime equal to the current epoch millis and counts
		// as stale. A fresh network fetch needs both staleness and connectivity; in every other
		// case, including stale data while offline, ForecastTask is told to use its cache.
		long lastUpdated = PrefsManager.getInstance().getLong("EXTRA_LAST_UPDATED_" + tabIndex, 0L);
		long stepTime = currentTime - lastUpdated;
		Logger.debug(TAG,"steptime=" + stepTime);
		if (stepTime > Constants.SYNC_INTERVAL_MS && WeatherUtils.isNetworkConnected(service))
			fetchWeather(false, location, tabIndex);
		else
			fetchWeather(true, location, tabIndex);
	}

	// Fetch weather - false: from network , true: from cache
	public void fetchWeather(boolean useCache, ItemWeatherLocation location, int tabIndex) {
		// initialize ForecastTask to fetch data
		new ForecastTask(service, location, useCache, tabIndex).setListener(this)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	// Display data information on notification / UI
	private void displayWeatherInfo(ItemWeatherLocation location)
	{
		// The name must have at least two characters. A missing or one-character geocoded name
		// drops the location without any callback.
		if(location!=null&&location.getName()!=null&&location.getName().length()>1){
		// cache location
			if (!location.selected) {
				Logger.debug("displayWeatherInfo: " + location);
				// Only places not marked selected are saved. The item reloaded from storage in
				// loadWeatherInfo is therefore not written back, while listener fixes and IP
				// results are.
				WeatherUtils.saveLocation(location);
			}
	
			// UI app active
			WeatherService.LocationCallback callbackActivity = ServiceRegistry.getInstance()
													.getCallback(WeatherPagerFragment.class.getSimpleName());
			// Callbacks are looked up by simple class name in ServiceRegistry, and null means that
			// screen has not registered.
			WeatherService.LocationCallback callbackLockActivity = ServiceRegistry.getInstance()
											.getCallback(WLockScreenActivity1.class.getSimpleName());
			
			// The lock screen receives every accepted place, whether or not the main UI is
			// registered.
			if (callbackLockActivity != null) {
				Logger.debug("callback to application lockscreen displayWeatherInfo: " + location);
				callbackLockActivity.onLocationChanged(location);
			}
			
			boolean appIsKilled = PrefsManager.getInstance().getBoolean("EXTRA_APP_KILLED",false);
			
			// When the pager fragment is registered, it receives the place and this handler starts
			// no fetch. Only when it is absent and EXTRA_APP_KILLED is true does the handler load
			// tab 0 itself to feed the notification and widget. With neither, the place goes no
			// further.
			if (callbackActivity != null) {
				Logger.debug("callback to application displayWeatherInfo: " + location);
				callbackActivity.onLocationChanged(location);
			} else if (appIsKilled) {
				// UI app killed , update notification bar
				Logger.debug(TAG,"noti date=" + notificationData.getLocalTime());
				loadWeatherData(location, 0);
			}
		}
	}

	/**
	 * The key is "WeatherFragment_" plus the tab, for example "WeatherFragment_1". The cast
	 * expects whatever registered under that key to implement WeatherServiceListener.
	 */
	private WeatherService.WeatherServiceListener getTabListener(int tabIndex) {
		return (WeatherService.WeatherServiceListener) ServiceRegistry
						.getInstance()
						.getCallback(WeatherFragment.class.getSimpleName() + "_"
										+ tabIndex);
	}

	/**
	 * This uses the same registry key as the LocationCallback lookup in displayWeatherInfo, so the
	 * lock screen object is used through both interfaces.
	 */
	private WeatherService.WeatherServiceListener getLockScreenListener() {
		return (WeatherService.WeatherServiceListener) ServiceRegistry.getInstance().getCallback(
						WLockScreenActivity1.class.getSimpleName());
	}

	/**
	 * Each ForecastListener callback forwards first to the tab's fragment listener and then to the
	 * lock screen listener, each only if registered. The lock screen gets data for every tab, with
	 * tabIndex passed along.
	 */
	@Override
	public void onDailyForecast(List<HashMap<String, String>> response, int tabIndex) {
		
		WeatherService.WeatherServiceListener listener = getTabListener(tabIndex);
		
		if (listener != null)
			listener.showDailyForecast(response, tabIndex);
		
		WeatherService.WeatherServiceListener listenerLock = getLockScreenListener();
		
		if (listenerLock != null)
			listenerLock.showDailyForecast(response, tabIndex);
	}
	
	@Override
	public void onHourlyForecast(List<HashMap<String, String>> response, int tabIndex) {
		
		WeatherService.WeatherServiceListener listener = getTabListener(tabIndex);
		
		if (listener != null)
			listener.showHourlyForecast(response, tabIndex);
		
		WeatherService.WeatherServiceListener listenerLock = getLockScreenListener();
		
		if (listenerLock != null)
			listenerLock.showHourlyForecast(response, tabIndex);
	}
	
	/**
	 * Walks the hourly entries in order and keeps the index of the last storm hour in preferences.
	 * For example, with storms at indexes 3 and 4: at 3, hour1 is -1 < 3, so an alert line is
	 * logged and 3 is stored. At 4, hour1 is 4 and not < 4, so a run of storm hours logs one alert
	 * at its start. If index 5 is clear, a cancel line is logged at 4. All output is logging.
	 */
	private void checkThunderstorms(List<HashMap<String, String>> response) {
		
		// check thunderstorms
		if(response!=null&&response.size()>0){
		
			// Reset to -2 so that even a storm at index 0 passes the hour1 < hour2 test, since -1
			// < 0.
			PrefsManager.getInstance().putInt("EXTRA_LAST_THUNDERSTORMS_HOUR", -2);

			for (int i = 0; i < response.size(); i++) {
								
				HashMap<String, String> hourlyForecast = response.get(i);
				String plainCondition = hourlyForecast.get("fctcode");
				boolean thunderstorm = WeatherUtils2.isThunderstorm(plainCondition);
				
				// Built from the hour and min fields; for example, "14" and "00" give "14:00". The
				// 24-hour or 12-hour display form is used only in the log.
				String timeString = hourlyForecast.get("hour") + ":" + hourlyForecast.get("min");
				String displayTime = WeatherUtils.Settings.use24HourFormat ? timeString
						: WeatherUtils.to12Hour(timeString);
				
				String condition = hourlyForecast.get("condition");
				String conditionText = WeatherUtils2.getConditionText(plainCondition);
	
				Logger.debug(TAG,"Hour " + i + ": timeStr=" + displayTime
								+ "_condition=" + condition + "_fctStr="
								+ conditionText + "_thunderstorm=" + thunderstorm);
	
				if (thunderstorm) {
					int hour1 = PrefsManager.getInstance().getInt("EXTRA_LAST_THUNDERSTORMS_HOUR", -2) + 1;
					int hour2 = i;
					Logger.debug(TAG,"hour1=" + hour1 + "_hour2=" + hour2);
					if (hour1 < hour2) {
						String preTime = WeatherUtils.formatTime(timeString);
						Logger.debug(TAG,"alert at " + hour2 + "_preTime=" + preTime);
					}
	
					// next hour is not a thunderstorm
					if ((i + 1) < response.size()) {
						String nextCondition = response.get(i + 1).get("fctcode");
						boolean isNextThunderStorm = WeatherUtils2.isThunderstorm(nextCondition);
						if (!isNextThunderStorm) {
							Logger.debug(TAG,"cancel alarm at " + timeString);
						}
					}
	
					PrefsManager.getInstance().putInt("EXTRA_LAST_THUNDERSTORMS_HOUR", i);
				}
			}
		}
	}

	@Override
	public void onCurrentConditions(HashMap<String, String> conditions,
					int tabIndex) {
		WeatherService.WeatherServiceListener listener = getTabListener(tabIndex);
		if (listener != null)
			listener.showCurrentConditions(conditions, tabIndex);
		// Only tab 0 feeds the notification summary and the widget, because both show the main
		// place.
		if (tabIndex == 0) {
			// update today current summary
			updateCurrentSummary(conditions);
			// update today data to widget
			updateCurrentWidget(conditions);
		}

		WeatherService.WeatherServiceListener listenerLock = getLockScreenListener();
		if (listenerLock != null) {
			listenerLock.showCurrentConditions(conditions, tabIndex);
		}
	}

	/**
	 * Picks temp_c or temp_f by the Celsius setting and appends a degree sign, so "21" becomes
	 * "21°". A missing field yields "null°", because string concatenation turns null into text.
	 */
	private void updateCurrentSummary(HashMap<String, String> current) {
		// update current
		notificationData.setCondition(current.get("weather"));
		notificationData.setIconUrl(current.get("icon_url"));

		String currentTemp = WeatherUtils.Settings.useCelsius ? current
						.get("temp_c") : current.get("temp_f");
		currentTemp += "\u00b0";
		notificationData.setTemperature(currentTemp);
	}

	private void updateCurrentWidget(HashMap<String, String> todayData) {
		// update today data to widget
		String tempCelsius = "" + todayData.get("temp_c");
		String tempFahrenheit = "" + todayData.get("temp_f");
		widgetData
						.setTemperature(WeatherUtils.Settings.useCelsius ? tempCelsius
										: tempFahrenheit);
		// wind
		String windSpeedPlusUnit = WeatherUtils.Settings.useKilometers ? todayData
						.get("wind_kph") + " kph"
						: todayData.get("wind_mph") + " mph";
		// Produces text such as "NW | 12 kph", with the unit chosen by the kilometres setting.
		String windText = todayData.get("wind_dir") + " | " + windSpeedPlusUnit;
		widgetData.setWind(windText);
		widgetData.setCondition(todayData.get("weather"));
		widgetData.setIconUrl(todayData.get("icon_url"));
	}

	@Override
	public void onSunTimes(HashMap<String, String> sunTimes, int tabIndex) {

		WeatherService.WeatherServiceListener listener = getTabListener(tabIndex);

		if (listener != null)
			listener.showSunTimes(sunTimes, tabIndex);

		WeatherService.WeatherServiceListener listenerLock = getLockScreenListener();
		if (listenerLock != null)
			listenerLock.showSunTimes(sunTimes, tabIndex);
	}

	@Override
	public void onTodayForecast(HashMap<String, String> forecastInfo,
					int tabIndex) {
		WeatherService.WeatherServiceListener listener = getTabListener(tabIndex);
		if (listener != null)
			listener.showTodayForecast(forecastInfo, tabIndex);
		// Both helpers derive local time from tz_long, so the notification and the widget show the
		// forecast place's clock, not the device's.
		if (tabIndex == 0) {
			// update notification time region UI app
			updateTimezone(forecastInfo);
			
			// update widget
			updateDailyRange(forecastInfo);
		}
		WeatherService.WeatherServiceListener listenerLock = getLockScreenListener();
		if (listenerLock != null) {
			listenerLock.showTodayForecast(forecastInfo, tabIndex);
		}
	}

	private void updateTimezone(HashMap<String, String> forecastInfo) {
		// TimeZone
		String[] dateAndTime = WeatherUtils2.getDateAndTimeInZone(forecastInfo.get("tz_long"));
		String timeOnly = dateAndTime[1];
		timeOnly = WeatherUtils.Settings.use24HourFormat ? timeOnly : WeatherUtils.to12Hour(timeOnly);
		
		// append to notification
		notificationData.setLocalTime(timeOnly);
	}
	
	/**
	 * High and low come from the Celsius or Fahrenheit fields and get a degree sign. Date and time
	 * are stored separately, with the time converted to 12-hour form only when use24HourFormat is
	 * off.
	 */
	private void updateDailyRange(HashMap<String, String> forecastInfo) {
		// update low & high temp region
		String highTemp = WeatherUtils.Settings.useCelsius ? forecastInfo.get("high_celsius")
				: forecastInfo.get("high_fahrenheit");
			widgetData.setHighTemp(highTemp + "\u00b0");
			
			// Update today low temperature
			String lowTemp = WeatherUtils.Settings.useCelsius ? forecastInfo.get("low_celsius")
							: forecastInfo.get("low_fahrenheit");
			widgetData.setLowTemp(lowTemp + "\u00b0");
	
			// Update today date & time
			String[] dateAndTime = WeatherUtils2.getDateAndTimeInZone(forecastInfo
							.get("tz_long"));
			String time = dateAndTime[1];
			time = WeatherUtils.Settings.use24HourFormat ? time : WeatherUtils.to12Hour(time);
			widgetData.setTime(time);
			widgetData.setDate(dateAndTime[0]);
	}

	/**
	 * This is where tab 0's collected data is published. The place is saved into widgetData, the
	 * widgets are redrawn, and the notification is shown or removed per EXTRA_OPTION_NOTIFICATION,
	 * which defaults to on.
	 */
	@Override
	public void onLocationUpdated(ItemWeatherLocation location, int tabIndex) {
		WeatherService.WeatherServiceListener listener = getTabListener(tabIndex);
		Logger.debug(TAG,"listener app=" + listener + ", tabIndex: " + tabIndex);
		if (listener != null) {
			listener.onWeatherLoaded(tabIndex);
		}
		
		boolean enableNotification = PrefsManager.getInstance().getBoolean("EXTRA_OPTION_NOTIFICATION", true);
		Logger.debug(TAG,"enableNotification=" + enableNotification);
		if (tabIndex == 0) {//main tab
			Logger.debug(TAG,"update notification=" + enableNotification);
			// Saving comes before updateWidgets, so the widget data with the new name and
			// coordinates is persisted before the views are rebuilt.
			saveLocationToWidget(location);
			updateWidgets();
			if (enableNotification) {
				updateNotification();
			} else {
				hideNotification();
			}
		}
		
		// update lock screen
		WeatherService.WeatherServiceListener listenerLock = getLockScreenListener();
		Logger.debug(TAG,"listenerLock=" + listenerLock);
		if (listenerLock != null) {
			listenerLock.onWeatherLoaded(tabIndex);
		}
	}

	private void saveLocationToWidget(ItemWeatherLocation location) {
		widgetData.setName(location.getName());
		widgetData.setLatitude(location.getLatitude());
		widgetData.setLongitude(location.getLongitude());
		WeatherUtils.saveWidget(widgetData);
	}

	private void updateNotification() {
		if (notificationData != null && notifier != null) {
			notifier.startWeatherForeground(notificationData);
		}
	}

	public void hideNotification() {
		if (notifier != null)
			notifier.stopForegroundNotification();
	}

	/**
	 * startLocationUpdates dereferences locationManager, so initLocationManager has to run first.
	 */
	public void start() {
		initLocationManager();
		startLocationUpdates();
		createNotifier();
	}
	
	private void createNotifier() {
		notifier = new WeatherNotification(service, MainActivity.class)
						.setListener(this);
	}
			
	/*** LOCATION METHODS ****/
	
	private class ProviderLocationListener implements LocationListener {
		
		/**
		 * Starts as an empty Location for the provider and is overwritten in place by each fix.
		 */
		private Location lastLocation;
		
		public ProviderLocationListener(String provider){
			Logger.debug(TAG,"LocationListener " + provider);
			lastLocation = new Location(provider);
		}
		
		public Location getLastLocation() {
			return lastLocation;
		}
		
		/**
		 * The first fix from either provider removes both listeners, so one place is handled per
		 * request until refresh registers them again. The fix becomes an unnamed
		 * ItemWeatherLocation, which sends it through reverse geocoding.
		 */
		@Override
		public void onLocationChanged(Location location) {
			stopLocationUpdates();
			if(location!=null){
				 lastLocation.set(location);
				 Logger.debug(TAG,"onLocationChanged: " + String.format("%f,%f", location.getLatitude(), location.getLongitude()));
				 loadLocation(new ItemWeatherLocation(null, location.getLatitude(), location.getLongitude()));
			}
		}

		 @Override
		public void onProviderDisabled(String provider) {
			 Logger.debug(TAG,"onProviderDisabled: " + provider);
		}

		 @Override
		public void onProviderEnabled(String provider) {
			 Logger.debug(TAG,"onProviderEnabled: " + provider);
		}

		 @Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			 Logger.debug(TAG,"onStatusChanged: " + provider);
		}
	} 

	/**
	 * Requests the network provider first, then GPS. Each request is wrapped separately, so a
	 * missing permission or absent provider on one still lets the other register. This overload
	 * delivers callbacks on the calling thread's Looper, so the caller must have one.
	 */
	public void startLocationUpdates() {
		Logger.info(TAG,"requestLocationUpdates");		
		
		try {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 
					LOCATION_UPDATE_INTERVAL_MS, 
					MIN_DISTANCE_METERS, 
					listeners[1]);
		} catch (SecurityException ex) {
			Logger.debug(TAG,"fail to request location update, ignore, " + ex);
		} catch (IllegalArgumentException ex) {
			Logger.debug(TAG,"network provider does not exist, " + ex.getMessage());
		}
		
		try {
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 
					LOCATION_UPDATE_INTERVAL_MS, 
					MIN_DISTANCE_METERS, 
					listeners[0]);
		} catch (SecurityException ex) {
			Logger.debug(TAG,"fail to request location update, ignore " + ex.getMessage());
		} catch (IllegalArgumentException ex) {
			Logger.debug(TAG,"gps provider does not exist " + ex.getMessage());
		}
	}
	
	/**
	 * Treats the provider's cached fix as a fresh update and stores it in the GPS listener's
	 * lastLocation whatever the type. It does nothing when no fix is cached.
	 */
	private void useLastKnownLocation(String type){
		Location location = locationManager.getLastKnownLocation(type);
		Log.d(TAG, "2location=" + location);
		if(location != null){
			stopLocationUpdates();
			
		    ProviderLocationListener gpsListener = listeners[0];
			gpsListener.getLastLocation().set(location);
  		 	Logger.debug(TAG,"onLocationChanged: " + String.format("%f,%f", location.getLatitude(), location.getLongitude()));
			loadLocation(new ItemWeatherLocation(null, location.getLatitude(), location.getLongitude()));
		}
	}
	
	@SuppressWarnings("unused")
	private String getBestProviderName(){
		Criteria criteria = new Criteria();
		
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(false);
		criteria.setCostAllowed(true);
		
		return locationManager.getBestProvider(criteria, true);
	}

	/**
	 * A removal error is logged per listener so the other listener is still removed. Does nothing
	 * before initLocationManager has run.
	 */
	private void stopLocationUpdates(){
		if (locationManager != null) {
			for (int i = 0; i < listeners.length; i++) {
				try {
					locationManager.removeUpdates(listeners[i]);
					Logger.debug(TAG,"removeUpdates");
				} catch (Exception ex) {
					Logger.debug(TAG,"fail to remove location listners, ignore " + ex);
				}
			}
		}
	}
	
	public void stopLocating() {
		stopLocationUpdates();
	}
	
	private void initLocationManager() {
		Logger.info(TAG,"initializeLocationManager");
		
		// Fetched once; later calls keep the existing manager.
		if (locationManager == null) {
			locationManager = (LocationManager) service.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		}
	}
	
	private void updateWidgets() {
		// Builds one RemoteViews and applies it to every instance of WeatherAppWidgetProvider
		// through its ComponentName.
		RemoteViews remoteViews = WeatherAppWidgetProvider.buildViews(service.getApplicationContext());

		ComponentName thisWidget = new ComponentName(service.getApplicationContext(), WeatherAppWidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(service.getApplicationContext());
		manager.updateAppWidget(thisWidget, remoteViews);
	}

	@Override
	public void onReloadRequested() {
		// A reload request from the notification runs the full refresh, re-requesting location
		// updates and reloading tab 0.
		refresh();
	}

	@Override
	public void onNotificationUpdated(Notification notification) {
		// On each notification update the notifier re-enters the foreground state. The
		// Notification argument is passed along to nothing here.
		if (notifier != null)
			notifier.restoreForeground();
	}	
}
