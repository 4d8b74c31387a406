package com.dorravik.libs.utils;

import android.util.SparseArray;

import java.util.Arrays;

/**
 * The AD structures (length, type, data) of an advertising record.
 */
public class ScanRecord {
    private final SparseArray<byte[]> fields = new SparseArray<byte[]>();

    /**
     * Stops at the first zero length or a structure running past the end; null gives an empty record.
     */
    public static ScanRecord parse(byte[] advRecord) {
        ScanRecord record = new ScanRecord();
        int i = 0;
        while (advRecord != null && i + 1 < advRecord.length) {
            int length = advRecord[i] & 0xFF;
            if (length == 0 || i + length >= advRecord.length) {
                break;
            }
            record.fields.put(advRecord[i + 1] & 0xFF, Arrays.copyOfRange(advRecord, i + 2, i + 1 + length));
            i += length + 1;
        }
        return record;
    }

    /**
     * The data of the structure of this type, or null when there is none.
     */
    public byte[] getData(int type) {
        return fields.get(type);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ScanRecord{");
        for (int i = 0; i < fields.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(fields.keyAt(i)).append('=')
                    .append(HexUtils.bytesToHexString(fields.valueAt(i)));
        }
        return sb.append('}').toString();
    }
}
