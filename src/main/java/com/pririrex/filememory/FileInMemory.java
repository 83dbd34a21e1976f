package com.pririrex.filememory;

import android.os.MemoryFile;

import com.pririrex.vvlogger.VVLogger;

import java.io.IOException;

/**
 * FileInMemory ( acting like singleton object) file memory is one time memory A area is allocated and
 * the lifetime of the file memory is as long as the large package that uses it. Defines methods for open
 * the file in memory,write the data dynamically in to the memory,read the data from memory,seek the position
 * of the data in memory,free the file in memory,and truncate the size of the filememory
 */

public class FileInMemory {

    /**
     * All state is static, so every handle from getInstance() shares one memory file, one length
     * and one index.
     */
    private static FileInMemory s_FIMInstance = null;
    private static final int CONST_ZERO = 0;
    private static final int CONST_ONE = 1;
    private static final String TAG = "FILE_IN_MEMORY";
    private static final int OPERATION_SUCCESS = CONST_ZERO;
    /**
     * The first allocation is 1,500,000 bytes; growth happens in steps of the same size.
     */
    private static final int MEMORY_FILE_DEFAULT_LENGTH = 1500000;
    private static final int MEMORY_FILE_LENGTH_INCREMENT = 1500000;
    private static final int MEMORY_FILE_REINITIALIZE_CURRENT_INDEX = 0;
    private static int s_fileLength = MEMORY_FILE_DEFAULT_LENGTH;
    /**
     * Read/write position: reads and writes both start here and advance it, and seek and truncate
     * move it.
     */
    private static int s_currentIndex = MEMORY_FILE_REINITIALIZE_CURRENT_INDEX;
    private static MemoryFile s_memoryFile = null;
    private static final int DEFAULT_SRC_INDEX = 0;
    private static final int DEFAULT_DEST_INDEX = 0;
    private static final VVLogger VV_LOGGER = new VVLogger();

    /**
     * fileSeek returns this value on success; fileSetIndex compares against it.
     */
    final long seekSuccess = CONST_ZERO;

    private FileInMemory() {

    }

    /**
     * Lazy creation without synchronization; the first call creates the instance.
     */
    public static FileInMemory getInstance() {
        if (s_FIMInstance == null) {
            s_FIMInstance = new FileInMemory();
        }
        return s_FIMInstance;
    }

    /**
     * This will open the file in memory
     *
     * @throws FIMException - if failed to open file in memory due to IOException then throw FIMException
     *                      if Could Not Created File then throw FIMException
     */
    public void fileOpen() throws FIMException {
        //Initialize s_currentIndex and s_fileLength
        try {
            // Reopening closes any open file and resets length and position, so earlier contents
            // are no longer reachable through this class.
            fileFreeMemory();
            s_fileLength = MEMORY_FILE_DEFAULT_LENGTH;
            s_currentIndex = MEMORY_FILE_REINITIALIZE_CURRENT_INDEX;
            // A MemoryFile with a null name of 1,500,000 bytes.
            s_memoryFile = new MemoryFile(null, s_fileLength);
            if (s_memoryFile == null) {
                throw new FIMException(FimConstants.MEMORYFILE_OPEN_FAILED + "  Could Not Created File");
            }
        } catch (IOException e) {
            VV_LOGGER.logError(TAG, "Failed due to " + "IOException ", "2316");
            throw new FIMException(FimConstants.MEMORYFILE_OPEN_FAILED, e);
        }
    }

