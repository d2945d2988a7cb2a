/*
 * In the ring role, head and tail index the array through mask. In the step role, mask keeps the
 * last accepted sequence number, or -1 for none. head counts retries after size or liveness
 * failures, tail counts rising sequence steps, and count counts recorded steps. In that role,
 * nextState and reset are synchronized on the instance.
 */
package cast.extension;

import app.castplayer.ByteHolder;
import java.util.NoSuchElementException;
import media.sampletable.LeafAtom;
import media.sampletable.SampleSizeTable;

/**
 * The four int fields and buffer take different roles depending on the constructor: sample-size
 * reader (ByteHolder), int ring queue (int[]), or nextState step tracker (StepLimits). Calling a
 * method of another role fails with ClassCastException.
 */
public final class DecoderState implements SampleSizeTable {

    public int head;

    public int tail;

    public int count;

    public Object buffer;

    public int mask;

    /**
     * mask -1 marks that no sequence has been seen yet.
     */
    public DecoderState(StepLimits cache) {
        mask = -1;
        this.buffer = cache;
    }


    /**
     * Reading starts at offset 12. The low byte of the first int is the entry width in bits, kept
     * in tail, and the next int is the sample count, kept in head. The holder is left at the first
     * entry.
     */
    public DecoderState(LeafAtom data) {

        ByteHolder stsz = data.data;
        this.buffer = stsz;
        stsz.setPosition(12);
        tail = stsz.readInt() & 0xFF;
        head = stsz.readInt();
    }


    @Override
    public int getSampleCount() {
        return head;
    }


    @Override
    public int getFixedSampleSize() {
        return -1;
    }


    @Override
    public int getNextSampleSize() {
        ByteHolder data = (ByteHolder) buffer;
        // tail holds the bit width read by the constructor; any width other than 8 or 16 is read
        // as 4 bits.
        if (tail == 8) {
            return data.readUnsignedByte();
        } else if (tail == 16) {
            return data.readUnsignedShort();
        } else {
            // 4-bit entries: two sizes per byte, high nibble first.
            if (count++ % 2 == 0) {
                // The byte is kept in mask for the following call, so 0xA3 yields 10 now and 3
                // next time.
                mask = data.readUnsignedByte();
                return (mask & 0xF0) >> 4;
            } else {
                return mask & 0x0F;
            }
        }
    }


    /**
     * The array length must stay a power of two so that mask wraps indices. When the ring is full,
     * elements are copied out in queue order from head. With 16 slots and head 5, slots 5..15 move
     * to 0..10 and slots 0..4 to 11..15, tail becomes 15, and the next element lands in slot 16.
     * Doubling past 2^30 overflows to a negative size and throws.
     */
    public void enqueue(int elementId) {
        if (this.count == ((int[]) this.buffer).length) {
            int newCapacity = ((int[]) this.buffer).length << 1;
            if (newCapacity < 0) {
                throw new IllegalStateException();
            }
            int[] newBuffer = new int[newCapacity];
            int length = ((int[]) this.buffer).length - this.head;
            System.arraycopy(this.buffer, this.head, newBuffer, 0, length);
            System.arraycopy(this.buffer, 0, newBuffer, length, this.head);
            this.head = 0;
            this.tail = this.count - 1;
            this.buffer = newBuffer;
            this.mask = newCapacity - 1;
        }
        this.tail = (this.tail + 1) & this.mask;
        ((int[]) this.buffer)[this.tail] = elementId;
        this.count++;
    }


    /**
     * Checks run in a fixed order, and the first failing flag decides the code. Only the disabled
     * case and a restarted sequence return without recording a step. With maxSequenceSteps 3 and a
     * larger maxSteps, sequences 1, 2, 3, 4 from reset give 1, 6, 6, 5: the 1 only seeds mask, and
     * each higher value advances tail.
     */
    public synchronized int nextState(SessionFlags newState) {

        if (!newState.available) return recordStep(7);

        if (!newState.enabled) {

            this.head = 0;

            this.tail = 0;

            this.count = 0;

            this.mask = newState.sequence;

            return newState.accepting ? 2 : 1;
        }

        if (!newState.valid) return recordStep(6);

        if (!newState.alive) {

            this.head++;

            return recordStep(5);
        }

        if (!newState.accepting) {

            this.head++;

            return recordStep(3);
        }

        if (newState.width <= 0 || newState.height <= 0) {

            this.head++;

            // head counts failed size checks, giving 4 while below maxSizeRetries and 5 from then
            // on.
            return recordStep(this.head < ((StepLimits) buffer).maxSizeRetries ? 4 : 5);
        }

        if (!newState.reusable) {

            this.head++;

            return recordStep(5);
        }

        // A first sequence (mask -1) or one that did not rise restarts all counters and becomes
        // the new baseline.
        if (this.mask < 0 || newState.sequence <= this.mask) {

            this.mask = newState.sequence;

            this.head = 0;

            this.tail = 0;

            this.count = 0;

            return 1;
        }

        this.mask = newState.sequence;

        this.tail++;

        return recordStep(this.tail >= ((StepLimits) buffer).maxSequenceSteps ? 5 : 6);
    }


    public int dequeue() {

        if (this.count == 0) {

            throw new NoSuchElementException();
        }

        int element = ((int[]) this.buffer)[this.head];

        this.head = (this.head + 1) & this.mask;

        this.count--;

        return element;
    }


    /**
     * Once count reaches maxSteps, every code becomes 8, except that 7 and 8 pass through
     * unchanged.
     */
    public int recordStep(int code) {

        this.count++;

        if (this.count >= ((StepLimits) buffer).maxSteps && code != 7 && code != 8) {

            return 8;
        }

        return code;
    }


    public synchronized void reset() {

        this.head = 0;

        this.tail = 0;

        this.count = 0;

        this.mask = -1;
    }
    
    
    /**
     * tail starts at -1 so that the first enqueue writes slot 0.
     */
    public DecoderState() {
        tail = -1;
        int[] buffer = new int[16];
        this.buffer = buffer;
        mask = buffer.length - 1;
    }
    
    public DecoderState(int offset, int head, int tail, int count, int mask, byte[] buffer) {
        this.head = head;
        this.tail = tail;
        this.count = count;
        this.mask = mask;
        this.buffer = buffer;
    }
}
