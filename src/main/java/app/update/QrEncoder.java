/*
 * Builds a QR code symbol in byte mode at the low error-correction level and returns it as a
 * square grid of dark (true) and light modules. encode picks the smallest table entry that fits
 * the UTF-8 payload, fills and pads the data codewords, and adds Reed-Solomon codewords per block
 * using the shared GF(256) log and antilog tables. It then interleaves the blocks, draws the
 * function patterns, marks reserved cells, and zig-zags the codewords into the free cells. Finally
 * it scores all eight masks with four penalty rules and keeps the lowest. The tables are filled
 * once in the static initializer.
 */
package app.update;

import app.util.BitBuffer;

import java.nio.charset.Charset;

public abstract class QrEncoder {
    public static final Charset charset;
    public static final QrCodeVersionModulePriority[] versions;
    public static final int[] expTable;
    public static final int[] logTable;

    /**
     * Draws a 7x7 finder pattern with its one-module separator at the given corner.
     */
    public static void drawFinderPattern(BitMatrix bitMatrix, int x, int y) {
        // The loop covers a 9x9 area from -1 to 7 so the one-module light separator is drawn too.
        // Cells outside the matrix are skipped, which lets the same code serve all three corners.
        for (int dy = -1; dy <= 7; dy++) {
            for (int dx = -1; dx <= 7; dx++) {
                int px = x + dx;
                int py = y + dy;
                if (px >= 0 && py >= 0) {
                    boolean[][] modules = (boolean[][]) bitMatrix.modules;
                    if (px < modules.length && py < modules.length) {
                        // Dark only on the outer 7x7 ring (dx or dy is 0 or 6) and the central 3x3
                        // square; the ring between them and the separator stay light.
                        BitMatrix.setModule(bitMatrix, px, py,
                                dx >= 0 && dx <= 6 && dy >= 0 && dy <= 6 && (dx == 0 || dx == 6 || dy == 0 || dy == 6
                                || dx >= 2 && dx <= 4 && dy >= 2 && dy <= 4));
                    }
                }
            }
        }
    }

    /**
     * Returns bit n2 of n, counting from the least significant bit; for example getBit(6, 1) is
     * true and getBit(6, 0) is false.
     */
    public static boolean getBit(int n, int n2) {
        return (n >>> n2 & 1) != 0;
    }

