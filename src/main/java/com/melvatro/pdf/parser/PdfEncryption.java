/*
 * Turns a password into an MD5-derived file key, then turns each object number into a per-object
 * key that is handed to RenderState. When reading, the password is checked by recomputing /U from
 * it. If that fails, the password is treated as the owner password and used to decrypt O, which
 * recovers the user password. When writing, R follows the requested revision, and O is the padded
 * user password encrypted under a random owner password. Both constructors leave key and aes ready
 * for forObject.
 */
package com.melvatro.pdf.parser;

import com.melvatro.InvalidPasswordException;
import com.melvatro.pdf.parser.PdfSerializer.RenderState;
import com.melvatro.pdf.parser.obj.PdfBoolean;
import com.melvatro.pdf.parser.obj.PdfDictionary;
import com.melvatro.pdf.parser.obj.PdfInteger;
import com.melvatro.pdf.parser.obj.PdfName;
import com.melvatro.pdf.parser.obj.PdfNumber;
import com.melvatro.pdf.parser.obj.PdfObject;
import com.melvatro.pdf.parser.obj.PdfString;
import com.melvatro.pdf.parser.obj.PdfValue;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The standard security handler (revisions 2 to 4): RC4 with 40 to 128 bit keys, or AES-128, keys
 * from MD5. It reads an encrypted document with its user or owner password, and sets up the
 * encryption of a written one.
 */