    /**
     * Write the data into memory
     *
     * @param datas(byte[]  datas)  - input byte object holding data
     * @param dataLength(int length) - holding length of data
     * @return If write data successfully then return length of data or else return zero
     * @throws FIMException - Failed to write on Memory file due to IOException then throw FIMException
     */
    public int fileWrite(byte datas[], int dataLength)
            throws FIMException {
        int retvalue = OPERATION_SUCCESS;

        if (datas == null) {
            throw new FIMException("Data is Null for FileWrite");
        } else {
            // Only 1..datas.length bytes are written, always from the start of datas. A zero
            // length returns 0 without touching the file. A negative length or one above
            // datas.length throws.
            if (dataLength > CONST_ZERO && dataLength <= datas.length) {
                try {
                    if (s_memoryFile == null) { // Need to check this condition before writing
                        throw new FIMException(FimConstants.MEMORYFILE_OPEN_FAILED + "  Could Not Created File");
                    }
                    // Growth is triggered at >=, so a write that would exactly fill the file also
                    // grows it.
                    if (s_currentIndex + dataLength >= s_memoryFile.length()) {
                        // The number of 1,500,000-byte steps to add. For example, at index
                        // 1,400,000 with length 1,500,000 and a 200,000-byte write: 200,000 /
                        // 1,500,000 = 0, plus one step gives 3,000,000.
                        int resizeFactor = dataLength / MEMORY_FILE_LENGTH_INCREMENT;

                        resizeFactor = resizeFactor + CONST_ONE;
                        resizeFile(resizeFactor);
                    }

                    // Writes at s_currentIndex, so data after a seek overwrites in place and does
                    // not insert.
                    s_memoryFile.writeBytes(datas, DEFAULT_SRC_INDEX, s_currentIndex, dataLength);
                    // The index advances by the written count, so a later fileRead continues after
                    // this data, not from the start.
                    s_currentIndex = s_currentIndex + dataLength;
                    retvalue = dataLength;
                    VV_LOGGER.logDebug(TAG, "s_currentIndex" + s_currentIndex);
                } catch (IOException e) {
                    VV_LOGGER.logError(TAG, "Failed due to " + "IOException ", "2316");
                    throw new FIMException(FimConstants.MEMORYFILE_OPEN_FAILED, e);
                }
            } else if (dataLength == OPERATION_SUCCESS) {
                retvalue = dataLength;
            } else {
                throw new FIMException(FimConstants.MEMORYFILE_OPEN_FAILED + "  Could Not Write to Memory File");
            }
        }
        return retvalue;
    }

    /**
     * If file is short then file will resize
     *
     * @param resizeFactor - resize factor for file
     * @throws FIMException - Failed  to resize the file in memory due to IOException then throw FIMException
     */
    private void resizeFile(int resizeFactor)
            throws FIMException {
        // Grows the file by replacing it. A MemoryFile cannot be extended, so bytes are copied
        // out, the old file is closed and a larger one is created.
        byte dataBytes[] = null;

        try {
            VV_LOGGER.logDebug(TAG, "resizeFile currentIndex" + s_currentIndex);
            VV_LOGGER.logDebug(TAG, "resizeFile FileLength" + s_fileLength);
            if (resizeFactor < CONST_ZERO) {
                throw new FIMException(FimConstants.MEMORYFILE_RESIZE_FAILED + " Memory File Resize failed");
            } else if (resizeFactor == CONST_ZERO) {
                return;
            }

            // Only bytes before s_currentIndex survive a resize; anything written beyond the
            // current position is not copied.
            dataBytes = new byte[s_currentIndex];
            int readBytes = OPERATION_SUCCESS;
            try {
                readBytes = s_memoryFile.readBytes(dataBytes, DEFAULT_SRC_INDEX, DEFAULT_SRC_INDEX, dataBytes.length);
            } catch (IndexOutOfBoundsException e) {
                VV_LOGGER.logError(TAG, "Failed due to " + "IndexOutOfBoundsException ", "2316");
                throw new FIMException(FimConstants.MEMORYFILE_RESIZE_FAILED, e);
            }
            if (readBytes != dataBytes.length) {
                throw new FIMException("File Resize failed");
            }
            // Once closed, a failure creating the new file leaves s_memoryFile null, and later
            // calls report the open failure.
            s_memoryFile.close();
            s_memoryFile = null;
            // The new length is the old length plus 1,500,000 per step. With 3,000,000 and factor
            // 2 it becomes 6,000,000.
            s_memoryFile = new MemoryFile(null, s_fileLength + (MEMORY_FILE_LENGTH_INCREMENT * resizeFactor));
            try {
                // The copied bytes go back to offset 0, so positions up to s_currentIndex are
                // unchanged after a resize.
                s_memoryFile.writeBytes(dataBytes, DEFAULT_SRC_INDEX, DEFAULT_DEST_INDEX, dataBytes.length);
            } catch (IndexOutOfBoundsException e) {
                VV_LOGGER.logError(TAG, "Failed due to " + "IndexOutOfBoundsException ", "2316");
                throw new FIMException(FimConstants.MEMORYFILE_RESIZE_FAILED, e);
            }
            s_fileLength = s_memoryFile.length();
        } catch (IOException e) {
            VV_LOGGER.logError(TAG, "Failed due to " + "IOException ", "2316");
            throw new FIMException(FimConstants.MEMORYFILE_RESIZE_FAILED, e);
        }


    }