    /**
     * Returns the masked symbol, or throws IllegalArgumentException when the trimmed payload is
     * empty or longer than the largest table entry can hold.
     */
    public static boolean[][] encode(String charSequence) {
        String trimmed;
        if (charSequence == null) {
            trimmed = "";
        } else {
            trimmed = charSequence.trim();
        }
        if (trimmed.length() == 0) {
            throw new IllegalArgumentException("QR payload is empty.");
        }
        // Capacity is counted in UTF-8 bytes, not characters, so each character outside ASCII uses
        // two to four bytes of room.
        byte[] bytes = trimmed.getBytes(charset);
        int byteCount = bytes.length;
        QrCodeVersionModulePriority[] candidates = versions;
        int length = candidates.length;
        int index = 0;
        QrCodeVersionModulePriority version;
        // Walks the table from the smallest entry. For example, an entry with count 19 leaves 17
        // bytes after the header, so a 20-byte payload moves on to the next entry.
        while (true) {
            if (index >= length) {
                version = null;
                break;
            }
            version = candidates[index];
            // mode indicator plus character count take two bytes up to version 9, three above
            int headerBytes = version.kind <= 9 ? 2 : 3;
            if (byteCount <= version.count - headerBytes) {
                break;
            }
            index++;
        }
        // The 367 in the message matches the last entry: a count of 370 less three header bytes.
        if (version == null) {
            throw new IllegalArgumentException("QR payload too long. Use short link for payload bytes > 367.");
        }
        int count = version.count;
        // The buffer holds exactly count codewords; bits.length below is that capacity, and size
        // is how many bits have been appended so far.
        BitBuffer buffer = new BitBuffer(count * 8, 3);
        // Mode indicator 0100 selects byte mode.
        buffer.appendBits(4, 4);
        int versionNumber = version.kind;
        // The character count field is 8 bits for versions up to 9 and 16 bits above, matching the
        // header sizes assumed when the version was chosen.
        buffer.appendBits(bytes.length, versionNumber <= 9 ? 8 : 16);
        for (byte value : bytes) {
            buffer.appendBits(value & 0xff, 8);
        }
        boolean[] bits = (boolean[]) buffer.bits;
        // Adds a terminator of up to four zero bits, shortened when less room is left, then zero
        // bits up to the next byte boundary.
        buffer.appendBits(0, Math.min(4, bits.length - buffer.size));
        while (buffer.size % 8 != 0) {
            buffer.appendBits(0, 1);
        }
        int padIndex = 0;
        // Remaining whole bytes are filled with the alternating pad codewords 236 and 17.
        while (bits.length - buffer.size >= 8) {
            buffer.appendBits(padIndex % 2 == 0 ? 236 : 17, 8);
            padIndex++;
        }
        // Packs the bit buffer into codewords, most significant bit first.
        int codewordCount = bits.length / 8;
        int[] codewords = new int[codewordCount];
        for (int i = 0; i < codewordCount; i++) {
            int value = 0;
            for (int bit = 0; bit < 8; bit++) {
                value = value << 1 | (bits[i * 8 + bit] ? 1 : 0);
            }
            codewords[i] = value;
        }
        // Each block takes the next blockSizes[block] codewords in order; for sizes {68, 68},
        // block 0 gets codewords 0 to 67 and block 1 gets 68 to 135.
        int[] blockSizes = version.values;
        int blockCount = blockSizes.length;
        int[][] dataBlocks = new int[blockCount][];
        int ecBlockCount = blockSizes.length;
        int[][] ecBlocks = new int[ecBlockCount][];
        int block = 0;
        int offset = 0;
        int ecLength;
        while (true) {
            ecLength = version.size;
            if (block >= blockSizes.length) {
                break;
            }
            int blockSize = blockSizes[block];
            dataBlocks[block] = new int[blockSize];
            System.arraycopy(codewords, offset, dataBlocks[block], 0, blockSize);
            int[] data = dataBlocks[block];
            // Reed-Solomon generator polynomial for ecLength error correction codewords
            int[] generator = new int[ecLength];
            // The generator is the product of (x - 2^k) for k from 0 to ecLength - 1, stored
            // highest degree first with its leading 1 left implicit. It starts as the constant 1
            // in the last slot, and each round multiplies by the next root.
            int last = ecLength - 1;
            generator[last] = 1;
            offset += blockSize;
            int root = 1;
            for (int k = 0; k < ecLength; k++) {
                int next;
                for (int j = 0; j < ecLength; j = next) {
                    int product = generator[j] = gfMultiply(generator[j], root);
                    next = j + 1;
                    if (next < ecLength) {
                        generator[j] = product ^ generator[next];
                    }
                }
                root = gfMultiply(root, 2);
            }
            // Performs polynomial long division of the block by the generator. Each codeword,
            // XORed with the leading remainder term, scales the generator into the shifted
            // remainder; what is left are the block's error-correction codewords.
            int[] remainder = new int[ecLength];
            for (int value : data) {
                int factor = value ^ remainder[0];
                System.arraycopy(remainder, 1, remainder, 0, last);
                remainder[last] = 0;
                for (int j = 0; j < ecLength; j++) {
                    remainder[j] ^= gfMultiply(generator[j], factor);
                }
            }
            ecBlocks[block] = remainder;
            block++;
        }
        // The total is data plus ecLength codewords per block; for example, two blocks with
        // ecLength 18 and 136 data codewords give 172.
        int totalCodewords = blockSizes.length * ecLength + count;
        int[] interleaved = new int[totalCodewords];
        int maxBlockSize = 0;
        for (int blockSize : blockSizes) {
            if (blockSize > maxBlockSize) {
                maxBlockSize = blockSize;
            }
        }
        int position = 0;
        // Interleaves data column by column: the k-th codeword of every block, then the next k.
        // Shorter blocks drop out once exhausted, so with sizes {68, 68, 69, 69} the last round
        // takes only blocks 2 and 3.
        for (int k = 0; k < maxBlockSize; k++) {
            for (int b = 0; b < blockCount; b++) {
                int[] data = dataBlocks[b];
                if (k < data.length) {
                    interleaved[position] = data[k];
                    position++;
                }
            }
        }
        // Error-correction codewords are interleaved the same way; all blocks share ecLength, so
        // no block is skipped.
        for (int k = 0; k < ecLength; k++) {
            int b = 0;
            while (b < ecBlockCount) {
                interleaved[position] = ecBlocks[b][k];
                b++;
                position++;
            }
        }
        BitMatrix bitMatrix = new BitMatrix(version.code);
        drawFinderPattern(bitMatrix, 0, 0);
        boolean[][] modules = (boolean[][]) bitMatrix.modules;
        // The other two finders go at the top-right and bottom-left, seven modules in from the far
        // edge.
        drawFinderPattern(bitMatrix, modules.length - 7, 0);
        drawFinderPattern(bitMatrix, 0, modules.length - 7);
        // Timing patterns along row 6 and column 6 are dark on even indexes; cells already
        // reserved, such as the finder areas, are left as they are.
        int timing = 0;
        boolean[][] reserved;
        while (true) {
            reserved = (boolean[][]) bitMatrix.reserved;
            if (timing >= modules.length) {
                break;
            }
            if (!reserved[timing][6]) {
                BitMatrix.setModule(bitMatrix, 6, timing, timing % 2 == 0);
            }
            if (!reserved[6][timing]) {
                BitMatrix.setModule(bitMatrix, timing, 6, timing % 2 == 0);
            }
            timing++;
        }
        // An alignment pattern goes at every pairing of the listed centers except the three that
        // coincide with finder corners. Each is 5x5 and dark where the larger of |dx| and |dy| is
        // 0 or 2.
        int[] alignment = version.names;
        for (int x : alignment) {
            for (int y : alignment) {
                int far = modules.length - 7;
                // skip the positions that overlap a finder pattern
                if ((x != 6 || y != 6) && (x != far || y != 6) && (x != 6 || y != far)) {
                    for (int dy = -2; dy <= 2; dy++) {
                        for (int dx = -2; dx <= 2; dx++) {
                            BitMatrix.setModule(bitMatrix, x + dx, y + dy, Math.max(Math.abs(dx), Math.abs(dy)) != 1);
                        }
                    }
                }
            }
        }
        // Version information for versions 7 and up is the 6-bit version number followed by a
        // 12-bit BCH remainder computed with divisor 7973.
        if (versionNumber >= 7) {
            int remainder;
            int shifted = remainder = versionNumber << 12;
            for (int bit = 17; bit >= 12; bit--) {
                if ((remainder >>> bit & 1) != 0) {
                    remainder ^= 7973 << bit - 12;
                }
            }
            int versionBits = shifted | remainder & 0xfff;
            // The 18 bits go into two 3x6 blocks, one mirrored across the diagonal: k % 3 picks
            // one of three lines starting at size - 11, and k / 3 picks position 0 to 5 along it.
            for (int k = 0; k < 18; k++) {
                boolean on = getBit(versionBits, k);
                int start = modules.length - 11;
                int a = k % 3 + start;
                int b = k / 3;
                BitMatrix.setModule(bitMatrix, a, b, on);
                BitMatrix.setModule(bitMatrix, b, a, on);
            }
        }
        // Sets the single fixed dark module beside the bottom-left finder.
        BitMatrix.setModule(bitMatrix, 8, modules.length - 8, true);
        // reserve the format information areas
        for (int k = 0; k < 9; k++) {
            // Index 6 is skipped because the timing pattern already occupies it.
            if (k != 6) {
                reserved[k][8] = true;
                reserved[8][k] = true;
            }
        }
        // The second format copy needs eight cells along row 8 at the right edge and eight along
        // column 8 at the bottom.
        for (int k = 0; k < 8; k++) {
            int column = modules.length - 1 - k;
            reserved[8][column] = true;
            reserved[modules.length - 1 - k][8] = true;
        }
        // Places data in two-column strips from the right edge, alternating upward and downward,
        // and skips column 6 for the vertical timing pattern. Reserved cells consume no bits, and
        // cells left after all bitCount bits are placed stay light.
        int bitCount = totalCodewords * 8;
        int bitIndex = 0;
        int upward = 1;
        for (int column = modules.length - 1; column > 0; column -= 2) {
            if (column == 6) {
                column--;
            }
            for (int k = 0; k < modules.length; k++) {
                int row;
                if (upward != 0) {
                    row = modules.length - 1 - k;
                } else {
                    row = k;
                }
                for (int side = 0; side < 2; side++) {
                    int current = column - side;
                    if (!reserved[row][current]) {
                        boolean dark = bitIndex < bitCount && (interleaved[bitIndex / 8] >>> 7 - bitIndex % 8 & 1) != 0;
                        modules[row][current] = dark;
                        bitIndex++;
                    }
                }
            }
            upward ^= 1;
        }
        // Each of the eight masks is applied to a fresh copy; only a strictly lower score replaces
        // the best, so on a tie the lower mask number is kept.
        int bestPenalty = Integer.MAX_VALUE;
        boolean[][] best = null;
        for (int mask = 0; mask < 8; mask++) {
            BitMatrix candidate = new BitMatrix(modules.length);
            int row = 0;
            boolean[][] masked;
            boolean[][] maskedReserved;
            while (true) {
                masked = (boolean[][]) candidate.modules;
                maskedReserved = (boolean[][]) candidate.reserved;
                if (row >= modules.length) {
                    break;
                }
                System.arraycopy(modules[row], 0, masked[row], 0, modules.length);
                System.arraycopy(reserved[row], 0, maskedReserved[row], 0, modules.length);
                row++;
            }
            for (int y = 0; y < masked.length; y++) {
                for (int x = 0; x < masked.length; x++) {
                    // Only unreserved cells are masked, leaving function patterns intact.
                    if (!maskedReserved[y][x]) {
                        boolean invert;
                        switch (mask) {
                            case 0:
                                invert = (x + y) % 2 == 0;
                                break;
                            case 1:
                                invert = y % 2 == 0;
                                break;
                            case 2:
                                invert = x % 3 == 0;
                                break;
                            case 3:
                                invert = (x + y) % 3 == 0;
                                break;
                            case 4:
                                invert = (y / 2 + x / 3) % 2 == 0;
                                break;
                            case 5:
                                invert = x * y % 3 + x * y % 2 == 0;
                                break;
                            case 6:
                                invert = (x * y % 3 + x * y % 2) % 2 == 0;
                                break;
                            default:
                                invert = (x * y % 3 + (x + y) % 2) % 2 == 0;
                                break;
                        }
                        if (invert) {
                            masked[y][x] ^= true;
                        }
                    }
                }
            }
            int remainder;
            // Format information is the error-correction bits 01 (low level) plus the 3-bit mask,
            // then a 10-bit BCH remainder with divisor 1335, then XOR with 0x5412. For mask 0 the
            // data part is 8 << 10 = 8192.
            int formatData = remainder = (mask | 8) << 10;
            for (int bit = 14; bit >= 10; bit--) {
                if ((remainder >>> bit & 1) != 0) {
                    remainder ^= 1335 << bit - 10;
                }
            }
            int formatBits = (formatData | remainder) ^ 0x5412;
            // The first copy wraps the top-left finder: bits 0 to 5 down column 8 skipping row 6,
            // bits 6 to 8 at the corner, then bits 9 to 14 along row 8 from column 5 to 0.
            for (int k = 0; k < 6; k++) {
                masked[k][8] = getBit(formatBits, k);
            }
            masked[7][8] = getBit(formatBits, 6);
            masked[8][8] = getBit(formatBits, 7);
            masked[8][7] = getBit(formatBits, 8);
            for (int k = 9; k < 15; k++) {
                masked[8][14 - k] = getBit(formatBits, k);
            }
            // The second copy puts bits 0 to 7 along row 8 leftward from the right edge, and bits
            // 8 to 14 down column 8 from row size - 7 to the bottom.
            for (int k = 0; k < 8; k++) {
                int column = masked.length - 1 - k;
                masked[8][column] = getBit(formatBits, k);
            }
            for (int k = 8; k < 15; k++) {
                int rowIndex = masked.length - 15 + k;
                masked[rowIndex][8] = getBit(formatBits, k);
            }
            masked[masked.length - 8][8] = true;
            // Rule 1 scores runs of five or more same-colored modules in every row and column
            // through runPenalty.
            int size = masked.length;
            int runPenaltyTotal = 0;
            for (int y = 0; y < size; y++) {
                runPenaltyTotal += runPenalty(masked[y]);
            }
            for (int x = 0; x < size; x++) {
                boolean[] column = new boolean[size];
                for (int y = 0; y < size; y++) {
                    column[y] = masked[y][x];
                }
                runPenaltyTotal += runPenalty(column);
            }
            // Rule 2 adds 3 for every 2x2 square of one color, counting overlapping squares
            // separately.
            int sum2x2 = 0;
            for (int y = 0; y < masked.length - 1; y++) {
                int next;
                for (int x = 0; x < masked.length - 1; x = next) {
                    boolean[] line = masked[y];
                    boolean color = line[x];
                    next = x + 1;
                    if (line[next] == color) {
                        boolean[] below = masked[y + 1];
                        if (below[x] == color && below[next] == color) {
                            sum2x2 += 3;
                        }
                    }
                }
            }
            int runAndBlockPenalty = runPenaltyTotal + sum2x2;
            // Rule 3 adds 40 for each 11-module window in any row or column matching the 1:1:3:1:1
            // finder-like pattern with four light modules after it, or before it in the reversed
            // form.
            boolean[] finderLike = {true, false, true, true, true, false, true, false, false, false, false};
            boolean[] finderLikeReversed = {false, false, false, false, true, false, true, true, true, false, true};
            int n16 = masked.length;
            int finderPenaltyTotal = 0;
            for (int y = 0; y < n16; y++) {
                for (int start = 0; start <= n16 - 11; start++) {
                    if (matchesPattern(masked[y], start, finderLike) || matchesPattern(masked[y], start, finderLikeReversed)) {
                        finderPenaltyTotal += 40;
                    }
                }
            }
            for (int x = 0; x < n16; x++) {
                boolean[] column = new boolean[n16];
                for (int y = 0; y < n16; y++) {
                    column[y] = masked[y][x];
                }
                for (int start = 0; start <= n16 - 11; start++) {
                    if (matchesPattern(column, start, finderLike) || matchesPattern(column, start, finderLikeReversed)) {
                        finderPenaltyTotal += 40;
                    }
                }
            }
            int structurePenalty = runAndBlockPenalty + finderPenaltyTotal;
            int darkCount = 0;
            for (boolean[] line : masked) {
                int lineLength = line.length;
                for (int k = 0; k < lineLength; k++) {
                    if (line[k]) {
                        darkCount++;
                    }
                }
            }
            int side = masked.length;
            int moduleCount = side * side;
            // Rule 4 adds 10 per whole 5% step away from half dark. For 441 modules with 250 dark,
            // |5000 - 4410| / 441 = 1 by integer division, giving 10.
            int score = Math.abs(darkCount * 20 - moduleCount * 10) / moduleCount * 10 + structurePenalty;
            if (score < bestPenalty) {
                best = new boolean[masked.length][masked.length];
                for (int k = 0; k < masked.length; k++) {
                    System.arraycopy(masked[k], 0, best[k], 0, masked.length);
                }
                bestPenalty = score;
            }
        }
        // Never null: every score is below Integer.MAX_VALUE, so the first mask always records a
        // result.
        return best;
    }

