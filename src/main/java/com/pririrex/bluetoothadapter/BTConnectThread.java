/*
 * Connects to one remote Bluetooth device on a background thread, then forwards reads and writes
 * to a BTCommunicator built on the connected socket. The constructor only creates an insecure
 * RFCOMM socket for the fixed service UUID. run() makes the blocking connection and reports the
 * outcome through the owning BTAdapter's executeCallBack, passing the all-locked value each time.
 * readData and writeData work only after run() has connected; cancel stops an attempt that has not
 * connected yet, and disconnect closes the communicator's streams before the socket.
 */
package com.pririrex.bluetoothadapter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.pririrex.vvlogger.VVLogger;

import java.io.IOException;
import java.util.UUID;

public class BTConnectThread extends Thread {

	private final static String BT_UUID = "00001101-0000-1000-8000-00805f9b34fb";
	private final static String TAG = "BT_ADAPTER";
	private final static VVLogger VV_LOGGER = new VVLogger();

	private BluetoothSocket m_bluetoothSocket = null;
	private BluetoothDevice m_bluetoothDevice = null;
	private BTCommunicator m_manageConnectedSocket = null;
	private BluetoothAdapter m_androidBluetoothAdapter = null;
	private BTAdapter  m_customBluetoothAdapter = null;

	@SuppressLint("NewApi")
	public BTConnectThread(BluetoothDevice device, BTAdapter bluetoothAdapter)
	{
		// The system default adapter is kept so run() can stop discovery.
		m_androidBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		m_bluetoothDevice = device;
		m_customBluetoothAdapter = bluetoothAdapter;
		try
		{
			if (m_bluetoothSocket != null && m_bluetoothSocket.isConnected())
			{
				m_customBluetoothAdapter.executeCallBack(BTAdapter.BTResultCodes.BT_CONNECTION_ALREADY_EXISTS.getValue(),BTAdapter.BTCommunicationLock.BT_ALL_LOCKED.getValue());
			}
			else
			{
				// Get a BluetoothSocket to connect with the given BluetoothDevice
				if (m_bluetoothDevice != null)
				{
					// If socket creation fails it is only logged, which leaves the socket null, so
					// run() reports the device-off code.
					m_bluetoothSocket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(BT_UUID));
				}
			}
		}
		catch (IOException e)
		{
			VV_LOGGER.logError(TAG, "IOException occured in BTConnectThread " + e.getMessage(),
					BTAdapter.BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue()+"");
		}
	}

    @SuppressLint("NewApi")
	@Override
	public void run()
    {
        // Cancel discovery before connecting
    	if (m_androidBluetoothAdapter.isDiscovering())
    	{
    		// Device discovery still in progress is stopped before connecting, as Android advises,
    		// because it slows a connection.
    		m_androidBluetoothAdapter.cancelDiscovery();
    	}
    	if(m_bluetoothSocket==null)
        {
    		m_customBluetoothAdapter.executeCallBack(BTAdapter.BTResultCodes.BT_ERROR_DEVICE_OFF.getValue(),BTAdapter.BTCommunicationLock.BT_ALL_LOCKED.getValue());
        }
        else
        {
        	try
    		{
        		// Connect the device through the socket. This will block until it succeeds or throws an exception
				m_bluetoothSocket.connect();
				// The communicator is created only after connect() succeeds, and its presence is
				// what readData and writeData check.
				m_manageConnectedSocket = new BTCommunicator(m_bluetoothSocket);
				m_customBluetoothAdapter.executeCallBack(BTAdapter.BTResultCodes.BT_CONNECTION_SUCCESS.getValue(),BTAdapter.BTCommunicationLock.BT_ALL_LOCKED.getValue());
    		}
			catch (IOException connectException)
        	{
				VV_LOGGER.logDebug(TAG, "IOException occured during BTConnectThread run: " + connectException.getMessage());
        	    // Unable to connect; close the socket and get out
            	try
    			{
            		VV_LOGGER.logDebug(TAG, "Invoking callback with Error");
            		// A failed connect is reported as device-off whether or not closing the socket
            		// also fails.
            		if(m_bluetoothSocket!=null)
            		{
            			m_bluetoothSocket.close();
            		}
            		m_customBluetoothAdapter.executeCallBack(BTAdapter.BTResultCodes.BT_ERROR_DEVICE_OFF.getValue(),BTAdapter.BTCommunicationLock.BT_ALL_LOCKED.getValue());
    			}
    			catch (IOException ioexception)
    			{
    				VV_LOGGER.logError(TAG, "IOException occured while accessing bluetoothSocket: " + ioexception.getMessage(),
							BTAdapter.BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue()+"");

    				m_customBluetoothAdapter.executeCallBack(BTAdapter.BTResultCodes.BT_ERROR_DEVICE_OFF.getValue(),BTAdapter.BTCommunicationLock.BT_ALL_LOCKED.getValue());
    			}
        	}
        }
    }

	public BTData readData(int bytesToRead, int timeOutInMilliSeconds)
	{
		// Returns null, not a BTData carrying an error code, when no connection is up; otherwise
		// the communicator's timed read decides the result.
		BTData btData = null;
		VV_LOGGER.logDebug(TAG, "readData invoked");
		if(m_manageConnectedSocket!=null && m_bluetoothSocket != null && m_bluetoothSocket.isConnected())
		{
			btData = m_manageConnectedSocket.read(bytesToRead,timeOutInMilliSeconds);
		}
		return btData;
	}

	/**
	 * Cancels the connection.if Connected,cant cancel
	 */
	public int cancel()
	{
		// Only an attempt that has not connected can be cancelled. A connected socket yields the
		// already-connected code and stays open. Closing a pending socket, which makes a blocked
		// connect() in run() throw, is reported to the adapter as a remote-connection failure.
		int iBtReturnCode;
		try
		{
			// if it is not connected, proceed to call the socket close
			VV_LOGGER.logDebug(TAG, "Cancel connect invoked");
			if(m_bluetoothSocket!=null)
			{
				if (m_bluetoothSocket.isConnected())
				{
					iBtReturnCode = BTAdapter.BTResultCodes.BT_ERROR_ALREADY_CONNECTED.getValue();
				}
				else
				{
					m_bluetoothSocket.close();
					m_customBluetoothAdapter.executeCallBack(BTAdapter.BTResultCodes.BT_ERROR_REMOTE_CONNECTION_FAILED.getValue(),BTAdapter.BTCommunicationLock.BT_ALL_LOCKED.getValue());
					iBtReturnCode = BTAdapter.BTResultCodes.BT_SUCCESS_CODE.getValue();
				}
			}
			else
			{
				// no socket to cancel, return error code only.
				iBtReturnCode = BTAdapter.BTResultCodes.BT_ERROR_CANCEL_CONNECT_FAILED.getValue();
			}
		}
		catch (IOException e)
		{
			iBtReturnCode = BTAdapter.BTResultCodes.BT_ERROR_CANCEL_CONNECT_FAILED.getValue();
			VV_LOGGER.logError(TAG, "IOEXception cancel failed " + e.getMessage(),
					BTAdapter.BTResultCodes.BT_ERROR_GENERAL_ERROR.getValue()+"");
		}
		return (iBtReturnCode);
	}

	/**
	 * writeData---writes bytes to the socket through the communicator
	 *
	 * @param dataStream
	 *            -- dataStream to be written to socket
	 * @param timeOutInMilliSeconds
	 *            -- write timeout, negative to wait indefinitely
	 * @return write result code, or connection error if not connected
	 */
	public int writeData(byte[] dataStream,int timeOutInMilliSeconds)
	{
		/** send data to Communication Thread if connected */
		VV_LOGGER.logDebug(TAG, "Client Socket sending data to Communication Thread " + dataStream);
		// Starts as the connection-error code, which is returned unchanged while run() has not
		// produced a connected communicator.
		int ret = BTAdapter.BTResultCodes.BT_ERROR_CONNECTION_ERROR.getValue();
		if(m_manageConnectedSocket!=null && m_bluetoothSocket != null && m_bluetoothSocket.isConnected())
		{
			ret = m_manageConnectedSocket.write(dataStream,timeOutInMilliSeconds);
		}
		return ret;
	}

	public int disconnect()
	{

		try
		{
			VV_LOGGER.logDebug(TAG, " disconnect invoked");
			// Close the input and output streams
			if(m_manageConnectedSocket!=null)
			{
				// Streams are closed before the socket; closeStreams handles its own errors, so
				// only a failure closing the socket leads to the generic-error return.
				m_manageConnectedSocket.closeStreams();
			}
			// Close the Socket
			if(m_bluetoothSocket!=null)
			{
				m_bluetoothSocket.close();
			}
		}
		catch (IOException e)
		{
			VV_LOGGER.logWarn(TAG, "Exception while disconnecting socket",
					BTAdapter.BTResultCodes.BT_ERROR_RECOVERABLE.getValue()+"");
			return (BTAdapter.BTResultCodes.BT_ERROR_GENERIC_ERROR.getValue());
		}
		VV_LOGGER.logDebug(TAG, "ConnectThread diconnect complete");
		return (BTAdapter.BTResultCodes.BT_SUCCESS_CODE.getValue());
	}

	public final boolean isConnected()
	{
		boolean iIsConnectedFlag = false;
		// Reflects the socket's own state, so it is false before run() connects and after the
		// socket is closed.
		if(m_bluetoothSocket != null && m_bluetoothSocket.isConnected())
		{
			iIsConnectedFlag= true;
		}
		return iIsConnectedFlag;
	}

}
