/*
 * Serves several roles through the same fields, chosen by how the object is built or admitted.
 * With kind 3, holder is a line list; with any other kind it is a PositionTracker that the
 * setState helpers read deadlines from; admit stores a RawPcmSource whose byte count is kept in
 * state. readLine collects raw bytes through CRLF. parseLine strips the CRLF, records the line and
 * moves from the start line to the headers once a start-line pattern matches, tracking
 * Content-Length in mark. An empty header line either moves to the body state or returns the
 * collected block and starts over.
 */
package app.playback;

import app.cast.dispatch.LinePatterns;
import app.cast.dispatch.RtspTrackRegistry;
import app.castplayer.Assertions;
import collect.HeaderBlock;
import app.task2.PositionTracker;
import com.google.android.exoplayer2.ParserException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;

public final class ChunkedLineParser {

	private static final int STATE_START_LINE = 1;
	private static final int STATE_HEADERS = 2;
	private static final int STATE_BODY = 3;

	public long mark;
	public int state;
	public Object holder;
	/**
	 * The sample-extras role (app/task/SampleDataQueue): state is the sample size, pendingPosition
	 * its offset in the data queue and buffer its encryption data.
	 */
	public long pendingPosition;
	public Object buffer;

	public ChunkedLineParser(byte tag) {}

	/**
	 * Reads bytes starting with {@code firstByte} up to and including the next CRLF.
	 */
	public static byte[] readLine(byte firstByte, DataInputStream input) throws IOException {
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		final byte[] pair = {firstByte, input.readByte()};
		output.write(pair);
		while (pair[0] != '\r' || pair[1] != '\n') {
			pair[0] = pair[1];
			output.write(pair[1] = input.readByte());
		}
		return output.toByteArray();
	}

	/**
	 * Requires holder to be the line list created for kind 3, and each input to end in CRLF.
	 * Returns null until a header block is complete.
	 */
	@SuppressWarnings("unchecked")
	public HeaderBlock parseLine(final byte[] lineBytes) throws ParserException {
		Assertions.checkArgument(
				lineBytes.length >= 2
						&& lineBytes[lineBytes.length - 2] == '\r'
						&& lineBytes[lineBytes.length - 1] == '\n'
		);
		final String line = new String(
				lineBytes, 0, lineBytes.length - 2, RtspTrackRegistry.CHARSET
		);
		final ArrayList<String> lines = (ArrayList<String>) holder;
		lines.add(line);
		switch (state) {
			case STATE_START_LINE:
				if (LinePatterns.START_LINE_PATTERN.matcher(line).matches()
						|| LinePatterns.ALTERNATE_START_LINE_PATTERN.matcher(line).matches()) {
					state = STATE_HEADERS;
				}
				break;
			case STATE_HEADERS:
				long contentLength = -1;
				try {
					final Matcher matcher = LinePatterns.CONTENT_LENGTH_PATTERN.matcher(line);
					// find allows the match anywhere in the line, and a later Content-Length line
					// overrides an earlier one. Digits too large for a long become a
					// ParserException.
					if (matcher.find()) {
						contentLength = Long.parseLong(matcher.group(1));
					}
				} catch (final NumberFormatException e) {
					throw ParserException.b(line, e);
				}
				if (contentLength != -1) {
					mark = contentLength;
				}
				if (line.isEmpty()) {
					// When there is a positive length, the block is not returned here and the
					// state moves to the body.
					if (mark > 0) {
						state = STATE_BODY;
					} else {
						// The copy must happen before the clear, because the list is reused for
						// the next message.
						final HeaderBlock headers = HeaderBlock.copyOf(lines);
						lines.clear();
						state = STATE_START_LINE;
						mark = 0;
						return headers;
					}
				}
				break;
			// Only the start-line and header states are handled; the body state or any other value
			// throws.
			default:
				throw new IllegalStateException();
		}
		return null;
	}

	/**
	 * Every kind constructor sets holder, so admit succeeds only after clear or on an object built
	 * with the byte constructor. state restarts at zero as a byte count.
	 */
	public void admit(RawPcmSource source, long id) {
		if (holder != null) {
			throw new IllegalStateException("raw PCM already admitted");
		}
		holder = source;
		mark = id;
		state = 0;
	}

	public void clear() {
		holder = null;
		state = 0;
		mark = 0;
	}

	public synchronized long getMark() {
		return mark;
	}

	public boolean isAdmitted(long id) {
		return holder != null && mark == id;
	}

	/**
	 * Start time of the admitted PCM plus the duration of the bytes counted so far.
	 */
	public long getPositionUs() {
		// Truncates the byte count to whole frames before converting. For example, 192000 bytes of
		// stereo at 48000 Hz are 48000 frames, which give startUs + 1000000.
		final RawPcmSource source = (RawPcmSource) holder;
		if (source == null) {
			return Long.MIN_VALUE;
		}
		final long startUs = source.startTimeUs;
		return state / (source.channelCount * 2L) * 1000000L / source.sampleRate + startUs;
	}

	public synchronized int setStateSix(long now) {
		return setState(now, now, 6);
	}

	public synchronized int setStateTwo(long now) {
		return setState(now, 0, 2);
	}

	public synchronized int setStateThree(long now) {
		// Needs holder to be a PositionTracker, as the non-3 constructor creates. The deadline is
		// now plus its minimum.
		return setState(now, now + ((PositionTracker) holder).minimum, 3);
	}

	public synchronized int setStateFour(long now) {
		return setState(now, 0, 4);
	}

	public synchronized int setStateSeven(long now) {
		return setState(now, 0, 7);
	}

	public synchronized int setStateFive(long now) {
		return setState(now, now + ((PositionTracker) holder).maximum, 5);
	}

	/**
	 * A requested state of 0 becomes 1, and a negative deadline is stored in mark as 0.
	 */
	public int setState(long now, long deadline, int newState) {
		state = newState == 0 ? 1 : newState;
		Math.max(0L, now);
		mark = Math.max(0L, deadline);
		return state;
	}

	public ChunkedLineParser(int kind) {
		switch (kind) {
			case 3:
				holder = new ArrayList<>();
				state = 1;
				return;
			default: {
				final PositionTracker tracker = new PositionTracker(1);
				state = 1;
				holder = tracker;
				return;
			}
		}
	}
}