    /**
     * Read data from memory
     *
     * @param dataLength - reading length from File memory
     * @return returns byte[]
     * @throws FIMException - if  MemoryFile is  Could Not Created File then throw FIMException
     *                      if unable to read from Memory file MemoryFile Read Failed then throw FIMException
     */
    public byte[] fileRead(int dataLength)
            throws FIMException {
        byte dataBuffers[] = null;
        if (s_memoryFile == null) {
            throw new FIMException(FimConstants.MEMORYFILE_OPEN_FAILED + "  Could Not Created File");
        }
        // Reads start at s_currentIndex and must fit inside the allocated length. A zero or
        // negative length throws rather than returning an empty array.
        if (dataLength > CONST_ZERO && s_currentIndex + dataLength <= s_memoryFile.length()) {
            dataBuffers = new byte[dataLength];
        } else {
            throw new FIMException(FimConstants.MEMORYFILE_READ_FAILED + " MemoryFile Read Failed");
        }
        if (dataBuffers != null) {
            try {
                int readbytes = s_memoryFile.readBytes(dataBuffers, s_currentIndex, DEFAULT_SRC_INDEX, dataBuffers.length);
                // A short read or a zero-byte read throws and leaves the index unchanged. A full
                // read advances the index by dataLength.
                if (readbytes == dataLength && readbytes != OPERATION_SUCCESS) {
                    s_currentIndex = s_currentIndex + readbytes;
                } else {
                    throw new FIMException(FimConstants.MEMORYFILE_READ_FAILED + " MemoryFile Read Failed");
                }
            } catch (IOException e) {
                VV_LOGGER.logError(TAG, "Failed due to " + "IOException ", "2316");
                throw new FIMException(FimConstants.MEMORYFILE_READ_FAILED, e);
            }
        }
        return dataBuffers;
    }

    /**
     * Get the package file
     *
     * @return it will retrive the byte from file in memory.
     * @throws FIMException - if  MemoryFile is  Open Failed then throw FIMException
     *                      if fewer bytes than the file length were read then throw FIMException
     */
    public byte[] getPkgFile()
            throws FIMException {
        byte dataBuffers[] = null;
        if (s_memoryFile == null) {
            throw new FIMException(FimConstants.MEMORYFILE_OPEN_FAILED + " MemoryFile Open Failed");
        }

        // Returns the whole allocated length, not just the bytes written up to s_currentIndex.
        int curr_Length = s_memoryFile.length();
        dataBuffers = new byte[curr_Length];
        if (dataBuffers != null) {
            // A zero-length file yields an empty array without a read.
            if (curr_Length != 0) {
                try {
                    int readbytes = s_memoryFile.readBytes(dataBuffers, DEFAULT_SRC_INDEX, DEFAULT_SRC_INDEX, curr_Length);
                    if (readbytes != curr_Length) {
                        throw new FIMException(FimConstants.MEMORYFILE_READ_FAILED + " MemoryFile Read Failed");
                    }
                } catch (IOException e) {
                    VV_LOGGER.logError(TAG, "Failed due to " + "IOException ", "2316");
                    throw new FIMException(FimConstants.MEMORYFILE_GETPKGFILE_FAILED, e);
                }
            }
        }
        return dataBuffers;
    }

