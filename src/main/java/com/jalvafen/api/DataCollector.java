package com.jalvafen.api;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Collects this device's data for a session, as key/value text, on a background thread.
 */
public class DataCollector {
    /**
     * Reported with every collection in the "sv" key.
     */
    public static final String SDK_VERSION = "1.0.0";
    private static final String PREFERENCES = "com.jalvafen.api.DataCollector";
    private static DataCollector instance;

    private Context context;
    private String merchantID;
    private String environment;
    private LocationConfig locationConfig = LocationConfig.SKIP;
    private Hashtable<String, String> deviceData;

    public enum LocationConfig { COLLECT, SKIP }

    public enum Error { INVALID_MERCHANT, INVALID_SESSION, COLLECTION_FAILED }

    public interface CompletionHandler {
        void completed(String sessionID);

        void failed(String sessionID, Error error);
    }

    /**
     * Created on the first call; synchronized so that two threads cannot each create an instance.
     */
    public static synchronized DataCollector getInstance() {
        if (instance == null) instance = new DataCollector();
        return instance;
    }

    /**
     * Keeps the application context, so the singleton never holds on to an activity.
     */
    public void setContext(Context context) { this.context = context.getApplicationContext(); }

    public String getMerchantID() { return merchantID; }

    public void setMerchantID(String merchantID) { this.merchantID = merchantID; }

    public String getEnvironment() { return environment; }

    public void setEnvironment(String environment) { this.environment = environment; }

    public void setLocationCollectorConfig(LocationConfig locationConfig) { this.locationConfig = locationConfig; }

    /**
     * Null until a collection completes; each completed collection replaces the whole table.
     */
    public Hashtable<String, String> getDeviceData() { return deviceData; }

    /**
     * Each call starts its own thread, and the handler is called on that thread. An exception in
     * any step, a missing context included, reports COLLECTION_FAILED and leaves deviceData as it
     * was.
     */
    public void collectForSession(String sessionID, CompletionHandler handler) {
        new Thread(() -> {
            try {
                deviceData = collect();
                handler.completed(sessionID);
            } catch (Exception e) {
                handler.failed(sessionID, Error.COLLECTION_FAILED);
            }
        }, "DataCollector").start();
    }

    /**
     * A timed key also gets "<key>_et", its time in milliseconds. system_et, fingerprint_et,
     * location_et and geocoding_et time whole groups, and "e" is the total.
     */
    private Hashtable<String, String> collect() throws Exception {
        Hashtable<String, String> data = new Hashtable<>();
        long start = System.nanoTime();

        long step = System.nanoTime();
        put(data, "mdl", () -> Build.MODEL, true);
        put(data, "os", () -> Build.VERSION.RELEASE, true);
        put(data, "ln", () -> Locale.getDefault().toString(), true);
        put(data, "sa", () -> {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return metrics.widthPixels + "x" + metrics.heightPixels;
        }, true);
        put(data, "dmm", () -> {
            ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
            return memory.totalMem;
        }, true);
        put(data, "fst", () -> context.getPackageManager().isInstantApp(), false);
        put(data, "ltm", () -> context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime, false);
        put(data, "st", () -> "android", false);
        put(data, "sv", () -> SDK_VERSION, false);
        data.put("system_et", elapsed(step));

        // Offsets from UTC in minutes: now, on 1 February and on 1 August of this year.
        TimeZone zone = TimeZone.getDefault();
        // getOffset gives milliseconds, so 3600000 becomes 60. A zone at UTC+1 with summer time
        // gives tf 60 and ta 120, which shows the shift in either hemisphere.
        int year = Calendar.getInstance(zone).get(Calendar.YEAR);
        put(data, "t0", () -> zone.getOffset(System.currentTimeMillis()) / 60000, true);
        put(data, "tf", () -> zone.getOffset(new GregorianCalendar(year, Calendar.FEBRUARY, 1).getTimeInMillis()) / 60000, true);
        put(data, "ta", () -> zone.getOffset(new GregorianCalendar(year, Calendar.AUGUST, 1).getTimeInMillis()) / 60000, true);

        step = System.nanoTime();
        // The cookie is made once and kept in private preferences, so it stays the same across
        // sessions. apply() writes in the background, and the value is returned at once.
        put(data, "dc", () -> {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String cookie = preferences.getString("dc", null);
            if (cookie == null) {
                cookie = UUID.randomUUID().toString();
                preferences.edit().putString("dc", cookie).apply();
            }
            return cookie;
        }, true);
        data.put("fingerprint_et", elapsed(step));

        // Location is read only when set to COLLECT, and the default is SKIP.
        if (locationConfig == LocationConfig.COLLECT) collectLocation(data);

        // Integer division gives whole milliseconds: 2500000 ns becomes "2".
        data.put("e", String.valueOf((System.nanoTime() - start) / 1000000));
        return data;
    }

    private void collectLocation(Hashtable<String, String> data) throws Exception {
        long step = System.nanoTime();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        // Keeps the first provider's location that is not null, in getAllProviders order.
        for (String provider : manager.getAllProviders()) {
            if (location == null) location = manager.getLastKnownLocation(provider);
        }
        data.put("location_et", elapsed(step));
        // With no known location, only location_et is written: no coordinates and no address keys.
        if (location == null) return;
        data.put("lat", String.valueOf(location.getLatitude()));
        data.put("lon", String.valueOf(location.getLongitude()));

        step = System.nanoTime();
        // Asks for at most one address. An exception here fails the whole collection.
        List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        if (addresses != null && !addresses.isEmpty()) {
            Address address = addresses.get(0);
            put(data, "city", address::getLocality, false);
            put(data, "region", address::getAdminArea, false);
            put(data, "country", address::getCountryName, false);
            put(data, "iso_country_code", address::getCountryCode, false);
            put(data, "postal_code", address::getPostalCode, false);
            put(data, "street", address::getThoroughfare, false);
        }
        data.put("geocoding_et", elapsed(step));
    }

    /** A Hashtable takes no null: a key without a value is left out. */
    private static void put(Hashtable<String, String> data, String key, Callable<?> source, boolean timed) throws Exception {
        long step = System.nanoTime();
        // An exception from the source ends the whole collection, and the key gets no value and no
        // timing.
        Object value = source.call();
        if (value != null) data.put(key, String.valueOf(value));
        if (timed) data.put(key + "_et", elapsed(step));
    }

    /**
     * Fractional milliseconds: 1500000 ns becomes "1.5".
     */
    private static String elapsed(long since) {
        return String.valueOf((System.nanoTime() - since) / 1e6);
    }
}