    /**
     * Reports whether the pattern occurs at offset n; callers keep n plus the pattern length
     * within the array.
     */
    public static boolean matchesPattern(boolean[] arrbl, int n, boolean[] arrbl2) {
        int n2 = 0;
        while (n2 < arrbl2.length) {
            if (arrbl[n + n2] != arrbl2[n2]) {
                return false;
            }
            ++n2;
        }
        return true;
    }

    /**
     * Multiplies in GF(256) by adding logs. Zero needs its own case because logTable[0] is never
     * set and would read as the log of 1.
     */
    public static int gfMultiply(int n, int n2) {
        if (n == 0 || n2 == 0) {
            return 0;
        }
        int[] arrn = logTable;
        return expTable[arrn[n] + arrn[n2]];
    }

    /**
     * Scores one line: a run reaching five modules adds 3, and each further module adds 1, so a
     * run of 7 scores 5. The array must be non-empty.
     */
    public static int runPenalty(boolean[] arrbl) {
        boolean bl = arrbl[0];
        int n = 1;
        int n2 = 0;
        for (int i = 1; i < arrbl.length; ++i) {
            if (arrbl[i] == bl) {
                if (++n == 5) {
                    n2 += 3;
                    continue;
                }
                if (n <= 5) continue;
                ++n2;
                continue;
            }
            bl = arrbl[i];
            n = 1;
        }
        return n2;
    }

