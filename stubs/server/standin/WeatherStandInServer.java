/*
 * Stand-in for the weather, place-search, IP-location and reverse-geocoding web services the app
 * calls (none can be reached here): computes every answer from the request.
 *
 * One JDK-only HTTP server (com.sun.net.httpserver, Java 17). The app reaches it as an HTTP proxy,
 * so request lines carry absolute URIs ("GET http://api.wunderground.com/api/KEY/... HTTP/1.1");
 * routing looks only at the URI's path and query, so plain paths (direct requests) work too.
 * The app's https urls reach it as an HTTPS proxy on the next port (port + 1): that port answers
 * CONNECT and tunnels to an HttpsServer with the same routes, whose self-signed certificate
 * (made once by the JDK's keytool, for the hosts in TLS_HOSTS) is in KEY_STORE for clients to trust.
 *
 *   /api/{key}/conditions/forecast10day/hourly/astronomy/lang:{lang}/q/{lat},{lon}.json  full weather
 *   /api/{key}/forecast10day/lang:{lang}/q/{lat},{lon}.json                              10 days only
 *   /aq?query={text}                                   place search over the built-in city table
 *   /json                                              IP location (the city where this machine is,
 *                                                      else one picked from the client address)
 *   /maps/api/geocode/json?latlng={lat},{lon}          nearest table place
 *
 * Weather values come from deterministic formulas of latitude, longitude, local date and hour
 * (climate by latitude, season, daily cycle, hash-based smooth "weather" noise), so the same
 * place and time always give the same answer. Every value is sent as a JSON string.
 * Run: java stubs/server/standin/WeatherStandInServer.java [port [lat,lon]]   (default 8089; lat,lon: where
 * this machine is, which the IP lookup answers with the nearest city)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeatherStandInServer {

    // ---------------------------------------------------------------- places

    private record Place(String city, String country, double lat, double lon, String zone) {
        String name() { return city + ", " + country; }
    }

    /**
     * Every place answer comes from these 27 cities: search, IP lookup, reverse geocoding and the
     * time zone used for weather. The real services cover any place, but here a point far from all
     * of them still gets the nearest table city and its zone.
     */
    private static final List<Place> PLACES = List.of(
            new Place("Hanoi", "Vietnam", 21.0285, 105.8542, "Asia/Ho_Chi_Minh"),
            new Place("Paris", "France", 48.8566, 2.3522, "Europe/Paris"),
            new Place("London", "United Kingdom", 51.5074, -0.1278, "Europe/London"),
            new Place("New York", "United States", 40.7128, -74.0060, "America/New_York"),
            new Place("Sydney", "Australia", -33.8688, 151.2093, "Australia/Sydney"),
            new Place("Tokyo", "Japan", 35.6762, 139.6503, "Asia/Tokyo"),
            new Place("Moscow", "Russia", 55.7558, 37.6173, "Europe/Moscow"),
            new Place("Cairo", "Egypt", 30.0444, 31.2357, "Africa/Cairo"),
            new Place("Reykjavik", "Iceland", 64.1466, -21.9426, "Atlantic/Reykjavik"),
            new Place("Singapore", "Singapore", 1.3521, 103.8198, "Asia/Singapore"),
            new Place("São Paulo", "Brazil", -23.5505, -46.6333, "America/Sao_Paulo"),
            new Place("Cape Town", "South Africa", -33.9249, 18.4241, "Africa/Johannesburg"),
            new Place("Anchorage", "United States", 61.2181, -149.9003, "America/Anchorage"),
            new Place("Dubai", "United Arab Emirates", 25.2048, 55.2708, "Asia/Dubai"),
            new Place("Mumbai", "India", 19.0760, 72.8777, "Asia/Kolkata"),
            new Place("Mexico City", "Mexico", 19.4326, -99.1332, "America/Mexico_City"),
            new Place("Toronto", "Canada", 43.6532, -79.3832, "America/Toronto"),
            new Place("Berlin", "Germany", 52.5200, 13.4050, "Europe/Berlin"),
            new Place("Rome", "Italy", 41.9028, 12.4964, "Europe/Rome"),
            new Place("Madrid", "Spain", 40.4168, -3.7038, "Europe/Madrid"),
            new Place("Beijing", "China", 39.9042, 116.4074, "Asia/Shanghai"),
            new Place("Buenos Aires", "Argentina", -34.6037, -58.3816, "America/Argentina/Buenos_Aires"),
            new Place("Nairobi", "Kenya", -1.2921, 36.8219, "Africa/Nairobi"),
            new Place("Honolulu", "United States", 21.3069, -157.8583, "Pacific/Honolulu"),
            new Place("Oslo", "Norway", 59.9139, 10.7522, "Europe/Oslo"),
            new Place("Longyearbyen", "Norway", 78.2232, 15.6267, "Arctic/Longyearbyen"),
            new Place("McMurdo Station", "Antarctica", -77.8419, 166.6863, "Antarctica/McMurdo"));

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static Place nearest(double lat, double lon) {
        Place best = PLACES.get(0);
        for (Place p : PLACES) {
            if (distanceKm(lat, lon, p.lat, p.lon) < distanceKm(lat, lon, best.lat, best.lon)) best = p;
        }
        return best;
    }

    // ---------------------------------------------------------------- conditions

    /** The 14 of the app's 17 icon names used here (day icons; nt_ prefix at night); code = fctcode. */
    private enum Cond {
        CLEAR("clear", "Clear", 1), PARTLY("partlycloudy", "Partly Cloudy", 2),
        MOSTLY("mostlycloudy", "Mostly Cloudy", 3), CLOUDY("cloudy", "Cloudy", 4),
        HAZY("hazy", "Hazy", 5), FOG("fog", "Foggy", 6),
        CHANCE_RAIN("chancerain", "Chance of Rain", 12), RAIN("rain", "Rain", 13),
        CHANCE_TSTORMS("chancetstorms", "Chance of a Thunderstorm", 14), TSTORMS("tstorms", "Thunderstorm", 15),
        CHANCE_SNOW("chancesnow", "Chance of Snow", 20), SNOW("snow", "Snow", 21),
        // spelled exactly as WeatherUtils2.getConditionText spells code 22
        CHANCE_SLEET("chancesleet", "Chace of Ice Pellets", 22), SLEET("sleet", "Ice Pellets", 23);

        final String icon, text;
        final int code;
        Cond(String icon, String text, int code) { this.icon = icon; this.text = text; this.code = code; }

        String iconUrl(boolean night) { return "http://icons.wxug.com/i/c/k/" + (night ? "nt_" : "") + icon + ".gif"; }
    }

    private static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    private static String compass(int degrees) { return COMPASS[(int) Math.round(degrees / 22.5) % 16]; }

    // ---------------------------------------------------------------- deterministic noise

    /** SplitMix64 finaliser of the mixed inputs, mapped to [-1, 1]. */
    private static double hash(long... parts) {
        long z = 0x9E3779B97F4A7C15L;
        for (long p : parts) {
            z = (z ^ p) * 0xBF58476D1CE4E5B9L;
            z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
            z ^= z >>> 31;
        }
        return ((z >>> 11) * 0x1.0p-53) * 2 - 1;
    }

    /** Smooth noise in [-1, 1] along x: hash values at whole x, cosine-blended in between. */
    private static double smooth(long seed, int channel, double x) {
        long i = (long) Math.floor(x);
        double w = (1 - Math.cos(Math.PI * (x - i))) / 2;
        double a = hash(seed, channel, i), b = hash(seed, channel, i + 1);
        return a + (b - a) * w;
    }

    private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }

    // ---------------------------------------------------------------- weather model

    /** Sunrise and sunset, minutes after local midnight; polar day 0..1439, polar night both at noon. */
    private record Sun(int rise, int set) {
        boolean isNight(int minuteOfDay) { return minuteOfDay < rise || minuteOfDay >= set; }
        double dayHours() { return (set - rise) / 60.0; }
    }

    private static Sun sun(double lat, double lon, LocalDate date, ZoneId zone) {
        double decl = Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (date.getDayOfYear() + 10) / 365.0));
        double phi = Math.toRadians(lat);
        double cosH = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(decl))
                / (Math.cos(phi) * Math.cos(decl));
        int offsetMin = zone.getRules().getOffset(ZonedDateTime.of(date, LocalTime.NOON, zone).toInstant())
                .getTotalSeconds() / 60;
        int noon = (int) clamp(Math.round(720 - lon * 4 + offsetMin), 0, 1439);
        if (cosH <= -1) return new Sun(0, 1439);          // polar day
        if (cosH >= 1) return new Sun(noon, noon);        // polar night
        int half = (int) Math.round(Math.toDegrees(Math.acos(cosH)) * 4);
        return new Sun((int) clamp(noon - half, 0, 1439), (int) clamp(noon + half, 0, 1439));
    }

    /** Everything known about one point in time at one place, all metric. */
    private record Wx(ZonedDateTime time, double tempC, double dewC, int humidity, double windKph,
                      int windDeg, int pressureMb, int sky, int pop, double qpfMm, Cond cond, boolean night) {
        double windchillC() {
            if (tempC > 10 || windKph < 4.8) return tempC;
            double v = Math.pow(windKph, 0.16);
            return 13.12 + 0.6215 * tempC - 11.37 * v + 0.3965 * tempC * v;
        }
        double visibilityKm() {
            switch (cond) {
                case FOG: return 0.4;
                case SNOW: return 1.5;
                case SLEET: case TSTORMS: return 3;
                case HAZY: return 4;
                case RAIN: return 5;
                case CHANCE_RAIN: case CHANCE_SNOW: case CHANCE_SLEET: case CHANCE_TSTORMS: return 10;
                default: return Math.round(16.1 - 6 * clamp((humidity - 60) / 40.0, 0, 1));
            }
        }
    }

    private static final int T_ANOMALY = 1, CLOUD = 2, CLOUD_FAST = 3, RAIN_CH = 4, THUNDER = 5,
            WIND = 6, WIND_DIR = 7, PRESSURE = 8, MOIST = 9, HAZE = 10;

    /**
     * Nothing here is measured or forecast, unlike the real weather service. Every value is
     * computed from the position and the time. The noise is seeded by the 0.1-degree cell, so two
     * points in one cell share the same random part and differ only through the latitude and
     * longitude terms.
     */
    private static Wx weatherAt(double lat, double lon, ZonedDateTime t) {
        long seed = Math.round(lat * 10) * 100_003L + Math.round(lon * 10);   // same 0.1-degree cell, same weather
        double days = t.toEpochSecond() / 86400.0;
        double absLat = Math.abs(lat);
        double s2 = Math.pow(Math.sin(Math.toRadians(absLat)), 2);
        Sun sun = sun(lat, lon, t.toLocalDate(), t.getZone());

        // climate: warm at the equator, cold at the poles; seasons flipped south of the equator
        double base = 27 - 30 * s2 - 0.5 * Math.max(0, absLat - 66);
        double season = (1.5 + 12 * Math.sin(Math.toRadians(absLat)))
                * Math.cos(2 * Math.PI * (t.getDayOfYear() - 200) / 365.25) * (lat < 0 ? -1 : 1);
        double wetBias = (absLat >= 22 && absLat <= 32) ? -0.15 : (absLat < 10 ? 0.1 : 0);   // desert belt, wet tropics

        // sky and rain, slow smooth noise
        double cloud = clamp(0.45 + 0.5 * smooth(seed, CLOUD, days) + 0.15 * smooth(seed, CLOUD_FAST, days * 4) + wetBias, 0, 1);
        int pop = (int) clamp(Math.round((cloud - 0.55) / 0.45 * 100 + 20 * smooth(seed, RAIN_CH, days * 2)), 0, 100) / 5 * 5;

        // daily cycle by solar time: coolest at 05:00, warmest at 15:00
        double solarHour = ((t.toEpochSecond() % 86400 + 86400) % 86400 / 3600.0 + lon / 15 + 48) % 24;
        double cycle = (solarHour >= 5 && solarHour <= 15) ? -Math.cos(Math.PI * (solarHour - 5) / 10)
                : Math.cos(Math.PI * (((solarHour - 15) + 24) % 24) / 14);
        double cycleAmp = 5 * (1 - 0.5 * cloud) * (0.3 + 0.7 * Math.sin(Math.PI * clamp(sun.dayHours(), 0, 24) / 24));
        double dayMean = base + season + 3 * smooth(seed, T_ANOMALY, days) - 1.5 * pop / 100.0;
        double temp = dayMean + cycleAmp * cycle;

        // moisture: dew point below the day's mean temperature, never above the temperature
        double moist = clamp(0.3 * cloud + 0.3 * pop / 100.0 + 0.4 * (0.5 + 0.5 * smooth(seed, MOIST, days)) + wetBias, 0, 1);
        double dew = Math.min(temp, dayMean - (1 + 9 * (1 - moist)));
        int rh = (int) clamp(Math.round(100 * Math.exp(17.625 * dew / (243.04 + dew) - 17.625 * temp / (243.04 + temp))), 1, 100);

        double wind = clamp(4 + 22 * (0.5 + 0.5 * smooth(seed, WIND, days * 1.5)) + 8 * pop / 100.0 + 6 * s2, 0, 90);
        int windDeg = (int) Math.floorMod(Math.round(180 + 180 * smooth(seed, WIND_DIR, days * 1.5)), 360L);
        int mb = (int) Math.round(1013 + 12 * smooth(seed, PRESSURE, days * 0.7) - 10 * pop / 100.0);

        Cond cond;
        if (pop >= 30) {
            boolean sure = pop >= 60;
            if (temp < 0) cond = sure ? Cond.SNOW : Cond.CHANCE_SNOW;
            else if (temp < 1) cond = sure ? Cond.SLEET : Cond.CHANCE_SLEET;
            else if (temp > 18 && smooth(seed, THUNDER, days * 3) > 0.1) cond = sure ? Cond.TSTORMS : Cond.CHANCE_TSTORMS;
            else cond = sure ? Cond.RAIN : Cond.CHANCE_RAIN;
        } else if (rh >= 93 && wind < 15) {
            cond = Cond.FOG;
        } else if (rh < 45 && temp > 22 && cloud < 0.5 && smooth(seed, HAZE, days) > 0.2) {
            cond = Cond.HAZY;
        } else {
            cond = cloud < 0.15 ? Cond.CLEAR : cloud < 0.4 ? Cond.PARTLY : cloud < 0.65 ? Cond.MOSTLY : Cond.CLOUDY;
        }
        double coldAir = clamp((temp + 30) / 30, 0.1, 1);   // cold air holds little water
        double qpf = coldAir * (pop >= 60 ? 0.3 + 2.0 * (pop - 60) / 40 : pop >= 30 ? 0.05 * (pop - 25) / 5 : 0);

        return new Wx(t, temp, dew, rh, wind, windDeg, mb, (int) Math.round(cloud * 100), pop, qpf, cond,
                sun.isNight(t.getHour() * 60 + t.getMinute()));
    }

    /** The 24 clock hours of one local day. */
    private static List<Wx> hoursOf(double lat, double lon, LocalDate date, ZoneId zone) {
        List<Wx> hours = new ArrayList<>();
        for (int h = 0; h < 24; h++) hours.add(weatherAt(lat, lon, ZonedDateTime.of(date, LocalTime.of(h, 0), zone)));
        return hours;
    }

    // ---------------------------------------------------------------- answers

    private static String f1(double v) { return String.format(Locale.ROOT, "%.1f", Math.round(v * 10) / 10.0 + 0.0); }
    private static String f2(double v) { return String.format(Locale.ROOT, "%.2f", Math.round(v * 100) / 100.0 + 0.0); }
    private static String i(double v) { return Long.toString(Math.round(v)); }
    private static double toF(double c) { return c * 9 / 5 + 32; }
    private static double toMph(double kph) { return kph / 1.609344; }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    private static Map<String, Object> forecastDay(double lat, double lon, LocalDate date, ZoneId zone, int period) {
        List<Wx> hours = hoursOf(lat, lon, date, zone);
        long high = Long.MIN_VALUE, low = Long.MAX_VALUE;
        double rh = 0, kph = 0, qpf = 0;
        Wx wettest = hours.get(13);
        for (Wx w : hours) {
            high = Math.max(high, Math.round(w.tempC));
            low = Math.min(low, Math.round(w.tempC));
            rh += w.humidity / 24.0;
            kph += w.windKph / 24.0;
            qpf += w.qpfMm;
            if (w.pop > wettest.pop) wettest = w;
        }
        Cond cond = wettest.pop >= 30 ? wettest.cond : hours.get(13).cond;   // else the early-afternoon sky
        ZonedDateTime evening = ZonedDateTime.of(date, LocalTime.of(19, 0), zone);
        return obj(
                "date", obj("epoch", Long.toString(evening.toEpochSecond()),
                        "day", Integer.toString(date.getDayOfMonth()),
                        "month", Integer.toString(date.getMonthValue()),
                        "year", Integer.toString(date.getYear()),
                        "weekday_short", date.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH),
                        "weekday", date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH),
                        "tz_long", zone.getId()),
                "period", Integer.toString(period),
                "high", obj("fahrenheit", i(toF(high)), "celsius", Long.toString(high)),
                "low", obj("fahrenheit", i(toF(low)), "celsius", Long.toString(low)),
                "conditions", cond.text,
                "icon", cond.icon,
                "icon_url", cond.iconUrl(false),
                "pop", Integer.toString(wettest.pop),
                "qpf_allday", obj("in", f2(qpf / 25.4), "mm", i(qpf)),
                "avewind", obj("mph", i(toMph(kph)), "kph", i(kph), "dir", compass(hours.get(12).windDeg),
                        "degrees", Integer.toString(hours.get(12).windDeg)),
                "avehumidity", i(rh));
    }

    private static List<Object> tenDays(double lat, double lon, ZonedDateTime now) {
        List<Object> days = new ArrayList<>();
        for (int d = 0; d < 10; d++) days.add(forecastDay(lat, lon, now.toLocalDate().plusDays(d), now.getZone(), d + 1));
        return days;
    }

    private static Map<String, Object> hourly(Wx w) {
        ZonedDateTime t = w.time;
        return obj(
                "FCTTIME", obj("hour", Integer.toString(t.getHour()),
                        "hour_padded", String.format("%02d", t.getHour()),
                        "min", "00",
                        "mday", Integer.toString(t.getDayOfMonth()),
                        "mon", Integer.toString(t.getMonthValue()),
                        "year", Integer.toString(t.getYear()),
                        "weekday_name_abbrev", t.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH),
                        "epoch", Long.toString(t.toEpochSecond())),
                "temp", obj("english", i(toF(w.tempC)), "metric", i(w.tempC)),
                "dewpoint", obj("english", i(toF(w.dewC)), "metric", i(w.dewC)),
                "condition", w.cond.text,
                "icon", w.cond.icon,
                "icon_url", w.cond.iconUrl(w.night),
                "fctcode", Integer.toString(w.cond.code),
                "sky", Integer.toString(w.sky),
                "wspd", obj("english", i(toMph(w.windKph)), "metric", i(w.windKph)),
                "wdir", obj("dir", compass(w.windDeg), "degrees", Integer.toString(w.windDeg)),
                "humidity", Integer.toString(w.humidity),
                "windchill", obj("english", i(toF(w.windchillC())), "metric", i(w.windchillC())),
                "qpf", obj("english", f2(w.qpfMm / 25.4), "metric", f1(w.qpfMm)),
                "pop", Integer.toString(w.pop),
                "mslp", obj("english", f2(w.pressureMb * 0.02953), "metric", Integer.toString(w.pressureMb)));
    }

    private static Map<String, Object> currentObservation(double lat, double lon, ZonedDateTime now) {
        Wx w = weatherAt(lat, lon, now);
        double precipToday = 0;
        for (Wx h : hoursOf(lat, lon, now.toLocalDate(), now.getZone())) {
            if (h.time.getHour() <= now.getHour()) precipToday += h.qpfMm;
        }
        return obj(
                "observation_epoch", Long.toString(now.toEpochSecond()),
                "local_tz_long", now.getZone().getId(),
                "weather", w.cond.text,
                "temp_c", f1(w.tempC), "temp_f", f1(toF(w.tempC)),
                "relative_humidity", w.humidity + "%",
                "wind_dir", compass(w.windDeg), "wind_degrees", Integer.toString(w.windDeg),
                "wind_mph", f1(toMph(w.windKph)), "wind_kph", f1(w.windKph),
                "pressure_mb", Integer.toString(w.pressureMb), "pressure_in", f2(w.pressureMb * 0.02953),
                "dewpoint_c", i(w.dewC), "dewpoint_f", i(toF(w.dewC)),
                "windchill_c", i(w.windchillC()), "windchill_f", i(toF(w.windchillC())),
                "visibility_km", f1(w.visibilityKm()), "visibility_mi", f1(w.visibilityKm() * 0.621371),
                "precip_today_metric", f1(precipToday), "precip_today_in", f2(precipToday / 25.4),
                "icon", w.cond.icon,
                "icon_url", w.cond.iconUrl(w.night));
    }

    private static Object fullWeather(double lat, double lon, ZonedDateTime now) {
        List<Object> hours = new ArrayList<>();
        ZonedDateTime first = now.truncatedTo(ChronoUnit.HOURS).plusHours(1);
        for (int h = 0; h < 24; h++) hours.add(hourly(weatherAt(lat, lon, first.plusHours(h))));
        Sun sun = sun(lat, lon, now.toLocalDate(), now.getZone());
        return obj(
                "response", obj("version", "0.1"),
                "current_observation", currentObservation(lat, lon, now),
                "forecast", obj("simpleforecast", obj("forecastday", tenDays(lat, lon, now))),
                "hourly_forecast", hours,
                "sun_phase", obj(
                        "sunrise", obj("hour", Integer.toString(sun.rise / 60), "minute", String.format("%02d", sun.rise % 60)),
                        "sunset", obj("hour", Integer.toString(sun.set / 60), "minute", String.format("%02d", sun.set % 60))));
    }

    /**
     * Only the table cities are searched, by accent-free prefix of the whole name or of any later
     * word. At most 10 are returned, always with type city, while the real autocomplete service
     * covers any place.
     */
    private static Object search(String query) {
        List<Object> results = new ArrayList<>();
        String q = fold(query == null ? "" : query.trim());
        if (!q.isEmpty()) {
            List<Place> starts = new ArrayList<>(), words = new ArrayList<>();
            for (Place p : PLACES) {
                String name = fold(p.name());
                if (name.startsWith(q)) starts.add(p);
                else if (startsAnyWord(name, q)) words.add(p);
            }
            starts.addAll(words);
            for (Place p : starts.subList(0, Math.min(10, starts.size()))) {
                results.add(obj("name", p.name(), "type", "city", "tz", p.zone,
                        "lat", Double.toString(p.lat), "lon", Double.toString(p.lon)));
            }
        }
        return obj("RESULTS", results);
    }

    private static boolean startsAnyWord(String name, String q) {
        for (int k = 1; k < name.length(); k++) {
            if (!Character.isLetterOrDigit(name.charAt(k - 1)) && name.startsWith(q, k)) return true;
        }
        return false;
    }

    /** Lower case without accents, so "sao" finds "São Paulo". */
    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /**
     * The real lookup locates the client's public address. Here the answer is the table city
     * nearest the configured position. Without one, it is a table city picked by the hash of the
     * client address, so one address always gets the same city.
     */
    private Object ipLocation(String clientAddress) {
        Place p = here != null ? nearest(here[0], here[1])
                : PLACES.get(Math.floorMod(clientAddress.hashCode(), PLACES.size()));
        return obj("status", "success", "country", p.country, "city", p.city,
                "lat", Double.toString(p.lat), "lon", Double.toString(p.lon),
                "timezone", p.zone, "query", clientAddress);
    }

    /**
     * The real geocoder answers with street-level addresses and needs an API key. Here only the
     * latlng parameter is read, and the single result is the nearest table city's name, however
     * far away it is.
     */
    private static Object reverseGeocode(String latlng) {
        double[] ll = parseLatLon(latlng);
        if (ll == null) return obj("results", List.of(), "status", "INVALID_REQUEST");
        Place p = nearest(ll[0], ll[1]);
        return obj("results", List.of(obj("formatted_address", p.name(), "types", List.of("locality", "political"))),
                "status", "OK");
    }

    // ---------------------------------------------------------------- parsing and JSON

    private static final Pattern NUMBER = Pattern.compile("[-+]?\\d+(\\.\\d+)?([eE][-+]?\\d+)?");
    private static final Pattern FULL = Pattern.compile(
            "/api/([^/]+)/conditions/forecast10day/hourly/astronomy/lang:([^/]*)/q/([^/]+)\\.json");
    private static final Pattern TEN_DAY = Pattern.compile("/api/([^/]+)/forecast10day/lang:([^/]*)/q/([^/]+)\\.json");

    /** "lat,lon" as Double.toString text; null when malformed or out of range. */
    private static double[] parseLatLon(String s) {
        if (s == null) return null;
        String[] parts = s.split(",", -1);
        if (parts.length != 2) return null;
        String a = parts[0].trim(), b = parts[1].trim();
        if (!NUMBER.matcher(a).matches() || !NUMBER.matcher(b).matches()) return null;
        double lat = Double.parseDouble(a), lon = Double.parseDouble(b);
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) return null;
        return new double[] {lat, lon};
    }

    private static String param(String rawQuery, String name) {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (!key.equals(name)) continue;
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                return URLDecoder.decode(value, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return value;
            }
        }
        return null;
    }

    private static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, v);
        return sb.toString();
    }

    private static void writeJson(StringBuilder sb, Object v) {
        if (v instanceof Map<?, ?> m) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                writeJson(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List<?> list) {
            sb.append('[');
            for (int k = 0; k < list.size(); k++) {
                if (k > 0) sb.append(',');
                writeJson(sb, list.get(k));
            }
            sb.append(']');
        } else if (v == null || v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            sb.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    // ---------------------------------------------------------------- server

    /** The https side's key store (PKCS12, password STORE_PASSWORD); clients trust its certificate. */
    public static final Path KEY_STORE = Path.of(System.getProperty("java.io.tmpdir"), "weather-stand-in.p12");
    private static final String STORE_PASSWORD = "stand-in";
    /** The hosts of the app's https urls. */
    private static final String TLS_HOSTS = "dns:maps.googleapis.com,dns:api.wunderground.com";

    private final HttpServer server;
    private final HttpsServer httpsServer;
    private final ServerSocket tunnel;
    private final ExecutorService executor;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /** Where this machine is, for the IP lookup; null: a city picked from the client address. */
    private final double[] here;

    private WeatherStandInServer(HttpServer server, HttpsServer httpsServer, ServerSocket tunnel,
                                 ExecutorService executor, double[] here) {
        this.server = server;
        this.httpsServer = httpsServer;
        this.tunnel = tunnel;
        this.executor = executor;
        this.here = here;
    }

    /**
     * Starts a server on 127.0.0.1:port (0 = any free port) and its HTTPS proxy on port + 1 (any
     * free port when port is 0), and returns it running.
     */
    public static WeatherStandInServer start(int port) {
        return start(port, null);
    }

    /** As start(port), with "lat,lon" telling where this machine is (null: unknown). */
    public static WeatherStandInServer start(int port, String here) {
        double[] hereLatLon = parseLatLon(here);
        if (here != null && hereLatLon == null) throw new IllegalArgumentException("not lat,lon: " + here);
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "weather-stand-in");
                t.setDaemon(true);
                return t;
            });
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
            ServerSocket tunnel = new ServerSocket(port == 0 ? 0 : http.getAddress().getPort() + 1, 50,
                    InetAddress.getByName("127.0.0.1"));
            WeatherStandInServer s = new WeatherStandInServer(http, https, tunnel, pool, hereLatLon);
            for (HttpServer server : new HttpServer[]{http, https}) {
                server.createContext("/", s::handle);
                server.setExecutor(pool);
                server.start();
            }
            daemon(s::acceptTunnels);
            return s;
        } catch (IOException | GeneralSecurityException | InterruptedException e) {
            throw new IllegalStateException("cannot start weather stand-in on port " + port, e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    /** The HTTPS proxy's port. */
    public int tunnelPort() { return tunnel.getLocalPort(); }

    public void stop() {
        server.stop(0);
        httpsServer.stop(0);
        try {
            tunnel.close();
        } catch (IOException ignored) {
            // closing only
        }
        executor.shutdownNow();
    }

    /** The request URIs received so far, in order (absolute when the client used this as a proxy). */
    public List<String> requestLog() {
        synchronized (log) { return List.copyOf(log); }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            log.add(ex instanceof HttpsExchange ? "https://" + ex.getRequestHeaders().getFirst("Host") + uri : uri.toString());
            String method = ex.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                send(ex, 405, obj("error", "method not allowed", "method", method));
                return;
            }
            // Only the path picks a route, and the host of an absolute URI is ignored. Through
            // this proxy, a request to any host gets these answers, where a real proxy would
            // forward it to that host.
            String path = ex.getRequestURI().getPath();
            path = path == null || path.isEmpty() ? "/" : path;
            String query = ex.getRequestURI().getRawQuery();
            Matcher full = FULL.matcher(path), ten = TEN_DAY.matcher(path);
            if (full.matches() || ten.matches()) {
                // The key and language segments are matched but never read. Any key is therefore
                // accepted and all text comes back in English, while the real service checks the
                // key and translates condition names for the language given.
                double[] ll = parseLatLon(full.matches() ? full.group(3) : ten.group(3));
                if (ll == null) {
                    send(ex, 400, obj("error", "malformed coordinates", "path", path));
                    return;
                }
                ZonedDateTime now = Instant.now().atZone(ZoneId.of(nearest(ll[0], ll[1]).zone))
                        .truncatedTo(ChronoUnit.MINUTES);
                // Only the sections built by these methods are sent, each with just the fields
                // listed there, so answers carry far fewer fields than the real service returns.
                send(ex, 200, full.matches() ? fullWeather(ll[0], ll[1], now)
                        : obj("response", obj("version", "0.1"),
                              "forecast", obj("simpleforecast", obj("forecastday", tenDays(ll[0], ll[1], now)))));
            } else if (path.equals("/aq")) {
                send(ex, 200, search(param(query, "query")));
            } else if (path.equals("/json") || path.equals("/json/")) {
                send(ex, 200, ipLocation(ex.getRemoteAddress().getAddress().getHostAddress()));
            } else if (path.equals("/maps/api/geocode/json")) {
                send(ex, 200, reverseGeocode(param(query, "latlng")));
            } else {
                send(ex, 404, obj("error", "not found", "path", path));
            }
        } catch (RuntimeException e) {
            send(ex, 500, obj("error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = json(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(bytes.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The key store's context, making the key store first when it is missing. */
    private static SSLContext tlsContext() throws IOException, GeneralSecurityException, InterruptedException {
        if (!Files.exists(KEY_STORE)) {
            Path made = Files.createTempDirectory("stand-in").resolve("key.p12");
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-dname", "CN=weather stand-in",
                    "-ext", "SAN=" + TLS_HOSTS, "-validity", "3650", "-storetype", "PKCS12",
                    "-keystore", made.toString(), "-storepass", STORE_PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            if (!Files.exists(KEY_STORE)) Files.move(made, KEY_STORE);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        managers.init(keyStore(), STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    /** KEY_STORE as read from its file; a client's trust store. */
    public static KeyStore keyStore() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEY_STORE)) {
            keys.load(in, STORE_PASSWORD.toCharArray());
        }
        return keys;
    }

    /** Answers each CONNECT with 200 and then carries bytes both ways to the HttpsServer. */
    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                daemon(() -> {
                    // The CONNECT line's target is never read. Every tunnel ends at the local
                    // HttpsServer, whatever host and port the client names, unlike a real HTTPS
                    // proxy, which connects to the named host.
                    try (client; Socket target = new Socket("127.0.0.1", httpsServer.getAddress().getPort())) {
                        InputStream in = client.getInputStream();
                        ByteArrayOutputStream head = new ByteArrayOutputStream();
                        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                            int b = in.read();
                            if (b < 0) return;
                            head.write(b);
                        }
                        OutputStream out = client.getOutputStream();
                        if (!head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ")) {
                            out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                            return;
                        }
                        out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                        out.flush();
                        daemon(() -> {
                            try {
                                target.getInputStream().transferTo(out);
                            } catch (IOException ignored) {
                                // either side closed
                            }
                        });
                        in.transferTo(target.getOutputStream());
                    } catch (IOException ignored) {
                        // either side closed
                    }
                });
            } catch (IOException closed) {
                return;
            }
        }
    }

    private static void daemon(Runnable work) {
        Thread t = new Thread(work, "weather-stand-in-tunnel");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        WeatherStandInServer s = start(port, args.length > 1 ? args[1] : null);
        System.out.println("Weather stand-in listening on 127.0.0.1:" + s.port() + ", https proxy on " + s.tunnelPort());
        Thread.currentThread().join();   // serve until the process is killed
    }
}
