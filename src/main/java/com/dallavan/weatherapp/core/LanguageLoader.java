/*
 * Picks a language abbreviation for the device locale from two maps parsed out of raw XML
 * resources. init must run first and fills both static maps; until both are loaded, detectLanguage
 * answers "EN". detectLanguage first looks for a weather-language key inside the uppercased locale
 * language. It then falls back to the second map, looked up by the raw language, and finally to
 * "EN". Both loaders take one attribute of each string element as the key and its text as the
 * value.
 */
package com.dallavan.weatherapp.core;

import android.content.Context;
import android.text.TextUtils;

import com.tplay.local.weatherpro.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LanguageLoader {
    /**
     * Keys are the name attributes from weather_supported_lang; values are the element text.
     */
    private static Map<String, String> weatherLanguages = null;
    /**
     * Keys are the key attributes from missing_supported_lang; the element text is what
     * detectLanguage returns as the abbreviation.
     */
    private static Map<String, String> missingLanguages = null;

    /**
     * An exception from either load is only printed. If the second load fails, weatherLanguages
     * stays set but missingLanguages stays null, so detectLanguage still returns "EN".
     */
    public static void init(Context context) {
        try {
            weatherLanguages = loadWeatherLanguages(context);
            missingLanguages = loadMissingLanguages(context);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String detectLanguage(Context context) {
        if (weatherLanguages == null || missingLanguages == null) {
            return "EN";
        }

        String langAbbr = "EN";
        String lang = Locale.getDefault().getLanguage();
        if (!TextUtils.isEmpty(lang)) {
            Iterator<String> iterator = weatherLanguages.keySet().iterator();
            boolean found = false;
            while (iterator.hasNext() && !found) {
                String key = iterator.next();
                // The test is containment, not equality: locale language "de" becomes "DE", which
                // matches a key "DE". The first contained key in the HashMap's iteration order
                // wins.
                if (lang.toUpperCase().contains(key)) {
                    langAbbr = key;
                    found = true;
                }
            }
            if (!found) {
                // This lookup uses the language exactly as Locale returns it, without uppercasing.
                if (missingLanguages.containsKey(lang)) {
                    langAbbr = missingLanguages.get(lang);
                } else {
                    langAbbr = "EN";
                }
            }
        }
        return langAbbr;
    }

    private static Map<String, String> loadMissingLanguages(Context context) throws XmlPullParserException, IOException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        final InputStream inputStream = context.getResources().openRawResource(R.raw.missing_supported_lang);
        parser.setInput(new InputStreamReader(inputStream));
        Map<String, String> langs = new HashMap<>();
        // lang keeps the most recent text event, and the pair is stored when a string element
        // closes. So <string key="x">text</string> yields the entry x to text.
        String langAbbr = null;
        String lang = null;

        String namespace = parser.getNamespace();
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                    case "string":
                        langAbbr = parser.getAttributeValue(namespace, "key");
                        break;
                }
            } else if (eventType == XmlPullParser.TEXT) {
                lang = parser.getText();
            } else if (eventType == XmlPullParser.END_TAG) {
                switch (parser.getName()) {
                    case "string":
                        if (langAbbr != null && lang != null) {
                            // A repeated key overwrites the earlier entry, so the last element
                            // with that key wins.
                            langs.put(langAbbr, lang);
                        }
                        break;
                }
            }
            eventType = parser.next();
        }
        inputStream.close();
        return langs;
    }

    /**
     * Uses the same parse loop as loadMissingLanguages, but reads weather_supported_lang and takes
     * the key from the name attribute.
     */
    public static Map<String, String> loadWeatherLanguages(Context context) throws XmlPullParserException, IOException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        final InputStream inputStream = context.getResources().openRawResource(R.raw.weather_supported_lang);
        parser.setInput(new InputStreamReader(inputStream));
        Map<String, String> langs = new HashMap<>();
        String langAbbr = null;
        String lang = null;

        String namespace = parser.getNamespace();
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                    case "string":
                        langAbbr = parser.getAttributeValue(namespace, "name");
                        break;
                }
            } else if (eventType == XmlPullParser.TEXT) {
                lang = parser.getText();
            } else if (eventType == XmlPullParser.END_TAG) {
                switch (parser.getName()) {
                    case "string":
                        if (langAbbr != null && lang != null) {
                            langs.put(langAbbr, lang);
                        }
                        break;
                }
            }
            eventType = parser.next();
        }
        inputStream.close();
        return langs;
    }
}
