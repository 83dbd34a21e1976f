/*
 * Provides static network helpers: measuring the offset between the device clock and NTP server
 * time, turning an HTTPS response into a status code or body string, classifying current
 * connectivity, hex-encoding bytes and reading attributes from the bundled config asset.
 * getUTCTime reads up to four server host names through getUtcURL and getValueFromConfigXML and
 * asks each over NTP until one answers. That server's offset is stored in the shared static
 * m_timeDiff, which getUTCTimeDiff returns, so the offset only means something after getUTCTime
 * has run. checkNetworkStatus prefers a connected Wi-Fi network graded by getWifiSignalStrength
 * and otherwise falls back to checkCellularServiceState. Most failure paths log a code and return
 * null or an NWConstants error value instead of throwing.
 */
package com.pririrex.networkadapter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.pririrex.vvlogger.VVLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * All members are static; the only mutable shared state is the clock offset below, which the NTP
 * methods write and getUTCTimeDiff reads.
 */
public final class NWUtility {
    private static final String TAG = "NW_ADAPTER";

    /**
     * Milliseconds to add to the device clock to estimate server time, computed as server transmit
     * time minus local arrival time. It starts at 0 and is reset to 0 by each caught failure in
     * getUTCTimeFromServer.
     */
    private static long m_timeDiff = 0;

    private static final VVLogger VV_LOGGER = new VVLogger();

    /**
     * This is an utility function to get the time difference with UTC time in milli sec obtained by invoking getUTCTime api
     *
     */
    public static final long getUTCTimeDiff() {

        VV_LOGGER.logDebug (TAG, "Time difference in milli Sec is : " + m_timeDiff );
        // Returns whatever the last NTP attempt left behind, so 0 can mean either a perfectly
        // matching clock or a failed fetch; only getUTCTime's status tells them apart.
        return m_timeDiff;
    }

    /**
     * This function tries to get the current UTC time from all the NTP servers configured in the vv_config.xml and if it does not connect to any server will return an error.It updates the time difference in m_timeDiff variable
     *
     * @param context
     * @returns status code of API
     */
    public static final int getUTCTime(Context context) {
        // Starts as the error status and changes only when a server answers, so the result is an
        // error if no tag yields a host or every server fails.
        int status = NWConstants.UTC_TIME_FETCH_ERROR;
        // Tags are tried in this fixed order and the first server that answers wins; each lookup
        // re-opens and re-parses the config asset, reading the "url" attribute.
        String[] serverUrlTags = {"UTCServer1", "UTCServer2", "UTCServer3", "UTCServer4"};
        for (String xmlTagName : serverUrlTags) {
            String utcServerUrl = getUtcURL(context, xmlTagName, "url");
            // A missing tag or attribute only skips that server; the remaining tags are still
            // tried.
            if (utcServerUrl == null) {
                VV_LOGGER.logError (TAG, "Failed to get " + xmlTagName + "from XML file");
                continue;
            }
            // A return of 1 counts as success and ends the loop, leaving m_timeDiff holding that
            // server's offset; any other value moves on to the next tag.
            if (1 == getUTCTimeFromServer(utcServerUrl)) {
                status = NWConstants.UTC_TIME_FETCH_SUCCESS;
                VV_LOGGER.logDebug (TAG, "Response Successfull in getUTCTimeFromServer: and time difference with UTC is " + m_timeDiff);
                break;
            } else {
                VV_LOGGER.logDebug (TAG, "Failed to get UTC time from " + utcServerUrl);
            }
        }

        if (NWConstants.UTC_TIME_FETCH_SUCCESS != status) {
            // Only the local device time can be logged here, because no server supplied a time.
            Calendar calendar = Calendar.getInstance();
            VV_LOGGER.logError (TAG, "Failed to get the Current UTC time. Mobile device current time is :" + calendar.getTime().toGMTString());
        }

        return status;
    }


