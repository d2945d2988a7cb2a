package pritetia.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.util.Base64;

import dev.pritetia.EncryptedEventBatch;
import dev.pritetia.Source;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import model.EventBatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import player.legacy.LegacyPlayerUtils;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventBatchEncryptorTest {

    @Test
    public void batchDecryptsWithTheKeyAndTheHeaderAsAad() throws Exception {
        byte[] keyBytes = new byte[32];
        for (int i = 0; i < keyBytes.length; i++) keyBytes[i] = (byte) i;
        Source source = new Source("app", "receiver", "sdk", "1", "test", "android", "1.0");
        EventBatch batch = new EventBatch("batch-1", "2026-01-01T00:00:00Z", source, Collections.emptyList());
        EventBatchEncryptor encryptor = new EventBatchEncryptor();
        EncryptedEventBatch sealed = encryptor.encrypt(batch, new EncryptionKey("k1", keyBytes));
        EncryptedEventBatch again = encryptor.encrypt(batch, new EncryptionKey("k1", keyBytes));
        assertNotEquals(sealed.encryption.nonce, again.encryption.nonce);

        int flags = Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE;
        EncryptedPayload payload = (EncryptedPayload) sealed.payload;
        byte[] ciphertext = Base64.decode(payload.ciphertext, flags);
        byte[] tag = Base64.decode(payload.authTag, flags);
        byte[] sealedBytes = new byte[ciphertext.length + tag.length];
        System.arraycopy(ciphertext, 0, sealedBytes, 0, ciphertext.length);
        System.arraycopy(tag, 0, sealedBytes, ciphertext.length, tag.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                new GCMParameterSpec(128, Base64.decode(sealed.encryption.nonce, flags)));
        cipher.updateAAD(LegacyPlayerUtils.encodeBatchAad(sealed).getBytes(StandardCharsets.UTF_8));
        JSONObject plain = new JSONObject(new String(cipher.doFinal(sealedBytes), StandardCharsets.UTF_8));
        assertEquals("batch-1", plain.getString("batchId"));
        assertEquals("k1", sealed.encryption.keyId);
    }
}
