/*
 * Sets up crash reporting and Google Analytics tracking for the whole process when the application
 * starts. onCreate stores the instance in a static field and then configures ACRA, whose custom
 * sender posts each crash report as a multipart HTTP form. The static analytics helpers reach the
 * instance through getInstance and fetch the global tracker from getTracker, which creates
 * trackers lazily and caches one per TrackerName. Subclasses supply the toast text resource, the
 * project name sent with reports and the tracker configuration resource; a resource id of 0
 * disables analytics.
 */
package com.calvotor.common_lib;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.acra.ACRAConfigurationException;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class CommonApplication extends Application {
    /**
     * Read once when the class loads: the system property "vkgames.acra.url" overrides the
     * built-in default, and the value is the endpoint for every crash report POST.
     */
    public static final String ACRA_URL = System.getProperty("vkgames.acra.url", "http://crash-reports.example/android/report");

    private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

    /**
     * Only APP_TRACKER and GLOBAL_TRACKER produce a tracker in getTracker; ECOMMERCE_TRACKER makes
     * it return null and is never cached.
     */
    public enum TrackerName {
        APP_TRACKER, // Трекер привязанный к конкретному приложению
        GLOBAL_TRACKER, // Трекер используемый для отслеживания устройств по всем приложениям
        ECOMMERCE_TRACKER,
    }

    // Инстанс приложения для возможности обратиться к контексту из любого места кода через метод CommonApplication.getInstance().метод/поле
    private static CommonApplication sInstance;

    // Аналитика трекеры
    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    /**
     * String resource id that ACRA shows in its toast when a crash is reported.
     */
    protected abstract int getAcraResToastText();

    protected abstract String getAcraProjectName();

    /**
     * Configuration resource id for the global tracker; returning 0 makes getTracker return null
     * for every name, so all analytics calls do nothing.
     */
    protected abstract int getGlobalTrackerXml();

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before acraInit, so the report sender and the static analytics helpers can
        // already reach the instance; getInstance returns null until this line has run.
        sInstance = this;

        acraInit();
    }

    public static CommonApplication getInstance() {
        return sInstance;
    }

    protected void acraInit() {
        ACRA.init(this);

        // The configuration is read after ACRA.init, changed in place and written back below.
        ACRAConfiguration acraConfig = ACRA.getConfig();
        try {
            acraConfig.setResToastText(getAcraResToastText());
            acraConfig.setMode(ReportingInteractionMode.TOAST);
        } catch (ACRAConfigurationException e) {
            e.printStackTrace();
        }

        // Runs even when one of the setters above threw, so any changes applied before the failure
        // still take effect.
        ACRA.setConfig(acraConfig);

        ACRA.getErrorReporter().setReportSender(new ReportSender() {
            @Override
            public void send(CrashReportData crashReportData) throws ReportSenderException {
                try {
                    MultipartEntityBuilder param = MultipartEntityBuilder.create();

                    // RFC6532 mode lets header values in the multipart body carry UTF-8 text.
                    param.setMode(HttpMultipartMode.RFC6532);
                    param.addTextBody("plat", "ANDROID", ContentType.DEFAULT_TEXT);
                    param.addTextBody("ver", crashReportData.getProperty(ReportField.APP_VERSION_CODE), ContentType.DEFAULT_TEXT);
                    param.addTextBody("install-id", "000000", ContentType.DEFAULT_TEXT);
                    param.addTextBody("prod", getAcraProjectName(), ContentType.DEFAULT_TEXT);

                    StringBuilder sb = new StringBuilder();
                    // Every collected field except the stack trace is joined into one text part,
                    // one "NAME {value}" entry per line, e.g. "APP_VERSION_CODE {12}"; the stack
                    // trace is sent separately as upload_file_minidump.
                    for (ReportField r : crashReportData.keySet()) {
                        if (r != ReportField.STACK_TRACE) {
                            sb.append(r.name()+" {" + crashReportData.getProperty(r) + "}\t\n");
                        }
                    }
                    String custom_data = sb.toString();
                    param.addTextBody("custom-data", custom_data, ContentType.DEFAULT_TEXT);

                    String minidump = crashReportData.getProperty(ReportField.STACK_TRACE);
                    param.addTextBody("upload_file_minidump", minidump, ContentType.DEFAULT_TEXT);

                    // A new client is created for each report and its connection manager is shut
                    // down after the request.
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost(ACRA_URL);
                    httppost.setEntity(param.build());
                    httpClient.execute(httppost);
                    httpClient.getConnectionManager().shutdown();
                } catch (Exception e) {
                    // Any failure in building or sending the form is wrapped so ACRA sees it as a
                    // failed send.
                    throw new ReportSenderException("Error while sending report to Http Post Form.", e);
                }

            }
        });

    }

    /**
     * Получение трекера для отслеживания кликов
     *
     * @param trackerId, APP_TRACKER - для трекинга устройств в рамках приложения, GLOBAL_TRACKER - для трекинга устройств в рамках нескольких приложений
     * @return трекер
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        // Checked on every call, before the cache, so a 0 resource disables tracking even for
        // names already cached.
        if (getGlobalTrackerXml() != 0) {
            if (!mTrackers.containsKey(trackerId)) {

                GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
                analytics.getLogger().setLogLevel(0);
                analytics.setDryRun(false);
                Tracker t;
                switch (trackerId) {
                    case APP_TRACKER:
                        t = analytics.newTracker(PROPERTY_ID);
                        break;
                    case GLOBAL_TRACKER:
                        t = analytics.newTracker(getGlobalTrackerXml());
                        break;
                    // Returns before the put below, so unsupported names leave the cache
                    // unchanged.
                    default:
                        return null;
                }
                mTrackers.put(trackerId, t);
            }
            return mTrackers.get(trackerId);
        }
        return null;
    }

    public static void analyticsUserEvent(String action, String label) {
        // Relies on onCreate having set the instance; the event is silently dropped when analytics
        // is disabled.
        Tracker t = getInstance().getTracker(TrackerName.GLOBAL_TRACKER);
        if (t != null) {
            //noinspection deprecation
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("user_event")
                    .setAction(action)
                    .setLabel(label)
                    .build());
        }
    }

    /**
     * value may be null; then the event is sent without a value.
     */
    public static void analyticsUserEvent(String action, String label, Long value) {
        Tracker t = getInstance().getTracker(TrackerName.GLOBAL_TRACKER);
        if (t != null) {
            //noinspection deprecation
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                    .setCategory("user_event")
                    .setAction(action)
                    .setLabel(label);
            // Only a non-null value is set on the builder.
            if (value != null) {
                builder.setValue(value);
            }
            t.send(builder.build());
        }
    }

    public static void analyticsScreenEvent(String screenName) {
        Tracker t = getInstance().getTracker(TrackerName.GLOBAL_TRACKER);
        if (t != null) {
            // The screen name stays set on the cached tracker, so later hits from the same tracker
            // carry it too.
            t.setScreenName(screenName);
            t.send(new HitBuilders.AppViewBuilder().build());
        }
    }

}
