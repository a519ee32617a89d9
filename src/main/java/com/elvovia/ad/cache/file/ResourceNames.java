/*
 * Builds cache file names from CacheKey values and sorts names found in the cache directory into
 * ResourceType values. resourceNameOf joins a prefix chosen by hasSecondary,
 * Hashes.sha256OrSanitize of the primary key and the primary key's trailing extension. typeOf
 * classifies a name, and successName and stripSuccessSuffix add and remove the .success marker.
 */
package com.elvovia.ad.cache.file;

import com.elvovia.ad.cache.CacheKey;
import com.elvovia.ad.core.Hashes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class manages file names used in the cache directory.
 *
 * files managed under the cache directory:
 *  - sdk.version
 *  - {resource name}
 *  - {resource name}.success
 *
 * resource name:
 *  - res-5.{Hashes.sha256OrSanitize(primary key)}{extension}: when the key has a secondary part
 *  - res-6.{Hashes.sha256OrSanitize(primary key)}{extension}: otherwise
 */
public final class ResourceNames {

    interface ResourceType {
        int UNKNOWN = 1, SDK_VERSION = 2, RESOURCE_5 = 3, RESOURCE_6 = 4, SUCCESS = 5, FALLBACK = 6;
    }

    private static final Pattern SUFFIX_PATTERN = Pattern.compile("(\\.\\w+)$");

    public static String resourceNameOf(final CacheKey cacheKey) {
        String resourcePrefix = cacheKey.hasSecondary ? "res-5." : "res-6.";
        String primaryPart = Hashes.sha256OrSanitize(cacheKey.primary);
        String rawSuffix = cacheKey.primary;
        // The pattern matches only a final dot followed by word characters, e.g. primary
        // "img/a.png" gives ".png", while "a.png?x=1" or a key with no dot gives an empty suffix.
        Matcher m = SUFFIX_PATTERN.matcher(rawSuffix);
        String suffix;
        if (!m.find()) {
            suffix = "";
        } else {
            suffix = m.group(1);
        }
        return resourcePrefix + primaryPart + suffix;
    }

    static int typeOf(final String fileName) {
        if (fileName.equals("sdk.version")) {
            return ResourceType.SDK_VERSION;
        }
        // Checked before the prefixes, so "res-5.a.png.success" is classed as SUCCESS rather than
        // RESOURCE_5.
        if (fileName.endsWith(".success")) {
            return ResourceType.SUCCESS;
        }
        if (isPersistentName(fileName)) {
            return ResourceType.RESOURCE_5;
        }
        if (isTemporaryName(fileName)) {
            return ResourceType.RESOURCE_6;
        }
        return ResourceType.UNKNOWN;
    }

    public static boolean isPersistentName(final String fileName) {
        return fileName.startsWith("res-5.") && !fileName.endsWith(".success");
    }

    public static boolean isTemporaryName(final String fileName) {
        return fileName.startsWith("res-6.") && !fileName.endsWith(".success");
    }

    static boolean isUnknownName(final String fileName) {
        switch (ResourceNames.typeOf(fileName)) {
            case ResourceType.FALLBACK: return true;
            default: return false;
        }
    }

    public static String successName(final String resourceName) {
        return resourceName + ".success";
    }

    static String stripSuccessSuffix(String fileName) {
        // Drops the last 8 characters, the length of ".success", so "res-6.ab.success" gives
        // "res-6.ab"; the name passed in must end with that suffix.
        return fileName.substring(0, fileName.length() - 8);
    }
}
