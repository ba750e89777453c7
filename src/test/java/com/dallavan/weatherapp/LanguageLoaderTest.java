/*
 * Checks how the forecast API language code is chosen from the device's default locale, and that
 * the chosen code reaches the forecast request URLs. The first test calls LanguageLoader directly
 * for three locales. The second test launches the main screen in French and inspects the request
 * log. The JVM-wide default locale is saved when each test instance is created and restored after
 * it, so locale changes cannot leak into other tests.
 */
package com.dallavan.weatherapp;

import android.content.Context;

import com.dallavan.weatherapp.core.LanguageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The API language comes from the two raw lists and the device locale.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageLoaderTest {
    @After
    public void finishBackgroundTasks() {
        AppHost.finishBackgroundTasks();
    }

    /**
     * Read when the test instance is built, before any test body calls Locale.setDefault, so it
     * holds the locale the run started with.
     */
    private final Locale original = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(original);
    }

    @Test
    public void picksListedThenMappedThenEnglish() {
        Context context = RuntimeEnvironment.getApplication();
        // Initialised with the application context before any of the three detections below.
        LanguageLoader.init(context);

        // The three locales follow the order in the method name: French expects a listed code,
        // German a mapped one whose code differs from the locale's own, and the unknown "xx" falls
        // back to "EN".
        Locale.setDefault(Locale.FRANCE);
        assertEquals("FR", LanguageLoader.detectLanguage(context));
        Locale.setDefault(Locale.GERMANY);
        assertEquals("DL", LanguageLoader.detectLanguage(context));
        Locale.setDefault(new Locale("xx"));
        assertEquals("EN", LanguageLoader.detectLanguage(context));
    }

    @Test
    public void forecastUrlCarriesTheLanguage() {
        Locale.setDefault(Locale.FRANCE);
        AppHost host = new AppHost();
        // Log size before launch, so requestsSince sees only the requests this launch makes.
        int before = AppHost.server().requestLog().size();
        host.launchMain();

        // Waits for at least one conditions request first, because allMatch on an empty stream is
        // true and would pass with no request at all.
        host.runUntil("a forecast request", () -> requestsSince(before).anyMatch(uri -> uri.contains("/conditions/")));
        assertTrue(requestsSince(before).filter(uri -> uri.contains("/conditions/")).allMatch(uri -> uri.contains("/lang:FR/")));
    }

    /**
     * Returns the log entries from index to the end; a subList view past the current size would
     * throw.
     */
    private static Stream<String> requestsSince(int index) {
        List<String> log = AppHost.server().requestLog();
        return log.subList(index, log.size()).stream();
    }
}
