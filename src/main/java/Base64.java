/**
 * Class that implements Base 64 encoder and decoder utility for java me platform.
 */
public final class Base64 {
    /** Table with character set for base 64 encoding. */
    private static char[] alphabet = new char[64];
    /** Table for decode character sequence to byte sequence. */
    private static byte[] decodeTable;
    
    static { 
        // fill alphabet
        int i = 0;
        // The index order A-Z, a-z, 0-9, '+', '/' gives the values 0 to 63.
        for (char c = 'A'; c <= 'Z'; ++c) alphabet[i++] = c;
        for (char c = 'a'; c <= 'z'; ++c) alphabet[i++] = c;
        for (char c = '0'; c <= '9'; ++c) alphabet[i++] = c;
        alphabet[i++] = '+';
        alphabet[i]   = '/';

        // fill decode table
        decodeTable = new byte[128];
        for (i = 0; i < decodeTable.length; ++i) {
            // -1 marks chars outside the alphabet, '=' among them.
            decodeTable[i] = -1;
        }
        for (i = 0; i < 64; ++i) {
            // The 128 entries cover ASCII; decodeChars rejects chars above 127 before indexing.
            decodeTable[alphabet[i]] = (byte) i;
        }
    }

    /**
     * Base 64 encoder method.
     *
     * @param data    Array of the bytes.
     * @return        Array of the string characters as a result.
     */
    public static char[] encode(byte[] data) {
        // A null array throws NullPointerException here.
        return encodeBytes(data, data.length);
    }

    /**
     * Method for processing bytes to encode.
     *
     * @param in        Bytes to encode.
     * @param iLen      Bytes count.
     * @return          Array of the string characters as a result.
     */
    private static char[] encodeBytes(byte[] in, int iLen) {
        // output length without padding
        int oDataLen = (iLen * 4 + 2) / 3;
        // output length including padding
        int oLen = ((iLen + 2) / 3) * 4;

        // For 4 input bytes, oDataLen is (16+2)/3 = 6 and oLen is 8, so the last two chars are
        // '='.
        char[] out = new char[oLen];
        int ip = 0;
        int op = 0;
        while (ip < iLen) {
            int i0 = in[ip++] & 0xff;
            // Missing trailing bytes count as zero, and their output positions past oDataLen
            // become '='.
            int i1 = ip < iLen ? in[ip++] & 0xff : 0;
            int i2 = ip < iLen ? in[ip++] & 0xff : 0;
            int o0 = i0 >>> 2;
            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
            int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
            int o3 = i2 & 0x3f;
            out[op++] = alphabet[o0];
            out[op++] = alphabet[o1];
            out[op]   = op < oDataLen ?
                        alphabet[o2] : '=';
            op++;
            out[op] = op < oDataLen ?
                alphabet[o3] : '=';
            op++;
        }

        return out;
    }

    /**
     * Base 64 decoder method.
     *
     *@param s Base 64 encoded string.
     *@return  Decoded array of bytes.
     */
    public static byte[] decode(String s) {
        return decodeChars(s.toCharArray());
    }

    /**
     * Method for processing encoded characters.
     *
     *@param in Characters to decode.
     *@return   Decoded array of bytes.
     */
    private static byte[] decodeChars(char[] in) {
        int iLen = in.length;
        // Only padded input is accepted; an unpadded length such as 6 chars is rejected.
        if (iLen % 4 != 0) {
            throw new IllegalArgumentException ("Length of Base64 encoded input string is not a multiple of 4.");
        }
        // Padding is stripped so iLen counts data chars only.
        while (iLen > 0 && in[iLen-1] == '=') {
            iLen--;
        }
        // "QQ==" leaves iLen 2 and oLen 1; "QUI=" leaves 3 and 2.
        int oLen = (iLen * 3) / 4;
        byte[] out = new byte[oLen];
        int ip = 0;
        int op = 0;
        while (ip < iLen) {
            char i0 = in[ip++];
            char i1 = in[ip++];
            // Absent chars of a short last group read as 'A', which has value 0.
            char i2 = ip < iLen ? in[ip++] : 'A';
            char i3 = ip < iLen ? in[ip++] : 'A';
            if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }
            byte b0 = decodeTable[i0];
            byte b1 = decodeTable[i1];
            byte b2 = decodeTable[i2];
            byte b3 = decodeTable[i3];
            if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }
            int o0 = (b0 << 2) | (b1 >>> 4);
            int o1 = ((b1 & 0xf) << 4) | (b2 >>> 2);
            int o2 = ((b2 & 3) << 6) | b3;
            out[op++] = (byte) o0;
            // Bytes beyond oLen would come only from fill bits, so they are skipped.
            if (op<oLen) {
                out[op++] = (byte) o1;
            }
            if (op<oLen) {
                out[op++] = (byte) o2;
            }
        }
        return out;
    }

    /**
     * Private constructor.
     *
     * Call of this constructor not allowed.
     * This class implements only static methods so there is no need
     * to have function class instantiation.
     *
     */
    private Base64() {}
}
