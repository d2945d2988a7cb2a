/*
 * Models a connection failure as a numeric code, a category and a reason, with the message
 * category:reason; fromException maps any exception to a reason by its type.
 */
package cast.extension;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public final class ConnectionException extends Exception {

  public final String category;
  public final String reason;
  public final int code;

  public ConnectionException(int code, String category, String reason) {
    super(category + ":" + reason);
    this.category = category;
    this.reason = reason;
    this.code = code;
  }

  /** Maps common Java I/O or parsing exceptions to a stable connection failure model. */
  public static ConnectionException fromException(String category, Exception error) {
    // An existing ConnectionException passes through unchanged, keeping its own category and code
    // instead of the ones given here.
    if (error instanceof ConnectionException) return (ConnectionException) error;
    // The three specific IOException subtypes must be tested before the general IOException
    // branch; for example a SocketTimeoutException yields timeout, a plain IOException ioFailed,
    // and anything else invalidData, always with code 0.
    String reason = error instanceof SocketTimeoutException ? "timeout"
        : error instanceof ConnectException ? "connectionFailed"
        : error instanceof UnknownHostException ? "dnsFailed"
        : error instanceof IOException ? "ioFailed" : "invalidData";
    return new ConnectionException(0, category, reason);
  }
}
