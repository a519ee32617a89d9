package com.elvovia.ad.util;

import com.elvovia.ad.core.ErrorCode;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Reads a stream split over segments; segments holds unread data front first, spareSegments holds
 * consumed ones so seek can move backwards.
 */
public final class ByteChainReader {

    private final Deque<Segment> spareSegments = new ArrayDeque<>();
    public final Deque<Segment> segments = new ArrayDeque<>();

    /**
     * Stream position of the next byte to read, measured in the same units as Segment.streamStart.
     */
    public int origin;
    public int position;

    private final byte[] oneByte = new byte[1];
    private final byte[] twoBytes = new byte[2];
    private final byte[] threeBytes = new byte[3];
    private final byte[] fourBytes = new byte[4];
    private final byte[] eightBytes = new byte[8];

    public ByteChainReader(int initialPosition) {
        this.origin = this.position = initialPosition;
    }

    /**
     * Failure from readInto is returned here and in the other fixed-size reads, so short data
     * gives no value.
     */
    public final Result<Byte> readByte() {
        Status status = this.readInto(this.oneByte);
        if (!status.success)
            return Result.failure(status.error);
        return Result.success(this.oneByte[0]);
    }

    public final Result<ByteView> slice(int length) {
        if (this.segments.isEmpty())
            return Result.failure(ErrorCode.BYTE_BUFFER_CHAIN_FILL_NO_ENOUGH_DATA);

        ByteChainReader.Segment front = this.segments.getFirst();

        // If the slice fits in the first segment, return a sub-array.
        if (this.position + length <= front.end()) {
            // No copy: the view shares the segment's array and stays valid only while the caller
            // does not reuse that array.
            ByteView slice = new ByteView(front.data,front.offset + position - front.streamStart);
            Status s = this.seek(this.position + length);
            if (!s.success)
                return Result.failure(s.error);
            else
                return Result.success(slice);
        }

        // If the slice does not fit in the first segment, create a new array.
        byte[] slice = new byte[length];
        Status status = this.readInto(slice);
        if (!status.success)
            return Result.failure(status.error);
        else
            return Result.success(new ByteView(slice, 0));
    }

    public final Status seek(final int targetPosition) {

        if (this.segments.isEmpty() && this.spareSegments.isEmpty()) {
            return Status.failure(ErrorCode.BYTE_BUFFER_CHAIN_MOVE_POSITION_NO_DATA);
        }

        // A target outside the segments fails before any segment is moved.
        Segment oldest = this.spareSegments.isEmpty() ? this.segments.peekFirst() : this.spareSegments.peekFirst();
        if (oldest.streamStart > targetPosition) {
            return Status.failure(ErrorCode.BYTE_BUFFER_CHAIN_MOVE_POSITION_REQUESTED_POSITION_TOO_SMALL);
        }
        Segment newest = this.segments.isEmpty() ? this.spareSegments.peekLast() : this.segments.peekLast();
        if (newest.end() < targetPosition) {
            return Status.failure(ErrorCode.BYTE_BUFFER_CHAIN_MOVE_POSITION_REQUESTED_POSITION_TOO_LARGE);
        }

        while (true) {

            // Moving backwards restores consumed segments, newest first, until one starts at or
            // before the target.
            if (!this.segments.isEmpty() && this.segments.peekFirst().streamStart <= targetPosition) {
                break;
            }

            // segments is empty or segments.peekFirst().streamStart > targetPosition
            if (this.spareSegments.isEmpty()) {
                return Status.failure(ErrorCode.BYTE_BUFFER_CHAIN_MOVE_POSITION_REQUESTED_POSITION_TOO_SMALL);
            }

            Segment newFirst = this.spareSegments.pollLast();
            this.segments.addFirst(newFirst);
        }

        // here, we know that there is at least one segment and so the following access to segments.peekFirst() is valid.
        while (true) {

            Segment toCheck = this.segments.peekFirst();

            // peekFirst().end() > targetPosition
            if (toCheck.end() > targetPosition) {
                break;
            }

            // peekFirst().end() <= targetPosition
            this.spareSegments.addLast(this.segments.pollFirst());

            // after the discard of the front segment, the end position is less than the target position and no segment is left.
            if (this.spareSegments.peekLast().end() < targetPosition) {
                if (this.segments.isEmpty()) {
                    return Status.failure(ErrorCode.BYTE_BUFFER_CHAIN_MOVE_POSITION_REQUESTED_POSITION_TOO_LARGE);
                }
            }

            // after the discard of the front segment, the end position is equal to the target position.
            if (this.spareSegments.peekLast().end() == targetPosition) {
                break;
            }
        }

        // We have set segments and spareSegments to point correct segments.
        this.position = targetPosition;
        return Status.success();

    }

