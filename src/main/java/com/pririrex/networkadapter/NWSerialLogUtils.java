package com.pririrex.networkadapter;

/**
 * Utility class for accessing the SerialLogWriterIfc
 */
public class NWSerialLogUtils {

    /**
     * Interface to be implemented by objects that can write a line of text to the serial log
     */
    public interface SerialLogWriterIfc {
        void writeSerialOutput(String msg);
        void writeSerialOutput(String msg, byte[] msgData);
    }
    
    /**
     * Shared by all callers. Null means serial logging is off and log calls do nothing.
     */
    private static SerialLogWriterIfc m_serialOutputWriter = null;
    
    /** Private default constructor to prevent instantiation */
    private NWSerialLogUtils() {
    }

    /**
     * Provide this class with a SerialLogWriterIfc that should be used to write all serial log output
     * @param serialOutputWriter the writer to be used.
     */
    public static void setSerialOutputWriter(SerialLogWriterIfc serialOutputWriter) {
        // Passing null turns serial logging off. The last writer set replaces any earlier one.
        m_serialOutputWriter = serialOutputWriter;
    }

    /**
     * Write a message to the serial log output
     * @param msg
     */
    public static void logSerialOutput(String msg) {
        // The field is read twice without synchronization, so setting null from another thread
        // between the check and the call could throw.
        if (m_serialOutputWriter != null) {
            m_serialOutputWriter.writeSerialOutput(msg);
        }
    }
    
    /**
     * Write a message to the serial log output with attached byte data
     * @param msg
     */
    public static void logSerialOutput(String msg, byte[] msgData) {
        if (m_serialOutputWriter != null) {
            m_serialOutputWriter.writeSerialOutput(msg, msgData);
        }
    }
}
