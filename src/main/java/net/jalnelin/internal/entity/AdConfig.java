package net.jalnelin.internal.entity;

import java.net.MalformedURLException;
import java.net.URL;

import net.jalnelin.internal.model.AdSize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A frame's settings, as the config URL returns them.
 */
public class AdConfig {
    /** Share of shows that go ahead, from 0 to 1. */
    public final double displayRate;
    /** Pinged when no ad could be had; may be null. */
    public final URL failureUrl;
    /** The frame's own impression, pinged when an ad display carries none; may be null. */
    public final URL impressionUrl;
    /** The ad's size in dp. */
    public final AdSize size;
    public final Refresh refresh;

    public AdConfig(final JSONObject json) throws JSONException {
        // With no displayRate every show goes ahead.
        displayRate = json.optDouble("displayRate", 1.0);
        failureUrl = optUrl(json, "failureUrl");
        impressionUrl = optUrl(json, "impressionUrl");
        // Size is required: a missing size, width or height throws JSONException.
        final JSONObject sizeJson = json.getJSONObject("size");
        size = new AdSize(sizeJson.getInt("width"), sizeJson.getInt("height"));
        final JSONObject refreshJson = json.optJSONObject("refresh");
        // With no refresh object, refresh is off with an interval of 0; with one, both of its
        // fields are required.
        refresh = refreshJson == null
                ? new Refresh(false, 0)
                : new Refresh(refreshJson.getBoolean("enabled"), refreshJson.getLong("intervalMillis"));
    }

    static URL optUrl(final JSONObject json, final String name) throws JSONException {
        // An absent or empty value gives null rather than an error.
        final String url = json.optString(name, "");
        if (url.isEmpty()) {
            return null;
        }
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            // A malformed URL surfaces as a JSONException, so callers handle a single exception
            // type.
            throw new JSONException(name + " is not a URL: " + url);
        }
    }

    public static class Refresh {
        public final boolean enabled;
        public final long intervalMillis;

        Refresh(final boolean enabled, final long intervalMillis) {
            this.enabled = enabled;
            this.intervalMillis = intervalMillis;
        }
    }
}