    static {
        int n2;
        String string = ReceiverUiUtils.firstNonBlank(ReceiverUiUtils.getDefaultServerUrl().concat("/tv/"), "https://cast.example/tv/");
        String string2 = ReceiverUiUtils.getDefaultServerUrl().concat("/tv/");
        String trimmed = string == null ? "" : string.trim();
        String string3 = ReceiverUiUtils.isHttpsUrl(trimmed) ? trimmed : string2;
        if (!string3.endsWith("/")) {
            string3.concat("/");
        }
        charset = Charset.forName("UTF-8");
        // Per-version parameters in ascending capacity; encode reads them for version choice,
        // block split, error-correction length and alignment centers.
        versions = new QrCodeVersionModulePriority[]{
            new QrCodeVersionModulePriority(1, 19, 7, new int[]{19}, new int[0]), 
            new QrCodeVersionModulePriority(2, 34, 10, new int[]{34}, new int[]{6, 18}), 
            new QrCodeVersionModulePriority(3, 55, 15, new int[]{55}, new int[]{6, 22}), 
            new QrCodeVersionModulePriority(4, 80, 20, new int[]{80}, new int[]{6, 26}), 
            new QrCodeVersionModulePriority(5, 108, 26, new int[]{108}, new int[]{6, 30}), 
            new QrCodeVersionModulePriority(6, 136, 18, new int[]{68, 68}, new int[]{6, 34}), 
            new QrCodeVersionModulePriority(7, 156, 20, new int[]{78, 78}, new int[]{6, 22, 38}), 
            new QrCodeVersionModulePriority(8, 194, 24, new int[]{97, 97}, new int[]{6, 24, 42}), 
            new QrCodeVersionModulePriority(9, 232, 30, new int[]{116, 116}, new int[]{6, 26, 46}), 
            new QrCodeVersionModulePriority(10, 274, 18, new int[]{68, 68, 69, 69}, new int[]{6, 28, 50}), 
            new QrCodeVersionModulePriority(11, 324, 20, new int[]{81, 81, 81, 81}, new int[]{6, 30, 54}), 
            new QrCodeVersionModulePriority(12, 370, 24, new int[]{92, 92, 93, 93}, new int[]{6, 32, 58})
        };
        // Builds GF(256) tables for primitive polynomial 0x11d with generator 2. expTable repeats
        // after 255 entries up to 512, so gfMultiply can index with the sum of two logs (at most
        // 508) without reducing mod 255.
        expTable = new int[512];
        logTable = new int[256];
        int n = 1;
        for (n2 = 0; n2 < 255; ++n2) {
            QrEncoder.expTable[n2] = n;
            QrEncoder.logTable[n] = n2;
            n <<= 1;
            if ((n & 0x100) != 0) {
                n ^= 0x11d;
            }
        }
        for (n2 = 255; n2 < QrEncoder.expTable.length; ++n2) {
            QrEncoder.expTable[n2] = QrEncoder.expTable[n2 - 255];
        }
    }
}