    /**
     * Set the seek position of file
     *
     * @param seekPosition - setting index of seek position
     * @return returns zero
     * @throws FIMException - if  MemoryFile is  Open Failed then throw FIMException
     *                      if Seek Failed then throw FIMException
     */
    public int fileSeek(long seekPosition)
            throws FIMException {
        int seekresult = (int) seekSuccess;
        if (s_memoryFile == null) {
            throw new FIMException(FimConstants.MEMORYFILE_OPEN_FAILED + " MemoryFile Open Failed");
        }
        // The valid positions are 0 to length-1. Seeking to exactly the end is rejected, so
        // appending needs the index to be reached by writing.
        if (seekPosition < OPERATION_SUCCESS || seekPosition > s_memoryFile.length() - CONST_ONE) {
            throw new FIMException(FimConstants.MEMORYFILE_SEEK_FAILED + " MemoryFile Seek Failed");
        }
        // The narrowing cast is safe only because the range check already bounds the value by the
        // int length.
        s_currentIndex = (int) seekPosition;
        return seekresult;
    }

    /**
     * Returns the value of file current index
     *
     * @return it retuns the value of zero or current index value
     * @throws FIMException - if  MemoryFile is  Open Failed then throw FIMException
     *                      if Seek Failed then throw FIMException
     */
    public int fileTell()
            throws FIMException {
        if (s_memoryFile == null) {
            throw new FIMException(FimConstants.MEMORYFILE_OPEN_FAILED + " MemoryFile Open Failed");
        }
        // An index equal to the length, as left by a write that exactly fills the file or by
        // truncating, makes tell throw. It does not report the end position.
        if (s_currentIndex < OPERATION_SUCCESS || s_currentIndex >= s_memoryFile.length()) {
            throw new FIMException(FimConstants.MEMORYFILE_SEEK_FAILED + " MemoryFile Tell Failed");
        }
        return s_currentIndex;
    }

    /**
     * truncate the size of the file
     *
     * @param index - this is index of the file
     * @return returns value of zero
     * @throws FIMException - if  MemoryFile is  Open Failed then throw FIMException
     *                      if memoryfile truncate failed then throw FIMException
     *                      if  IOException then throwFIMException
     */
    public int fileTruncate(int index)
            throws FIMException {
        byte[] dataBytes = null;
        int truncresult = OPERATION_SUCCESS;

        if (s_memoryFile == null) {
            throw new FIMException(FimConstants.MEMORYFILE_OPEN_FAILED + " MemoryFile Open Failed");
        }

        // The index must be below the current allocated length. Truncating to the same or a larger
        // size throws.
        if (index < OPERATION_SUCCESS || index >= s_memoryFile.length()) {
            throw new FIMException(FimConstants.MEMORYFILE_TRUNCATE_FAILED + " MemoryFile Truncate Failed");
        } else if (index == OPERATION_SUCCESS || s_currentIndex == OPERATION_SUCCESS) {
            s_memoryFile.close();
            s_memoryFile = null;
            try {
                // A memory file can't be empty, so emptying it starts a new one as fileOpen does.
                s_memoryFile = new MemoryFile(null, MEMORY_FILE_DEFAULT_LENGTH);
                s_fileLength = s_memoryFile.length();
                s_currentIndex = OPERATION_SUCCESS;
                if (s_memoryFile == null) {
                    throw new FIMException(FimConstants.MEMORYFILE_OPEN_FAILED + " MemoryFile Open Failed");
                }
            } catch (IOException ex) {
                VV_LOGGER.logError(TAG, "Failed due to " + "IOException ", "2316");
                throw new FIMException(FimConstants.MEMORYFILE_TRUNCATE_FAILED, ex);
            }
        } else {
            try {
                // Only the bytes before s_currentIndex are saved before the file is recreated.
                dataBytes = new byte[s_currentIndex];
                if (dataBytes != null) {

                    int readbytes = s_memoryFile.readBytes(dataBytes, DEFAULT_SRC_INDEX, DEFAULT_SRC_INDEX, s_currentIndex);
                    if (readbytes == s_currentIndex) {

                        s_memoryFile.close();
                        s_memoryFile = null;
                        // The new length is min(index, s_currentIndex). For example, with length
                        // 3,000,000, index 100 and s_currentIndex 40, the file becomes 40 bytes.
                        if (index > s_currentIndex) {
                            index = s_currentIndex;
                        }
                        s_memoryFile = new MemoryFile(null, index);
                        if (s_memoryFile == null) {
                            throw new FIMException(FimConstants.MEMORYFILE_OPEN_FAILED + " MemoryFile Open Failed");
                        }
                        if (index != OPERATION_SUCCESS) {
                            // Restores the first `index` saved bytes at offset 0.
                            s_memoryFile.writeBytes(dataBytes, DEFAULT_SRC_INDEX, DEFAULT_SRC_INDEX, index);
                        }

                        // The position is clamped so it never points past the new length.
                        if (s_currentIndex > index) {
                            s_currentIndex = index;
                        }
                        s_fileLength = s_memoryFile.length();
                    } else {
                        throw new FIMException(FimConstants.MEMORYFILE_READ_FAILED + " MemoryFile Read Failed");
                    }
                }

            } catch (IndexOutOfBoundsException e) {
                VV_LOGGER.logError(TAG, "Failed due to " + "IndexOutOfBoundsException ", "2316");
                throw new FIMException(FimConstants.MEMORYFILE_TRUNCATE_FAILED, e);
            } catch (IOException e) {
                VV_LOGGER.logError(TAG, "Failed due to " + "IOException ", "2316");
                throw new FIMException(FimConstants.MEMORYFILE_TRUNCATE_FAILED, e);
            }
        }
        return truncresult;
    }

