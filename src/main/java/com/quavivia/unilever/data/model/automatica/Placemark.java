/*
 * Reads placemarks from KML text. Each Placemark element becomes an object holding its description
 * and a list of LatLng points. A pull parser walks the document once, and description and
 * coordinates elements attach to the most recent Placemark seen. A second coordinates element
 * replaces the first list, and empty coordinate text or a tuple without a latitude throws.
 */
package com.quavivia.unilever.data.model.automatica;

import com.google.android.gms.maps.model.LatLng;

import io.reactivex.Observable;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Placemark {

    public static final String TAG = "Placemark";

    /**
     * Package-private so the parser below fills it directly.
     */
    String description;
    /**
     * Null until a coordinates element is read.
     */
    List<LatLng> coordinates;

    public String getDescription() {
        return description;
    }

    public List<LatLng> getCoordinates() {
        return coordinates;
    }

    @Override
    public String toString() {
        return "Placemark{" +
            "description='" + description + '\'' +
            ", coordinates=" + coordinates.size() +
            '}';
    }

    /**
     * Namespace processing is off, so tag names are matched as written, prefix included.
     */
    public static List<Placemark> fromReader(Reader reader) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(reader);
        return readKml(parser);
    }

    private static List<Placemark> readKml(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<Placemark> placemarkList = new ArrayList<>();
        // Never reset at a closing tag, so elements after a Placemark ends but before the next one
        // begins still go to it; any before the first Placemark are ignored.
        Placemark placemark = null;

        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("Placemark".equals(name)) {
                    placemark = new Placemark();
                    placemarkList.add(placemark);
                } else if (placemark != null) {
                    if ("description".equals(name)) {
                        // Replaces the no-break space character (octal 240) with a plain space.
                        // nextText moves the parser to the element's end tag, so the loop resumes
                        // after it.
                        placemark.description = parser.nextText().replace('\240', ' ');
                    } else if (name.equals("coordinates")) {
                        // KML gives "lon,lat[,alt]" tuples separated by white space, line breaks
                        // included, so index 1 is latitude. For example, "37.6,55.7,0" becomes
                        // LatLng(55.7, 37.6).
                        placemark.coordinates = Observable.fromArray(parser.nextText().trim().split("\\s+"))
                            .map(c -> c.split(","))
                            .map(l -> new LatLng(Double.parseDouble(l[1]), Double.parseDouble(l[0])))
                            .toList().blockingGet();
                    }
                }
            }
            event = parser.next();
        }
        return placemarkList;
    }
}
