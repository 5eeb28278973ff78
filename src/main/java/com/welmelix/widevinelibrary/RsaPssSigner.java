/*
 * Signs and verifies messages with RSA-PSS, using SHA-1 both for the message hash and for MGF1
 * masking. sign hashes the message, builds the padded encoding in encodePssSha1, raises it to the
 * private exponent and left-pads the result to the modulus byte length. verify reverses this with
 * the public exponent and passes the recovered encoding to verifyPssSha1. Keys must be set through
 * the setters first. Both paths share the saltLength field, and a -1 value, or a -2 value during
 * encoding, is overwritten there with the resolved length.
 */
package com.welmelix.widevinelibrary;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

// Implementation of RSA-PSS sign and verification using SHA-1 digest only.

class RsaPssSigner {
    RSAPublicKey publicKey = null;
    RSAPrivateKey privateKey = null;
    /**
     * Salt length in bytes: -1 means the digest length (20), -2 means as long as the encoding
     * allows, and anything below -2 is rejected.
     */
    int saltLength = 20;

    static String toHexString(byte[] array) {
        String res = "";
        for (int ii = 0; ii < array.length; ++ii) res += String.format("%02X", array[ii]);
        return res;
    }

    public RsaPssSigner() {
    }

    /**
     * Generates a 1024-bit key pair, signs 20 random bytes and prints whether verification
     * succeeds, with the signature length, which is 128 for such a key.
     */
    static void runSelfTest() {
        RsaPssSigner s = new RsaPssSigner();
        SecureRandom rx = new SecureRandom();
        KeyPairGenerator kpg;
        try {
            kpg = KeyPairGenerator.getInstance("RSA");
        } catch (java.security.NoSuchAlgorithmException e) {
            e.printStackTrace();
            return;
        }
        kpg.initialize(1024, rx);
        KeyPair keyPair = kpg.generateKeyPair();

        s.setPublicKey((RSAPublicKey)keyPair.getPublic());
        s.setPrivateKey((RSAPrivateKey)keyPair.getPrivate());

        byte[] msg = new byte[20];
        rx.nextBytes(msg);
        byte[] sig = s.sign(msg);
        boolean res = s.verify(msg, sig);
        System.out.println("RSA-PSS Test result (" + sig.length + "): " + res);
    }

    private static final int saltLengthNonFixed = -2;

