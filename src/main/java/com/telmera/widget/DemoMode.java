package com.telmera.widget;

import com.telmera.utils.PropertyUtils;

/**
 * The retail demo mode of shop display units: while the system runs it, widgets show these fixed
 * values instead of live data.
 */
public class DemoMode {
    /** The system property set while the device runs in retail demo mode. */
    static final String PROP_RETAIL_DEMO = "sys.retaildemo.enabled";
    private static DemoMode sInstance;

    public int temperatureAtLocation = 22;
    /** A weather3 condition code: 23 is sunny. */
    public String weather_conditions = "23";
    public String defaultCityLocation = "Paris";

    private DemoMode() {
    }

    public static synchronized DemoMode getInstance() {
        if (sInstance == null) sInstance = new DemoMode();
        return sInstance;
    }

    public boolean isEnabled() {
        String value = PropertyUtils.getProp(null, PROP_RETAIL_DEMO);
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
