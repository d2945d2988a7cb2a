/*
 * Wraps another DataSource and decrypts everything read from it with AES-CBC, using the key and IV
 * fixed at construction. open builds the cipher and a stream over the upstream data, read pulls
 * plaintext from that stream, and close drops the stream and closes the upstream. The URI, headers
 * and transfer listeners pass straight through, and open must come before read.
 */
package app.cache.media;

import android.net.Uri;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import loader.SpecLoader;

public final class AesDecryptingDataSource implements DataSource {
    public final byte[] iv;
    public final byte[] key;
    public final DataSource upstream;
    public CipherInputStream cipherStream;

    public AesDecryptingDataSource(DataSource wrappedDataSource, byte[] secretKey, byte[] encryptionIv) {
        this.upstream = wrappedDataSource;
        this.key = secretKey;
        this.iv = encryptionIv;
    }

    @Override
    public final void addTransferListener(TransferListener TransferListener2) {
        // getClass works as a null check, so a null listener fails fast with NullPointerException.
        TransferListener2.getClass();
        this.upstream.addTransferListener(TransferListener2);
    }

    @Override
    public final Uri getUri() {
        return this.upstream.getUri();
    }

    @Override
    public final Map getResponseHeaders() {
        return this.upstream.getResponseHeaders();
    }

    @Override
    public final int read(byte[] b, int offset, int readLength) throws IOException {
        // Null check: a read before open, or after close, throws NullPointerException here.
        this.cipherStream.getClass();
        int r = this.cipherStream.read(b, offset, readLength);
        // Any negative count from the cipher stream is reported as -1, the DataSource end-of-input
        // value.
        if (r < 0) {
            return -1;
        }
        return r;
    }

    @Override
    public final void close() throws IOException {
        // Closing twice, or closing without a prior open, leaves the upstream untouched.
        if (this.cipherStream != null) {
            this.cipherStream = null;
            this.upstream.close();
        }
    }

    @Override
    public final long open(DataSpec dataSpec) throws IOException {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException(e);
        }
        SecretKeySpec secretKeySpec = new SecretKeySpec(this.key, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(this.iv);
        try {
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeySpec, ivParameterSpec);
            // The stream is assigned before specLoader.open. If opening fails, cipherStream is
            // already set, so a later close still closes the upstream.
            SpecLoader specLoader = new SpecLoader(this.upstream, dataSpec);
            this.cipherStream = new CipherInputStream(specLoader, cipher);
            specLoader.open();
            // The -1 (length unset) is returned because PKCS7 padding makes the plaintext length
            // differ from the ciphertext length.
            return -1;
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e2) {
            // A bad key or IV surfaces as an unchecked exception, not as an IOException.
            throw new RuntimeException(e2);
        }
    }
}