    private static final int getUTCTimeFromServer(String serverUrl) {
        int status = NWConstants.UTC_TIME_FETCH_ERROR;
        NTPUDPClient timeClient;
        InetAddress inetAddress;
        TimeInfo timeInfo;
        Calendar calendar;

        // Captured before the NTP request, so the device time logged on success is from before the
        // round trip; the offset itself uses the reply arrival time from TimeInfo instead.
        calendar = Calendar.getInstance();
        VV_LOGGER.logDebug (TAG, "UTC Time  is invoked ");

        timeClient = new NTPUDPClient();
        // Bounds how long the wait for the NTP reply can block, so an unresponsive server lets the
        // caller's loop move on to the next one.
        timeClient.setDefaultTimeout(NWConstants.UTC_TIMEOUT_VALUE);

        try {
            VV_LOGGER.logInfo (TAG, "Trying to get UTC time from: " + serverUrl);
            // Resolves the configured host name; an unknown host raises UnknownHostException,
            // which is an IOException and is handled by the IOException branch below.
            inetAddress = InetAddress.getByName(serverUrl);
            timeInfo = timeClient.getTime(inetAddress);
            // The local time is taken when the NTP reply arrived.
            Date localdate = new Date(timeInfo.getReturnTime());
            if(null == localdate)
            {
                VV_LOGGER.logError (TAG, "Failed to get Mobile device localtime");
                m_timeDiff = 0;
                return NWConstants.UTC_TIME_FETCH_ERROR;
            }
            // The server's transmit timestamp in Java milliseconds, the moment the server sent its
            // reply.
            Date utcDate = new Date(timeInfo.getMessage().getTransmitTimeStamp().getTime());

            if (null == utcDate) {
                VV_LOGGER.logError (TAG, "Failed to get UTC time : Returned NULL ");
                m_timeDiff = 0;
                return NWConstants.UTC_TIME_FETCH_ERROR;
            } else {
                // Worked example: a server transmit time of 1,000,500 ms and a local arrival time
                // of 1,000,000 ms give 500, meaning the device clock is 500 ms behind. Only these
                // two instants are used, so the reply's travel time is folded into the offset.
                m_timeDiff = utcDate.getTime() - localdate.getTime();

                status = NWConstants.UTC_TIME_FETCH_SUCCESS;

                VV_LOGGER.logInfo (TAG, "Successfully got the UTC time from : " + serverUrl);
                VV_LOGGER.logInfo (TAG, "Current UTC Time is: " + utcDate.toGMTString());
                VV_LOGGER.logInfo (TAG, "Mobile Device Current Time is :" + calendar.getTime().toGMTString());
                VV_LOGGER.logInfo (TAG, "Time difference between the UTC time and Device time is: " + m_timeDiff + " milli Sec");
            }
            // Closes the UDP socket on the normal path; each catch branch below closes it as well.
            timeClient.close();
        } catch (SocketException socketException) {
            timeClient.close();
            VV_LOGGER.logInfo (TAG, "Failed to get UTC time from " + serverUrl + " due to socket exception ");
            m_timeDiff = 0;
        } catch (IOException ioException) {
            VV_LOGGER.logInfo (TAG, "Failed to get UTC time from " + serverUrl + " due to IO exception ");
            timeClient.close();
            m_timeDiff = 0;
        } catch (IllegalArgumentException illegalArgument) {
            VV_LOGGER.logInfo (TAG, "Failed to get UTC time from " + serverUrl + " due to IllegalArgument exception ");
            timeClient.close();
            m_timeDiff = 0;
        } catch (SecurityException securityException) {
            VV_LOGGER.logInfo (TAG, "Failed to get UTC time from " + serverUrl + " due to Security Exception ");
            timeClient.close();
            m_timeDiff = 0;
        }
        return status;
    }

