/*
 * Exchanges stored, token-free publisher auth metadata for a fresh access token over HTTPS.
 * refresh parses and bounds the expired JSON into a CommandRouter request, loads the refresh
 * secret by its handle, turns that secret into a header-safe bearer credential, POSTs a small JSON
 * body, then checks the bounded reply against the same request before rebuilding the auth JSON.
 * The endpoint URL and secret source are fixed at construction and shared by every refresh call,
 * and the loaded secret bytes are zeroed after each attempt. Each static helper enforces its own
 * size or format limits and throws on the first violation.
 */
package com.pelvilia.receiver.screenruntime.publisher;

import app.access.CommandRouter;

import app.update.HostPolicy;

import com.pelvilia.receiver.player.exolegacy.CastReceiverSupport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashSet;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import receiver.support.ReceiverSupport;

public final class AndroidPublisherAuthHttpsRefresher implements RuntimePublisherAuthRefresher {
    public static final Charset CHARSET = Charset.forName("UTF-8");

    public final URL endpoint;
    public final RuntimePublisherRefreshSecretSource secretSource;
    public final CastReceiverSupport support;

    public AndroidPublisherAuthHttpsRefresher(String endpoint,
                                              RuntimePublisherRefreshSecretSource secretSource) throws IOException {
        final HostPolicy networkPolicy = RuntimePublisherNetworkPolicies.policy;
        if (networkPolicy == null) {
            throw new IllegalArgumentException("networkPolicy must not be null");
        }
        this.support = new CastReceiverSupport(networkPolicy);
        if (secretSource == null) {
            throw new IllegalArgumentException("Publisher auth dependencies must not be null");
        }
        final URL parsed = new URL(endpoint);
        if (!"https".equalsIgnoreCase(parsed.getProtocol())
                || parsed.getHost().length() == 0
                || parsed.getUserInfo() != null
                || parsed.getRef() != null) {
            throw new IOException("Publisher auth endpoint must be origin-authenticated HTTPS");
        }
        this.endpoint = parsed;
        this.secretSource = secretSource;
    }

    @Override
    public String refresh(String expiredAuthJson, long nowEpochMs) throws IOException {
        if (nowEpochMs < 0L) {
            throw new IllegalArgumentException("nowEpochMs must be non-negative");
        }
        // The 65536 limit counts UTF-16 chars, not bytes.
        if (expiredAuthJson == null || expiredAuthJson.length() == 0 || expiredAuthJson.length() > 65536) {
            throw new IOException("Publisher auth metadata is empty or too large");
        }
        final CommandRouter request;
        final String refreshHandle;
        try {
            final JSONObject json = new JSONObject(expiredAuthJson);
            // Metadata with an accessToken key is refused even when every other field is valid.
            if (json.has("accessToken")) {
                throw new IOException("Publisher auth metadata contains an access token");
            }
            // Field limits are 128, 128, 512 and 256 chars; refreshHandle is captured here because
            // the secret is looked up by it after parsing.
            request = new CommandRouter(
                    requireField(json, "publisherId", 128),
                    requireField(json, "appId", 128),
                    refreshHandle = requireField(json, "refreshHandle", 512),
                    requireField(json, "signingKeyAlias", 256),
                    parseScopes(json.getJSONArray("scopes")));
        } catch (JSONException | IllegalArgumentException ex) {
            // requireField and parseScopes report bad values as IllegalArgumentException, so both
            // those and JSON errors reach callers as one IOException.
            throw new IOException("Publisher auth metadata is invalid", ex);
        }

        // The secret is loaded outside the try, so if load throws there is nothing to wipe or
        // disconnect; once loaded, the finally below zeroes it on every exit path.
        final byte[] secret = secretSource.load(refreshHandle);
        HttpsURLConnection connection = null;
        try {
            // Credential and body are built before any connection opens, so a bad secret or
            // oversized body fails without network traffic.
            final String refreshCredential = decodeRefreshCredential(secret);
            final byte[] body = encodeRefreshRequest(request, nowEpochMs);
            connection = ReceiverSupport.openHttpsConnection(endpoint, "POST", (HostPolicy) support.delegate);
            // Redirects are not followed, so a 3xx reply reaches the status check below and is
            // rejected like any other non-200 code.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Fixed-length mode sends exactly body.length bytes with a Content-Length header
            // instead of buffering or chunking.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/vnd.exampleco.runtime-publisher-auth+json");
            connection.setRequestProperty("Accept", "application/vnd.exampleco.runtime-publisher-auth+json");
            connection.setRequestProperty("Authorization", "Bearer " + refreshCredential);
            final OutputStream stream = connection.getOutputStream();
            try {
                stream.write(body);
                stream.flush();
            } catch (Throwable ex) {
                stream.close();
                throw ex;
            }
            stream.close();
            // Only 200 counts as success; 201 or 204 are rejected too.
            if (connection.getResponseCode() != 200) {
                throw new IOException("Publisher auth refresh was rejected: HTTP " + connection.getResponseCode());
            }
            // The reply is read through the 32 KiB cap and validated against the same request, so
            // identity and scopes must match what was asked for.
            return parseAuthResponse(readBoundedResponse(connection.getInputStream()), request, nowEpochMs);
        } finally {
            try {
                if (connection != null) {
                    connection.disconnect();
                }
            } finally {
                // The refresh secret is wiped even when disconnecting fails.
                if (secret != null) {
                    Arrays.fill(secret, (byte) 0);
                }
            }
        }
    }

