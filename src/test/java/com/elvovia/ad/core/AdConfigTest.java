/*
 * Round-trips AdConfig through serialize and AdConfig.parse, using a JsonParser test double that
 * reads the JSON keys serialize writes. Commands under "cc" carry ad id, version, creative,
 * operation type and next-play time. Slots under "ss" carry an id and their ad entries with
 * indexes, and "mcfg" holds the media config object. Tests check that values survive the round
 * trip and that each failure, on parse or serialize, carries its own error code.
 */
package com.elvovia.ad.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvovia.ad.a.config.MediaInfo;
import com.elvovia.ad.cache.AdData;
import com.elvovia.ad.cache.AdKey;
import com.elvovia.ad.cache.CacheOperation;
import com.elvovia.ad.cache.PriorityEntry;
import com.elvovia.ad.display.DisplayResult;
import com.elvovia.ad.error.DetailedError;
import com.elvovia.ad.error.UnknownDetailedErrorCode;
import com.elvovia.ad.util.Result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdConfigTest {

    /** A parser as the library's caller hands it in: it reads the keys that serialize writes. */
    static class JsonParser implements AdConfigParser {
        @Override
        public List<CacheOperation> parseCommands(JSONArray cc) throws UnknownDetailedErrorCode, JSONException {
            // Each command becomes a CacheOperation whose type comes from the numeric code in "t";
            // an unknown code throws UnknownDetailedErrorCode out of this method.
            List<CacheOperation> operations = new ArrayList<>();
            for (int i = 0; i < cc.length(); i++) {
                JSONObject o = cc.getJSONObject(i);
                operations.add(new CacheOperation(CacheOperation.OperationType.fromCode(o.getInt("t")),
                        new AdKey(o.getString("a"), o.getInt("av"), o.getString("c")), o.getLong("npt")));
            }
            return operations;
        }

        @Override
        public Map<String, List<PriorityEntry>> parseSlotCaps(JSONArray ss) throws JSONException {
            // Maps each slot id to its entries in array order, taking the entry's "s" field as the
            // index.
            Map<String, List<PriorityEntry>> caps = new HashMap<>();
            for (int i = 0; i < ss.length(); i++) {
                JSONObject slot = ss.getJSONObject(i);
                List<PriorityEntry> entries = new ArrayList<>();
                JSONArray ads = slot.getJSONArray("s");
                for (int j = 0; j < ads.length(); j++) {
                    JSONObject ad = ads.getJSONObject(j);
                    entries.add(new PriorityEntry(new AdKey(ad.getString("a"), ad.getInt("av"), ad.getString("c")), ad.getInt("s")));
                }
                caps.put(slot.getString("i"), entries);
            }
            return caps;
        }

        @Override
        public MediaInfo parseMediaConfig(JSONObject mcfg) {
            // Keeps the whole mcfg object as JSON text in the key, which the round-trip test
            // parses again.
            return new MediaInfo(mcfg.toString(), Collections.emptyList(), true, Collections.emptyList(), null, true, 0, true);
        }

        /**
         * AdConfig.parse needs only the three methods above here; the others fail if called.
         */
        @Override public ParsedAdConfig parseConfig(String data) { throw new UnsupportedOperationException(); }
        @Override public AdData parseAd(String ad) { throw new UnsupportedOperationException(); }
        @Override public DisplayResult parseResponse(String result) { throw new UnsupportedOperationException(); }
    }

    @Test
    public void serializedConfigParsesBackWithItsValues() throws Exception {
        AdKey movie = new AdKey("ad-1", 2, "movie");
        Map<AdKey, Long> npts = new HashMap<>();
        npts.put(movie, 123456789L);
        Map<String, List<PriorityEntry>> caps = new HashMap<>();
        caps.put("slot-1", Collections.singletonList(new PriorityEntry(movie, 5)));
        MediaInfo media = new MediaInfo("{\"volume\":3}", Collections.emptyList(), true, Collections.emptyList(), null, true, 0, true);

        // The media key here is JSON object text; the bad-media case below shows that text which
        // is not JSON makes serialize fail.
        Result<String> serialized = new AdConfig(npts, caps, media).serialize();
        assertTrue(serialized.success);
        Result<AdConfig> parsed = AdConfig.parse(serialized.value, new JsonParser());
        assertTrue(parsed.success);
        // The next-play time is looked up with an equal but separate AdKey, so the lookup relies
        // on AdKey equality.
        assertEquals(Long.valueOf(123456789L), parsed.value.nextPlayableTimestamps.get(new AdKey("ad-1", 2, "movie")));
        PriorityEntry cap = parsed.value.slotCaps.get("slot-1").get(0);
        assertEquals(movie, cap.entry);
        assertEquals(5, cap.index);
        // The media config comes back as text that still parses to the original volume of 3.
        assertEquals(3, new JSONObject(parsed.value.mediaConfig.key).getInt("volume"));
    }

    @Test
    public void parseFailuresCarryTheirCodes() {
        // Without "mcfg", parsing fails with the deserialize code.
        Result<AdConfig> missing = AdConfig.parse("{\"cc\":[],\"ss\":[]}", new JsonParser());
        assertFalse(missing.success);
        assertEquals(ErrorCode.AD_CONFIG_DESERIALIZE_EXCEPTION, missing.error.code);

        Result<AdConfig> unknownType = AdConfig.parse(
                "{\"cc\":[{\"a\":\"x\",\"av\":1,\"c\":\"m\",\"t\":9,\"npt\":1}],\"ss\":[],\"mcfg\":{}}", new JsonParser());
        assertEquals(ErrorCode.ENUM_UNKNOWN_OPERATION_TYPE, unknownType.error.code);

        AdConfig badMedia = new AdConfig(new HashMap<>(), new HashMap<>(),
                new MediaInfo("not json", Collections.emptyList(), true, Collections.emptyList(), null, true, 0, true));
        // Media key text that is not JSON makes serialize fail with the serialize code.
        assertEquals(ErrorCode.AD_CONFIG_SERIALIZE_EXCEPTION, badMedia.serialize().error.code);
    }
}