    /**
     * Function to get the url or port value from vv_config.xml file value from xml file
     *
     * @param context    - holds the current context
     * @param servertype - holds the type of server details required
     * @param attrvalue  - holds the attributeType name
     * @return
     */
    private static String getUtcURL(Context context, String servertype, String attrvalue) {
        // Returns null when the tag or attribute is absent or the asset cannot be parsed, and
        // getUTCTime treats null as "skip this server".
        String utcURL = getValueFromConfigXML(context, servertype, attrvalue);
        VV_LOGGER.logDebug (TAG, "Received data for url from config file" + utcURL);
        return utcURL;
    }


    /**
     * This method read the response string from the server.
     *
     * @param connection
     * @return
     */
    public static String readResponseMessage(HttpsURLConnection connection) {
        // Stays null when the body is empty or reading fails, so null covers both "no body" and
        // "error".
        String responseBody = null;

        VV_LOGGER.logDebug (TAG, "Inside readResponseMessage method");
        // For an error status (400 and above) HttpURLConnection throws IOException from
        // getInputStream, so such responses end in the IOException branch and return null. Closing
        // the Scanner at the end of the block also closes the connection's input stream.
        try(Scanner responseScanner = new Scanner(connection.getInputStream())){
            // The end-of-input delimiter makes the entire body a single token, so one next() call
            // returns all of it rather than a word or line.
            responseScanner.useDelimiter("\\Z");
            if (responseScanner.hasNext()) {
                responseBody = responseScanner.next();
            }
            VV_LOGGER.logDebug (TAG, "Server Response :" + responseBody);
        } catch (IOException e) {
            VV_LOGGER.logError (TAG, "readResponseMessage failed due to IOException", "2316");
            responseBody = null;
        } catch (NoSuchElementException e) {
            VV_LOGGER.logError (TAG, "readResponseMessage failed due to NoSuchElementException", "2316");
            responseBody = null;
        }

        return responseBody;
    }

