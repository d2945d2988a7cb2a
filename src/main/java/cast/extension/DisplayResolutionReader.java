/*
 * Reads the display resolution from the sysfs vinfo file and turns it into a Budget carrying width
 * and height. It returns Budget.EMPTY whenever the file is unreadable, too large or not in the
 * expected shape. readVinfo loads at most the size limit and hands the text to parseVinfo, which
 * checks the header, keeps only the first block and asks parseDimension for each dimension.
 */
package cast.extension;

import app.playback.TimedSink;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DisplayResolutionReader {
    private static final int MAX_VINFO_BYTES = 4096;
    private static final int MAX_DIMENSION = 16384;
    public static final Pattern widthPattern = Pattern.compile("(?m)^[ \\t]*width:[ \\t]*([^\\n]*)$");
    public static final Pattern heightPattern = Pattern.compile("(?m)^[ \\t]*height:[ \\t]*([^\\n]*)$");
    public final File vinfoFile;
    public final AtomicBoolean inProgress = new AtomicBoolean();
    public volatile TimedSink cachedResolution = new TimedSink(0L, Budget.EMPTY);

    public DisplayResolutionReader() {
        this.vinfoFile = new File("/sys/class/display/vinfo");
    }

    public Budget readVinfo() {
        try (FileInputStream stream = new FileInputStream(vinfoFile);) {
            // One byte beyond the limit is read so that a file longer than MAX_VINFO_BYTES is
            // detected and rejected rather than silently truncated.
            byte[] buffer = new byte[MAX_VINFO_BYTES + 1];
            int offset = 0;
            while (offset < buffer.length) {
                int read = stream.read(buffer, offset, buffer.length - offset);
                if (read <= 0) {
                    break;
                }
                offset += read;
            }
            if (offset > MAX_VINFO_BYTES) {
                return Budget.EMPTY;
            }
            return parseVinfo(new String(buffer, 0, offset, "UTF-8"));
        } catch (IOException | SecurityException ex) {
            return Budget.EMPTY;
        }
    }

    public static Budget parseVinfo(String text) {
        if (text.length() > MAX_VINFO_BYTES) {
            return Budget.EMPTY;
        }
        String normalized = text.replace("\r\n", "\n").trim();
        if (!normalized.startsWith("current vinfo:\n")) {
            return Budget.EMPTY;
        }
        // Only the block before the first blank line is searched, so dimensions in later blocks
        // are ignored.
        int blankLine = normalized.indexOf("\n\n");
        if (blankLine >= 0) {
            normalized = normalized.substring(0, blankLine);
        }
        int width = parseDimension(normalized, widthPattern);
        int height = parseDimension(normalized, heightPattern);
        // For example, a current vinfo header followed by lines width: 1920 and height: 1080 gives
        // a Budget of 1920 by 1080; if either dimension is 0 the result is EMPTY.
        return width > 0 && height > 0 ? new Budget(0L, width, height) : Budget.EMPTY;
    }

    public static int parseDimension(String text, Pattern pattern) {
        Matcher matcher = pattern.matcher(text);
        if (!matcher.find()) {
            return 0;
        }
        try {
            String value = matcher.group(1).trim();
            int parsed = Integer.parseInt(value);
            // A second matching line makes the value ambiguous and yields 0, as do values outside
            // 1 to 16384 and non-numeric text.
            return matcher.find() || parsed <= 0 || parsed > MAX_DIMENSION ? 0 : parsed;
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
