package com.dallavan.weatherapp.radar;

/**
 * Builds a standalone HTML page that loads the map scripts and opens a popup at the location.
 */
public class RadarHtmlBuilder {


    /**
     * width, height and overlay go into the CSS and a JS string unescaped, so they must hold no quotes
     * or markup. lat and lng print through Java's double formatting, e.g. 52.37 gives "52.37" and
     * 0.00001 gives "1.0E-5", which JavaScript also parses.
     */
    public static String buildHtml(String overlay, String width, String height, double lat, double lng, int zoom, String nameLocation){

        return "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "    <script src=\"https://cdnjs.cloudflare.com/ajax/libs/leaflet/0.7.7/leaflet.js\"></script>\n" +
                "    <style type=\"text/css\">\n" +
                "      #windyty {    height: " + height + "; width: " + width + ";\n" +
                "                    margin-left: auto; margin-right: auto;\n" +
                "                    position: relative;}\n" +
                "    </style>\n" +
                "</head>\n" +
                "<body>\n" +
                "<div id=\"windyty\"></div>\n" +
                "\n" +
                "<script type=\"text/javascript\">\n" +
                "\n" +
                "    var windytyInit = {\n" +
                "          // Required: API key\n" +
                "          key: 'YOUR_WINDYTY_API_KEY',\n" +
                "\n" +
                "          // Optional: Initial state of the map\n" +
                "          lat: " +lat + ",\n" +
                "          lon: " + lng + ",\n" +
                "          zoom: " + zoom + ",\n" +
                "      }\n" +
                "\n" +
                "    // Required: Windyty main function is called after\n" +
                "    // initialization of API\n" +
                "    //\n" +
                "    // @map is instance of Leaflet maps\n" +
                "    //\n" +
                "    function windytyMain(map) {\n" +
                "      W.setOverlay(" + "\"" + overlay + "\"" + ");\n" +
                "      var popup = L.popup()\n" +
                "        .setLatLng([" + lat + ", " + lng + "])\n" +
                "        .setContent(\"" + escapeForPopup(nameLocation) + "\")\n" +
                "        .openOn( map );\n" +
                "    }\n" +
                "\n" +
                "    </script>\n" +
                "\n" +
                "<script async defer src=\"https://api.windytv.com/v2.3/boot.js\"></script>\n" +
                "</body>\n" +
                "</html>";
    }

    // The name goes into a JS string literal whose value Leaflet renders as HTML
    private static String escapeForPopup(String text){
        // & must go first, or the & in later entities would be escaped twice: "A<B" gives
        // "A&lt;B", not "A&amp;lt;B". null becomes "null". Line breaks become \n and \r escapes so
        // the string literal stays on one line.
        return String.valueOf(text)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;")
                .replace("\\", "\\\\")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }

}
