/*
 * General holder whose meaning depends on the constructor used. Its size and untyped buffer serve
 * as a growable long list, a bit list in a boolean array, a ByteHolder scratch for variable-length
 * integer reads, or a PlaybackSpeedState for the remote-control menu. Each method casts buffer to
 * the type it expects, so calling a method on a holder built for another use throws
 * ClassCastException.
 */
package app.player.ui;

import com.google.android.exoplayer2.extractor.ExtractorInput;

import app.cast.OperationResult;
import app.castplayer.ByteHolder;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public final class PlaybackControlHolder {
    public int size;
    public Object buffer;

    public PlaybackControlHolder(int size, Object buffer) {
        this.size = size;
        this.buffer = buffer;
    }

    public PlaybackControlHolder(int capacity, OperationResult seed) {
        this.size = capacity == 0 ? 4 : capacity;
        this.buffer = seed == null ? OperationResult.NOT_FOUND : seed;
    }

    public PlaybackControlHolder(int capacity, int kind) {
        switch (kind) {
            case 3:
                // size stays 0, so appendBits writes from index 0; capacity bounds the total
                // number of bits.
                this.buffer = new boolean[capacity];
                break;
            default:
                this.size = 1;
                this.buffer = new PlaybackSpeedState();
        }
    }

    public PlaybackControlHolder(int kind, byte pad) {
        switch (kind) {
            case 6:
                this.buffer = new ByteHolder(8);
                break;
            case 7:
                this.buffer = new AtomicInteger();
                this.size = Math.max(1, 16);
                break;
            default:
                // Starts with 32 slots and size 0 for add and get.
                this.buffer = new long[32];
        }
    }

    public PlaybackControlHolder(IOException ioe, int key) {
        this.buffer = ioe;
        this.size = key;
    }

    public void add(long value) {
        int count = size;
        long[] values = (long[]) buffer;
        // When full, capacity doubles before the write; e.g. the 33rd add grows 32 slots to 64.
        if (count == values.length) {
            buffer = Arrays.copyOf(values, count * 2);
        }
        ((long[]) buffer)[size++] = value;
    }

    public void appendBits(int value, int bitCount) {
        // Bits are stored most significant first; e.g. value 5 with bitCount 3 appends true,
        // false, true.
        for (int i = bitCount - 1; i >= 0; i--) {
            int index = size++;
            boolean bit = (value >>> i & 1) != 0;
            ((boolean[]) buffer)[index] = bit;
        }
    }

    public void resetState() {
        ((PlaybackSpeedState) buffer).reset();
    }

    public long get(int index) {
        // Bounds are checked against size, not array length, so spare slots from growth are not
        // readable.
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Invalid index " + index + ", size is " + size);
        }
        return ((long[]) buffer)[index];
    }

    // Maps a remote-control action to playback params, driving the speed/quality menu state.
    public PlaybackParams resolveAction(long position, long duration, int action) {
        // DEFAULT is returned for action 0 and for any action that no branch handles.
        PlaybackParams result = PlaybackParams.DEFAULT;
        PlaybackSpeedState s = (PlaybackSpeedState) buffer;

        if (action == 0) {
            return result;
        }
        // Menu active in sub-state 1: transport actions work as when inactive, except that 6
        // returns stop params, 5 goes back to sub-state 2, and 7 or 8 closes the menu.
        if (s.active && s.subState == 1) {
            if (action == 5) {
                s.subState = 2;
                result = PlaybackParams.rewind();
            } else if (action == 7 || action == 8) {
                s.reset();
                result = new PlaybackParams(1.0f, 7, 0, 0L);
            } else if (action == 1 || action == 2) {
                result = PlaybackParams.pause();
            } else if (action == 3) {
                // Steps back 10000 and clamps at 0; e.g. position 4000 gives 0.
                long target = position - 10000L;
                if (target < 0L) target = 0L;
                result = PlaybackParams.seekBy(target);
            } else if (action == 4) {
                long target = position + 10000L;
                // Steps forward 10000, clamped to duration only when duration is positive; e.g.
                // position 95000 with duration 100000 gives 100000.
                if (duration > 0L) target = Math.min(duration, target);
                result = PlaybackParams.seekBy(target);
            } else if (action == 6) {
                result = PlaybackParams.stop();
            }
            return result;
        }

        if (!s.active) {
            if (action == 1 || action == 2) {
                return PlaybackParams.pause();
            }
            if (action == 3) {
                long target = position - 10000L;
                if (target < 0L) target = 0L;
                return PlaybackParams.seekBy(target);
            }
            if (action == 4) {
                long target = position + 10000L;
                if (duration > 0L) target = Math.min(duration, target);
                return PlaybackParams.seekBy(target);
            }
            // Opens the menu in speed mode (mode 1) at sub-state 2. It preselects the speed step
            // nearest the current speed and the index of the current quality value, using index 0
            // if that value is not listed.
            if (action == 6 || action == 8) {
                s.active = true;
                s.mode = 1;
                s.subState = 2;
                s.speedIndex = PlaybackSpeedState.nearestSpeedIndex(s.speed);
                int qv = s.qualityValue;
                int index = 0;
                int[] options = {3, 5};
                for (int i = 0; i < options.length; i++) {
                    if (options[i] == qv) { index = i; break; }
                }
                s.qualityIndex = index;
                return PlaybackParams.rewind();
            }
            if (action == 7) {
                return PlaybackParams.fastForward();
            }
            return result;
        }

        // In the active menu, 7 or 8 closes it with the same params as the sub-state 1 branch.
        if (action == 7 || action == 8) {
            s.reset();
            result = new PlaybackParams(1.0f, 7, 0, 0L);
        } else {
            // Action 5 moves to sub-state 3; action 6 returns from 3 to 2, and from any other
            // sub-state goes to 1 with stop params.
            if (action == 5) {
                s.subState = 3;
            } else if (action == 6) {
                if (s.subState == 3) {
                    s.subState = 2;
                } else {
                    s.subState = 1;
                    result = PlaybackParams.stop();
                }
            } else if (action == 3 || action == 4) {
                // Actions 3 and 4 step by -1 and +1. In sub-state 2 they toggle mode between 1 and
                // 2; otherwise they move speedIndex in mode 1 or qualityIndex in mode 2.
                int delta = action == 4 ? 1 : -1;
                if (s.subState == 2) {
                    s.mode = s.mode == 1 ? 2 : 1;
                } else if (s.mode == 1) {
                    int next = s.speedIndex + delta;
                    // Clamped to 0..4, the indices of speedSteps; e.g. 4 plus 1 stays 4.
                    s.speedIndex = next < 0 ? 0 : (next >= 5 ? 4 : next);
                } else {
                    int next = s.qualityIndex + delta;
                    // Clamped to 0..1 for the two quality options; e.g. -1 becomes 0 and 2 becomes
                    // 1.
                    int clamped = next < 0 ? 0 : (next < 2 ? next : 1);
                    s.qualityIndex = clamped;
                }
            } else if (action == 1 || action == 2) {
                // Actions 1 or 2 apply the chosen speed or quality, store it for the next menu
                // opening, close the menu and return params carrying the value.
                if (s.mode == 1) {
                    float speed = PlaybackSpeedState.speedSteps[s.speedIndex];
                    s.speed = speed;
                    s.reset();
                    result = new PlaybackParams(speed, 4, 0, 0L);
                } else {
                    int[] options = {3, 5};
                    int qv = options[s.qualityIndex];
                    s.qualityValue = qv;
                    s.reset();
                    result = new PlaybackParams(1.0f, 5, qv, 0L);
                }
            }
        }

        return result;
    }

    public boolean hasSingleEntry() {
        return size == 1;
    }

    // Reads a variable-length integer whose leading zero bits give the number of extra bytes.
    public long readVarInt(ExtractorInput input) throws IOException {
        ByteHolder h = (ByteHolder) buffer;
        input.R(h.data, 0, 1);
        int first = h.data[0] & 0xFF;
        // A zero first byte has no marker bit, so the method returns Long.MIN_VALUE without
        // advancing size.
        if (first == 0) return Long.MIN_VALUE;
        int mask = 128;
        int len = 0;
        // Shifts the mask right until it finds the first set bit; e.g. first byte 0x40 stops at
        // mask 0x40 with len 1.
        while ((first & mask) == 0) {
            mask >>= 1;
            len++;
        }
        // Clears the marker bit and keeps the remaining bits as the high part; e.g. 0x40 followed
        // by 0x12 yields 0x12.
        long value = first & ~mask;
        input.R(h.data, 1, len);
        for (int i = 0; i < len; i++) {
            value = (h.data[1 + i] & 0xFF) + (value << 8);
        }
        // size accumulates the bytes consumed across all calls.
        size += len + 1;
        return value;
    }
}