    /**
     * This method returns HTTP(S) response .
     *
     * @param connection - HTTPS connection object
     * @return returns 200 on success, otherwise an error code for the response
     */
    public static int readResponseCode(HttpsURLConnection connection) {
        int responseResult;
        VV_LOGGER.logDebug (TAG, "Inside readResponseCode");

        try {
            // getResponseCode sends the request if it has not been sent yet and returns -1 when
            // the reply is not valid HTTP, which falls to the default branch.
            int responseCode = connection.getResponseCode();

            // The same response code also goes to the serial log, in addition to the debug log
            // below.
            NWSerialLogUtils.logSerialOutput(TAG + ":Response code from server : "+responseCode + '\n');

            VV_LOGGER.logDebug (TAG, "Response is :" + responseCode);

            // Each listed HTTP status maps to one NWConstants result and one logged code. Any
            // other status, including 2xx codes other than 200 such as 201 or 204, becomes
            // GENERAL_CARELINK_ERROR.
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    responseResult = NWConstants.CARELINK_SUCCESS;
                    VV_LOGGER.logDebug (TAG, "Server Response :" + responseResult);
                    break;

                case HttpURLConnection.HTTP_BAD_REQUEST:
                    responseResult = NWConstants.CARELINK_BAD_REQUEST;
                    VV_LOGGER.logError (TAG, "HTTP response is HTTP_BAD_REQUEST ", "7101");
                    break;

                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    responseResult = NWConstants.CARELINK_UNAUTHORIZED;
                    VV_LOGGER.logError (TAG, "HTTP response is HTTP_UNAUTHORIZED ", "7117");
                    VV_LOGGER.logError (TAG, "Network upload failed due to invalid or unauthorized QAPP credentials ", "7117");
                    break;

                case HttpURLConnection.HTTP_FORBIDDEN:
                    responseResult = NWConstants.CARELINK_FORBIDDEN;
                    VV_LOGGER.logError (TAG, "HTTP response is HTTP_FORBIDDEN ", "7172");
                    break;

                case HttpURLConnection.HTTP_NOT_FOUND:
                    responseResult = NWConstants.CARELINK_PAGE_NOT_FOUND;
                    VV_LOGGER.logError (TAG, "HTTP response is WEB_PAGE_NOT_FOUND ", "7186");
                    break;

                case HttpURLConnection.HTTP_BAD_METHOD:
                    responseResult = NWConstants.CARELINK_METHOD_NOT_ALLOWED;
                    VV_LOGGER.logError (TAG, "HTTP response is HTTP_METHOD_NOT_ALLOWED ",  "7193");
                    break;

                case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                    responseResult = NWConstants.CARELINK_NOT_ACCEPTABLE;
                    VV_LOGGER.logError (TAG, "HTTP response is HTTP_NOT_ACCEPTABLE ", "7206");
                    break;

                case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                    responseResult = NWConstants.CARELINK_REQUEST_TIMEOUT;
                    VV_LOGGER.logError (TAG, "HTTP response is HTTP_REQUEST_TIMEOUT ", "7210");
                    break;

                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    responseResult = NWConstants.CARELINK_INTERNAL_SERVER_ERROR;
                    VV_LOGGER.logError (TAG, "HTTP response is HTTP_INTERNAL_SERVER_ERROR ", "7234");
                    break;

                case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
                    responseResult = NWConstants.CARELINK_NOT_IMPLEMENTED;
                    VV_LOGGER.logError (TAG, "HTTP response is HTTP_NOT_IMPLEMENTED ", "7247");
                    break;

                case HttpURLConnection.HTTP_BAD_GATEWAY:
                    responseResult = NWConstants.CARELINK_BAD_GATEWAY;
                    VV_LOGGER.logError (TAG, "HTTP response is HTTP_BAD_GATEWAY ", "7252");
                    break;

                case HttpURLConnection.HTTP_UNAVAILABLE:
                    responseResult = NWConstants.CARELINK_SERVICE_UNAVAILABLE;
                    VV_LOGGER.logError (TAG, "HTTP response is HTTP_SERVICE_UNAVAILABLE ", "7268");
                    break;

                case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                    responseResult = NWConstants.CARELINK_GATEWAY_TIMEOUT;
                    VV_LOGGER.logError (TAG, "HTTP response is HTTP_GATEWAY_TIMEOUT ", "7275");
                    break;

                case HttpURLConnection.HTTP_VERSION:
                    responseResult = NWConstants.CARELINK_VERSION_NOT_SUPPORTED;
                    VV_LOGGER.logError (TAG, "HTTP response is HTTP_VERSION_NOT_SUPPORTED ", "7281");
                    break;

                default:
                    responseResult = NWConstants.GENERAL_CARELINK_ERROR;
                    VV_LOGGER.logError (TAG, "HTTP response is GENERAL_HTTP_ERROR ", "2120");
                    break;
            }
        } catch (IOException e) {
            // Failure to get any response, for example when no connection can be made, is reported
            // as a communication error rather than an HTTP result.
            VV_LOGGER.logWarn (TAG, "readResponseCode failed due to IOException", "2337");
            responseResult = NWConstants.GENERAL_COMMUNICATION_ERROR;
        }

