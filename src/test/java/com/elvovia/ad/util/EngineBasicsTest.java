/*
 * Unit tests for small engine helpers: a reader over a chain of byte segments, a floor search over
 * sorted times, a list of weak references, cache key and resource naming, ad size codes, session
 * request keys, enum code lookups and a handler-backed executor. Each test builds its inputs
 * directly and asserts exact values or error codes, so the assertions double as the contracts
 * these helpers must keep.
 */
package com.elvovia.ad.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elvovia.ad.AdEnvironment;
import com.elvovia.ad.beacon.ClockType;
import com.elvovia.ad.cache.AdSize;
import com.elvovia.ad.cache.CacheKey;
import com.elvovia.ad.cache.PlayerType;
import com.elvovia.ad.cache.file.ResourceNames;
import com.elvovia.ad.callback.HandlerExecutor;
import com.elvovia.ad.core.AdQuery;
import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.core.SessionInfo;
import com.elvovia.ad.error.UnknownDetailedErrorCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineBasicsTest {

    /**
     * The two segments cover absolute positions 100 to 105. The first supplies 01 02 03 from index
     * 1 of its array, so the leading 9 is never read; the second supplies FF FE 7F starting at
     * 103.
     */
    private static ByteChainReader chain() {
        ByteChainReader reader = new ByteChainReader(100);
        reader.segments.add(new ByteChainReader.Segment(new byte[] {9, 0x01, 0x02, 0x03}, 1, 3, 100));
        reader.segments.add(new ByteChainReader.Segment(new byte[] {(byte) 0xFF, (byte) 0xFE, 0x7F}, 0, 3, 103));
        return reader;
    }

    @Test
    public void byteChainReaderReadsSeeksAndSlicesAcrossSegments() {
        ByteChainReader reader = chain();
        // This big-endian read crosses the boundary, taking 01 02 03 from the first segment and FF
        // from the second, and leaves the position at 104.
        assertEquals(Integer.valueOf(0x010203FF), reader.readInt().value);
        assertEquals(104, reader.position);
        // The next two bytes, FE 7F, are read as one signed short.
        assertEquals(Short.valueOf((short) 0xFE7F), reader.readShort().value);

        assertTrue(reader.seek(101).success);
        // Starting from 101, the three bytes 02 03 FF form one big-endian 24-bit value.
        assertEquals(Integer.valueOf(0x0203FF), reader.readInt24().value);
        assertTrue(reader.seek(100).success);
        // A slice inside one segment is read through data plus offset, which here points at the
        // 0x01 at absolute position 100; the position then moves past the slice to 102.
        Result<ByteChainReader.ByteView> inFirst = reader.slice(2);
        assertEquals(0x01, inFirst.value.data[inFirst.value.offset]);
        assertEquals(102, reader.position);
        Result<ByteChainReader.ByteView> across = reader.slice(3);
        // A slice across the boundary yields a view whose data holds exactly the three bytes 03 FF
        // FE.
        assertArrayEquals(new byte[] {0x03, (byte) 0xFF, (byte) 0xFE}, across.value.data);

        assertTrue(reader.seek(100).success);
        byte[] all = new byte[6];
        // Six bytes from 100 take every byte of both segments in order, so the last one read is
        // 0x7F.
        assertTrue(reader.readInto(all).success);
        assertEquals(0x7F, all[5]);
    }

    @Test
    public void byteChainReaderReportsItsErrors() {
        // An empty reader fails both a seek and a slice, each with its own error code.
        assertEquals(ErrorCode.BYTE_BUFFER_CHAIN_MOVE_POSITION_NO_DATA, new ByteChainReader(0).seek(1).error.code);
        assertEquals(ErrorCode.BYTE_BUFFER_CHAIN_FILL_NO_ENOUGH_DATA, new ByteChainReader(0).slice(1).error.code);
        ByteChainReader reader = chain();
        // 99 lies below the first segment's start, 107 lies past the last byte at 105, and an
        // eight-byte read fails because only six bytes exist.
        assertEquals(ErrorCode.BYTE_BUFFER_CHAIN_MOVE_POSITION_REQUESTED_POSITION_TOO_SMALL, reader.seek(99).error.code);
        assertEquals(ErrorCode.BYTE_BUFFER_CHAIN_GET_NO_ENOUGH_DATA, reader.readLong().error.code);
        ByteChainReader tooFar = chain();
        assertEquals(ErrorCode.BYTE_BUFFER_CHAIN_MOVE_POSITION_REQUESTED_POSITION_TOO_LARGE, tooFar.seek(107).error.code);
        // The failed seek must leave the position at 100, so the next read still starts at the
        // beginning.
        assertEquals(Integer.valueOf(0x010203FF), tooFar.readInt().value);
        assertEquals(ErrorCode.BYTE_BUFFER_CHAIN_GET_NO_ENOUGH_DATA, chain().readInto(new byte[7]).error.code);
        ByteChainReader longReader = new ByteChainReader(0);
        // A last byte of 0x80 checks that the long is assembled without sign extension spilling
        // into the higher bytes; the expected value is 0x0102030405060780.
        longReader.segments.add(new ByteChainReader.Segment(new byte[] {1, 2, 3, 4, 5, 6, 7, (byte) 0x80}, 0, 8, 0));
        assertEquals(Long.valueOf(0x0102030405060780L), longReader.readLong().value);
    }

    @Test
    public void floorIndexFindsTheLastElementNotAbove() {
        // floorIndex gives the index of the last element not above the key, or -1 when there is
        // none. So 39 falls between 30 and 40 and gives 3, and any key past the end gives the last
        // index.
        long[] times = {0, 10, 20, 30, 40};
        assertEquals(-1, Searches.floorIndex(new long[0], 5));
        assertEquals(-1, Searches.floorIndex(times, -1));
        assertEquals(0, Searches.floorIndex(times, 9));
        assertEquals(2, Searches.floorIndex(times, 20));
        assertEquals(3, Searches.floorIndex(times, 39));
        assertEquals(4, Searches.floorIndex(times, 1000));
    }

    @Test
    public void weakListForgetsCollectedObjects() throws Exception {
        WeakList<Object> list = new WeakList<>();
        // new String makes a second equal object that nothing else holds, so it can be collected
        // while kept cannot; because the two are equal, the size checks are what show that one
        // entry went away.
        String kept = new String("kept");
        list.add(kept);
        list.add(new String("kept"));
        list.add(new Object());
        // Collection is not guaranteed on request, so the loop asks up to 20 times, about 200 ms
        // in all, until only one entry is left.
        for (int i = 0; i < 20 && list.snapshotList().size() > 1; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertEquals(Collections.singletonList(kept), list.snapshotList());
        assertEquals(1, list.snapshotSet().size());
    }

    @Test
    public void namesKeysAndSizesFollowTheirRules() {
        CacheKey temporary = CacheKey.ofPrimary("http://cdn/movie.mp4");
        CacheKey persistent = CacheKey.ofPair("http://cdn/movie.mp4", "v2");
        String tempName = ResourceNames.resourceNameOf(temporary);
        String persistentName = ResourceNames.resourceNameOf(persistent);
        // A key with only a primary part must give a temporary name with the "res-6." prefix and
        // the URL's .mp4 extension. A key with a second part must give a persistent name, and the
        // success name derived from it must not count as persistent.
        assertTrue(tempName.startsWith("res-6.") && tempName.endsWith(".mp4"));
        assertTrue(ResourceNames.isTemporaryName(tempName));
        assertTrue(ResourceNames.isPersistentName(persistentName));
        assertFalse(ResourceNames.isPersistentName(ResourceNames.successName(persistentName)));
        // Keys from equal inputs must be equal and hash alike, and the second part must take part
        // in equality.
        assertEquals(temporary, CacheKey.ofPrimary("http://cdn/movie.mp4"));
        assertEquals(temporary.hashCode(), CacheKey.ofPrimary("http://cdn/movie.mp4").hashCode());
        assertNotEquals(temporary, persistent);
        assertNotEquals(persistent, CacheKey.ofPair("http://cdn/movie.mp4", "v3"));

        // Only exact listed dimensions map to a named size, so 301x250 is free size; 180x320 is
        // portrait.
        assertEquals(AdSize.SizeType.W300_H250, new AdSize(300, 250).sizeType);
        assertEquals(AdSize.SizeType.FREE_SIZE, new AdSize(301, 250).sizeType);
        assertEquals(640, AdSize.fromSizeType(AdSize.SizeType.W640_H360).width);
        assertFalse(new AdSize(180, 320).isLandscape());

        SessionInfo session = new SessionInfo("salt", "slot", new AdEnvironment(), false);
        String key = session.getRequestKey(new AdQuery("slot", true));
        // Request keys are 43 characters long; they must change with the salt but not with the
        // query's slot.
        assertEquals(43, key.length());
        assertEquals(key, session.getRequestKey(new AdQuery("other", true)));
        assertNotEquals(key, new SessionInfo("pepper", "slot", new AdEnvironment(), false).getRequestKey(new AdQuery("slot", true)));
        assertTrue(SessionInfo.create("token", "slot", new AdEnvironment(), true).testMode);
    }

    @Test
    public void unknownEnumCodesThrowWithTheirErrorCode() throws Exception {
        // Code 2 maps to REAL. Each unknown code must throw UnknownDetailedErrorCode carrying the
        // error code for its own enum, which the catch blocks check.
        assertEquals(ClockType.REAL, ClockType.fromValue(2));
        try {
            ClockType.fromValue(7);
            fail();
        } catch (UnknownDetailedErrorCode e) {
            assertEquals(ErrorCode.ENUM_UNKNOWN_EVENT_CLOCK_TYPE, e.errorCode);
        }
        try {
            AdSize.fromCode(9);
            fail();
        } catch (UnknownDetailedErrorCode e) {
            assertEquals(ErrorCode.ENUM_UNKNOWN_MOVIE_SIZE_TYPE, e.errorCode);
        }
        try {
            PlayerType.fromCode(99);
            fail();
        } catch (UnknownDetailedErrorCode e) {
            assertEquals(ErrorCode.ENUM_UNKNOWN_MOVIE_PLAYER_TYPE, e.errorCode);
        }
    }

    @Test
    public void handlerExecutorRunsCallbacksOnItsThreadAndReportsThrows() throws Exception {
        final List<Throwable> thrown = Collections.synchronizedList(new ArrayList<Throwable>());
        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        // Executor named "exec" whose callbacks receive "value"; any throwable from a callback
        // goes to the recording handler.
        HandlerExecutor<String> executor = new HandlerExecutor<>("exec", "value", (t, e) -> thrown.add(e));
        // A callback given before start is expected not to run, since order ends up holding only
        // the two later entries.
        executor.execute(v -> order.add("before start"));
        executor.start();
        final CountDownLatch gate = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        // This callback holds the executor's thread on gate, so the callbacks after it queue up
        // behind it.
        executor.execute(v -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        executor.execute(v -> order.add("queued " + v));
        // executeAtFront must jump ahead of the already queued callback, and it must run on the
        // thread named after the executor.
        executor.executeAtFront(v -> order.add("front " + Thread.currentThread().getName()));
        // The throw must reach the handler without stopping the thread, since the next callback
        // still has to release done.
        executor.execute(v -> {
            throw new IllegalStateException("boom");
        });
        executor.execute(v -> done.countDown());
        gate.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(2, order.size());
        assertEquals("front exec", order.get(0));
        assertEquals("queued value", order.get(1));
        assertEquals("boom", thrown.get(0).getMessage());
        executor.stop();
    }
}
