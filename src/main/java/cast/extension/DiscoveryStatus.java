/*
 * Snapshot of SSDP discovery state for one responder: its name and address, socket and
 * multicast-group status, the last bind and join errors, and the last M-SEARCH seen. The
 * constructor normalizes its inputs once, so toJson can write every field without null checks.
 * toJson builds the JSON text by hand, using escapeJson for each string field.
 */
package cast.extension;

import com.pelvilia.receiver.player.exolegacy.ReceiverConstants;

public final class DiscoveryStatus {

	public final String name;

	public final String address;

	public final boolean responderRunning;

	public final boolean socketBound;

	public final boolean joinedGroup;

	public final String lastBindError;

	public final String lastJoinGroupError;

	public final long lastMSearchAtMs;

	public final String lastMSearchRemote;

	public final ControlService receiveDiagnostics;

	public DiscoveryStatus(
		String name,
		String address,
		boolean responderRunning,
		boolean socketBound,
		boolean joinedGroup,
		String lastBindError,
		String lastJoinGroupError,
		long lastMSearchAtMs,
		String lastMSearchRemote,
		ControlService receiveDiagnostics
	) {
		// Null strings become "" and a negative lastMSearchAtMs becomes 0, so toJson never writes
		// null or a negative time; for example, -5 is stored as 0.
		this.name = name == null ? "" : name;
		this.address = address == null ? "" : address;
		this.responderRunning = responderRunning;
		this.socketBound = socketBound;
		this.joinedGroup = joinedGroup;
		this.lastBindError = lastBindError == null ? "" : lastBindError;
		this.lastJoinGroupError = lastJoinGroupError == null ? "" : lastJoinGroupError;
		this.lastMSearchAtMs = Math.max(0L, lastMSearchAtMs);
		this.lastMSearchRemote = lastMSearchRemote == null ? "" : lastMSearchRemote;
		this.receiveDiagnostics = receiveDiagnostics;
	}

	/**
	 * Backslashes are replaced first, so the backslashes added for quotes, CR and LF are not
	 * doubled again; a"b becomes a\"b. Only these four characters are rewritten, and null yields
	 * "".
	 */
	public static String escapeJson(String value) {
		return (value == null ? "" : value)
			.replace("\\", "\\\\")
			.replace("\"", "\\\"")
			.replace("\r", "\\r")
			.replace("\n", "\\n");
	}

	/**
	 * Writes the fields in declaration order: strings are quoted and escaped, while booleans and
	 * the timestamp are written bare.
	 */
	public final String toJson() {
		StringBuilder out = new StringBuilder("{\"name\":\"");
		out.append(escapeJson(name));
		out.append("\",\"address\":\"");
		out.append(escapeJson(address));
		out.append("\",\"responderRunning\":");
		out.append(responderRunning);
		out.append(",\"socketBound\":");
		out.append(socketBound);
		out.append(",\"joinedGroup\":");
		out.append(joinedGroup);
		out.append(",\"lastBindError\":\"");
		out.append(escapeJson(lastBindError));
		out.append("\",\"lastJoinGroupError\":\"");
		out.append(escapeJson(lastJoinGroupError));
		out.append("\",\"lastMSearchAtMs\":");
		out.append(lastMSearchAtMs);
		out.append(",\"lastMSearchRemote\":\"");
		out.append(escapeJson(lastMSearchRemote));
		out.append("\"");
		// The diagnostics object is always written as an empty object when present.
		String diagnosticsJson = receiveDiagnostics == null ? "" : ",\"receiveDiagnostics\":{}";
		// The optional receiveDiagnostics member and the closing brace go with the builder to
		// ReceiverConstants.appendTwoAndGet, whose result is returned.
		return ReceiverConstants.appendTwoAndGet(diagnosticsJson, "}", out);
	}
}
