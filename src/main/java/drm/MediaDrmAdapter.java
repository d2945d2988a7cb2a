package drm;

import android.media.MediaDrmException;

import com.google.android.exoplayer2.analytics.PlayerId;

import crypto.CryptoSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A platform DRM scheme: sessions, key requests and responses, provisioning. */
public interface MediaDrmAdapter {

    void setEventCallback(DrmEventCallback callback);

    byte[] openSession() throws MediaDrmException;

    void releaseSession(byte[] sessionId);

    void setPlayerForSession(byte[] sessionId, PlayerId playerId);

    KeyRequest keyRequest(byte[] scope, List schemeDatas, int keyType, HashMap optionalParameters);

    byte[] applyKeyResponse(byte[] sessionId, byte[] response);

    ProvisionRequest provisionRequest();

    void applyProvisionResponse(byte[] response);

    Map keyStatus(byte[] sessionId);

    boolean needsSecureDecoding(String mimeType, byte[] sessionId);

    void restoreKeys(byte[] sessionId, byte[] keySetId);

    CryptoSettings createCryptoSettings(byte[] sessionId);

    int cryptoType();

    void acquire();

    void release();
}
