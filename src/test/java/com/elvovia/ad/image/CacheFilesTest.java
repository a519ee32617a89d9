/*
 * Covers the disk-cache layer through the Engine test harness. It exercises the manager's cleanup
 * of resource files, ".success" markers, orphans and temporaries in a DiskCache, and the file
 * collection that builds CacheEntry objects from those files. It also covers FileWriter and
 * AsyncFileReader, which do their I/O on a Handler thread. Operations return result objects with
 * value, success or error fields instead of throwing. Callbacks append to one shared events list,
 * which tests read only after polling with Engine.await or draining the handler.
 */
package com.elvovia.ad.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import com.elvovia.ad.cache.CacheKey;
import com.elvovia.ad.cache.file.AsyncFileReader;
import com.elvovia.ad.cache.file.CloseTask;
import com.elvovia.ad.cache.file.DiskCache;
import com.elvovia.ad.cache.file.FileChunk;
import com.elvovia.ad.cache.file.FileWriter;
import com.elvovia.ad.cache.file.ResourceNames;
import com.elvovia.ad.core.AdError;
import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.testing.Engine;
import com.elvovia.ad.testing.RangeServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
    /**
     * Synchronized because handler-thread callbacks append to it while the test thread reads it.
     */
    private final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());

    @Test
    public void cacheManagerRemovesFilesMarkersOrphansAndTemporaries() throws Exception {
        Engine engine = new Engine();
        DiskCache cache = engine.manager.root.cache;
        // res-6.movie.mp4 with its marker is a complete resource. A marker for res-5.gone.png with
        // no resource file is an orphan, download.tmp is a temporary, and sdk.version fits neither
        // pattern.
        cache.createFile("res-6.movie.mp4", new byte[10]);
        cache.createFile("res-6.movie.mp4.success", new byte[0]);
        cache.createFile("res-5.gone.png.success", new byte[0]);
        cache.createFile("download.tmp", new byte[3]);
        cache.createFile("sdk.version", new byte[1]);
        assertTrue(engine.manager.exists("res-6.movie.mp4").value);
        assertEquals(Integer.valueOf(10), engine.manager.getSize("res-6.movie.mp4").value);

        // removeOrphans removes only the marker whose resource is absent, and removeTemporary
        // removes download.tmp; the names check below lists what survives.
        assertTrue(engine.manager.removeOrphans().success);
        assertTrue(engine.manager.removeTemporary().success);
        assertEquals(Arrays.asList("res-6.movie.mp4", "res-6.movie.mp4.success", "sdk.version"), sorted(cache.names().value));
        // Removing a resource by name also deletes its ".success" marker.
        assertTrue(engine.manager.remove("res-6.movie.mp4").success);
        assertEquals(Arrays.asList("sdk.version"), sorted(cache.names().value));
        // removeInvalid then deletes the remaining sdk.version file, so the cache ends empty.
        assertTrue(engine.manager.removeInvalid().success);
        assertTrue(cache.names().value.isEmpty());
    }

    /**
     * The order of names() is not relied on, so a sorted copy is compared instead.
     */
    private static List<String> sorted(List<String> names) {
        List<String> copy = new ArrayList<>(names);
        Collections.sort(copy);
        return copy;
    }

    @Test
    public void collectionLoadsEntriesAndPrepareHandsOverTheBytes() throws Exception {
        Engine engine = new Engine();
        CacheKey ready = CacheKey.ofPrimary("http://cdn/ready.png");
        CacheKey partial = CacheKey.ofPrimary("http://cdn/partial.mp4");
        CacheKey kept = CacheKey.ofPair("http://cdn/kept.png", "v1");
        DiskCache cache = engine.manager.root.cache;
        // ready and kept each get a file plus a success marker, and kept uses a two-part key from
        // ofPair. partial gets six bytes and no marker, so it loads as not ready.
        cache.createFile(ResourceNames.resourceNameOf(ready), new byte[4]);
        cache.createFile(ResourceNames.successName(ResourceNames.resourceNameOf(ready)), new byte[0]);
        cache.createFile(ResourceNames.resourceNameOf(partial), RangeServer.bytes(6));
        cache.createFile(ResourceNames.resourceNameOf(kept), new byte[1]);
        cache.createFile(ResourceNames.successName(ResourceNames.resourceNameOf(kept)), new byte[0]);
        // initialize scans the cache directory and creates an entry for each resource found,
        // before any lookup is made.
        assertTrue(engine.files.initialize().success);

        assertTrue(engine.files.findFile(ready).isReady());
        assertTrue(engine.files.findFile(kept).isReady());
        assertEquals(2, engine.files.getTempFileKeys().size());
        // For a key already loaded, getOrCreate returns the very same entry instead of a new one.
        assertSame(engine.files.findFile(ready), engine.files.getOrCreate(ready));
        assertEquals(cache.getFile(ResourceNames.resourceNameOf(ready)).getAbsolutePath(), engine.files.getFileLocalPath(ready));
        // A local path is returned only for a ready entry; the partial entry yields null.
        assertNull(engine.files.getFileLocalPath(partial));
        assertNull(engine.files.findFile(CacheKey.ofPrimary("http://cdn/new.png")));
        // An unknown key is absent from findFile, but getOrCreate makes a fresh entry whose size
        // reads as 0.
        assertEquals(Integer.valueOf(0), engine.files.getOrCreate(CacheKey.ofPrimary("http://cdn/new.png")).readSizeBytes().value);

        CacheEntry entry = engine.files.findFile(partial);
        assertEquals(Integer.valueOf(6), entry.readSizeBytes().value);
        // A callback registered before prepare is held pending and receives the file's bytes once
        // preparation completes, so events arrive as "prepared" followed by the six-byte chunk.
        entry.addPendingCallback(new CacheEntry.FileCallback() {
            @Override public void onSuccess(FileChunk chunk) { events.add(Arrays.copyOf(chunk.data, chunk.length)); }
            @Override public void onError(AdError error) { events.add(error.code); }
        });
        entry.prepare(new CacheEntry.PrepareCallback() {
            @Override public void onPrepared() { events.add("prepared"); }
            @Override public void onPrepareError(AdError error) { events.add(error.code); }
        });
        Engine.await(() -> events.size() == 2);
        assertEquals("prepared", events.get(0));
        assertArrayEquals(RangeServer.bytes(6), (byte[]) events.get(1));
        assertTrue(entry.isReady());
        // Preparing writes the ".success" marker, so the entry would load as ready again after a
        // restart.
        assertTrue(cache.exists(ResourceNames.successName(entry.key)).value);
    }

    @Test
    public void fileWriterTruncatesThenWritesInOrder() throws Exception {
        Handler handler = Engine.started(new HandlerThread("io"));
        File file = Files.createTempFile("writer", ".bin").toFile();
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        // Opening at offset 3 cuts the file to its first three bytes, and later writes append
        // after them in queue order. write(buf, 1, 2) takes 10 and 11, then 12 follows. The write
        // queued after closeAsync writes nothing and reports the closed-writer error, which yields
        // 1,2,3,10,11,12.
        FileWriter writer = FileWriter.open(file, 3, handler, error -> events.add(error.code), null).value;
        writer.write(new byte[] {9, 10, 11}, 1, 2);
        writer.write(new byte[] {12}, 0, 1);
        writer.closeAsync();
        writer.write(new byte[] {13}, 0, 1);
        // Draining runs every queued write and the close before the file is read back.
        Engine.drain(handler);
        assertArrayEquals(new byte[] {1, 2, 3, 10, 11, 12}, Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList((Object) ErrorCode.FILE_WRITER_WRITE_CLOSED_OR_BROKEN_WRITER), events);
    }

    @Test
    public void asyncFileReaderSkipsReadsAndReportsItsErrors() throws Exception {
        Handler handler = Engine.started(new HandlerThread("io"));
        File file = Files.createTempFile("reader", ".bin").toFile();
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4, 5, 6});
        AsyncFileReader.Callback callback = new AsyncFileReader.Callback() {
            @Override public void onCloseError(AdError error) { events.add(error.code); }
            @Override public void onError(AdError error) { events.add(error.code); }
            @Override public void onRead(AsyncFileReader reader, byte[] buffer, int length) { events.add(Arrays.copyOf(buffer, length)); }
        };
        // Opening with a skip of 2 makes read(3) return bytes 3, 4 and 5. read(-1) reports a
        // negative length, and the reader then refuses the following read(1) as closed or broken.
        AsyncFileReader reader = AsyncFileReader.open(file, 2, handler, callback, null).value;
        reader.read(3);
        reader.read(-1);
        reader.read(1);
        Engine.drain(handler);
        assertArrayEquals(new byte[] {3, 4, 5}, (byte[]) events.get(0));
        assertEquals(ErrorCode.FILE_READER_READ_NEGATIVE_LENGTH, events.get(1));
        assertEquals(ErrorCode.FILE_READER_READ_CLOSED_OR_BROKEN_READER, events.get(2));

        // The CloseTask is posted ahead of read(1), so the read runs on a reader that is already
        // closed.
        AsyncFileReader closed = AsyncFileReader.open(file, 0, handler, callback, null).value;
        handler.post(new CloseTask(closed));
        closed.read(1);
        Engine.drain(handler);
        assertEquals(ErrorCode.FILE_READER_READ_CLOSED_OR_BROKEN_READER, events.get(3));
        // A file that cannot be opened fails at once in the returned result's error, not through
        // the callback, as the final size check confirms.
        assertEquals(ErrorCode.FILE_READER_FILE_INPUT_STREAM_CONSTRUCT_ERROR,
                AsyncFileReader.open(new File(file.getParentFile(), "missing"), 0, handler, callback, null).error.code);
        assertFalse(events.size() > 4);
    }
}
