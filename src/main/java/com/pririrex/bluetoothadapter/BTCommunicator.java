/*
 * Wraps a connected Bluetooth socket's streams and runs each read or write on a new single-thread
 * executor, so the caller can wait with a millisecond timeout; a negative timeout means wait
 * indefinitely. The timed read first takes the shared BTLock and then runs ReadTask. ReadTask
 * calls the blocking read(int), stores its result in m_btData, and read(int) releases the lock
 * when it finishes. The timed write runs WriteTask, which calls the blocking write(byte[]) on
 * m_writeBytes. The size field of a returned BTData carries either the byte count or a result
 * code.
 */
package com.pririrex.bluetoothadapter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothSocket;

import com.pririrex.vvlogger.VVLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BTCommunicator
{
	private static final String TAG = "BT_ADAPTER";
	private static final VVLogger VV_LOGGER = new VVLogger();
	private BluetoothSocket m_bluetoothSocket = null;
	private InputStream m_inputStream = null;
	private OutputStream m_outputStream = null;
	private BTData m_btData 	= new BTData();
	/**
	 * Requested byte count handed from the timed read to ReadTask, which runs on the executor
	 * thread.
	 */
	private int m_size = 0;
	/**
	 * Bytes handed from the timed write to WriteTask, set just before the task is submitted.
	 */
	private byte[] m_writeBytes = null;
	/**
	 * Receive buffer kept across calls: if a read finishes after its caller timed out, its bytes
	 * stay here with m_bytesRead, and the next read(int) returns them without touching the stream.
	 */
	private byte[] m_readBytes 	= null;
	private int m_bytesRead = 0;

	/**
	 * Serialises timed reads: it is taken in read(size, timeout) and released either by read(int)
	 * or by the executor-failure paths.
	 */
	private BTLock m_communicationLock = new BTLock();

	public BTCommunicator(BluetoothSocket socketObj)
	{
		// A null socket leaves both streams null; the blocking write then does nothing and the
		// blocking read reports a remote-connection failure.
		m_bluetoothSocket = socketObj;
		try
		{
			if(m_bluetoothSocket != null)
			{
				m_inputStream = m_bluetoothSocket.getInputStream();
				m_outputStream = m_bluetoothSocket.getOutputStream();
			}
		}
		catch (IOException e) 
		{
			// A stream failure is only logged, so the object is still built, possibly with one or
			// both streams null.
			VV_LOGGER.logError(TAG, "IO Exception happened during construction: " + e.getMessage(),
					BTAdapter.BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue()+"");

		}
	}

	public int write(byte[] writeBytes,int timeOutInMilliSeconds)
	{
		// Starts as the write-failed code, so an interrupt or a failure inside the task returns
		// it; only a completed task yields success, and only a timeout yields the timed-out code.
		int iReturnCode = BTAdapter.BTResultCodes.BT_ERROR_WRITE_FAILED.getValue();
		VV_LOGGER.logDebug(TAG, "write invoked with time out = "+timeOutInMilliSeconds);
		m_writeBytes = writeBytes;
		ExecutorService executor = Executors.newSingleThreadExecutor();
		if (executor == null)
		{
			VV_LOGGER.logError(TAG, "Write failed : executor object null",BTAdapter.BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue()+"");
		}
		else
		{
		    // start write task in another thread;
		    Future<?> future = executor.submit(new WriteTask());
		    if (future == null)
		    {
		    	VV_LOGGER.logError(TAG, "Write failed : future object null",BTAdapter.BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue()+"");
		    	executor.shutdown();
		    }
		    else
		    {
				try 
				{
				    if(timeOutInMilliSeconds < 0) {
				        future.get(); // wait indefinitely for write to complete
				    } else {
				        // shutdown() lets a running task finish, so after a timeout the bytes may
				        // still reach the socket.
				        future.get(timeOutInMilliSeconds,TimeUnit.MILLISECONDS);
				    }
				    //Write to bluetooth device successful
				    iReturnCode = BTAdapter.BTResultCodes.BT_WRITE_SUCCESS.getValue();
				    executor.shutdown();
				}
				catch (InterruptedException ie)
				{
					VV_LOGGER.logError(TAG, "Write failed " + ie.getMessage(),BTAdapter.BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue()+"");
					executor.shutdown();
		        }
				catch (ExecutionException ee)
				{
					VV_LOGGER.logError(TAG, "Write failed " + ee.getMessage(),BTAdapter.BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue()+"");
					executor.shutdown();
		        }
				catch (TimeoutException  te)
				{
					VV_LOGGER.logError(TAG, "Write Timeout error " + te.getMessage(),BTAdapter.BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue()+"");
					iReturnCode = BTAdapter.BTResultCodes.BT_ERROR_WRITE_TIMED_OUT.getValue();
					executor.shutdown();
		        }
		    }
		}
		return iReturnCode;
	}
	 // Blocking write to the socket output stream; does not return until
	 // the write completes.

	public void write(byte[] writeBytes)
    {
    	try
		{
			// With no output stream the method returns normally, so the timed write still reports
			// success.
			if(this.m_outputStream != null)
			{
				VV_LOGGER.logDebug(TAG, "invoked write() in outputStream socket,writing to socket");
		        m_outputStream.write(writeBytes);
				m_outputStream.flush();

			}
		}
		catch (IOException e)
		{
			VV_LOGGER.logError(TAG, "IO Exception happened during write bytes",
					BTAdapter.BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue()+"");
			// Fails the write task, so the timed write reports the failure
			throw new IllegalStateException(e);
		}
	}

	public BTData read(int size,int timeOutInMilliSeconds)
	{
		// Time spent waiting for the lock counts against the same timeout: with 1000 ms given and
		// 300 ms spent waiting, the read task gets the remaining 700 ms.
		int waitTime =  timeOutInMilliSeconds;
		VV_LOGGER.logDebug(TAG, "read invoked with time out = "+timeOutInMilliSeconds);
		// Each read reports in a new BTData, so a result handed out earlier is never overwritten
		m_btData = new BTData();
		try
		{
			//Acquire lock for read; returns the remaining wait time
			VV_LOGGER.logDebug(TAG, "acquire read Lock ");
			waitTime = m_communicationLock.lock(timeOutInMilliSeconds);
		}
		catch (InterruptedException e)
		{
			VV_LOGGER.logError(TAG, "Communication acquire lock failed: " + e.getMessage(),
					BTAdapter.BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue()+"");
			// Restores the interrupt flag so code further up can still see it.
			Thread.currentThread().interrupt();
			m_btData.data = null;
			m_btData.size = BTAdapter.BTResultCodes.BT_ERROR_READ_FAILED.getValue();
			return m_btData;
		}
		catch (BTAdapterException btae)
		{
			//Acquire lock has timed out
			VV_LOGGER.logDebug(TAG, "Lock timed out: " + btae.getMessage());
			m_btData.data = null;
			m_btData.size = BTAdapter.BTResultCodes.BT_ERROR_READ_TIMED_OUT.getValue();
			return m_btData;
		}


		BTData btData = null;
		m_size = size;
		ExecutorService executor = Executors.newSingleThreadExecutor();
		if (executor == null)
		{
			VV_LOGGER.logError(TAG, "Read failed : executor object null",
					BTAdapter.BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue()+"");
			// This branch returns null rather than a BTData holding an error code.
			m_btData = null;
			//Release lock
			if (m_communicationLock.isLocked())
			{
				VV_LOGGER.logDebug(TAG, "release read Lock(END)");
				m_communicationLock.unlock();
			}
			btData = m_btData;
		}
		else
		{
			// start read task in another thread;
			Future<?> future = executor.submit(new ReadTask());
			if (future == null)
			{
				VV_LOGGER.logError(TAG, "Read failed : future object null",
						BTAdapter.BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue()+"");
				m_btData = null;
				executor.shutdown();
				//Release lock
				if (m_communicationLock.isLocked())
				{
					VV_LOGGER.logDebug(TAG, "release read Lock(END)");
					m_communicationLock.unlock();
				}
				btData = m_btData;
			}
			else
			{
				try
				{
					// A negative value comes from a negative caller timeout and means no limit.
					if(waitTime < 0)
					{
						future.get(); // wait indefinitely for read to complete
					}
					else
					{
						future.get(waitTime,TimeUnit.MILLISECONDS);
					}
					executor.shutdown();
					// The buffer is cleared after a read that finished in time, so only a result
					// whose caller gave up is left for the buffered branch of read(int).
					m_bytesRead = 0;
					m_readBytes = null;
				}
				catch (InterruptedException ie)
				{
					VV_LOGGER.logError(TAG, "Read failed " + ie.getMessage(),
							BTAdapter.BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue()+"");
					Thread.currentThread().interrupt();
					m_btData.data = null;
					m_btData.size = BTAdapter.BTResultCodes.BT_ERROR_READ_FAILED.getValue();
				}
				catch (ExecutionException ee)
				{
					VV_LOGGER.logError(TAG, "Read failed " + ee.getMessage(),
							BTAdapter.BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue()+"");
					m_btData.data = null;
					m_btData.size = BTAdapter.BTResultCodes.BT_ERROR_READ_FAILED.getValue();
				}
				catch (TimeoutException  te)
				{
					// The task keeps running and releases the lock when its blocking read returns;
					// its bytes then wait in m_readBytes for the next read.
					VV_LOGGER.logDebug(TAG, "Read Timeout error " + te.getMessage());
					m_btData.data = null;
					m_btData.size = BTAdapter.BTResultCodes.BT_ERROR_READ_TIMED_OUT.getValue();
				}
				executor.shutdown();
				// After a task that completed in time, m_btData is the object ReadTask assigned;
				// otherwise it is the one carrying the error code set above.
				btData = m_btData;
			}
		}

		return btData;
	}

	// Blocking read from the socket input stream; does not return until
	// the read fails/succeeds
	public BTData read(int bytesToRead)
	{
		BTData btData = null;
		// Buffered bytes exist only when an earlier read finished after its caller timed out. They
		// are returned as they are, possibly a different count from bytesToRead, and the stream is
		// not read.
		if((m_readBytes != null) && (m_bytesRead > 0))
		{
			VV_LOGGER.logDebug(TAG, "Buffered data present");
			m_btData.data = m_readBytes;
			m_btData.size = m_bytesRead;
			if (m_communicationLock.isLocked())
			{
				VV_LOGGER.logDebug(TAG, "release read Lock(buffered)");
				m_communicationLock.unlock();
			}
			btData = m_btData;
		}
		else
		{
			VV_LOGGER.logDebug(TAG,"read " + bytesToRead + " bytes.");
			m_readBytes = new byte[bytesToRead];
			btData = new BTData();
			/** Call read from the inputstream only if it is not null*/
			try
			{
				if(this.m_inputStream != null)
				{
					// One stream read may return fewer bytes than asked for, so the loop below
					// reads the remainder. Asking for 10 and first getting 4 allocates a 6-byte
					// temporary buffer, copies what arrives at offset 4, and stops once the count
					// reaches 10.
					m_bytesRead = m_inputStream.read(m_readBytes);
					VV_LOGGER.logDebug(TAG,"Length in Bytes " + m_bytesRead+":: buffer size: "+m_readBytes.length);
					if(m_bytesRead < bytesToRead)
					{
						VV_LOGGER.logDebug(TAG,"read() All bytes are not read. Read the rest of bytes.");
						while(m_bytesRead<bytesToRead)
						{
							byte[] tempBuffer = new byte[bytesToRead-m_bytesRead];
							int totalTempBytesRead = m_inputStream.read(tempBuffer);
							// A negative count marks the end of the stream, which is turned into
							// the IOException path below.
							if (totalTempBytesRead < 0)
							{
								throw new IOException("Stream closed by the remote side");
							}
							System.arraycopy(tempBuffer,0, m_readBytes, m_bytesRead, totalTempBytesRead);
							VV_LOGGER.logDebug(TAG,"temp bytes read " + totalTempBytesRead+":: tempBuffer size: "+tempBuffer.length);
							m_bytesRead += totalTempBytesRead;
						}
					}

					// The caller receives its own copy, sized to the bytes read and separate from
					// m_readBytes.
					btData.data = new byte[m_bytesRead];
					System.arraycopy(m_readBytes, 0, btData.data, 0, m_bytesRead);
					btData.size = m_bytesRead;
				}
				else
				{
					btData.data = null;
					btData.size = BTAdapter.BTResultCodes.BT_ERROR_REMOTE_CONNECTION_FAILED.getValue();
				}
			}
			catch (IOException e)
			{
				// Dropping the buffer keeps the next read(int) from taking the buffered branch.
				m_readBytes = null;
				btData.data = null;
				btData.size = BTAdapter.BTResultCodes.BT_ERROR_REMOTE_CONNECTION_FAILED.getValue();
				VV_LOGGER.logDebug(TAG, "IO Exception happened during read bytes " + e.getMessage());
			}
			//Reset lock
			if (m_communicationLock.isLocked())
			{
				VV_LOGGER.logDebug(TAG, "release read Lock(END)");
				m_communicationLock.unlock();
			}
		}
        return btData;
	}

	@SuppressLint("NewApi")
	public void cancel()
	{
		VV_LOGGER.logDebug(TAG, "ConnectedThread getting cancelled");
		try
		{
			if(m_bluetoothSocket != null)
			{
				// Only the socket is closed here; the stream fields keep their references until
				// closeStreams() runs.
				m_bluetoothSocket.close();
				m_bluetoothSocket = null;
			}
		}
		catch (IOException e)
		{
			VV_LOGGER.logError(TAG, "IO Exception happened during cancellation of the thread",
					BTAdapter.BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue()+"");
		}
	}

	public void closeStreams()
	{
		VV_LOGGER.logDebug(TAG, "Input/Output Streams are getting closed mInStream:: "+m_inputStream+"::mOutStream :: "+m_outputStream);


		// Each stream is closed in its own try, so a failure on the input stream still lets the
		// output stream be closed.
		try
		{
			if(this.m_inputStream != null)
			{
				m_inputStream.close();
				m_inputStream = null;
			}
		}
		catch (IOException e)
		{
			VV_LOGGER.logError(TAG, "IO Exception happened closure of byte streams",
					BTAdapter.BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue()+"");
		}
		try
		{
			if(this.m_outputStream != null)
			{
				m_outputStream.close();
				m_outputStream = null;
			}
		}
		catch (IOException e)
		{
			VV_LOGGER.logError(TAG, "IO Exception happened closure of byte streams",
					BTAdapter.BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue()+"");
		}
		VV_LOGGER.logDebug(TAG, "BTComm cancelStreams complete");
	}

	// Inner class to handle read in the executor service thread
	private class ReadTask implements Runnable
	{
        @Override
        public void run()
         {
            // Replaces the shared m_btData, which read(size, timeout) returns once the future
            // completes in time.
            m_btData = read(m_size);
         }
    }

    // Inner class to handle write in the executor service thread
    private class WriteTask implements Runnable
    {
         @Override
         public void run()
         {
        	 // Writes the bytes stored by the timed write just before this task was submitted.
        	 write(m_writeBytes);
         }
    }

}