    /**
     * Each byte must be printable ASCII 0x21..0x7e, which excludes space, control bytes and every
     * byte of a multi-byte UTF-8 sequence, so the string has one char per byte and cannot break
     * the Authorization header.
     */
    public static String decodeRefreshCredential(byte[] secret) throws IOException {
        if (secret == null || secret.length == 0 || secret.length > 8192) {
            throw new IOException("Publisher refresh credential is empty or too large");
        }
        for (byte value : secret) {
            final int unsigned = value & 0xff;
            if (unsigned < 0x21 || unsigned > 0x7e) {
                throw new IOException("Publisher refresh credential is not header safe");
            }
        }
        return new String(secret, CHARSET);
    }

    /**
     * The body carries publisherId, appId and scopes but not the refresh handle or key alias. A
     * body over 16 KiB throws IOException, while a JSON encoding failure becomes
     * IllegalStateException.
     */
    public static byte[] encodeRefreshRequest(CommandRouter request, long requestedAtEpochMs) throws IOException {
        try {
            final byte[] body = new JSONObject()
                    .put("contractVersion", 1)
                    .put("profile", "runtime-publisher-auth/1")
                    .put("publisherId", (String) request.transport)
                    .put("appId", (String) request.authority)
                    .put("scopes", new JSONArray((LinkedHashSet<?>) request.session))
                    .put("requestedAtEpochMs", requestedAtEpochMs)
                    .toString()
                    .getBytes(CHARSET);
            if (body.length == 0 || body.length > 16 * 1024) {
                throw new IOException("Publisher auth refresh request exceeds byte limit");
            }
            return body;
        } catch (JSONException ex) {
            throw new IllegalStateException("failed to encode Publisher auth request", ex);
        }
    }

