package com.dravivel.xFunction;

/**
 * Routines for conversions between primitive types and byte array.
 */
class ConvPrim {
    static {
        System.loadLibrary("xFunction");
    }

    /**
     * Converters to byte array do not allocate additional storage,
     * supposing that byte arrays are reused repeatly.
     */
    static native void intToByteArray(int value, byte[] res);

    static native void longToByteArray(long value, byte[] res);

    static native void floatToByteArray(float value, byte[] res);

    static native void doubleToByteArray(double value, byte[] res);

    static native void shortToByteArray(short value, byte[] res);

    /** Converters from byte array */
    static native int byteArrayToInt(byte[] value);

    static native long byteArrayToLong(byte[] value);

    static native float byteArrayToFloat(byte[] value);

    static native double byteArrayToDouble(byte[] value);

    static native short byteArrayToShort(byte[] value);

    /**
     * Each call returns a fresh array. Byte order is whatever the native converter writes.
     */
    static byte[] toByteArray(int value) {
        byte[] res = new byte[4];
        intToByteArray(value, res);
        return res;
    }

    static byte[] toByteArray(long value) {
        byte[] res = new byte[8];
        longToByteArray(value, res);
        return res;
    }

    static byte[] toByteArray(float value) {
        byte[] res = new byte[4];
        floatToByteArray(value, res);
        return res;
    }

    static byte[] toByteArray(double value) {
        byte[] res = new byte[8];
        doubleToByteArray(value, res);
        return res;
    }

    /**
     * Each short takes 2 bytes; for example, 3 shorts give 6 bytes.
     */
    static byte[] toByteArray(short value[]) {
        byte[] res = new byte[2 * value.length];
        byte[] tmp = new byte[2];
        for (int i = 0; i < value.length; i++) {
            shortToByteArray(value[i], tmp);
            res[2 * i] = tmp[0];
            res[2 * i + 1] = tmp[1];
        }
        return res;
    }

    /* Conversions for strings */

    /** Convert Java string to array of bytes using ASCII code page. */
    static byte[] String2ASCII(String str) {
        // Each char is cut to its low byte, so U+0141 becomes 0x41. A zero terminator is appended,
        // so "ab" gives 3 bytes.
        char[] charArr = str.toCharArray();
        int maxLen = charArr.length;
        byte[] byteArr = new byte[maxLen + 1];
        for (int i = 0; i < maxLen; i++)
            byteArr[i] = (byte) charArr[i];
        byteArr[maxLen] = 0;
        return byteArr;
    }

    /**
     * Convert Java string to array of bytes using UNICODE (Little-endian) code
     * page.
     */
    static byte[] String2Unicode(String str) {
        char[] charArr = str.toCharArray();
        int maxLen = charArr.length;
        // Little-endian: 'A' becomes 41 00. Two zero bytes terminate, so "ab" gives 6 bytes.
        byte[] byteArr = new byte[2 * (maxLen + 1)];
        for (int i = 0; i < maxLen; i++) {
            byteArr[2 * i + 1] = (byte) (charArr[i] >> 8);
            byteArr[2 * i] = (byte) (charArr[i] & 0xFF);
        }
        byteArr[2 * maxLen] = 0;
        byteArr[2 * maxLen + 1] = 0;
        return byteArr;
    }

    /**
     * Convert Java string to array of bytes using UNICODE (Little-endian) code
     * page. The result is stored completeley as BSTR.
     */
    static byte[] String2BSTR(String str) {
        char[] charArr = str.toCharArray();
        int maxLen = charArr.length;
        byte[] byteArr = new byte[2 * (maxLen + 1) + 4];
        /* Length prefix */
        byte[] lenArr = toByteArray(charArr.length * 2);
        for (int i = 0; i < 4; i++)
            byteArr[i] = lenArr[i];
        for (int i = 0; i < maxLen; i++) {
            byteArr[4 + 2 * i + 1] = (byte) (charArr[i] >> 8);
            byteArr[4 + 2 * i] = (byte) (charArr[i] & 0xFF);
        }
        byteArr[4 + 2 * maxLen] = 0;
        byteArr[4 + 2 * maxLen + 1] = 0;
        return byteArr;
    }

    /**
     * Perform reverse conversion. The string is supposed to be zero-terminated.
     */
    static String ASCII2String(byte[] byteArr) {
        char[] charArr;
        int maxLen = byteArr.length;
        int i;
        // Stops at the first zero byte or at the end of the array, whichever comes first.
        for (i = 0; i < maxLen && byteArr[i] != 0; i++) {
            ;
        }
        maxLen = i;
        charArr = new char[maxLen];
        for (i = 0; i < maxLen; i++)
            charArr[i] = (char) (byteArr[i] & 0xFF);
        return new String(charArr);
    }

    /**
     * Perform reverse conversion.
     */
    static String Unicode2String(byte[] byteArr) {
        // Odd lengths give "". Every byte pair becomes a char, and zero chars are kept rather than
        // treated as a terminator.
        if ((byteArr.length % 2) != 0)
            return "";
        char[] charArr;
        int maxLen = byteArr.length / 2;
        charArr = new char[maxLen];
        for (int i = 0; i < maxLen; i++)
            charArr[i] = (char) ((byteArr[2 * i + 1] & 0xFF) << 8
                    | (byteArr[2 * i]) & 0xFF);
        return new String(charArr);
    }

    /**
     * Reverse conversion.
     */
    static String BSTR2String(byte[] byteArr) {
        // No length prefix is read, so byteArr must hold only the character bytes.
        if ((byteArr.length % 2) != 0)
            return "";
        char[] charArr;
        int maxLen = byteArr.length / 2;
        charArr = new char[maxLen];
        for (int i = 0; i < maxLen; i++)
            charArr[i] = (char) ((byteArr[2 * i + 1] & 0xFF) << 8
                    | (byteArr[2 * i] & 0xFF));
        return new String(charArr);
    }

}