public class PdfEncryption {
    /**
     * Filler that pads passwords to 32 bytes; userKey also encrypts or hashes it as fixed input.
     */
    private static final byte[] PAD = {
            (byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, (byte) 0x4E, (byte) 0x75, (byte) 0x8A, (byte) 0x41,
            (byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56, (byte) 0xFF, (byte) 0xFA, (byte) 0x01, (byte) 0x08,
            (byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6, (byte) 0xD0, (byte) 0x68, (byte) 0x3E, (byte) 0x80,
            (byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A};

    /** The encryption dictionary; it is itself written unencrypted. */
    public final PdfDictionary dictionary;
    private byte[] key;
    /**
     * True for AES; forObject then hashes four extra bytes into each object's key.
     */
    private boolean aes;

    /**
     * Opens the encryption of a read document: password may be the user or the owner password
     * (null for none).
     */
    public PdfEncryption(PdfDictionary dict, byte[] id, String password) throws PdfException, InvalidPasswordException {
        this.dictionary = dict;
        PdfValue filter = dict.get("Filter");
        if (filter != null && !"/Standard".equals(filter.toString())) {
            throw new PdfException("unsupported security handler " + filter);
        }
        int v = intValue(dict.get("V"), 0);
        int r = intValue(dict.get("R"), 2);
        // V 1 or R 2 forces a 5-byte key; otherwise Length in bits is used, so Length 128 gives 16
        // bytes.
        int keyBytes = v == 1 || r == 2 ? 5 : intValue(dict.get("Length"), 40) / 8;
        // V 4 always uses 16 bytes, and AES only when the crypt filter named by StmF has CFM
        // /AESV2; any other CFM keeps RC4.
        if (v == 4) {
            PdfObject cf = dict.getResolved("CF");
            PdfValue stmF = dict.get("StmF");
            PdfObject filterDict = cf instanceof PdfDictionary && stmF instanceof PdfName
                    ? ((PdfDictionary) cf).getResolved(((PdfName) stmF).getName()) : null;
            PdfValue cfm = filterDict instanceof PdfDictionary ? ((PdfDictionary) filterDict).get("CFM") : null;
            aes = cfm != null && "/AESV2".equals(cfm.toString());
            keyBytes = 16;
        } else if (v > 4 || r > 4) {
            throw new PdfException("unsupported encryption revision " + r);
        }
        byte[] o = ((PdfString) dict.getResolved("O")).getBytes();
        byte[] u = ((PdfString) dict.getResolved("U")).getBytes();
        int p = intValue(dict.get("P"), 0);
        PdfValue meta = dict.get("EncryptMetadata");
        // Metadata counts as encrypted unless EncryptMetadata is explicitly false.
        boolean encryptMetadata = !(meta instanceof PdfBoolean) || ((PdfBoolean) meta).value;
        if (id == null) {
            id = new byte[0];
        }
        // Characters become bytes one to one; null means the empty password, which pads to the
        // filler alone.
        byte[] pw = password == null ? new byte[0] : password.getBytes(StandardCharsets.ISO_8859_1);
        key = fileKey(pw, o, p, id, r, keyBytes, encryptMetadata);
        // The password is right when the /U it yields matches the stored one: all 32 bytes for R
        // 2, but only the first 16 for later revisions, whose computed /U ends in zero padding.
        if (!Arrays.equals(Arrays.copyOf(userKey(key, id, r), r == 2 ? 32 : 16), Arrays.copyOf(u, r == 2 ? 32 : 16))) {
            // try it as the owner password: it decrypts O to the user password
            byte[] ownerKey = ownerKey(pw, r, keyBytes);
            byte[] userPw = o;
            // RC4 is symmetric, so the owner key undoes O: one pass for R 2, or twenty passes with
            // the key XORed by 19 down to 0, which gives the padded user password.
            for (int i = r == 2 ? 0 : 19; i >= 0; i--) {
                userPw = rc4(xor(ownerKey, i), userPw);
            }
            key = fileKey(userPw, o, p, id, r, keyBytes, encryptMetadata);
            if (!Arrays.equals(Arrays.copyOf(userKey(key, id, r), r == 2 ? 32 : 16), Arrays.copyOf(u, r == 2 ? 32 : 16))) {
                throw new InvalidPasswordException("invalid password");
            }
        }
    }

    /**
     * Sets up the encryption of a written document and fills its encryption dictionary. revision 1
     * is RC4 with keyLength bits, revision 2 AES-128. A random owner password guards the
     * permissions; a null user password opens the document without asking.
     */
    public PdfEncryption(PdfDictionary dict, byte[] id, String userPassword, int permissions, int revision, int keyLength) {
        this.dictionary = dict;
        // A revision of 2 or more means AES with R 4; otherwise keyLength 40 gives R 2 and
        // anything larger gives R 3, so 128 bits gives R 3 with 16 key bytes.
        aes = revision >= 2;
        int r = aes ? 4 : keyLength > 40 ? 3 : 2;
        int keyBytes = aes ? 16 : keyLength / 8;
        // Sets bits 6, 7 and 12 to 31 and clears bits 0 and 1, so permissions 4 becomes
        // 0xFFFFF0C4, which is -3900.
        int p = (permissions | 0xFFFFF0C0) & 0xFFFFFFFC;
        byte[] ownerPw = new byte[16];
        new SecureRandom().nextBytes(ownerPw);
        byte[] userPw = userPassword == null ? new byte[0] : userPassword.getBytes(StandardCharsets.ISO_8859_1);
        // For R 3 and 4, O gets 19 more RC4 passes with the key XORed by 1 to 19, which the
        // reading constructor reverses from 19 down to 0.
        byte[] o = rc4(ownerKey(ownerPw, r, keyBytes), padded(userPw));
        if (r >= 3) {
            byte[] ownerKey = ownerKey(ownerPw, r, keyBytes);
            for (int i = 1; i <= 19; i++) {
                o = rc4(xor(ownerKey, i), o);
            }
        }
        // Here id goes into the digests unchecked, so it must not be null; metadata always counts
        // as encrypted.
        key = fileKey(userPw, o, p, id, r, keyBytes, true);
        dict.put("Filter", new PdfName("Standard"));
        dict.put("V", new PdfInteger(aes ? 4 : r == 2 ? 1 : 2));
        dict.put("R", new PdfInteger(r));
        dict.put("Length", new PdfInteger(keyBytes * 8));
        if (aes) {
            PdfDictionary stdCf = new PdfDictionary(dict.document);
            stdCf.put("AuthEvent", new PdfName("DocOpen"));
            stdCf.put("CFM", new PdfName("AESV2"));
            stdCf.put("Length", new PdfInteger(16));
            PdfDictionary cf = new PdfDictionary(dict.document);
            cf.put("StdCF", stdCf);
            dict.put("CF", cf);
            dict.put("StmF", new PdfName("StdCF"));
            dict.put("StrF", new PdfName("StdCF"));
        }
        dict.put("O", new PdfString(o));
        dict.put("U", new PdfString(userKey(key, id, r)));
        dict.put("P", new PdfInteger(p));
    }

    /** The cipher of the object numbered objectNumber, generation. */
    public RenderState forObject(int objectNumber, int generation) {
        MessageDigest md5 = md5();
        md5.update(key);
        // Adds the three low bytes of the object number and the two low bytes of the generation,
        // low byte first, so object 300 generation 0 adds 2C 01 00 00 00.
        md5.update(new byte[]{(byte) objectNumber, (byte) (objectNumber >> 8), (byte) (objectNumber >> 16),
                (byte) generation, (byte) (generation >> 8)});
        if (aes) {
            md5.update(new byte[]{0x73, 0x41, 0x6C, 0x54});
        }
        // The key length is the file key's length plus 5, capped at 16, so a 5-byte key gives 10
        // bytes and a 16-byte key gives 16.
        return new RenderState(Arrays.copyOf(md5.digest(), Math.min(key.length + 5, 16)), aes);
    }

    private static int intValue(PdfValue value, int fallback) {
        // Truncates through floatValue, so 40.0 gives 40; null or a non-number gives the fallback.
        return value instanceof PdfNumber ? (int) ((PdfNumber) value).floatValue() : fallback;
    }

    /**
     * Keeps at most 32 password bytes and fills the rest from the start of PAD, so a 5-byte
     * password takes the first 27 bytes of PAD.
     */
    private static byte[] padded(byte[] password) {
        byte[] result = new byte[32];
        int n = Math.min(32, password.length);
        System.arraycopy(password, 0, result, 0, n);
        System.arraycopy(PAD, 0, result, n, 32 - n);
        return result;
    }

    /**
     * Hashes the padded password, the first 32 bytes of O, P low byte first (-3900 becomes C4 F0
     * FF FF), and the ID. For R 4 with unencrypted metadata it also hashes four 0xFF bytes. For R
     * 3 and up, the first keyBytes of the digest are rehashed 50 times, since digest resets md5
     * for reuse.
     */
    private static byte[] fileKey(byte[] password, byte[] o, int p, byte[] id, int r, int keyBytes, boolean encryptMetadata) {
        MessageDigest md5 = md5();
        md5.update(padded(password));
        md5.update(o, 0, Math.min(32, o.length));
        md5.update(new byte[]{(byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24)});
        md5.update(id);
        if (r >= 4 && !encryptMetadata) {
            md5.update(new byte[]{(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff});
        }
        byte[] digest = md5.digest();
        if (r >= 3) {
            for (int i = 0; i < 50; i++) {
                md5.update(digest, 0, keyBytes);
                digest = md5.digest();
            }
        }
        return Arrays.copyOf(digest, keyBytes);
    }

    /**
     * Hashes the padded owner password, with 50 more rounds over the full digest for R 3 and up; R
     * 2 keeps 5 bytes, later revisions keep keyBytes.
     */
    private static byte[] ownerKey(byte[] ownerPassword, int r, int keyBytes) {
        MessageDigest md5 = md5();
        byte[] digest = md5.digest(padded(ownerPassword));
        if (r >= 3) {
            for (int i = 0; i < 50; i++) {
                digest = md5.digest(digest);
            }
        }
        return Arrays.copyOf(digest, r == 2 ? 5 : keyBytes);
    }

    /** The /U value for the file key. */
    private static byte[] userKey(byte[] key, byte[] id, int r) {
        // R 2 RC4-encrypts the filler with the key. Later revisions hash the filler and the ID,
        // apply 20 RC4 passes with the key XORed by 0 to 19, and zero-pad the 16 bytes to 32.
        if (r == 2) {
            return rc4(key, PAD);
        }
        MessageDigest md5 = md5();
        md5.update(PAD);
        md5.update(id);
        byte[] u = md5.digest();
        for (int i = 0; i <= 19; i++) {
            u = rc4(xor(key, i), u);
        }
        return Arrays.copyOf(u, 32);
    }

    private static byte[] xor(byte[] key, int value) {
        byte[] result = key.clone();
        for (int i = 0; i < result.length; i++) {
            result[i] ^= value;
        }
        return result;
    }

    /**
     * Encrypts and decrypts alike, since RC4 is symmetric; any provider failure is rethrown
     * unchecked.
     */
    static byte[] rc4(byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("ARCFOUR");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
