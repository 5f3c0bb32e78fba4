// Stand-in for Play services' GoogleAnalytics (play-services-analytics is not served here): only the
// members this app calls (ParkSavannahApp, activity/PActivity). Our own code.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes trackers and tells those with automatic activity tracking about started activities, each
 * of which becomes a screen-view hit named after the activity class.
 */
public class GoogleAnalytics {

    private static final String TAG = "GAv4";

    private static GoogleAnalytics instance;

    private final Context context;
    private final List<Tracker> trackers = new ArrayList<>();
    private int startedActivities = 0;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /** One instance per application (a test run's new application gets a new one). */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new GoogleAnalytics(context.getApplicationContext());
        return instance;
    }

    /**
     * A tracker configured from an XML resource of &lt;string name="..."&gt; entries; the entry
     * "ga_trackingId" gives the property id that every hit carries.
     */
    public synchronized Tracker newTracker(int configResId) {
        Tracker tracker = new Tracker();
        try (XmlResourceParser parser = context.getResources().getXml(configResId)) {
            String name = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG)
                    name = parser.getAttributeValue(null, "name");
                else if (event == XmlPullParser.TEXT && "ga_trackingId".equals(name))
                    tracker.set("&tid", parser.getText().trim());
                else if (event == XmlPullParser.END_TAG)
                    name = null;
            }
        } catch (XmlPullParserException | IOException e) {
            Log.w(TAG, "Tracker configuration could not be read: " + e.getMessage());
        }
        trackers.add(tracker);
        return tracker;
    }

    public synchronized void reportActivityStart(Activity activity) {
        startedActivities++;
        for (Tracker tracker : trackers) {
            if (tracker.isAutoActivityTracking())
                tracker.sendScreenView(activity.getClass().getCanonicalName());
        }
    }

    public synchronized void reportActivityStop(Activity activity) {
        if (startedActivities > 0)
            startedActivities--;
        if (startedActivities == 0)
            for (Tracker tracker : trackers)
                tracker.endSession();
    }
}
