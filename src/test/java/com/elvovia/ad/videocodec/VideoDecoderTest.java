/*
 * Robolectric tests of the video decoder, driven by handing callbacks to its thread. A fake AVC
 * codec copies each input buffer to its output and records it, and a ChunkSource supplies samples
 * in the order they were added. run queues the given callback followed by a latch callback and
 * returns once the latch falls. The tests check how samples reach the codec and which frame the
 * state presents as output passes run. They also cover seeking, flushing, reset and release, and
 * the errors reported for a codec that cannot be created or configured.
 */
package com.elvovia.ad.videocodec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.elvovia.ad.callback.Callback;
import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.error.DetailedError;
import com.elvovia.ad.movie.io.MediaChunk;
import com.elvovia.ad.testing.ChunkSource;
import com.elvovia.ad.testing.ShadowUnavailableCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUnavailableCodec.class)
public class VideoDecoderTest {

    private final List<byte[]> codecInput = Collections.synchronizedList(new ArrayList<byte[]>());
    private final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());
    private final ChunkSource source = new ChunkSource();
    private VideoDecoder decoder;

    @Before
    public void setUp() {
        // The fake codec takes up to 4096 bytes in and out and passes input through unchanged,
        // storing a copy of each buffer so tests can see exactly what was queued.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            byte[] bytes = new byte[in.remaining()];
            in.get(bytes);
            codecInput.add(bytes);
            out.put(bytes);
        }));
        // Throwables reported from the decoder thread are added to events alongside the callbacks'
        // own results.
        decoder = new VideoDecoder((thread, e) -> events.add(e), 1_000_000, source);
        decoder.start();
    }

    /** A sample of length-prefixed NAL units, each a run of one byte value. */
    static MediaChunk frame(long timeUs, boolean key, int... nalValues) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int value : nalValues) {
            // Each unit is a 4-byte big-endian length of 3 followed by three copies of the value,
            // so frame(0, true, 5, 6) is 00 00 00 03 05 05 05 00 00 00 03 06 06 06.
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(3);
            out.write(value);
            out.write(value);
            out.write(value);
        }
        byte[] data = out.toByteArray();
        // Only key frames carry BUFFER_FLAG_KEY_FRAME; all other samples pass 0.
        return new MediaChunk(data, 0, data.length, timeUs, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, false);
    }

    private void run(Callback callback) throws InterruptedException {
        decoder.execute(callback);
        CountDownLatch latch = new CountDownLatch(1);
        decoder.execute(state -> latch.countDown());
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    private DecoderState state() {
        return decoder.value;
    }

    /**
     * The format is 16x16 with the given MIME type; errors and success both go into events, so
     * tests read events to see which one happened.
     */
    private void configure(String mime) throws InterruptedException {
        run(new ConfigureCallback(decoder, MediaFormat.createVideoFormat(mime, 16, 16), error -> events.add(error),
                null, () -> events.add("configured")));
    }

    private void output(long windowUs) throws InterruptedException {
        // Each call is one output pass with a window of windowUs, and it logs "stopped" plus the
        // flag whenever the decoder reports stopping.
        run(new OutputCallback(decoder, stopped -> events.add("stopped " + stopped), () -> {}, windowUs, -1));
    }

    @Test
    public void framesReachTheCodecAsStartCodesAndRenderInTimeOrder() throws Exception {
        source.add(frame(0, true, 5, 6));
        source.add(frame(80_000, false, 7));
        source.add(frame(40_000, false, 8));
        configure("video/avc");
        assertEquals(Arrays.asList((Object) "configured"), events);
        run(new PumpCallback(decoder));
        // Each length prefix must reach the codec replaced by the start code 00 00 00 01, and each
        // sample must go in as its own buffer, three in all.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 5, 5, 5, 0, 0, 0, 1, 6, 6, 6}, codecInput.get(0));
        assertEquals(3, codecInput.size());

        List<Long> rendered = new ArrayList<>();
        // Samples were added in decode order 0, 80000, 40000; the loop records each new presented
        // time, and after six passes the result must be 0 then 40000, in time order.
        for (int i = 0; i < 6; i++) {
            output(50_000);
            if (rendered.isEmpty() || rendered.get(rendered.size() - 1) != state().presentationTimeUs) {
                rendered.add(state().presentationTimeUs);
            }
        }
        assertEquals(Arrays.asList(0L, 40_000L), rendered);
        // After an empty task has run on the decoder thread, one more pass must present the frame
        // at 80000.
        decoder.runOnDecoderThread(() -> {});
        output(50_000);
        assertEquals(80_000L, state().presentationTimeUs);

        // An empty end-of-stream sample; after it is pumped, at most three output passes must
        // release the codec, report "stopped true" and set presentationTimeUs back to -1.
        source.add(new MediaChunk(new byte[0], 0, 0, 120_000, MediaCodec.BUFFER_FLAG_END_OF_STREAM, true));
        run(new PumpCallback(decoder));
        for (int i = 0; i < 3 && state().codec != null; i++) {
            output(50_000);
        }
        assertNull(state().codec);
        assertEquals("stopped true", events.get(events.size() - 1));
        assertEquals(-1, state().presentationTimeUs);
    }

    @Test
    public void seekRendersTheFirstFrameAtOrAfterItsTarget() throws Exception {
        for (int i = 0; i < 4; i++) {
            source.add(frame(i * 40_000, i == 0, 10 + i));
        }
        configure("video/avc");
        // The frames sit at 0, 40000, 80000 and 120000, with only the first one a key frame; a
        // seek to 70000 must land on 80000, the first frame at or after the target, not on 40000.
        run(new SeekCallback(decoder, 70_000, () -> events.add("seek done")));
        assertEquals("seek done", events.get(events.size() - 1));
        assertEquals(80_000L, state().presentationTimeUs);
    }

    @Test
    public void flushResendsFromTheLastKeyFrameAndResetDropsTheQueue() throws Exception {
        source.add(frame(0, true, 1));
        source.add(frame(40_000, false, 2));
        source.add(frame(80_000, true, 3));
        source.add(frame(120_000, false, 4));
        configure("video/avc");
        run(new PumpCallback(decoder));
        // Eight passes with a 200 ms window must carry presentation through to the last frame at
        // 120000.
        for (int i = 0; i < 8; i++) {
            output(200_000);
        }
        assertEquals(120_000L, state().presentationTimeUs);
        codecInput.clear();
        // Flush then feed must resend from the last key frame at 80000. Byte 4, just after the
        // start code, identifies each sample: 3, then 4.
        run(new FlushCallback(decoder, () -> events.add("flushed")));
        run(new FeedCallback(decoder, () -> events.add("fed")));
        assertEquals(2, codecInput.size());
        assertEquals(3, codecInput.get(0)[4]);
        assertEquals(4, codecInput.get(1)[4]);

        // Reset must empty both pending and submitted inputs and release must drop the codec;
        // events must list each step in order with no error among them.
        run(new ResetCallback(decoder, () -> events.add("reset")));
        assertFalse(state().inputQueue.hasPendingInput());
        assertTrue(state().inputQueue.submittedInputs.isEmpty());
        run(new ReleaseCodecCallback(decoder, () -> events.add("released")));
        assertNull(state().codec);
        assertEquals(Arrays.asList((Object) "configured", "flushed", "fed", "reset", "released"), events);
    }

    @Test
    public void codecThatCannotBeCreatedOrConfiguredIsReported() throws Exception {
        // The shadow rejects "video/unavailable" at creation, and "video/strict" throws from
        // configure, so each gives its own failure code and neither reports "configured".
        configure("video/unavailable");
        assertEquals(ErrorCode.VIDEO_PLAYER_ERROR_MEDIA_CODEC_CREATE_FAILED, ((DetailedError) events.get(0)).errorCode);
        ShadowMediaCodec.addDecoder("video/strict", new ShadowMediaCodec.CodecConfig(16, 16, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override public void process(ByteBuffer in, ByteBuffer out) {}
            @Override public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                throw new IllegalStateException("no surface");
            }
        }));
        configure("video/strict");
        assertEquals(ErrorCode.VIDEO_PLAYER_ERROR_MEDIA_CODEC_CONFIGURE_FAILED, ((DetailedError) events.get(1)).errorCode);
        assertEquals(2, events.size());
    }
}
