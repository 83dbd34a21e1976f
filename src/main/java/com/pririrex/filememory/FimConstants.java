package com.pririrex.filememory;

/**
 * This file contains constants that are used for FIM.
 */

public class FimConstants {

    //region MemoryFile operations failed messages

    /**
     * Unable to open Memory file Memory file open failed
     */
    public static final String MEMORYFILE_OPEN_FAILED = "Unable to open Memory file ";

    /**
     * Unable to write to Memory file MemoryFile Write failed
     */
    public static final String MEMORYFILE_WRITE_FAILED = "Unable to write to Memory file";

    /**
     * Unable to read from Memory file MemoryFile Read failed
     */
    public static final String MEMORYFILE_READ_FAILED = "Unable to read from Memory file";

    /**
     * Unable to get PKG file PKG File get failed
     */
    public static final String MEMORYFILE_GETPKGFILE_FAILED = "Unable to get PKG file";

    /**
     * Unable to resize memory file memory file resize failed
     */
    public static final String MEMORYFILE_RESIZE_FAILED = "Unable to Resize Memory file";

    /**
     * Unable to Seek Memory file MemoryFile Seek failed
     */
    public static final String MEMORYFILE_SEEK_FAILED = "Unable to Seek Memory file";

    /**
     * Memory File tell failed MemoryFile tell failed
     */
    public static final String MEMORYFILE_TELL_FAILED = "Memory File tell failed";

    /**
     * Memory File truncate failed MemoryFile truncate failed
     */
    public static final String MEMORYFILE_TRUNCATE_FAILED = "Memory File truncate failed";

    /**
     * Reading Memory File Buffer failed Memory File ReadBuffer failed
     */
    public static final String MEMORYFILE_READBUFFER_FAILED = "Reading Memory File Buffer failed";

    //region Byte array constants

    /**
     * Empty byte array.
     */
    public static final byte NULL_BYTE_ARRAY[] = {};

    //endregion
}
