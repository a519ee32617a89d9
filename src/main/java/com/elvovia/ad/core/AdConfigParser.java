/*
 * Turns ad config JSON into typed parts. AdConfig.parse passes the cc, ss and mcfg sections to
 * parseCommands, parseSlotCaps and parseMediaConfig. The other methods parse a whole config
 * string, a single ad or a display response. Every method can throw JSONException on malformed
 * input, and most also declare a detailed error type.
 */
package com.elvovia.ad.core;

import com.elvovia.ad.cache.AdData;
import com.elvovia.ad.cache.CacheOperation;
import com.elvovia.ad.cache.PriorityEntry;
import com.elvovia.ad.a.config.MediaInfo;
import com.elvovia.ad.display.DisplayResult;
import com.elvovia.ad.error.DetailedError;
import com.elvovia.ad.error.UnknownDetailedErrorCode;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface AdConfigParser {
    ParsedAdConfig parseConfig(String data) throws DetailedError, JSONException;

    List<CacheOperation> parseCommands(JSONArray cc) throws UnknownDetailedErrorCode, JSONException;

    AdData parseAd(String ad) throws DetailedError, JSONException;

    MediaInfo parseMediaConfig(JSONObject mcfg) throws JSONException;

    Map<String, List<PriorityEntry>> parseSlotCaps(JSONArray ss) throws JSONException;

    DisplayResult parseResponse(String result) throws DetailedError, JSONException;
}
