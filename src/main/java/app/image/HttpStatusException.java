/*
 * IOException for a failed image request, with the HTTP status code kept as statusCode and also
 * appended to the message.
 */
package app.image;

import com.pelvilia.receiver.airplay.AirPlayStatusCodes;

import java.io.IOException;

public final class HttpStatusException extends IOException
{
    public final int statusCode;

    public HttpStatusException(int statusCode)
    {
        super(AirPlayStatusCodes.appendNumber(statusCode, "HTTP image request failed with status "));
        this.statusCode = statusCode;
    }
}
