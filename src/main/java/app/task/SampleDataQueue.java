/*
 * Gives the same seven fields two unrelated uses, chosen by the constructor. With an Allocator, it
 * manages a forward-linked chain of BufferNodes backed by allocator memory blocks.
 * getWritableLength attaches a block and appends the next node at the write end, and the static
 * readers copy bytes out from an absolute position. readEncryptionData uses those readers to parse
 * a sample's encryption header and supplemental data, and discardTo returns fully read blocks to
 * the allocator from the head. With the string constructor, the fields describe a WebSocket
 * request that isValidWebSocketRequest checks.
 */
package app.task;

import app.playback.ChunkedLineParser;
import app.castplayer.ByteHolder;
import app.castplayer.Util;

import android.media.MediaCodec;

import com.google.android.exoplayer2.upstream.Allocator;

import decoder.PatternHolder;
import decoder.SampleBuffer;
import decoder.SampleCryptoData;
import extractor.EncryptionBox;
import loader.MemoryBlock;

import java.net.InetAddress;
import java.net.URI;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class SampleDataQueue {
    /**
     * The Allocator that supplies and takes back memory blocks, or the request id string.
     */
    public final Object allocator;
    /**
     * Byte span given to each new node, or the request version, which must be 1.
     */
    public final int allocationLength;
    /**
     * Oldest node still holding a block, which discardTo advances; in the string use, the request
     * type.
     */
    public Object readHead;
    /**
     * Node where reading resumes, which discardTo moves up if it falls behind readHead; in the
     * string use, the URL.
     */
    public Object readNode;
    public final Object scratch;
    /**
     * Last node of the chain, whose block receives writes; in the string use, the token.
     */
    public Object writeNode;
    /**
     * Absolute position of the next write byte; in the string use, the request time, which must be
     * positive.
     */
    public long writePosition;

    public SampleDataQueue(Allocator allocator) {
        this.allocator = allocator;
        this.allocationLength = allocator.e();
        this.scratch = new ByteHolder(32);
        // All three pointers start on one empty node covering [0, allocationLength); nothing is
        // taken from the allocator until getWritableLength runs.
        BufferNode firstNode = new BufferNode(0L, this.allocationLength);
        this.readHead = firstNode;
        this.readNode = firstNode;
        this.writeNode = firstNode;
    }

    public SampleDataQueue(String id, long time, String name, String type, int version, String url, String token) {
        this.allocator = id;
        this.writePosition = time;
        this.scratch = name;
        this.readHead = type;
        this.allocationLength = version;
        this.readNode = url;
        this.writeNode = token;
    }

    /**
     * First skips nodes that end at or before position, then copies node by node. With 100-byte
     * nodes, position 150 and length 80: skip [0,100), copy 50 bytes from offset 50 of [100,200),
     * move on, then copy 30 from [200,300). Returns the node holding the next unread byte, so the
     * next read starts there without walking again. Every byte in the range must already sit in a
     * node with a block.
     */
    public static BufferNode readIntoBuffer(BufferNode bufferNode, long position, ByteBuffer byteBuffer, int length) {
        while (position >= bufferNode.endPosition) {
            bufferNode = (BufferNode)bufferNode.next;
        }
        while (length > 0) {
            int toCopy = Math.min(length, (int)(bufferNode.endPosition - position));
            MemoryBlock block = (MemoryBlock)bufferNode.data;
            byteBuffer.put(block.data, block.offset + (int)(position - bufferNode.startPosition), toCopy);
            length -= toCopy;
            position += (long)toCopy;
            if (position == bufferNode.endPosition) {
                bufferNode = (BufferNode)bufferNode.next;
            }
        }
        return bufferNode;
    }

    public static BufferNode readIntoArray(BufferNode bufferNode, long position, byte[] target, int length) {
        while (position >= bufferNode.endPosition) {
            bufferNode = (BufferNode)bufferNode.next;
        }
        int remaining = length;
        while (remaining > 0) {
            int toCopy = Math.min(remaining, (int)(bufferNode.endPosition - position));
            MemoryBlock block = (MemoryBlock)bufferNode.data;
            // Writing at length - remaining fills target from index 0 onward, however many node
            // boundaries the copy crosses.
            System.arraycopy(block.data, block.offset + (int)(position - bufferNode.startPosition), target, length - remaining, toCopy);
            remaining -= toCopy;
            position += (long)toCopy;
            if (position == bufferNode.endPosition) {
                bufferNode = (BufferNode)bufferNode.next;
            }
        }
        return bufferNode;
    }

    public static BufferNode readEncryptionData(BufferNode bufferNode, SampleBuffer sampleBuffer, ChunkedLineParser chunkedLineParser, ByteHolder byteHolder) {
        // encrypted sample: read the signal byte, IV and subsample layout first
        if (sampleBuffer.hasFlag(SampleBuffer.FLAG_ENCRYPTED)) {
            long start = chunkedLineParser.pendingPosition;
            byteHolder.reset(1);
            BufferNode afterSignal = SampleDataQueue.readIntoArray(bufferNode, start, byteHolder.data, 1);
            long position = start + 1L;
            byte[] signalData = byteHolder.data;
            int index = 0;
            byte signalByte = signalData[0];
            // The signal byte's high bit turns on subsample encryption and its low 7 bits give the
            // IV size; 0x88 means subsamples with an 8-byte IV.
            boolean subsampleEncryption = (signalByte & 128) != 0;
            int ivSize = signalByte & 127;
            SampleCryptoData cryptoData = sampleBuffer.cryptoData;
            byte[] currentIv = cryptoData.iv;
            // A reused IV is zero-filled, so an IV shorter than the array leaves zeros in the
            // trailing bytes.
            if (currentIv == null) {
                cryptoData.iv = new byte[16];
            } else {
                Arrays.fill(currentIv, (byte)0);
            }
            bufferNode = SampleDataQueue.readIntoArray(afterSignal, position, cryptoData.iv, ivSize);
            position += (long)ivSize;
            int subsampleCount;
            if (subsampleEncryption) {
                byteHolder.reset(2);
                bufferNode = SampleDataQueue.readIntoArray(bufferNode, position, byteHolder.data, 2);
                position += 2L;
                subsampleCount = byteHolder.readUnsignedShort();
            } else {
                subsampleCount = 1;
            }
            int[] clearByteCounts = cryptoData.clearByteCounts;
            // Existing count arrays are reused when they hold at least subsampleCount entries, so
            // later samples avoid reallocating.
            if (clearByteCounts == null || clearByteCounts.length < subsampleCount) {
                clearByteCounts = new int[subsampleCount];
            }
            int[] encryptedByteCounts = cryptoData.encryptedByteCounts;
            if (encryptedByteCounts == null || encryptedByteCounts.length < subsampleCount) {
                encryptedByteCounts = new int[subsampleCount];
            }
            if (subsampleEncryption) {
                // Each entry is a 2-byte clear count followed by a 4-byte encrypted count, so 3
                // subsamples take 18 bytes.
                int subsampleDataLength = subsampleCount * 6;
                byteHolder.reset(subsampleDataLength);
                bufferNode = SampleDataQueue.readIntoArray(bufferNode, position, byteHolder.data, subsampleDataLength);
                position += (long)subsampleDataLength;
                byteHolder.setPosition(0);
                while (index < subsampleCount) {
                    clearByteCounts[index] = byteHolder.readUnsignedShort();
                    encryptedByteCounts[index] = byteHolder.readInt();
                    ++index;
                }
            } else {
                clearByteCounts[0] = 0;
                // Without subsamples, everything after the header is encrypted: a 1000-byte sample
                // with 1 signal byte and an 8-byte IV gives 991.
                encryptedByteCounts[0] = chunkedLineParser.state - (int)(position - chunkedLineParser.pendingPosition);
            }
            EncryptionBox encryptionBox = (EncryptionBox)chunkedLineParser.buffer;
            int sdkVersion = Util.SDK_VERSION;
            byte[] key = encryptionBox.keyId;
            byte[] iv = cryptoData.iv;
            cryptoData.subSampleCount = subsampleCount;
            cryptoData.clearByteCounts = clearByteCounts;
            cryptoData.encryptedByteCounts = encryptedByteCounts;
            cryptoData.key = key;
            cryptoData.iv = iv;
            int mode = cryptoData.mode = encryptionBox.cryptoMode;
            int encryptedBlocks = cryptoData.encryptedBlocks = encryptionBox.encryptedBlocks;
            int skipBlocks = cryptoData.skipBlocks = encryptionBox.skipBlocks;
            MediaCodec.CryptoInfo platformInfo = cryptoData.platformInfo;
            platformInfo.numSubSamples = subsampleCount;
            platformInfo.numBytesOfClearData = clearByteCounts;
            platformInfo.numBytesOfEncryptedData = encryptedByteCounts;
            platformInfo.key = key;
            platformInfo.iv = iv;
            platformInfo.mode = mode;
            // MediaCodec.CryptoInfo has setPattern only from API 24, so the block pattern is
            // applied only there.
            if (Util.SDK_VERSION >= 24) {
                PatternHolder patternHolder = cryptoData.patternHolder;
                patternHolder.getClass();
                patternHolder.pattern.set(encryptedBlocks, skipBlocks);
                patternHolder.platformInfo.setPattern(patternHolder.pattern);
            }
            // Moves the sample start past the header and shrinks the remaining size by the same
            // count, so the payload reads below begin at the first data byte; 9 header bytes take
            // state from 1000 to 991.
            long pendingPosition = chunkedLineParser.pendingPosition;
            int bytesRead = (int)(position - pendingPosition);
            chunkedLineParser.pendingPosition = pendingPosition + (long)bytesRead;
            chunkedLineParser.state -= bytesRead;
        }
        BufferNode result;
        // sample carries supplemental data after its main payload
        if (sampleBuffer.hasFlag(SampleBuffer.FLAG_HAS_SUPPLEMENTAL_DATA)) {
            // The first 4 bytes give the main sample size; the rest of the sample is supplemental
            // data. With state 1000 and a size of 900, state drops to 996, then to 96 after the
            // main data, and those 96 bytes go to supplementalData.
            byteHolder.reset(4);
            BufferNode afterSize = SampleDataQueue.readIntoArray(bufferNode, chunkedLineParser.pendingPosition, byteHolder.data, 4);
            int sampleSize = byteHolder.readInt();
            chunkedLineParser.pendingPosition += 4L;
            chunkedLineParser.state -= 4;
            sampleBuffer.ensureCapacity(sampleSize);
            BufferNode afterSample = SampleDataQueue.readIntoBuffer(afterSize, chunkedLineParser.pendingPosition, sampleBuffer.data, sampleSize);
            chunkedLineParser.pendingPosition += (long)sampleSize;
            int remaining = chunkedLineParser.state - sampleSize;
            chunkedLineParser.state = remaining;
            Buffer supplementalData = sampleBuffer.supplementalData;
            // The existing supplemental buffer is reused when it can hold the remainder; otherwise
            // a buffer of exactly that size replaces it.
            if (supplementalData != null && supplementalData.capacity() >= remaining) {
                ((Buffer)sampleBuffer.supplementalData).clear();
            } else {
                sampleBuffer.supplementalData = ByteBuffer.allocate(remaining);
            }
            result = SampleDataQueue.readIntoBuffer(afterSample, chunkedLineParser.pendingPosition, sampleBuffer.supplementalData, chunkedLineParser.state);
        } else {
            // Without supplemental data, every remaining byte is copied into the main buffer.
            sampleBuffer.ensureCapacity(chunkedLineParser.state);
            result = SampleDataQueue.readIntoBuffer(bufferNode, chunkedLineParser.pendingPosition, sampleBuffer.data, chunkedLineParser.state);
        }
        return result;
    }

    /**
     * Accepts 1 to 128 characters with no leading or trailing characters that trim removes and no
     * ISO control characters; "abc " fails the trim check.
     */
    public static boolean isValidHeaderValue(String value) {
        int length = value.length();
        boolean valid = false;
        if (length > 0 && value.length() <= 128 && value.equals(value.trim())) {
            for (int i = 0; i < value.length(); i++) {
                if (Character.isISOControl(value.charAt(i))) {
                    return valid;
                }
            }
            return true;
        }
        return valid;
    }

    public void discardTo(long position) {
        // -1 requests no discard.
        if (position == -1L) {
            return;
        }
        BufferNode head;
        // Releases each node that ends at or before position and unlinks it. With nodes [0,100)
        // and [100,200), discardTo(150) frees the first and stops at the second; discardTo(100)
        // also frees the first, because its end equals the position.
        while (position >= (head = (BufferNode)this.readHead).endPosition) {
            ((Allocator)this.allocator).a((MemoryBlock)head.data);
            BufferNode bufferNode = (BufferNode)this.readHead;
            bufferNode.data = null;
            BufferNode nextNode = (BufferNode)bufferNode.next;
            bufferNode.next = null;
            this.readHead = nextNode;
        }
        // Moves readNode up so it never points at a released node.
        if (((BufferNode)this.readNode).startPosition < head.startPosition) {
            this.readNode = head;
        }
    }

    /**
     * Requires version 1, a positive time, valid header values for id, name and type, and a 32 to
     * 256 character token without control characters. The URL must use the ws scheme
     * (case-insensitive) and have a host and a non-empty path. It may not contain '@', '?' or '#',
     * and URI must report no user info, query or fragment. getByName may resolve a host name over
     * the network.
     */
    public boolean isValidWebSocketRequest() {
        boolean valid = false;
        if (this.allocationLength == 1 && this.writePosition > 0L && SampleDataQueue.isValidHeaderValue((String)this.allocator) && SampleDataQueue.isValidHeaderValue((String)this.scratch) && SampleDataQueue.isValidHeaderValue((String)this.readHead)) {
            String token = (String)this.writeNode;
            if (token.length() >= 32 && token.length() <= 256) {
                for (int i = 0; i < token.length(); i++) {
                    if (Character.isISOControl(token.charAt(i))) {
                        return valid;
                    }
                }
                String url = (String)this.readNode;
                try {
                    if (url.length() != 0 && url.length() <= 2048 && url.indexOf(64) < 0 && url.indexOf(63) < 0 && url.indexOf(35) < 0) {
                        URI uri = URI.create(url);
                        if ("ws".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && uri.getRawPath() != null && uri.getRawPath().length() != 0 && uri.getUserInfo() == null && uri.getQuery() == null && uri.getFragment() == null) {
                            InetAddress address = InetAddress.getByName(uri.getHost());
                            // only local network hosts (site-local, link-local or IPv6 unique local) are accepted
                            if (!address.isSiteLocalAddress() && !address.isLinkLocalAddress()) {
                                if (address.getAddress().length != 16) {
                                    return valid;
                                }
                                // For a 16-byte address, masking the first byte with 0xFE must
                                // give 0xFC: 0xFD passes and 0xFE fails.
                                if ((address.getAddress()[0] & 254) != 252) {
                                    return valid;
                                }
                            }
                            return true;
                        }
                    }
                    return valid;
                }
                catch (Exception exception) {
                    return valid;
                }
            }
        }
        return valid;
    }

    /**
     * When the write node has no block yet, takes one from the allocator and links a new empty
     * node starting at this node's end. The method then returns the smaller of the request and the
     * room left in the node: with node [0,65536), writePosition 65000 and a request of 1000, it
     * returns 536. writePosition itself is not changed here.
     */
    public int getWritableLength(int length) {
        BufferNode bufferNode = (BufferNode)this.writeNode;
        if ((MemoryBlock)bufferNode.data == null) {
            MemoryBlock block = ((Allocator)this.allocator).d();
            BufferNode nextNode = new BufferNode(((BufferNode)this.writeNode).endPosition, this.allocationLength);
            bufferNode.data = block;
            bufferNode.next = nextNode;
        }
        return Math.min(length, (int)(((BufferNode)this.writeNode).endPosition - this.writePosition));
    }
}
