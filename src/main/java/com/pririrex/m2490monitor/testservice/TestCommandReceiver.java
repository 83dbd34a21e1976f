/*
 * Dispatches a broadcast to one static test handler, chosen by its command extra, and passes the
 * receiving context and the value extra unchanged. Every broadcast is logged at info level first,
 * so even one without a command leaves a trace.
 */
package com.pririrex.m2490monitor.testservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pririrex.vvlogger.VVLogger;

/**
 * Receives "VV_CUSTOM_EVENT" broadcasts carrying the extras "command" (a handler's name) and
 * "value" (its argument) and runs that test command.
 */
public class TestCommandReceiver extends BroadcastReceiver {
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_VALUE = "value";

    private static final VVLogger VV_LOGGER = new VVLogger();
    private static final String TAG = "VirtualVega:TestCommandReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String command = intent.getStringExtra(EXTRA_COMMAND);
        String value = intent.getStringExtra(EXTRA_VALUE);
        VV_LOGGER.logInfo(TAG, "Test command " + command + " with value " + value);
        // A missing command stops here, because a switch on a null String throws
        // NullPointerException.
        if (command == null) {
            return;
        }
        // Matching is exact and case-sensitive. The value may be null and is handed on as is, so
        // each handler must cope with a missing argument.
        switch (command) {
            case "readLog": LoggingCommandsImpl.readLog(context, value); break;
            case "clearLog": LoggingCommandsImpl.clearLog(context, value); break;
            case "logText": LoggingCommandsImpl.logText(context, value); break;
            case "logErrCode": LoggingCommandsImpl.logErrCode(context, value); break;
            case "changeLogLevelMin": LoggingCommandsImpl.changeLogLevelMin(context, value); break;
            case "deleteFileFromDevice": FileUtils.deleteFileFromDevice(context, value); break;
            case "removeAllBondedRfHeads": BluetoothUtils.removeAllBondedRfHeads(context, value); break;
            case "removeBondedRfHead": BluetoothUtils.removeBondedRfHead(context, value); break;
            case "pairAllRfHeads": BluetoothUtils.pairAllRfHeads(context, value); break;
            case "pairRfHead": BluetoothUtils.pairRfHead(context, value); break;
            case "listBondedRfHeads": BluetoothUtils.listBondedRfHeads(context, value); break;
            case "discoverRfHeads": BluetoothUtils.discoverRfHeads(context, value); break;
            // An unrecognised command only logs an error and runs nothing else.
            default: VV_LOGGER.logError(TAG, "Unknown test command " + command); break;
        }
    }
}
