/*
 * Follows one track through a fragment. moveToNextSample advances the sample, run and in-run
 * counters over the fragment's track runs. writeSampleData sends the encryption preamble of the
 * current sample to the packet sink. The encryption box comes from the fragment's state when set,
 * and otherwise from the track's box for the fragment's sample description index. reset, also run
 * by the constructor, clears the counters and per-fragment flags, and isLoaded gates encryption
 * lookup and sample advance.
 */
package media.sampletable;

import app.castplayer.ByteHolder;
import app.castplayer.Util;
import app.output.PacketSink;

// Tracks the current sample of a fragment's track runs and writes its encryption data to the output.
public final class FragmentSampleReader {
    public int sampleDataIndex;
    public TrackSampleTable track;
    public MediaProgress fragment;
    public boolean isLoaded;
    public final PacketSink output;
    public final CodecStats fragmentState;
    public final ByteHolder sampleHeaderBuffer;
    public final ByteHolder headerBuffer;
    public final ByteHolder sampleBuffer;
    /**
     * Index of the current sample across the whole fragment, used to look up its
     * subsample-encryption flag.
     */
    public int sampleIndex;
    /**
     * Track run that holds the current sample; runSampleIndex is the sample's position within that
     * run.
     */
    public int runIndex;
    public int runSampleIndex;

    public FragmentSampleReader(PacketSink output, TrackSampleTable track, MediaProgress fragment) {
        this.output = output;
        this.track = track;
        this.fragment = fragment;
        this.fragmentState = new CodecStats();
        this.sampleHeaderBuffer = new ByteHolder();
        this.headerBuffer = new ByteHolder(1);
        this.sampleBuffer = new ByteHolder();
        this.track = track;
        this.fragment = fragment;
        // The output's format is set once, from the track, when the reader is built.
        output.setFormat(track.track.format);
        this.reset();
    }

    /**
     * Returns a box only when loaded and marked encrypted; a fragment-level box takes priority
     * over the track's per-description box.
     */
    public final ConnectThread getCurrentEncryptionInfo() {
        if(!this.isLoaded) {
            return null;
        } else {
            CodecStats state = this.fragmentState;
            MediaProgress header = state.header;
            int sdkInt = Util.SDK_INT;
            int descriptionIndex = header.sampleDescriptionIndex;
            ConnectThread encryptionBox = state.trackEncryptionBox;
            if(encryptionBox == null) {
                encryptionBox = this.track.track.sampleDescriptionEncryptionBoxes[descriptionIndex];
            }

            if(encryptionBox != null && encryptionBox.isEncrypted) {
                return encryptionBox;
            } else {
                return null;
            }
        }
    }