    private byte[] encodePssSha1(byte[] msgDigest) {
        if (privateKey == null) {
            DebugUtils.logError("Private key is invalid");
            return null;
        }

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (java.security.NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        final int digestSize = 20;

        if (saltLength == -1) {  // TODO define constant
            saltLength = digestSize;
        } else if (saltLength < saltLengthNonFixed) {
            DebugUtils.logError("RSA_R_SLEN_CHECK_FAILED");
            return null;
        }

        // bits is one less than the modulus bit length; for a 1024-bit modulus bits is 1023, mod8
        // is 7 and len is 128. When bits is a multiple of 8, the encoding starts with a zero byte,
        // p skips it, and len counts only the bytes after it.
        int bits = privateKey.getModulus().bitLength() - 1;
        final int mod8 = bits & 0x7;
        int p = 0;
        int len = bits / 8 + 1;
        byte[] EM = new byte[len];

        if (mod8 == 0) {
            // left leading zero
            EM[p++] = 0;
            len--;
        }

        byte[] salt = null;
        // A -2 salt fills all the room left after the 20-byte hash, the 0x01 byte and the trailer;
        // for len 128 that is 106 bytes. A fixed salt must fit in the same room.
        if (saltLength == saltLengthNonFixed) {
            saltLength = len - digestSize - 2;
        } else if (len - 2 >= digestSize + saltLength) {
            // N/A
        } else {
            DebugUtils.logError("RSA_R_DATA_TOO_LARGE_FOR_KEY_SIZE");
            return null;
        }

        if (saltLength > 0) {
            salt = new byte[saltLength];
            SecureRandom sr = new SecureRandom();
            sr.nextBytes(salt);
        }

        // The masked data comes first (maskLength bytes), then the 20-byte hash, then the trailer
        // byte; for len 128 that is 107, 20 and 1.
        int maskLength = len - digestSize - 1;

        byte[] buf0 = {0, 0, 0, 0, 0, 0, 0, 0};
        md.update(buf0);
        md.update(msgDigest);

        if (saltLength > 0) {
            md.update(salt);
        }
        // H is SHA-1 over eight zero bytes, the message hash and the salt, and it seeds the mask.
        byte[] H = md.digest();
        System.arraycopy(H, 0, EM, maskLength + p, digestSize);

        byte[] buf1 = maskGenerationFunction(maskLength, H);
        for (int i = 0; i < maskLength; ++i) {
            EM[i + p] = buf1[i];
        }

        // The mask is written in full, so the zero padding is implicit. XORing 0x01 at offset
        // maskLength - saltLength - 1, and the salt after it, turns the mask into masked data;
        // with a 20-byte salt and len 128, the 0x01 lands at offset 86.
        p = p + (len - saltLength - digestSize - 2);
        EM[p++] ^= 0x1;

        if (saltLength > 0) {
            for (int i = 0; i < saltLength; ++i, ++p) {
                EM[p] ^= salt[i];
            }
        }

        // Clears the bits of the first byte above the bits significant ones so the encoded value
        // stays below the modulus; for mod8 7 the mask is 0x7F.
        if (mod8 != 0) {
            final int b = (1 << mod8) - 1;
            EM[0] &= b;
        }

        // The trailer is the last byte, after the leading zero byte when there is one.
        EM[EM.length - 1] = (byte)0xbc;

        return EM;
    }

    private boolean verifyPssSha1(byte[] msgDigest, byte[] EM) {
        if (publicKey == null) {
            DebugUtils.logError("Public key is invalid");
            return false;
        }

        MessageDigest md;

        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (java.security.NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }
        final int digestSize = 20;

        if (saltLength == -1) {  // TODO define constant
            saltLength = digestSize;
        } else if (saltLength < saltLengthNonFixed) {
            DebugUtils.logError("RSA_R_SLEN_CHECK_FAILED");
            return false;
        }

        int bits = publicKey.getModulus().bitLength() - 1;
        final int mod8 = bits & 0x7;
        int p = 0;
        int len = bits / 8 + 1;
        int i;
        // Bits above the bits significant ones must be zero. When mod8 is 0 this requires the
        // whole first byte to be zero, and that byte is then skipped.
        if ((EM[0] & (0xFF << mod8)) != 0) {
            DebugUtils.logError("RSA_R_FIRST_OCTET_INVALID");
            return false;
        }

        if (mod8 == 0) {
            p++;
            len--;
        }

        final int outSize = 20;
        byte H[] = new byte[outSize];

        if (len < outSize + saltLength + 2) {
            DebugUtils.logError("RSA_R_DATA_TOO_LARGE");
            return false;
        }

        if (EM[p + len - 1] != (byte)0xbc) {
            DebugUtils.logError("RSA_R_LAST_OCTET_INVALID");
            return false;
        }

        // The hash is read from just before the trailer. p moves forward by digestSize and the
        // loop subtracts it again, so unmasking starts at the first byte of the masked data.
        int maskLength = len - digestSize - 1;
        System.arraycopy(EM, p + maskLength, H, 0, outSize);
        p += digestSize;

        byte[] maskedData = maskGenerationFunction(maskLength, H);

        for (i = 0; i < maskLength; ++i) {
            maskedData[i] ^= EM[p - digestSize + i];
        }

        if (mod8 != 0) maskedData[0] &= (0xFF >> (8 - mod8));

        // Skips the zero padding; if every byte is zero, the scan stops on the last one, which
        // then fails the 0x01 check.
        for (i = 0; maskedData[i] == 0; ++i)
            if (i == maskLength - 1) break;

        if (maskedData[i++] != 0x1) {
            DebugUtils.logError("RSA_R_SLEN_RECOVERY_FAILED");
            return false;
        }

        // The bytes after the 0x01 are the salt; a non-negative saltLength must match their count,
        // while -2 accepts any length.
        if (saltLength >= 0 && ((maskLength - i) != saltLength)) {
            DebugUtils.logError("RSA_R_SLEN_CHECK_FAILED");
            return false;
        }

        byte bufX0[] = {0, 0, 0, 0, 0, 0, 0, 0};
        md.update(bufX0);
        md.update(msgDigest);

        if (maskLength - i != 0) {
            md.update(maskedData, i, maskLength - i);
        }

        byte bufX1[] = md.digest();

        // The signature holds when rehashing the eight zeros, the message hash and the recovered
        // salt gives the hash stored in the encoding.
        if (Arrays.equals(bufX1, H)) {
            return true;
        } else {
            DebugUtils.logError("RSA_R_BAD_SIGNATURE");
            return false;
        }
    }

    /**
     * Raw modular exponentiation with no padding of its own; returns null when no key is set.
     */
    private BigInteger rsaPrivateOperation(BigInteger msgDigest) {
        if (privateKey == null) return null;

        BigInteger modulus = privateKey.getModulus();
        return msgDigest.modPow(privateKey.getPrivateExponent(), modulus);
    }

    private BigInteger rsaPublicOperation(BigInteger encoded) {
        if (publicKey == null) return null;

        BigInteger modulus = publicKey.getModulus();
        return encoded.modPow(publicKey.getPublicExponent(), modulus);
    }

    /**
     * MGF1 with SHA-1: joins SHA-1(seed followed by a 4-byte big-endian counter) for counters 0,
     * 1, and so on, and cuts the last block short; a length of 107 takes five full blocks and 7
     * bytes of a sixth.
     */
    private byte[] maskGenerationFunction(int length, byte[] mgfSeed) {
        byte[] mask = new byte[length];
        final int digestSize = 20;
        byte[] C = new byte[4];
        for (int counter = 0, masked = 0; masked < length; ++counter, masked += digestSize) {
            C[0] = (byte)((counter >> 24) & 0xFF);
            C[1] = (byte)((counter >> 16) & 0xFF);
            C[2] = (byte)((counter >> 8) & 0xFF);
            C[3] = (byte)(counter & 0xFF);

            MessageDigest md;
            try {
                md = MessageDigest.getInstance("SHA-1");
            } catch (java.security.NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            }
            md.update(mgfSeed);
            md.update(C);

            if (masked + digestSize <= length) {
                byte[] maskPart = md.digest();
                System.arraycopy(maskPart, 0, mask, masked, digestSize);
            } else {
                byte[] maskPart = md.digest();
                System.arraycopy(maskPart, 0, mask, masked, length - masked);
            }
        }
        return mask;
    }

    public void setSaltLength(int saltLen) {
        saltLength = saltLen;
    }

    public void setPublicKey(RSAPublicKey key) {
        publicKey = key;
    }

    public void setPrivateKey(RSAPrivateKey key) {
        privateKey = key;
    }

    public byte[] sign(byte[] msg) {
        if (privateKey == null) {
            DebugUtils.logError("Private key is invalid");
            return null;
        }

        // bytes is the modulus length rounded up to whole bytes, 128 for a 1024-bit modulus; the
        // signature is left-padded with zeros to exactly this size.
        final int bytes = (privateKey.getModulus().bitLength() - 1)/8 + 1;

        byte[] msgHash;
        try {
            msgHash = MessageDigest.getInstance("SHA-1").digest(msg);
        } catch (java.security.NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        byte[] encMsgHash = encodePssSha1(msgHash);
        if (encMsgHash == null) {
            DebugUtils.logError("Failed to encodeAddPKCS1PSSSHA1");
            return null;
        }

        BigInteger res = rsaPrivateOperation(new BigInteger(1, encMsgHash));
        byte ret[];
        int i;
        byte[] resArray = res.toByteArray();
        // toByteArray may prepend a zero sign byte and omits leading zero bytes, so leading zeros
        // are stripped here and restored by the padding below.
        for (i = 0; resArray[i] == 0; ++i) ;
        ret = new byte[bytes];
        int j;
        for (j = 0; j < bytes - (resArray.length - i); ++j) ret[j] = 0;
        System.arraycopy(resArray, i, ret, j, resArray.length - i);
        return ret;
    }

    public boolean verify(byte[] msg, byte[] sig) {
        if (publicKey == null) {
            DebugUtils.logError("Public key is invalid");
            return false;
        }

        final int bytes = (publicKey.getModulus().bitLength() - 1)/8 + 1;

        byte[] msgHash;
        try {
            msgHash = MessageDigest.getInstance("SHA-1").digest(msg);
        } catch (java.security.NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }
        // The signature is read as an unsigned big-endian number and must be below the modulus
        // before the public operation.
        BigInteger sigValue = new BigInteger(1, sig);
        if (sigValue.compareTo(publicKey.getModulus()) >= 0) {
            DebugUtils.logError("RSA_R_DATA_TOO_LARGE_FOR_MODULUS");
            return false;
        }
        BigInteger decrypted = rsaPublicOperation(sigValue);

        int i;
        byte[] resArray = decrypted.toByteArray();
        // Strips leading zeros but keeps at least one byte, then pads to the modulus byte length
        // so the layout matches what encodePssSha1 produced.
        for (i = 0; i < resArray.length - 1 && resArray[i] == 0; ++i) ;
        byte decryptedM1[] = new byte[bytes];

        int j;
        for (j = 0; j < bytes - (resArray.length - i); ++j) decryptedM1[j] = 0;
        System.arraycopy(resArray, i, decryptedM1, j, resArray.length - i);
        return verifyPssSha1(msgHash, decryptedM1);
    }
}
