/*
 * Exercises MediaCodecAudioDecoder against Robolectric's shadow MediaCodec and AudioTrack. The
 * shadow "audio/mp4a-latm" decoder copies each input buffer to output, and an AudioTrack listener
 * collects every written PCM byte and the channel count. Work is queued on the decoder with
 * execute, and run() waits for it by queueing a latch behind it. Tests configure the codec first,
 * then feed chunks through a ChunkSource. Playback, seeking, flushing, buffering, stopping and
 * error codes are checked through the played bytes and the order of strings and errors in the
 * events list.
 */
package com.elvovia.ad.audio.mediacodec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.elvovia.ad.callback.Callback;
import com.elvovia.ad.core.ErrorCode;
import com.elvovia.ad.error.DetailedError;
import com.elvovia.ad.movie.io.MediaChunk;
import com.elvovia.ad.testing.ChunkSource;
import com.elvovia.ad.testing.Engine;
import com.elvovia.ad.testing.ShadowUnavailableCodec;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUnavailableCodec.class)
public class AudioDecoderTest {
    private final ChunkSource source = new ChunkSource();
    private final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private int playedChannels;
    /**
     * Guarded by the stream's lock because the bytes are written during playback and read by the
     * test afterwards; the channel count is that of the last write.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener track = (audioTrack, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
            playedChannels = format.getChannelCount();
        }
    };
    private MediaCodecAudioDecoder decoder;

    @Before
    public void setUp() {
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        ShadowAudioTrack.addAudioDataListener(track);
        // Uncaught exceptions on the decoder thread are added to events, so any such failure shows
        // up in the event lists the tests compare.
        decoder = new MediaCodecAudioDecoder((thread, e) -> events.add(e), 25_000, source);
        decoder.start();
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(track);
    }

    private static MediaChunk chunk(long timeUs, int value) {
        return new MediaChunk(new byte[] {(byte) value, (byte) value, (byte) value, (byte) value}, 0, 4, timeUs, 0, false);
    }

    /**
     * Queues the callback, then a second one that counts down a latch; since callbacks run in
     * queue order, the latch opening means the first has finished. Fails if that takes more than
     * ten seconds.
     */
    private void run(Callback<DecoderState> callback) throws InterruptedException {
        decoder.execute(callback);
        CountDownLatch latch = new CountDownLatch(1);
        decoder.execute(state -> latch.countDown());
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    /**
     * Configures for 44100 Hz with six channels; failures reach events as DetailedError objects,
     * and success adds "prepared".
     */
    private void prepare(String mime) throws InterruptedException {
        run(new ConfigureCallback(decoder, MediaFormat.createAudioFormat(mime, 44100, 6),
                error -> events.add(error), () -> events.add("prepared")));
    }

    @Test
    public void decodeLoopPlaysThePcmUntilTheEndOfStream() throws Exception {
        // A device's minimum buffer is whole frames: 12 bytes for six 16-bit channels.
        ShadowAudioTrack.setMinBufferSize(1200);
        prepare("audio/mp4a-latm");
        assertTrue(decoder.value.prepared);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Each step queues a four-byte chunk and then an empty one 5 000 us later; only the
        // non-empty payloads are expected in the played output, which makes 32 bytes over eight
        // steps.
        for (int i = 0; i < 8; i++) {
            source.add(chunk(i * 10_000, i + 1));
            source.add(new MediaChunk(new byte[0], 0, 0, i * 10_000 + 5_000, 0, false));
            expected.write(new byte[] {(byte) (i + 1), (byte) (i + 1), (byte) (i + 1), (byte) (i + 1)});
        }
        // The end-of-stream chunk ends the loop, which releases both the codec and the audio
        // track; waiting for the codec field to clear marks that point.
        source.add(new MediaChunk(new byte[0], 0, 0, 80_000, MediaCodec.BUFFER_FLAG_END_OF_STREAM, true));
        decoder.execute(new StartDecodingCallback(decoder));
        Engine.await(() -> decoder.value.codec == null);
        synchronized (played) {
            assertArrayEquals(expected.toByteArray(), played.toByteArray());
            assertEquals(6, playedChannels);
        }
        assertNull(decoder.value.audioTrack);
        // No error reached events, only the configure success.
        assertEquals(Arrays.asList((Object) "prepared"), events);
    }

    @Test
    public void seekFlushWaitAndStopFollowTheQueue() throws Exception {
        prepare("audio/mp4a-latm");
        for (int i = 0; i < 6; i++) {
            source.add(chunk(i * 10_000, i));
        }
        run(new SeekCallback(decoder, () -> events.add("seek 35000"), 35_000));
        // With chunks at 0 to 50 000 us, seeking to 35 000 puts the first chunk at or after the
        // target, 40 000, at the head of the queue.
        assertEquals(40_000, decoder.value.queue.peekFirst().timestampUs);

        // No chunk reaches 90 000 yet, so this seek's callback is held back rather than fired.
        run(new SeekCallback(decoder, () -> events.add("seek 90000"), 90_000));
        assertEquals(Arrays.asList((Object) "prepared", "seek 35000"), events);
        for (int i = 6; i < 12; i++) {
            source.add(chunk(i * 10_000, i));
        }
        // New data at 60 000 to 110 000 lets the pending seek finish, firing its callback with 90
        // 000 at the head.
        run(new DataAvailableCallback(decoder));
        assertEquals("seek 90000", events.get(2));
        assertEquals(90_000, decoder.value.queue.peekFirst().timestampUs);

        decoder.value.playbackPositionUs = 90_000;
        // With the position at 90 000 and a 15 000 margin, chunks before 105 000 are dropped: 90
        // 000 and 100 000 go, and 110 000 is left on its own.
        run(new DropStaleChunksCallback(decoder, 15_000));
        assertEquals(110_000, decoder.value.queue.peekFirst().timestampUs);

        // A plain flush keeps that single queued chunk, while a flush for seek empties the queue;
        // each callback fires in the order issued.
        decoder.flush(false, () -> events.add("flushed"));
        run(state -> assertEquals(1, state.queue.size()));
        decoder.flush(true, () -> events.add("flushed for seek"));
        run(state -> assertTrue(state.queue.isEmpty()));

        for (int i = 12; i < 16; i++) {
            source.add(chunk(i * 10_000, i));
        }
        // Four more chunks satisfy the buffering wait, which then fires its callback.
        run(new AwaitBufferingCallback(decoder, () -> events.add("buffered")));
        assertEquals("buffered", events.get(events.size() - 1));

        decoder.stopDecoder(() -> events.add("stopped"));
        // Stop and release complete in order and leave no codec.
        run(new ReleaseCodecCallback(decoder, () -> events.add("released")));
        assertNull(decoder.value.codec);
        assertEquals(Arrays.asList((Object) "prepared", "seek 35000", "seek 90000", "flushed", "flushed for seek",
                "buffered", "stopped", "released"), events);
    }

    @Test
    public void codecFailuresAreReportedWithTheirCodes() throws Exception {
        // The shadow installed through @Config makes creating this type fail, which is reported
        // with the create-failed code.
        prepare("audio/unavailable");
        assertEquals(ErrorCode.AUDIO_PLAYER_ERROR_MEDIA_CODEC_CREATE_FAILED, ((DetailedError) events.get(0)).errorCode);
        // This codec exists but throws during configure, which maps to the configure-failed code.
        ShadowMediaCodec.addDecoder("audio/strict", new ShadowMediaCodec.CodecConfig(16, 16, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {}
            @Override public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                throw new IllegalStateException("unsupported");
            }
        }));
        prepare("audio/strict");
        assertEquals(ErrorCode.AUDIO_PLAYER_ERROR_MEDIA_CODEC_CONFIGURE_FAILED, ((DetailedError) events.get(1)).errorCode);
        // A failed configure leaves no codec, and only the two errors were recorded, with no
        // "prepared".
        assertNull(decoder.value.codec);
        assertEquals(2, events.size());
    }
}
