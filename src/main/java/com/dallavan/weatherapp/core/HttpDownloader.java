package com.dallavan.weatherapp.core;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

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
        StringBuilder data = new StringBuilder();
        HttpURLConnection urlConnection = null;
        Log.d("tag1", "activity_main: " + url);
        try {
            URL xUrl = new URL(url);

            urlConnection = (HttpURLConnection) xUrl.openConnection();
            urlConnection.setConnectTimeout(60000);// 60 seconds
            urlConnection.setReadTimeout(60000);
            InputStream iStream = urlConnection.getInputStream();

            InputStreamReader isReader = new InputStreamReader(iStream);
            int read = -1;
            char[] buff = new char[3000];
            while ((read = isReader.read(buff)) != -1) {
                data.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // A failed read returns no text rather than the part already read.
            data.setLength(0);
            e.printStackTrace();
        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data.toString();
    }
}
