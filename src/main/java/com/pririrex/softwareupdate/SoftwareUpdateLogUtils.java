package com.pririrex.softwareupdate;

/**
 * Module to write software update logs on serial cable
 */
public final class SoftwareUpdateLogUtils {
    private static SerialLogWriterIfc m_serialOutputWriter = null;
    /**
     * Interface to write serial log.
     */
    public interface SerialLogWriterIfc {
        /**
         * Writes serial output
         * @param msg Message to be logged
         */
        void writeSerialOutput(final String msg);
    }
    private SoftwareUpdateLogUtils() {

    }

    /**
     * Internal method to update the serial log writter
     * @param serialOutputWriter Serial writter
     */
    public static void setSerialOutputWriter(final SerialLogWriterIfc serialOutputWriter) {
        m_serialOutputWriter = serialOutputWriter;
    }

    /**
     * Writes serial output
     * @param msg Message to be logged
     */
    public static void logSerialOutput(final String msg) {
        if(m_serialOutputWriter != null ) {
            m_serialOutputWriter.writeSerialOutput(msg);
        }
    }
}
