/*
 * Sets up the application process and sends Google Analytics hits. onCreate turns on the Stetho
 * debugging bridge. The class keeps one Tracker per TrackerName, created on first request and
 * reused afterwards. The two static helpers cast the given Application to this class, fetch
 * GLOBAL_TRACKER through the synchronized getTracker, and send a screen view or an event hit. They
 * work only when this class is the app's Application object; otherwise the cast throws.
 */
package net.norvotra.android.analytics;

import android.app.Application;

import com.facebook.stetho.Stetho;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import net.norvotra.android.R;
import net.norvotra.android.work.BundleWork;

public class Analytics extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers Stetho's default dumpapp plugins and WebKit inspector modules for this
        // process; it runs once, when the Application is created.
        Stetho.initialize(
                Stetho.newInitializerBuilder(this)
                        .enableDumpapp(Stetho.defaultDumperPluginsProvider(this))
                        .enableWebKitInspector(Stetho.defaultInspectorModulesProvider(this))
                        .build());
    }

    /**
     * Keys for the tracker cache; only GLOBAL_TRACKER is built from an XML resource, while the
     * other two share the branch that passes a string.
     */
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }

    /**
     * Cache of created trackers, keyed by TrackerName. In this class it is touched only inside the
     * synchronized getTracker, so two threads cannot both create a tracker for one key. Entries
     * are never removed.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Returns the cached tracker for trackerId, creating it on first use. A null trackerId matches
     * neither comparison, takes the final else branch and is cached under the null key, since
     * HashMap allows null keys.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.getLogger().setLogLevel(0);
            Tracker t;
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker("");
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker("");
            }
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    /**
     * Sends one screen view named screenName on the global tracker. Unlike sendEventData, nothing
     * here is caught, so a failed cast or a tracker error reaches the caller.
     */
    public static void sendScreenData(Application application, String screenName){
        Tracker t = ((Analytics) application).getTracker(
                Analytics.TrackerName.GLOBAL_TRACKER);
        t.setScreenName(screenName);
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Sends one event hit on the global tracker. An empty category or action leaves that field
     * unset, while a null or empty label is sent as an empty label.
     */
    public static void sendEventData(Application application, String category, String action, String label){
        // Any exception inside this try is swallowed, including the NullPointerException from a
        // null category or action, so the hit is silently dropped.
        try {
            Tracker t = ((Analytics) application).getTracker(
                    Analytics.TrackerName.GLOBAL_TRACKER);
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            if (!category.isEmpty()) {
                eventBuilder.setCategory(category);
            }
            if (!action.isEmpty()) {
                // If the action string is a key of BundleWork.categories, that entry's getName()
                // value is sent as the action instead of the key itself; otherwise the action is
                // sent as given.
                if (BundleWork.categories.containsKey(action)) {
                    eventBuilder.setAction(BundleWork.categories.get(action).getName());
                } else {
                    eventBuilder.setAction(action);
                }
            }
            if(label == null || label.isEmpty()){
                eventBuilder.setLabel("");
            }else{
                eventBuilder.setLabel(label);
            }
            t.send(eventBuilder.build());
        }catch(Exception e){}
    }
}