        return responseResult;
    }

    /**
     * This method is used to check if Network is available or not.
     *
     * @param context
     * @param connMgr
     * @return 1 in case of WiFi , 2 in case of Cellular, 5409 for No Wifi Available error, 5612 WiFi with poor signal strength error, 2108 for general communication error, 2316 for catastrophic application error
     */
    public static int checkNetworkStatus(Context context, ConnectivityManager connMgr) {
        // Assigned on every branch below. Precedence is a connected Wi-Fi network first, then
        // cellular, with the cellular result returned unchanged.
        int networkStatus;
        WifiManager wifi;
        NetworkInfo activeNetwork;

        int WIFI_SIGNAL_STRENGTH; //For a moderately strong signal we use reference value -77 dB

        VV_LOGGER.logDebug (TAG, "checkNetworkStatus method invoked");
        // Without a connectivity manager neither Wi-Fi nor cellular state can be read, so this
        // returns a communication error without trying either.
        if (connMgr == null) {
            VV_LOGGER.logError (TAG, "checkNetworkStatus failed due to invalid connManager", "2108");
            networkStatus = NWConstants.GENERAL_COMMUNICATION_ERROR;
        } else {
            // The Wi-Fi service is used here only to check whether Wi-Fi is enabled;
            // getWifiSignalStrength fetches it again on its own.
            wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) {
                VV_LOGGER.logError (TAG, "WiFi No Networks Available", "5409");
                networkStatus = checkCellularServiceState(connMgr);
            } else {
                // Every Wi-Fi failure here, whether the service is absent, Wi-Fi is disabled,
                // there is no Wi-Fi NetworkInfo or it is not connected, logs the same no-Wi-Fi
                // code and falls back to checkCellularServiceState.
                if (wifi.isWifiEnabled()) {
                    activeNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                    if ((activeNetwork == null)) {
                        VV_LOGGER.logError (TAG, "WiFi No Networks Available", "5409");
                        networkStatus = checkCellularServiceState(connMgr);
                    } else {
                        // Both available and connected are required; a Wi-Fi network that is
                        // available but not joined counts as no Wi-Fi.
                        if (activeNetwork.isAvailable() && activeNetwork.isConnected()) {
                            // The returned value is either an RSSI in dBm or one of the two error
                            // constants, so the error values are checked before the threshold
                            // comparison.
                            WIFI_SIGNAL_STRENGTH = getWifiSignalStrength(context);

                            if (WIFI_SIGNAL_STRENGTH == NWConstants.GENERAL_COMMUNICATION_ERROR) {
                                VV_LOGGER.logError (TAG, "General communication error Error ", "2108");
                                networkStatus = NWConstants.GENERAL_COMMUNICATION_ERROR;
                            } else if (WIFI_SIGNAL_STRENGTH == NWConstants.CATASTROPHIC_APPLICATION_ERROR) {
                                VV_LOGGER.logError (TAG, "Catastrophic Application Error ", "2316");
                                networkStatus = NWConstants.CATASTROPHIC_APPLICATION_ERROR;
                            } else if (WIFI_SIGNAL_STRENGTH < NWConstants.WIFI_THRESHOLD_LEVEL) {
                                VV_LOGGER.logError (TAG, "WiFi Signal is Weak Error ", "5612");
                                networkStatus = NWConstants.WIFI_SIGNAL_IS_WEAK;
                            } else {
                                networkStatus = NWConstants.WIFI_SERVICE_AVAILABLE;
                                VV_LOGGER.logDebug (TAG, "Network available is: WiFi");
                            }

                        } else {
                            VV_LOGGER.logError (TAG, "WiFi No Networks Available", "5409");
                            networkStatus = checkCellularServiceState(connMgr);
                        }
                    }
                } else {
                    VV_LOGGER.logError (TAG, "WiFi No Networks Available", "5409");
                    networkStatus = checkCellularServiceState(connMgr);
                }
            }
        }

        return networkStatus;
    }


    /**
     * This method check the st of cellular network.
     *
     * @param connMgr
     * @return 2 when cellular data service is available, otherwise 5409 (the cause is logged as 5704 for no service or 5727 for no data service)
     */
    private static int checkCellularServiceState(ConnectivityManager connMgr) {
        int cellularNetworkStatus;
        NetworkInfo activeNetwork;

        // getNetworkInfo returns null when the device does not support this network type, which is
        // handled as no service.
        activeNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // All three failure cases return WIFI_NO_NETWORKS_AVAILABLE and differ only in the logged
        // code, so callers of checkNetworkStatus see the same status whether Wi-Fi or cellular was
        // missing.
        if (activeNetwork == null) {
            VV_LOGGER.logError (TAG, "Cellular has No Service", "5704");
            cellularNetworkStatus = NWConstants.WIFI_NO_NETWORKS_AVAILABLE;
        } else {
            if (activeNetwork.isAvailable() && activeNetwork.isConnected()) {
                cellularNetworkStatus = NWConstants.CELLULAR_SERVICE_AVAILABLE;
                VV_LOGGER.logDebug (TAG, "Network available is: Cellular");
            } else if (!activeNetwork.isAvailable()) {
                VV_LOGGER.logError (TAG, "Cellular has No Service", "5704");
                cellularNetworkStatus = NWConstants.WIFI_NO_NETWORKS_AVAILABLE;
            } else {
                VV_LOGGER.logError (TAG, "Cellular has No Data Service", "5727");
                cellularNetworkStatus = NWConstants.WIFI_NO_NETWORKS_AVAILABLE;
            }
        }

        return cellularNetworkStatus;
    }


    /**
     * This method gets the Wifi signal strength which is a negative number - the closer to zero the better.
     *
     * @param context
     * @return on success returns the signal strength of the WiFi in units of dBm, else returns 2316 indicates Catastrophic Applications Error when invalid inputs encountered.
     */
    private static int getWifiSignalStrength(Context context) {
        int signalStrength = 0;
        WifiManager wifiManager;
        WifiInfo wifiInfo;

        VV_LOGGER.logDebug (TAG, "Inside getWifiSignalStrength method");

        // Fetches the Wi-Fi service itself rather than receiving it, so a null service or
        // connection info is reported through the error constant instead of an RSSI.
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (wifiManager == null) {
            VV_LOGGER.logError (TAG, "getWifiSignalStrength failed due to invalid wifiManager", "2316");
            signalStrength = NWConstants.CATASTROPHIC_APPLICATION_ERROR;
        } else {
            wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                VV_LOGGER.logError (TAG, "getWifiSignalStrength failed due to invalid wifiInfo", "2316");
                signalStrength = NWConstants.CATASTROPHIC_APPLICATION_ERROR;
            } else {
                // getRssi gives the current connection's strength in dBm; checkNetworkStatus calls
                // this only after confirming Wi-Fi is connected.
                signalStrength = wifiInfo.getRssi();
                VV_LOGGER.logInfo (TAG, "Wifi Signal Strength Level is :" + signalStrength + " dBm");
            }
        }

        return signalStrength;
    }


    /**
     * This methods converts an input stream to string .
     *
     * @return returns the string value for an input stream.
     */
    public static String convertStreamToString(InputStream is) {
        // Returns null for an empty stream or when scanning fails.
        String response = null;
        // Closing the Scanner also closes the InputStream passed in, so the caller's stream cannot
        // be read after this returns.
        try(Scanner scanner = new Scanner(is)) {
            // The beginning-of-input delimiter cannot match after the start, so the whole
            // remaining stream becomes one token for the single next() call.
            scanner.useDelimiter("\\A");
            if (scanner.hasNext())
                response = scanner.next();
        } catch (IllegalStateException be) {
            VV_LOGGER.logError (TAG, " Failed due to IllegalStateException " + be.getMessage(), "2316");
        } catch (NoSuchElementException nsee) {
            VV_LOGGER.logError (TAG, " Failed due to NoSuchElementException " + nsee.getMessage(), "2316");
        }

        return response;
    }

    /**
     * This method converts a byte array to a string in hex format
     *
     * @param bytes
     * @return
     */
    public static String bytesToHex(byte[] bytes) {
        // A null array gives null and an empty array gives an empty string.
        String hexStringVal = null;
        String hexFormatString = "0123456789ABCDEF";

        if (bytes != null) {
            // Each byte yields exactly two hex digits, so 3 bytes become 6 characters.
            int hexCharSize = bytes.length << 1;/** left Shift multiply with 2*/
            if (bytes != null) {
                char[] hexArray = hexFormatString.toCharArray();
                char[] hexChars = new char[hexCharSize];
                for (int j = 0; j < bytes.length; j++) {
                    // Masking with 0xFF turns a negative byte into 0 to 255 before shifting. For
                    // {0x0A, (byte)0xF3}, the second byte is -13, v becomes 243, v >>> 4 is 15
                    // ('F') and v & 0x0F is 3 ('3'), so the result is "0AF3".
                    int v = bytes[j] & 0xFF;
                    hexChars[j << 1] = hexArray[v >>> 4];/** high nibble first, then low nibble*/
                    hexChars[(j << 1) + 1] = hexArray[v & 0x0F];
                }
                hexStringVal = new String(hexChars);
            }
        }
        return hexStringVal;
    }

    /**
     * @param context
     * @param root    the tag name of the element in the XML resource
     * @param item    the name of the attribute to retrieve
     * @return the attribute value from vv_config.xml
     */
    public static String getValueFromConfigXML(Context context, String root, String item) {
        VV_LOGGER.logDebug (TAG, "getValueFromConfigXML invoked");

        // Stays null on every failure path below, so callers cannot tell a missing attribute from
        // an unreadable file except through the logs.
        String attributeValue = null;
        DocumentBuilderFactory docFactory;
        DocumentBuilder docBuilder;

        try {
            // A new parser is built and the asset is re-read and re-parsed on every call; nothing
            // is cached between calls.
            docFactory = DocumentBuilderFactory.newInstance();

            if (null == docFactory) {
                VV_LOGGER.logWarn (TAG, "Failed due to DocumentBuilderFactory instance is null", "2337");
            } else {
                docBuilder = docFactory.newDocumentBuilder();
                if (null == docBuilder) {
                    VV_LOGGER.logWarn (TAG, "Failed due to DocumentBuilder instance is null", "2337");
                } else {
                    Document doc;
                    // The path is relative to the app's assets; try-with-resources closes the
                    // stream once parsing finishes, before the DOM is searched.
                    try (InputStream configStream = context.getAssets().open("mdt/vv_config.xml")) {
                        doc = docBuilder.parse(configStream);
                    }
                    if (null == doc) {
                        VV_LOGGER.logWarn (TAG, "Failed due to Document Parsing is null", "2337");
                    } else {
                        // Only the first element with this tag name in document order is used;
                        // later duplicates are ignored, and item(0) gives null when there is no
                        // match.
                        Node configNode = doc.getElementsByTagName(root).item(0);
                        if (null == configNode) {
                            VV_LOGGER.logWarn (TAG, "Failed due to configNode is null", "2337");
                        } else {
                            NamedNodeMap attribute = configNode.getAttributes();

                            if (null == attribute) {
                                VV_LOGGER.logWarn (TAG, "Failed due to attribute is null", "2337");
                            } else {
                                // The attribute name must match exactly as passed; a missing
                                // attribute leaves the result null.
                                Node nodeAttribute = attribute.getNamedItem(item);

                                if (null == nodeAttribute) {
                                    VV_LOGGER.logWarn (TAG, "Failed due to timeoutAttribute is null", "2337");
                                } else {
                                    attributeValue = nodeAttribute.getNodeValue();
                                }
                            }
                        }
                    }
                }
            }
        } catch (ParserConfigurationException pce) {
            VV_LOGGER.logWarn (TAG, "Failed due to ParserConfigurationException", "2337");
        } catch (SAXException saxe) {
            VV_LOGGER.logWarn (TAG, "Failed due to SAXException", "2337");
        } catch (IOException ioe) {
            VV_LOGGER.logWarn (TAG, "Failed due to IOException", "2337");
        } catch (Exception exception) {
            VV_LOGGER.logWarn (TAG, "Failed due to Exception", "2337");
        }

        return attributeValue;
    }
}
