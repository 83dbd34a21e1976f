/*
 * Gzip-compresses a byte array in memory, returning the compressed bytes or null when the input is
 * null or compression fails; failures are logged rather than thrown.
 */
package com.pririrex.networkadapter;

import com.pririrex.vvlogger.VVLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * This class is responsible for compressing the data.
 */
public class CompressUtility {
    private static final String TAG = "NW_ADAPTER";
    private static final VVLogger VV_LOGGER = new VVLogger();
    
    /**
     * Compress data.
     * @param buffer Data to be compressed
     * @return compressed data 
     */
    public byte[] compress(byte[] buffer) {
        byte[] compressedData = null;
        ByteArrayOutputStream byteArrayOutput = null;
        GZIPOutputStream zipOutputStream = null;
        
        if (buffer == null) {
            VV_LOGGER.logError(TAG, "Buffer to compress is null", "2316");
            return compressedData;
        }
        
        try {
            // The output buffer starts at the input's length and grows as needed; a zero-length
            // input still yields 20 bytes: a 10-byte header, an empty deflate block and an 8-byte
            // trailer.
            byteArrayOutput = new ByteArrayOutputStream(buffer.length);
            zipOutputStream = new GZIPOutputStream(byteArrayOutput);
            zipOutputStream.write(buffer);
            // Closing finishes deflation and writes the trailer, so toByteArray must come after it
            // or the result would be a truncated gzip stream.
            zipOutputStream.close();
            // Clearing the reference keeps finally from closing it twice; if write or close
            // throws, the reference stays set and finally retries the close.
            zipOutputStream = null;
            
            compressedData = byteArrayOutput.toByteArray();
        } catch (IllegalArgumentException illegalArgumentException) {
            VV_LOGGER.logError(TAG, "Failed due to IllegalArgumentException " + illegalArgumentException.getMessage(),
                               "2316");
            compressedData = null;
        } catch (IOException ioException) {
            VV_LOGGER.logError(TAG, "Failed due to IOException " + ioException.getMessage(),
                               "2316");
            compressedData = null;
        } finally {
            if (byteArrayOutput != null) {
                try {
                    byteArrayOutput.close();
                } catch (IOException ioExcep) {
                    VV_LOGGER.logWarn(TAG, "Failed due to IOException " + ioExcep.getMessage(),
                                      "2337");
                }
            }
            
            if (zipOutputStream != null) {
                try {
                    zipOutputStream.close();
                } catch (IOException ioExcep) {
                    VV_LOGGER.logWarn(TAG, "Failed due to IOException " + ioExcep.getMessage(),
                                      "2337");
                }
            }
        }
        return compressedData;
    }
}