    /**
     * Checks contractVersion 1, the profile and that publisherId and appId echo the request.
     * Scopes must be a subset of those requested: asked {a,b}, reply {a} passes, reply {a,c}
     * fails. Times must satisfy 0 <= issuedAt <= now and issuedAt < refreshAt < expiresAt, e.g.
     * issued 1000, refresh 2000, expires 3000 at now 1500.
     */
    public static String parseAuthResponse(byte[] body,
                                           CommandRouter request,
                                           long nowEpochMs) throws IOException {
        try {
            final JSONObject response = new JSONObject(new String(body, CHARSET));
            if (response.getInt("contractVersion") != 1
                    || !"runtime-publisher-auth/1".equals(response.getString("profile"))
                    || !((String) request.transport).equals(response.getString("publisherId"))
                    || !((String) request.authority).equals(response.getString("appId"))) {
                throw new IOException("Publisher auth refresh identity mismatch");
            }
            final String accessToken = requireField(response, "accessToken", 16 * 1024);
            for (int index = 0; index < accessToken.length(); index++) {
                final char value = accessToken.charAt(index);
                // A bad token char throws IllegalArgumentException, which the catch below maps to
                // the generic invalid-response IOException.
                if (value < 0x21 || value > 0x7e) {
                    throw new IllegalArgumentException("Publisher auth token is not header safe");
                }
            }
            final LinkedHashSet<String> scopes = parseScopes(response.getJSONArray("scopes"));
            if (!((LinkedHashSet<?>) request.session).containsAll(scopes)) {
                throw new IOException("Publisher auth refresh attempted scope escalation");
            }
            final long issuedAt = response.getLong("issuedAtEpochMs");
            final long refreshAt = response.getLong("refreshAtEpochMs");
            final long expiresAt = response.getLong("expiresAtEpochMs");
            if (issuedAt < 0L || issuedAt > nowEpochMs || issuedAt >= refreshAt || refreshAt >= expiresAt) {
                throw new IOException("Publisher auth refresh lifetime is invalid");
            }
            // Identity, handle and alias come from the request and only the token, the narrowed
            // scopes and the times from the server, so a reply cannot change the refresh handle or
            // signing key alias.
            return new JSONObject()
                    .put("publisherId", (String) request.transport)
                    .put("appId", (String) request.authority)
                    .put("accessToken", accessToken)
                    .put("refreshHandle", (String) request.resolver)
                    .put("signingKeyAlias", (String) request.registry)
                    .put("scopes", new JSONArray(scopes))
                    .put("issuedAtEpochMs", issuedAt)
                    .put("refreshAtEpochMs", refreshAt)
                    .put("expiresAtEpochMs", expiresAt)
                    .toString();
        } catch (JSONException | IllegalArgumentException ex) {
            throw new IOException("Publisher auth refresh response is invalid", ex);
        }
    }

    /**
     * Reads in 1 KiB chunks and checks the running total before each append, so at most 32768
     * bytes are kept: 32 full reads fill exactly 32 KiB and any further byte throws. An empty
     * reply also throws, and the stream is closed in every case.
     */
    public static byte[] readBoundedResponse(InputStream input) throws IOException {
        try {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            while (true) {
                final int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                if (output.size() + read > 32 * 1024) {
                    throw new IOException("Publisher auth refresh response exceeds byte limit");
                }
                output.write(buffer, 0, read);
            }
            if (output.size() == 0) {
                throw new IOException("Publisher auth refresh response is empty");
            }
            return output.toByteArray();
        } finally {
            input.close();
        }
    }

    /**
     * Accepts 1 to 64 entries of 1 to 128 chars each; a duplicate makes add return false and fails
     * the whole list, and LinkedHashSet keeps the original order for re-serialising.
     */
    public static LinkedHashSet<String> parseScopes(JSONArray array) throws JSONException {
        if (array.length() == 0 || array.length() > 64) {
            throw new IllegalArgumentException("Publisher auth scopes are invalid");
        }
        final LinkedHashSet<String> scopes = new LinkedHashSet<String>();
        for (int index = 0; index < array.length(); index++) {
            final String scope = array.getString(index);
            if (scope.length() == 0 || scope.length() > 128 || !scopes.add(scope)) {
                throw new IllegalArgumentException("Publisher auth scopes are invalid");
            }
        }
        return scopes;
    }

    /**
     * A missing key throws JSONException from getString, a bad length throws
     * IllegalArgumentException, and the callers in this class map both to IOException.
     */
    public static String requireField(JSONObject json, String name, int maxLength) throws JSONException {
        final String value = json.getString(name);
        if (value.length() == 0 || value.length() > maxLength) {
            throw new IllegalArgumentException("Publisher auth field is invalid: " + name);
        }
        return value;
    }
}
