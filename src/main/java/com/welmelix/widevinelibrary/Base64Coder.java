package com.welmelix.widevinelibrary;

/**
 * Encodes and decodes Base64 with the alphabet A-Z, a-z, 0-9, '+', '/' and '=' padding. Output has
 * no line breaks.
 */
class Base64Coder {
    public Base64Coder() {
    }

    private static final int ALPHABET_SIZE = 0x40; // Base64 is a 64-character alphabet
    private static final int BITS_PER_GROUP = 0x18; // Groups are 3 bytes (24 bits)
    private static final int BITS_PER_BYTE  = 0x08; // 8 bits per byte

    /**
     * As an int mask this is 0x80. It is nonzero when a byte is negative, which is when >> would
     * copy in sign bits.
     */
    private static final int SIGN_BIT_MASK = -128; // Set for negative byte values

    private static final byte PAD_BYTE = (byte) '=';

    private static final byte[] ENCODE_TABLE; // Holds encoding lookup table
    private static final byte[] DECODE_TABLE; // Holds decoding lookup table

    private static final int BYTE_MASK = 0x000000FF;

    static {
        final int CHARACTER_MAX = 255;

        // -1 marks bytes outside the alphabet, and isValidOctet tests for it.
        DECODE_TABLE = new byte[CHARACTER_MAX];

        for (int ii = 0; ii < CHARACTER_MAX; ++ii) {
            DECODE_TABLE[ii] = -1;   // Init table with -1's
        }

        // Lower case letters (26)
        for (int ii = 'z'; ii >= 'a'; --ii) {
            // Lower-case letters come after the 26 upper-case ones, so 'a' is 26 and 'z' is 51.
            DECODE_TABLE[ii] = (byte)(ii - 'a' + 26);
        }

        // Upper case letters (26)
        for (int ii = 'Z'; ii >= 'A'; --ii) {
            DECODE_TABLE[ii] = (byte)(ii - 'A');
        }

        // Digits (10)
        for (int ii = '9'; ii >= '0'; --ii) {
            DECODE_TABLE[ii] = (byte)(ii - '0' + 52);
        }

        // Additional characters (+/)
        DECODE_TABLE['+'] = 62; DECODE_TABLE['/'] = 63;
        // Indexed by a 6-bit value from 0 to 63, giving that value's character.
        ENCODE_TABLE = new byte[ALPHABET_SIZE];

        // Init Encode Table;

        // Upper case digits: "A" (offset 0) to "Z" (offset 25)
        for (int ii = 0; ii <= 'Z' - 'A'; ++ii) {
            ENCODE_TABLE[ii] = (byte)(ii + 'A');
        }

        // Lower case digits: "a" (offset 26) to "z" (offset 51)
        for (int ii = 26, jj = 0; ii <= 51; ++ii, ++jj) {
            ENCODE_TABLE[ii] = (byte)(jj + 'a');
        }

        // Numeric: "0" (offset 52) to "9" (offset 61)
        for (int ii = 52, jj = 0; ii <= 61; ++ii, ++jj) {
            ENCODE_TABLE[ii] = (byte)(jj + '0');
        }

        // Special characters: "+" (offset 62) to "/" (offset 63)
        ENCODE_TABLE[62] = '+'; ENCODE_TABLE[63] = '/';
    }

    /**
     * '=' is accepted at any position, not only at the end. Bytes with the high bit set are never
     * valid.
     */
    static boolean isValidOctet(byte octet) {
        return (octet == PAD_BYTE || (octet >= 0 && DECODE_TABLE[octet] != -1));
    }

    /**
     * Only single characters are checked, not the total length or where padding sits.
     */
    public static boolean isValidBase64(byte[] arrayOctet) {
        // Empty data is valid

        int ii, len;

        if ((len = arrayOctet.length) == 0) {
            return true;
        }

        for (ii = 0; ii < len; ++ii) {
            if (!isValidOctet(arrayOctet[ii])) {
                return false;
            }
        }
        return true;
    }