    /**
     * fileFreeMemory()
     * cleans up the file buffer that was used by the memory file.
     *
     * @throws FIMException
     */
    public void fileFreeMemory()
            throws FIMException {
        VV_LOGGER.logDebug(TAG, "fileFreeMemory start");
        if (s_memoryFile != null) {
            s_memoryFile.close();
            s_memoryFile = null;
        }
        VV_LOGGER.logDebug(TAG, "fileFreeMemory end");
    }

    /**
     * It reads the s_memoryFile buffer of bytes
     *
     * @return s_memoayFIle byte buffer is returned
     * @throws FIMException - Reading Memory Buffer failed
     */
    public byte[] readBuffer()
            throws FIMException {
        VV_LOGGER.logDebug(TAG, "readBuffer start");
        byte dataBytes[] = null;
        // Unlike the other public methods, this does not check s_memoryFile for null first.
        dataBytes = new byte[s_memoryFile.length()];
        if (dataBytes != null) {
            try {
                int readbytes = s_memoryFile.readBytes(dataBytes, DEFAULT_SRC_INDEX, DEFAULT_SRC_INDEX, dataBytes.length);
                if (readbytes != s_memoryFile.length()) {
                    throw new FIMException(FimConstants.MEMORYFILE_OPEN_FAILED + " MemoryFile Open Failed");
                }
            } catch (IOException e) {
                VV_LOGGER.logError(TAG, "Failed due to " + "IOException ", "2316");
                throw new FIMException(FimConstants.MEMORYFILE_READBUFFER_FAILED, e);
            }
        }
        VV_LOGGER.logDebug(TAG, "readBuffer end");
        return dataBytes;
    }

    // Table-driven CRC-16 update for a single byte
    public long calculateCRCPerByte(long crc_16, char data) {
        long temp;
        temp = crc_16 ^ (data & 0xff);
        temp = CRCTableData.m_CRCTable[(int) (temp & 0xff)] ^ ((crc_16 & 0xffff) >> 8);
        return temp;
    }

    /**
     * Reads from the current index and returns the shared empty array on any failure instead of
     * throwing.
     */
    public byte[] fileReadMultiple(long count) {
        byte[] buffer = null;
        int temp_len = (int) count;
        try {
            buffer = fileRead(temp_len);
        } catch (FIMException e) {
            VV_LOGGER.logDebug(TAG, "FIMException in readFile: " + VV_LOGGER.getExceptionMessage(e));
            buffer = FimConstants.NULL_BYTE_ARRAY;
        }
        return buffer;
    }

