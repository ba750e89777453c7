package com.dallavan.weatherapp.core;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Reads and writes whole text files given by absolute path, as UTF-8.
 */
public class FileSaver {

    /**
     * Returns the file's text, or null when it does not exist or cannot be read.
     */
    public static String readFromFile(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        StringBuilder data = new StringBuilder();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            char[] buff = new char[3000];
            int read;
            while ((read = reader.read(buff)) != -1) {
                data.append(buff, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return data.toString();
    }

    /**
     * Replaces the file's content with text; returns false when it could not be written.
     */
    public static boolean writeToFile(Context context, String path, String text) {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8")) {
            writer.write(text);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
