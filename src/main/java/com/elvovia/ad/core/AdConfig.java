/*
 * Holds the ad config state that is saved and restored: next playable timestamps per ad, ad caps
 * per slot and media config. parse reads a JSON object with the keys cc, ss and mcfg and hands
 * each section to an AdConfigParser. serialize writes the same three keys back and turns each
 * stored timestamp into a command object. Both methods report errors through Result and do not
 * throw.
 */
package com.elvovia.ad.core;

import com.elvovia.ad.cache.AdKey;
import com.elvovia.ad.cache.CacheOperation;
import com.elvovia.ad.cache.PriorityEntry;
import com.elvovia.ad.a.config.MediaInfo;
import com.elvovia.ad.error.DetailedError;
import com.elvovia.ad.util.Result;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * next playable timestamps, slot caps and media config of ads.
 *
 * serializable
 */
public final class AdConfig {
    /**
     * Keyed by ad; parse fills it only from SET_NEXT_PLAYABLE_TIMESTAMP_MS commands.
     */
    public final Map<AdKey, Long> nextPlayableTimestamps;
    /**
     * Maps a slot id to its ordered entries; serialize writes each entry's index as s.
     */
    public final Map<String, List<PriorityEntry>> slotCaps;
    public final MediaInfo mediaConfig;

    public AdConfig(Map<AdKey, Long> cacheConfig, Map<String, List<PriorityEntry>> slotCaps, MediaInfo mediaConfig) {
        this.nextPlayableTimestamps = cacheConfig;
        this.slotCaps = slotCaps;
        this.mediaConfig = mediaConfig;
    }

    /**
     * If cc, ss or mcfg is missing, the JSON getters throw JSONException, which becomes an
     * AD_CONFIG_DESERIALIZE_EXCEPTION failure. A DetailedError from the parser is returned as its
     * own error code.
     */
    public static Result<AdConfig> parse(String adConfigString, AdConfigParser parser) {
        try {
            JSONObject root = new JSONObject(adConfigString);
            JSONArray commands = root.getJSONArray("cc");
            List<CacheOperation> operations = parser.parseCommands(commands);
            Map<AdKey, Long> nextPlayableTimestamps = new HashMap<>();
            for (CacheOperation operation : operations) {
                // Other operation types are dropped. If two commands name the same asset, the
                // later one wins because put replaces the value; e.g. timestamps 1000 then 2000
                // for one ad leave 2000.
                if (operation.operationType == CacheOperation.OperationType.SET_NEXT_PLAYABLE_TIMESTAMP_MS) {
                    nextPlayableTimestamps.put(operation.asset, operation.timestampMs);
                }
            }
            JSONArray slotCommands = root.getJSONArray("ss");
            Map<String, List<PriorityEntry>> slotCaps = parser.parseSlotCaps(slotCommands);
            JSONObject mediaConfigRoot = root.getJSONObject("mcfg");
            MediaInfo mediaInfo = parser.parseMediaConfig(mediaConfigRoot);
            return Result.success(
                    new AdConfig(nextPlayableTimestamps, slotCaps, mediaInfo));
        } catch (DetailedError detailedError) {
            return Result.failure(detailedError.errorCode);
        } catch (JSONException e) {
            return Result.failure(new AdError(ErrorCode.AD_CONFIG_DESERIALIZE_EXCEPTION, "failed to deserialize AdConfig", e));
        }
    }

    public final Result<String> serialize() {
        try {
            // serialize next playable timestamps as commands
            JSONArray operations = new JSONArray();
            // Each entry becomes an object with id a, version av, category c, type code t and
            // timestamp npt, so the map is stored in command form under cc.
            for (Map.Entry<AdKey, Long> npt : nextPlayableTimestamps.entrySet()) {
                AdKey adKey = npt.getKey();
                Long timestampMs = npt.getValue();
                JSONObject operation = new JSONObject();
                operation.put("a", adKey.adId);
                operation.put("av", adKey.adVersion);
                operation.put("c", adKey.category);
                operation.put("t", CacheOperation.OperationType.SET_NEXT_PLAYABLE_TIMESTAMP_MS.code);
                operation.put("npt", timestampMs);
                operations.put(operation);
            }
            // serialize slot caps
            JSONArray slots = new JSONArray();
            for (Map.Entry<String, List<PriorityEntry>> keyValue : slotCaps.entrySet()) {
                String slotId = keyValue.getKey();
                List<PriorityEntry> adsWithCap = keyValue.getValue();
                JSONObject slot = new JSONObject();
                slot.put("i", slotId);
                JSONArray adsInSlot = new JSONArray();
                // for each ad
                for (PriorityEntry ad : adsWithCap) {
                    JSONObject entry = new JSONObject();
                    entry.put("a", ad.entry.adId);
                    entry.put("av", ad.entry.adVersion);
                    entry.put("c", ad.entry.category);
                    entry.put("s", ad.index);
                    adsInSlot.put(entry);
                }
                // finalize the ad list for the slot.
                slot.put("s", adsInSlot);
                // add serialized slot to the list of slots.
                slots.put(slot);
            }
            JSONObject mediaConfigRoot = new JSONObject(mediaConfig.key);
            JSONObject root = new JSONObject();
            root.put("cc", operations);
            root.put("ss", slots);
            root.put("mcfg", mediaConfigRoot);
            // toString gives compact JSON; a JSONException from any put becomes
            // AD_CONFIG_SERIALIZE_EXCEPTION.
            return Result.success(root.toString());
        } catch (JSONException e) {
            return Result.failure(new AdError(ErrorCode.AD_CONFIG_SERIALIZE_EXCEPTION, "failed to serialize AdConfig", e));
        }
    }
}