    /**
     * Failures are only logged, so callers continue at the old position when a seek is rejected.
     */
    public void fileSetIndex(long newIndex) {
        int result = 0;

        try {
            result = fileSeek(newIndex);
        } catch (FIMException e) {
            VV_LOGGER.logDebug(TAG, "FIMException in seekFile: " + VV_LOGGER.getExceptionMessage(e));
        }

        if (seekSuccess != result) {
            VV_LOGGER.logDebug(TAG, "FIMException in seekFile");
        }

    }

    /**
     * Writes one byte (the low 8 bits of the char) at the current index. Failures are logged and
     * swallowed.
     */
    public void packageFileWrite(char convertByte) {

        byte[] retValue = new byte[]{(byte) (convertByte & 0xff)};

        try {
            fileWrite(retValue, CONST_ONE);
        } catch (FIMException e) {
            VV_LOGGER.logDebug(TAG, "FIMException in writeFile: " + VV_LOGGER.getExceptionMessage(e));
        }

    }

    /**
     * Write a 2-byte quantity to a disk file.
     * All quantities are written MSB first and LSB last.
     *
     * @param anInteger
     * @return no returns
     */
    public void dataInteger(int anInteger) {

//        set up variables
        int integer = anInteger;  // Store the value

// Write MSB

        packageFileWrite((char) ((integer & 0xFF00) >> 8));

// Write LSB

        packageFileWrite((char) (integer & 0x00FF));

    }

    /**
     * Compute and write the CRC-16
     *
     * @return no returns
     */
    public void fileCRC16()
            throws FIMException {
        // Always writes MSB first and LSB last
//        set up variables

        long crc16 = 0;
        byte dataBytes[];
        // The CRC covers bytes 0 up to the current index, i.e. everything before the write
        // position.
        long currIndex = fileTell();
        //reset index to begining
        fileSetIndex(0);
        // Reading from 0 advances the index back to currIndex. The explicit seek below restores it
        // anyway.
        long remainingDataLength = currIndex;

        dataBytes = fileReadMultiple(remainingDataLength);

//        for loop to do all the computation
        for (long index = 0; index < remainingDataLength; index++) {
            // The CRC starts at 0, and each byte is widened through char after being masked to
            // 0..255 inside the step.
            crc16 = calculateCRCPerByte(crc16, (char) dataBytes[(int) index]);
        }

        // The 2-byte CRC is appended at the position where the data ended.
        fileSetIndex(currIndex);
//       write 2-byte to the file
        dataInteger((int) crc16);

        VV_LOGGER.logDebug(TAG, "CRC computed is:" + crc16);
    }

    /**
     * Compute and write the CheckSum
     *
     * @param start_position
     * @return no returns
     */

    public void fileCheckSum(long start_position)
            throws FIMException {
        byte[] dataBytes;
        byte checkSum = 0;
        // Covers bytes from start_position up to the current index.
        long end_position = fileTell();

        VV_LOGGER.logDebug(TAG, "start index: " + start_position + "and end index:" + end_position);

        fileSetIndex(start_position);

        // The length is end minus start. For example, start 10 with end 14 reads 4 bytes.
        int remainingDataLength = (int) (end_position - start_position);

        //read the buffer from the given startposition and
        //size is from startposition to endposiition.
        dataBytes = fileReadMultiple(remainingDataLength);

        for (long index = 0; index < remainingDataLength; index++) {
            // An XOR of all bytes. For example, 0x12 and 0x34 give 0x26.
            checkSum ^= dataBytes[(int) index];
        }

        long position = fileTell();

        byte buffer1 = checkSum;
        // The second byte is the bitwise complement. For 0x26 it is 0xD9, so the two bytes always
        // XOR to 0xFF.
        byte buffer2 = (byte) (checkSum ^ 0xffffffff);

        /* write the values */
        packageFileWrite((char) (buffer1 & 0xff));
        packageFileWrite((char) (buffer2 & 0xff));
        VV_LOGGER.logDebug(TAG, "start index: " + start_position + "and end index: " + position + "and curret index: " + fileTell());
        VV_LOGGER.logDebug(TAG, "checksum data :" + buffer1 + "and: " + (buffer1 ^ 0xff));
    }
}
