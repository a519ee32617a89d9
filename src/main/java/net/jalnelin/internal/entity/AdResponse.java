/*
 * Parses the ad URL's JSON answer into one AdData of html and optional impression URL; empty()
 * builds a response whose ad is null without parsing anything.
 */
package net.jalnelin.internal.entity;

import net.jalnelin.internal.model.AdData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad URL's answer.
 */
public class AdResponse {
    /** Null when there is no ad. */
    public final AdData ad;

    public AdResponse(final JSONObject json) throws JSONException {
        // getJSONObject throws when "ad" is absent, so a missing ad fails the parse.
        final JSONObject adJson = json.getJSONObject("ad");
        this.ad = new AdData(adJson.getString("html"), AdConfig.optUrl(adJson, "impressionUrl"));
    }

    private AdResponse() {
        this.ad = null;
    }

    public static AdResponse empty() {
        return new AdResponse();
    }
}
