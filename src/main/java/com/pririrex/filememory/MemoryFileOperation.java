package com.pririrex.filememory;

import com.pririrex.vvlogger.VVLogger;

/**
 *
 * This is Interface for Memory File
 */

public class MemoryFileOperation {


    /**
     * Facade over the FileInMemory singleton that turns every FIMException into a log entry plus
     * an error value.
     */
    private static final String TAG = "FILE_IN_MEMORY";
    /**
     * Returned by writeFile, seekFile, tellFile and truncate when the call throws.
     */
    private static final int ERROR_CODE = -1;
    /**
     * Returned by the read methods on failure, so callers cannot tell an error from an empty
     * result.
     */
    private static final byte[] S_EMPTYBUFFERS = new byte[0];
    private static final VVLogger VV_LOGGER = new VVLogger();


    public MemoryFileOperation() {
        // Calls the native initialize() during construction, so the native library must already be
        // loaded.
        initialize();
    }


    public native int initialize();

    /**
     * Create file in memory
     *
     */

    public void createFile() {
        // An open failure is only logged; the following calls then fail on the null memory file.
        try {
            FileInMemory.getInstance().fileOpen();
        } catch (FIMException e) {
            VV_LOGGER.logDebug(TAG, "FIMException in createFile: " + VV_LOGGER.getExceptionMessage(e));

        }
    }

    /**
     * write method to write the file into memory
     *
     * @param dataSizes- this holds data to write into memory
     * @param length     - put the length of the data
     * @return the number of bytes written into memory or returns - 1
     */

    public int writeFile(byte dataSizes[], int length) {
        // Returns 0 for a zero-length write, -1 on failure, otherwise the length.
        int writedata = ERROR_CODE;
        try {
            writedata = FileInMemory.getInstance().fileWrite(dataSizes, length);
        } catch (FIMException e) {
            VV_LOGGER.logDebug(TAG, "FIMException in writeFile: " + VV_LOGGER.getExceptionMessage(e));
        }
        return writedata;
    }

    /**
     * method to read data from memory
     *
     * @param length -reading size of the data
     * @return collected data from memory
     */

    public byte[] readFile(int length) {
        // Reading also advances the shared index by the returned length.
        byte data[] = S_EMPTYBUFFERS;

        try {

            data = FileInMemory.getInstance().fileRead(length);

        } catch (FIMException e) {
            VV_LOGGER.logDebug(TAG, "FIMException in readFile: " + VV_LOGGER.getExceptionMessage(e));
        }
        return data;
    }

    /**
     * It will set the position in the file
     *
     * @param seekposition-holds the position of the data
     * @return zero on success or - 1
     */

    public int seekFile(long seekposition) {
        // Returns 0 on success. The valid range is 0 to length-1.
        int seekresult = ERROR_CODE;
        try {
            seekresult = FileInMemory.getInstance().fileSeek(seekposition);
        } catch (FIMException e) {
            VV_LOGGER.logDebug(TAG, "FIMException in seekFile: " + VV_LOGGER.getExceptionMessage(e));
        }
        return seekresult;

    }

    /**
     * It will return the current position of the file
     *
     * @return current position of the file or - 1
     */

    public long tellFile() {
        // Widened to long, so -1 stays distinct from any valid index.
        long tellposition = ERROR_CODE;
        try {
            tellposition = FileInMemory.getInstance().fileTell();
        } catch (FIMException e) {
            VV_LOGGER.logDebug(TAG, "FIMException in tellFile: " + VV_LOGGER.getExceptionMessage(e));
        }
        return tellposition;
    }

    /**
     * It will remove the entry of file memory
     *
     *
     */

    public void fileFreeMemory() {
        try {

            FileInMemory.getInstance().fileFreeMemory();
        } catch (FIMException e) {
            VV_LOGGER.logDebug(TAG, "fileFreeMemory exception " + VV_LOGGER.getExceptionMessage(e));
        }
    }

    /**
     * It will reads the data from memory
     *
     *
     * @return readed buffer memory data is retuned else returns empty buffer
     */

    public byte[] readBuffer() {
        byte buffer[] = S_EMPTYBUFFERS;
        try {
            buffer = FileInMemory.getInstance().readBuffer();
        } catch (FIMException e) {
            VV_LOGGER.logDebug(TAG, "FIMException in readBuffer: " + VV_LOGGER.getExceptionMessage(e));
        }

        return buffer;
    }

    /**
     * It will truncates the data in the file memory.
     *
     * @param index- the length to truncate the file memory to
     * @return  zero on success or - 1
     */

    public int truncate(int index) {
        // On success the file length becomes min(index, current position), and index 0 empties it.
        int truncateindex = ERROR_CODE;
        VV_LOGGER.logDebug(TAG, "truncate start");
        try {
            truncateindex = FileInMemory.getInstance().fileTruncate(index);
        } catch (FIMException e) {
            VV_LOGGER.logDebug(TAG, "FIMException in truncate: " + VV_LOGGER.getExceptionMessage(e));
        }
        return (truncateindex);
    }

    /**
     * It will collect the data content of file memory
     *
     *
     *
     * @return data conatin of file memory is returned
     */

    public byte[] getPddFile() {
        // Returns the full allocated buffer, including space past the last written byte.
        byte buffer[] = S_EMPTYBUFFERS;
        VV_LOGGER.logDebug(TAG, "getPddFile start");
        try {
            buffer = FileInMemory.getInstance().getPkgFile();
        } catch (FIMException e) {
            VV_LOGGER.logDebug(TAG, "FIMException in getPddFile: " + VV_LOGGER.getExceptionMessage(e));
        }

        return buffer;
    }

    /**
     * fileCRC16()-checksum for memory file
     *<p>
     * This is calculating using checksum for
     * cyclic redundancy
     *</p>
     *
     */
    public void fileCRC16() {
        VV_LOGGER.logDebug(TAG, "fileCRC16 start ");
        try {
            // Appends 2 CRC bytes covering offset 0 up to the current position.
            FileInMemory.getInstance().fileCRC16();
        } catch (FIMException e) {
            VV_LOGGER.logDebug(TAG, "fileCRC16 exception " + VV_LOGGER.getExceptionMessage(e));
        }
    }
    /**
     * fileCheckSum()
     *
     * @param startIndex - start index for calculation
     *<p>
     * This is calculating using checksum,
     *</p>
     *
     */
    public void fileCheckSum(long startIndex) {
        VV_LOGGER.logDebug(TAG, "fileCheckSum start");
        try {
            // Appends a checksum byte and its complement covering startIndex up to the current
            // position.
            FileInMemory.getInstance().fileCheckSum(startIndex);
        } catch (FIMException e) {
            VV_LOGGER.logDebug(TAG, "fileCheckSum exception " + VV_LOGGER.getExceptionMessage(e));
        }
    }


}