    /**
     * sampleIndex is always incremented, even when nothing is loaded. The method returns true
     * while the next sample stays in the same run, and at the end of a run moves to the start of
     * the next run and returns false. Example: runs of 3 and 2 samples give true, true, false,
     * then true, false.
     */
    public final boolean moveToNextSample() {
        ++this.sampleIndex;
        if(!this.isLoaded) {
            return false;
        } else {
            CodecStats state = this.fragmentState;
            int run = this.runIndex;
            if(++this.runSampleIndex == state.trunLength[run]) {
                this.runIndex = run + 1;
                this.runSampleIndex = 0;
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Writes the sample's encryption preamble and returns its byte count: a one-byte header whose
     * top bit marks following subsample data and whose low bits give the IV size, then the IV,
     * then any subsample data. An unencrypted sample writes nothing and returns 0.
     */
    public final int writeSampleData(int sampleSize, int clearHeaderSize) {
        ConnectThread encryptionBox = this.getCurrentEncryptionInfo();
        if(encryptionBox == null) {
            return 0;
        } else {
            CodecStats state = this.fragmentState;
            int vectorSize = encryptionBox.perSampleIvSize;
            ByteHolder initVectorData;
            // A per-sample IV size of zero means the box's default constant IV is copied into a
            // scratch buffer and written instead.
            if(vectorSize != 0) {
                initVectorData = state.sampleEncryptionData;
            } else {
                int sdkInt = Util.SDK_INT;
                byte[] initVector = encryptionBox.defaultInitializationVector;
                int length = initVector.length;
                initVectorData = this.sampleBuffer;
                initVectorData.reset(length, initVector);
                vectorSize = initVector.length;
            }

            boolean hasSubsampleEncryption = state.definesEncryptionData && state.sampleHasSubsampleEncryptionTable[this.sampleIndex];
            // A clear header forces subsample data even when the sample has no table of its own,
            // so that those header bytes are counted as clear.
            boolean writeSubsampleData = hasSubsampleEncryption || clearHeaderSize != 0;

            ByteHolder header = this.headerBuffer;
            header.data[0] = (byte)((writeSubsampleData ? 128 : 0) | vectorSize);
            header.setPosition(0);
            this.output.appendSampleData(1, header);
            this.output.appendSampleData(vectorSize, initVectorData);
            if(!writeSubsampleData) {
                return vectorSize + 1;
            }

            ByteHolder subsampleData = this.sampleHeaderBuffer;
            if(!hasSubsampleEncryption) {
                // Single subsample: the clear header followed by the encrypted rest of the sample.
                subsampleData.reset(8);
                byte[] bytes = subsampleData.data;
                // Layout: a subsample count of 1 in two bytes, the clear byte count in two bytes,
                // then the encrypted byte count in four bytes, all big-endian. Example:
                // clearHeaderSize 5 and sampleSize 300 give 00 01 00 05 00 00 01 2C.
                bytes[0] = 0;
                bytes[1] = 1;
                bytes[2] = (byte)(clearHeaderSize >> 8 & 255);
                bytes[3] = (byte)(clearHeaderSize & 255);
                bytes[4] = (byte)(sampleSize >> 24 & 255);
                bytes[5] = (byte)(sampleSize >> 16 & 255);
                bytes[6] = (byte)(sampleSize >> 8 & 255);
                bytes[7] = (byte)(sampleSize & 255);
                this.output.appendSampleData(8, subsampleData);
                // One header byte, the IV, and the 8 subsample bytes.
                return vectorSize + 9;
            }

            ByteHolder encryptionData = state.sampleEncryptionData;
            // Peeks at the subsample count and steps back two bytes, so the copied table includes
            // its count. Each entry is 6 bytes (2 clear, 4 encrypted), so 3 subsamples give 20
            // bytes.
            int subsampleCount = encryptionData.readUnsignedShort();
            encryptionData.skipBytes(-2);
            int subsampleDataLength = subsampleCount * 6 + 2;
            if(clearHeaderSize != 0) {
                // Adds the clear header size to the clear byte count of the first subsample.
                subsampleData.reset(subsampleDataLength);
                byte[] bytes = subsampleData.data;
                encryptionData.readBytes(bytes, 0, subsampleDataLength);
                // Example: a first-entry clear count of 10 plus a clearHeaderSize of 5 becomes 15.
                int clearDataSize = ((bytes[2] & 255) << 8 | bytes[3] & 255) + clearHeaderSize;
                bytes[2] = (byte)(clearDataSize >> 8 & 255);
                bytes[3] = (byte)(clearDataSize & 255);
            } else {
                // With no clear header to add, the fragment's encryption data is passed to the
                // output directly rather than through the scratch buffer.
                subsampleData = encryptionData;
            }

            this.output.appendSampleData(subsampleDataLength, subsampleData);
            // One header byte, the IV, and the whole subsample table.
            return vectorSize + 1 + subsampleDataLength;
        }
    }

    /**
     * Clears the run count, decode time, encryption flags and all counters. With isLoaded false,
     * getCurrentEncryptionInfo returns null and moveToNextSample returns false until the flag is
     * set again.
     */
    public final void reset() {
        CodecStats state = this.fragmentState;
        state.trackRunCount = 0;
        state.nextFragmentDecodeTime = 0L;
        state.nextFragmentDecodeTimeIncludesMoov = false;
        state.definesEncryptionData = false;
        state.sampleEncryptionDataNeedsFill = false;
        state.trackEncryptionBox = null;
        this.sampleIndex = 0;
        this.runIndex = 0;
        this.runSampleIndex = 0;
        this.sampleDataIndex = 0;
        this.isLoaded = false;
    }
}
