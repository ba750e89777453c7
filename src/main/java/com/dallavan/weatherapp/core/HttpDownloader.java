package com.dallavan.weatherapp.core;

/**
 * Plain blocking download; run it off the main thread, as Android forbids network calls there.
 */
public class HttpDownloader {

    /**
     *
     * @param url: http://
     * @return String contains all content text.
     */
    public static String download(String url) {
        return WeatherUtils2.downloadWithTimeout(url, 60000);// 60 seconds
    }
}
