/*
 * Stand-in for the ddmlib helper that the app calls: the CRC-32 of a byte array.
 */
package com.android.ddmlib;

import java.util.zip.CRC32;

public class AdbHelper {

    public static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }
}
