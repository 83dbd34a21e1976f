package com.pririrex.filememory;

/**
 * Lookup table of the reflected CRC-16 (polynomial 0x8005, reflected 0xA001) that
 * FileInMemory.calculateCRCPerByte steps through one byte at a time
 */
public final class CRCTableData {
    private static final int REFLECTED_POLYNOMIAL = 0xA001;

    public static final int[] m_CRCTable = new int[256];

    static {
        for (int index = 0; index < m_CRCTable.length; index++) {
            int crc = index;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 1) != 0) ? ((crc >>> 1) ^ REFLECTED_POLYNOMIAL) : (crc >>> 1);
            }
            m_CRCTable[index] = crc;
        }
    }

    private CRCTableData() {
    }
}