    public final Status readInto(byte[] window) {
        int windowOffset = 0;
        while (windowOffset < window.length) {
            if (this.segments.isEmpty()) {
                return Status.failure(ErrorCode.BYTE_BUFFER_CHAIN_GET_NO_ENOUGH_DATA);
            }

            ByteChainReader.Segment front = this.segments.peekFirst();
            // Takes the smaller of the bytes still needed and the bytes left in the front segment;
            // e.g. 10 needed with 4 left reads 4, then continues in the next segment.
            int readSize = Math.min(window.length-windowOffset, front.length - (this.position - front.streamStart));
            System.arraycopy(front.data, front.offset + this.position - front.streamStart,
                    window, windowOffset, readSize);
            windowOffset += readSize;

            // this call must succeed.
            this.seek(this.position + readSize);
        }

        return Status.success();
    }

    // read a 2-byte value and advance the position.
    // negative value does not indicate an error.
    public final Result<Short> readShort() {
        Status status = this.readInto(this.twoBytes);
        if (!status.success)
            return Result.failure(status.error);

        // Big-endian; e.g. bytes 0xFF 0xFE give (short)0xFFFE = -2.
        short res = 0;
        res = (short)(res | ((short)(this.twoBytes[0] & 0xFF) << 8));
        res = (short)(res | ((short)(this.twoBytes[1] & 0xFF)));
        return Result.success(res);
    }

    public final Result<Integer> readInt24() {
        Status status = this.readInto(this.threeBytes);
        if (!status.success)
            return Result.failure(status.error);
        // Big-endian, unsigned result in 0 to 0xFFFFFF.
        return Result.success(((this.threeBytes[0] & 0xFF) << 16) | ((this.threeBytes[1] & 0xFF) << 8) | (this.threeBytes[2] & 0xFF));
    }

    // read a 4-byte value and advance the position.
    public final Result<Integer> readInt() {
        Status status = this.readInto(this.fourBytes);
        if (!status.success)
            return Result.failure(status.error);
        return Result.success(((fourBytes[0] & 0xFF) << 24) | ((fourBytes[1] & 0xFF) << 16) | ((fourBytes[2] & 0xFF) << 8) | (fourBytes[3] & 0xFF));
    }

    public final Result<Long> readLong() {
        Status status = this.readInto(this.eightBytes);
        if (!status.success)
            return Result.failure(status.error);
        // Each byte is widened to long before masking and shifting, so sign extension cannot leak
        // into higher bytes.
        return Result.success((((long)eightBytes[0] & 0xFF) << 56) | (((long)eightBytes[1] & 0xFF) << 48) | (((long)eightBytes[2] & 0xFF) << 40) | (((long)eightBytes[3] & 0xFF) << 32)
             | (((long)eightBytes[4] & 0xFF) << 24) | (((long)eightBytes[5] & 0xFF) << 16) | (((long)eightBytes[6] & 0xFF) << 8) | (((long)eightBytes[7] & 0xFF)));
    }

    /**
     * Exposes the backing array directly; the readable data starts at offset and the caller tracks
     * the length.
     */
    public static final class ByteView {
        public final byte[] data;
        public final int offset;

        ByteView(byte[] data, int offset) {
            this.data = data;
            this.offset = offset;
        }
    }

    public static final class Segment {

        // bytes in [offset, offset+length) make up a segment.
        public Segment(byte[] data, int offset, int length, int streamStart) {
            this.data = data;
            this.offset = offset;
            this.length = length;
            this.streamStart = streamStart;
        }

        // used to check whether this segment has the given |readPosition|.
        public final int end() {
            // Exclusive end: positions streamStart through end()-1 belong to this segment.
            return streamStart + length;
        }

        final byte[] data;
        final int offset;
        final int length;

        // the byte at |offset| in |data| is at the position of |streamStart| in the stream.
        final int streamStart;
    }

}