    public static byte[] encode(byte[] binaryData) {
        int lengthDataBytes = binaryData.length;
        int lengthDataBits = lengthDataBytes * BITS_PER_BYTE;

        // Each six bits becomes an alphabet character
        // Each byte is 8 bits so the lowest common denominator is 24 bits, 3 bytes

        int fewerThan24bits = lengthDataBits % BITS_PER_GROUP;
        // Example: 5 bytes are 40 bits, giving 1 full triplet and 16 leftover bits, so the output
        // is 8 characters.
        int numberTriplets = lengthDataBits / BITS_PER_GROUP;

        byte encodedData[];

        // In order to represent all of binary[] the length of encodedData[] requires the
        // next higher multiple of four

        encodedData = fewerThan24bits != 0 ? new byte[(numberTriplets + 1) * 4] : new byte[numberTriplets *4];

        for (int ii = 0; ii < numberTriplets; ++ii) {
            byte firstByte = binaryData[ii * 3];
            byte secondByte = binaryData[ii * 3 + 1];
            byte thirdByte = binaryData[ii * 3 + 2];

            byte b1 = (byte)(secondByte & 0x0F); // Ensure 4 bits of second byte for position three
            byte b2 = (byte)(firstByte & 0x03); // Ensure 2 bits of first byte for position two

            // Each input triplet fills 4 output characters starting at k.
            int k = ii * 4;

            // Encoded data is compined of four six bits. Modifier to recover the six bits from the shift.

            byte b3 = ((firstByte & SIGN_BIT_MASK) == 0) ? (byte)(firstByte >> 2) : (byte)(firstByte >> 2 ^ 0xC0);
            // Shifting a negative byte copies in ones, and the XOR clears them. Example: 0xF0
            // (-16) >> 4 is 0xFF, and ^ 0xF0 leaves 0x0F.
            byte b4 = ((secondByte & SIGN_BIT_MASK) == 0) ? (byte)(secondByte >> 4) : (byte)(secondByte >> 4 ^ 0xF0);
            byte b5 = ((thirdByte & SIGN_BIT_MASK) == 0) ? (byte)(thirdByte >> 6) : (byte)(thirdByte >> 6 ^ 0xFC);

            // Application of the calculations above to pick the corresponding byte in the encoded data

            encodedData[k] = ENCODE_TABLE[b3];
            // The low 2 bits of the first byte are joined with the high 4 bits of the second.
            encodedData[k + 1] = ENCODE_TABLE[b2 << 4 | b4];
            encodedData[k + 2] = ENCODE_TABLE[b1 << 2 | b5];
            // The last character is the low 6 bits of the third byte.
            encodedData[k + 3] = ENCODE_TABLE[thirdByte & 0x3F];
        }

        // If we have a remainder handle those last bytes

        int endBytesOffset = numberTriplets * 3;
        int endGroupOffset = numberTriplets * 4;

        // Two bytes to encode
        if (fewerThan24bits == 2 * BITS_PER_BYTE) {
            // Two leftover bytes give 3 characters and one '='. The third character is the second
            // byte's low 4 bits shifted left by 2.
            byte firstByte = binaryData[endBytesOffset];
            byte secondByte = binaryData[endBytesOffset + 1];

            byte b1 = (byte)(secondByte & 0x0F); // Ensure 4 bits of second byte
            byte b2 = (byte)(firstByte & 0x03); // Ensure 2 bits of first byte

            // Encoded data is compined of four six bits. Modifier to recover the six bits from the shift

            byte b3 = ((firstByte & SIGN_BIT_MASK) == 0) ? (byte)(firstByte >> 2) : (byte)(firstByte >> 2 ^ 0xC0);
            byte b4 = ((secondByte & SIGN_BIT_MASK) == 0) ? (byte)(secondByte >> 4) : (byte)(secondByte >> 4 ^ 0xF0);

            encodedData[endGroupOffset] = ENCODE_TABLE[b3];
            encodedData[endGroupOffset + 1] = ENCODE_TABLE[b2 << 4 | b4];
            encodedData[endGroupOffset + 2] = ENCODE_TABLE[b1 << 2];
            encodedData[endGroupOffset + 3] = PAD_BYTE;
        }

        // One byte to encode
        else if (fewerThan24bits == 8) {
            // One leftover byte gives 2 characters and "==".
            byte firstByte = binaryData[endBytesOffset];
            byte b1 = (byte)(firstByte & 0x03); // Ensure 2 bits of the first byte

            // Encoded Data is compined of four six bits. Modifier to recover the six bits from the shift
            byte b2 = ((firstByte & SIGN_BIT_MASK) == 0) ? (byte)(firstByte >> 2) : (byte)(firstByte >> 2 ^ 0xC0);

            encodedData[endGroupOffset] = ENCODE_TABLE[b2];
            encodedData[endGroupOffset + 1] = ENCODE_TABLE[b1 << 4];
            encodedData[endGroupOffset + 2] = PAD_BYTE;
            encodedData[endGroupOffset + 3] = PAD_BYTE;
        }

        return encodedData;
    }

    /**
     * Empty input, or input that is all '=', returns an empty array. Only whole groups of 4
     * characters are read (length / 4).
     */
    public static byte[] decode(byte[] base64Data) {
        int ii;

        byte b2, b3, b4;
        int length = base64Data.length;

        if (length == 0) {
            return new byte[0];
        }

        int numberQuadruples = length / 4;
        int outstandingBytes = length; // Length without the trailing padding

        // Count the trailing '=' so they add no output bytes.
        while (base64Data[outstandingBytes - 1] == PAD_BYTE) {
            if (--outstandingBytes == 0) {
                return new byte[0];
            }
        }

        // Size of the result
        int decodedLength = outstandingBytes - numberQuadruples;
        // One byte fewer than the characters per group. Example: 8 characters with one '=' give 7
        // - 2 = 5 bytes, and 8 with no '=' give 6.
        byte decodedData[] = new byte[decodedLength];

        for (ii = 0; ii < numberQuadruples; ii++) {
            int offset = ii * 4;

            b3 = base64Data[offset + 2];
            b4 = base64Data[offset + 3];

            byte b1 = DECODE_TABLE[base64Data[offset]];
            b2 = DECODE_TABLE[base64Data[offset + 1]];

            int j = ii * 3;

            if (b3 != PAD_BYTE && b4 != PAD_BYTE) {
                byte b5 = DECODE_TABLE[b3];
                byte b6 = DECODE_TABLE[b4];
                decodedData[j] = (byte)(b1 << 2 | b2 >> 4);
                // (b5 >> 2) & 0x0F keeps the high 4 bits of the third 6-bit value.
                decodedData[j + 1] = (byte)(((b2 & 0x0F) << 4 | (b5 >> 2) & 0x0F));
                decodedData[j + 2] = (byte)(b5 << 6 | b6);
            }

            // 1 bytes were padded
            else if (b3 == PAD_BYTE) {
                decodedData[j] = (byte)(b1 << 2 | b2 >> 4);
            }

            // 2 bytes were padded
            else if (b4 == PAD_BYTE) {
                byte b5 = DECODE_TABLE[b3];
                decodedData[j] = (byte)(b1 << 2 | b2 >> 4);
                decodedData[j + 1] = (byte)(((b2 & 0x0F) << 4 | (b5 >> 2) & 0x0F));
            }
        }

        return decodedData;
    }
}
