/*
 * Maintains a DiskCache by querying, locating and deleting files by name. Names are sorted through
 * ResourceNames into types, and each resource may have a companion success file. The bulk methods
 * list every name first and then delete the matching ones. They stop at the first failed delete,
 * so files after it in the listing are left in place.
 */
package com.elvovia.ad.cache.file;

import com.elvovia.ad.util.Result;
import com.elvovia.ad.util.Status;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CacheManager {
    public final CacheRoot root;

    public final Result<Boolean> exists(String name) {
        return this.root.cache.exists(name);
    }

    public final Result<Integer> getSize(String name) {
        return this.root.cache.getSize(name);
    }

    /**
     * Single delete point that every removal path goes through.
     */
    private Status removeFile(String name) {
        return this.root.cache.delete(name);
    }

    /**
     * The resource is deleted before its success file. If the first delete fails, the success file
     * is kept.
     */
    public final Status remove(String name) {
        Status removeFile = this.removeFile(name);
        if (!removeFile.success) {
            return Status.failure(removeFile.error);
        }
        Status removeSuccessFile = this.removeFile(ResourceNames.successName(name));
        if (!removeSuccessFile.success) {
            return Status.failure(removeSuccessFile.error);
        }
        return Status.success();
    }

    /**
     * Resolves the path only and does not check that the file exists.
     */
    public final String getPath(String name) {
        return this.root.cache.getFile(name).getAbsolutePath();
    }

    /**
     * Deletes every name for which ResourceNames.isUnknownName returns false.
     */
    public final Status removeInvalid() {
        Result<List<String>> names = this.root.cache.names();
        if (!names.success) {
            return Status.failure(names.error);
        }
        for (final String s : names.value) {
            if (!ResourceNames.isUnknownName(s)) {
                final Status removeFile = this.removeFile(s);
                if (!removeFile.success) {
                    return removeFile;
                }
            }
        }
        return Status.success();
    }

    /**
     * Deletes success files that have no matching resource. Example: a success name whose stripped
     * form has no RESOURCE_5 or RESOURCE_6 entry in the listing is deleted. Names of any other
     * type are never touched here.
     */
    public final Status removeOrphans() {
        final Result<List<String>> names = this.root.cache.names();
        if (!names.success) {
            return Status.failure(names.error);
        }
        // The set holds resource names for fast lookup, and the list holds the success-file
        // candidates. Collecting both before deleting anything means a match is found whatever the
        // listing order.
        final Set<String> set = new HashSet<String>();
        final List<String> list = new ArrayList<String>();
        for (final String s : names.value) {
            final int type = ResourceNames.typeOf(s);
            if (type == ResourceNames.ResourceType.RESOURCE_5 || type == ResourceNames.ResourceType.RESOURCE_6) {
                set.add(s);
            } else if (type == ResourceNames.ResourceType.SUCCESS) {
                list.add(s);
            }
        }
        for (final String name : list) {
            if (!set.contains(ResourceNames.stripSuccessSuffix(name))) {
                final Status removeFile = this.removeFile(name);
                if (!removeFile.success) {
                    return removeFile;
                }
            }
        }
        return Status.success();
    }

    /**
     * Deletes only the names that typeOf classifies as UNKNOWN.
     */
    public final Status removeTemporary() {
        final Result<List<String>> names = this.root.cache.names();
        if (!names.success) {
            return Status.failure(names.error);
        }
        for (final String s : names.value) {
            if (ResourceNames.typeOf(s) == ResourceNames.ResourceType.UNKNOWN) {
                final Status removeFile = this.removeFile(s);
                if (!removeFile.success) {
                    return removeFile;
                }
            }
        }
        return Status.success();
    }

    public CacheManager(final CacheRoot root) {
        this.root = root;
    }
}
