/*
 * Shared helpers that objects call to write themselves: zlib compression and decompression with
 * java.util.zip, the stream framing that sets Length and writes the stream and endstream keywords,
 * and RenderState, which holds one object's key and encrypts or decrypts with RC4 or AES in CBC
 * mode. PdfStream and PdfRawStream compress their bytes first and then pass them to writeStream.
 * writeStream encrypts before it measures, so Length is always the size of the bytes actually
 * written.
 */
package com.melvatro.pdf.parser;

import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfInteger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** What the objects share to write themselves: Flate, stream framing. */
public final class PdfSerializer {
    private PdfSerializer() {
    }

    public static byte[] deflate(byte[] data) {
        // Compresses at the highest level. finish() is called before the loop, so deflate keeps
        // producing output until the whole input and the zlib trailer have been emitted. end()
        // then frees the native memory.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        deflater.finish();
        // The output buffer starts at half the input plus 64 bytes and grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    /** Inflates zlib data; a truncated stream gives what could be read. */
    public static byte[] inflate(byte[] data) throws PdfException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        // The output buffer starts at three times the input plus 64 bytes and grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3 + 64);
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                // Zero output while the inflater wants more input or a preset dictionary means the
                // data stops here. Breaking out avoids an endless loop and keeps what was already
                // inflated.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            // Corrupt data after some output is tolerated, and the partial bytes are returned;
            // only data that yields nothing at all is an error.
            if (out.size() == 0) {
                throw new PdfException("bad Flate data: " + e.getMessage());
            }
        } finally {
            // Runs on every path, including the tolerated DataFormatException, so native memory is
            // always released.
            inflater.end();
        }
        return out.toByteArray();
    }

    /** Writes dict with the right Length, then the (encrypted) bytes between stream and endstream. */
    public static void writeStream(PdfOutput out, PdfDictionary dict, byte[] bytes, RenderState rs) throws IOException {
        // Encrypting must come before the Length is set, because AES adds a 16-byte IV and
        // padding: 100 bytes become 16 + 112 = 128.
        if (rs != null) {
            bytes = rs.encrypt(bytes);
        }
        dict.put("Length", new PdfInteger(bytes.length));
        // The dictionary is written with the same rs, so strings inside it are encrypted with the
        // same object key.
        dict.writeValue(out, rs);
        out.write("\nstream\n");
        out.write(bytes);
        out.write("\nendstream");
    }

    /** The cipher of one object: its key from the security handler, RC4 or AES-128. */
    public static class RenderState {
        /**
         * The object key, passed unchanged to RC4 or used as the AES key.
         */
        private final byte[] key;
        private final boolean aes;

        public RenderState(byte[] key, boolean aes) {
            this.key = key;
            this.aes = aes;
        }

        /**
         * RC4 output has the same length as its input. AES puts a fresh random 16-byte IV before
         * the CBC ciphertext, so 20 bytes of data become 16 + 32 = 48.
         */
        public byte[] encrypt(byte[] data) {
            try {
                if (!aes) {
                    return PdfEncryption.rc4(key, data);
                }
                byte[] iv = new byte[16];
                new SecureRandom().nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                byte[] body = cipher.doFinal(data);
                byte[] result = new byte[16 + body.length];
                System.arraycopy(iv, 0, result, 0, 16);
                System.arraycopy(body, 0, result, 16, body.length);
                return result;
            } catch (GeneralSecurityException e) {
                // JCE failures are rethrown unchecked, so encrypt declares no checked exception.
                throw new IllegalStateException(e);
            }
        }

        public byte[] decrypt(byte[] data) throws PdfException {
            try {
                if (!aes) {
                    return PdfEncryption.rc4(key, data);
                }
                // Data that is only an IV decrypts to no bytes.
                if (data.length == 16) {
                    return new byte[0];
                }
                // Otherwise the data must hold the IV plus at least one whole block: 33 or 40
                // bytes are rejected, while 48 passes.
                if (data.length < 32 || data.length % 16 != 0) {
                    throw new PdfException("bad AES data length " + data.length);
                }
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // The first 16 bytes are the IV; the rest is decrypted and its padding removed.
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
                return cipher.doFinal(data, 16, data.length - 16);
            } catch (GeneralSecurityException e) {
                // JCE failures, such as bad padding from a wrong key, are reported as
                // PdfException.
                throw new PdfException("cannot decrypt: " + e.getMessage());
            }
        }
    }
}
