/*
 * Maps names to files in one directory and returns each file operation's outcome as a Result or
 * Status, so I/O failures come back as AdError values rather than thrown exceptions.
 */
package com.elvovia.ad.cache.file;

import com.elvovia.ad.core.AdError;
import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.core.listener.ErrorListener;
import com.elvovia.ad.util.Result;
import com.elvovia.ad.util.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The files of one cache directory, by name. The directory is created with the cache.
 */
public final class DiskCache {
    private final File directory;
    public final ErrorListener errorListener;

    public DiskCache(File directory, ErrorListener errorListener) {
        this.directory = directory;
        this.errorListener = errorListener;
        // Also creates missing parent directories; does nothing when the directory already exists.
        directory.mkdirs();
    }

    public File getFile(String name) {
        return new File(directory, name);
    }

    public Result<Boolean> exists(String name) {
        return Result.success(getFile(name).exists());
    }

    /** The file's length; 0 for a missing file. */
    public Result<Integer> getSize(String name) {
        // File.length() is 0 for a missing file, and the cast keeps only the low 32 bits of the
        // long length.
        return Result.success((int) getFile(name).length());
    }

    /** Removes the file; a missing file is already removed. */
    public Status delete(String name) {
        File file = getFile(name);
        // delete() is tried only when the file exists, so a missing file counts as success and
        // only a failed delete of an existing file returns DISK_CACHE_DELETE_FAILED with its path.
        if (file.exists() && !file.delete()) {
            return Status.failure(new AdError(ErrorCode.DISK_CACHE_DELETE_FAILED, file.getPath(), null));
        }
        return Status.success();
    }

    public Result<List<String>> names() {
        // File.list() returns null when the directory is missing, is not a directory or cannot be
        // read, which becomes DISK_CACHE_LIST_FAILED.
        String[] names = directory.list();
        if (names == null) {
            return Result.failure(new AdError(ErrorCode.DISK_CACHE_LIST_FAILED, directory.getPath(), null));
        }
        return Result.success(new ArrayList<>(Arrays.asList(names)));
    }

    public Result<Void> createFile(String name, byte[] data) {
        // FileOutputStream replaces any existing file of that name, and try-with-resources closes
        // it on success and on failure.
        try (FileOutputStream out = new FileOutputStream(getFile(name))) {
            out.write(data);
            return Result.success(null);
        } catch (IOException e) {
            return Result.failure(new AdError(ErrorCode.FILE_WRITER_FILE_OUTPUT_STREAM_WRITE_ERROR, name, e));
        }
    }

    public Result<FileChunk> readFile(String name) {
        File file = getFile(name);
        // The buffer is sized from the length at the time of the call; a missing file gives an
        // empty buffer, then FileInputStream throws and the read error is returned.
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int length = 0;
            int read;
            // read() may return fewer bytes than asked, so the loop fills until the buffer is full
            // or read() returns -1; if the file shrank, e.g. to 60 bytes of a 100-byte buffer, the
            // chunk reports length 60.
            while (length < data.length && (read = in.read(data, length, data.length - length)) > 0) {
                length += read;
            }
            return Result.success(new FileChunk(data, length));
        } catch (IOException e) {
            return Result.failure(new AdError(ErrorCode.FILE_READER_FILE_INPUT_STREAM_READ_ERROR, name, e));
        }
    }
}
