package redaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** What the DLNA access log may show of a request. */
public class RedactionTest {
    @Test
    public void queryCredentialsAreHidden() {
        assertEquals("/pair/v2/open?ticket=[REDACTED]&lang=zh",
                Redaction.redact("/pair/v2/open?ticket=0123abcd&lang=zh", Redaction.PATH_SECRETS));
    }

    @Test
    public void soapTokensAreHiddenInBothPasses() {
        String body = "<SessionControlToken>s3cret</SessionControlToken><Extra>{\"token\":\"abc\"}</Extra>";
        String once = Redaction.redact(body, Redaction.BODY_SECRETS);
        assertEquals("<SessionControlToken>[REDACTED]</SessionControlToken><Extra>{\"token\":\"[REDACTED]\"}</Extra>",
                Redaction.redact(once, Redaction.BODY_TOKENS));
        assertNull(Redaction.redact(null, Redaction.BODY_TOKENS));
    }
}
