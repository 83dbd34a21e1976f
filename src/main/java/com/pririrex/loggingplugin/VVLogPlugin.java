/*
 * Receives log requests from the Cordova web layer and forwards them to a shared VVLogger. execute
 * accepts only the pgap_VVLogging action and reads the application name, level code and message
 * from argument positions 0, 1 and 2. It passes them to pgap_VVLogging, which logs only the codes
 * 1 to 4.
 */
package com.pririrex.loggingplugin;

import android.content.Context;

import com.pririrex.vvlogger.VVLogger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class VVLogPlugin extends CordovaPlugin{

    private static final String ACTION_VV_LOGGING = "pgap_VVLogging";
    private static final VVLogger VV_LOG = new VVLogger();
    private static final int ARG_0 = 0;
    private static final int ARG_1 = 1;
    private static final int ARG_2 = 2;
    private static final int ERROR_CODE = 1;
    private static final int WARN_CODE = 2;
    private static final int INFO_CODE = 3;
    private static final int DEBUG_CODE = 4;
    private Context m_context = null;
    private static final String TAG = "VV_LOGGER";

    public VVLogPlugin() {
    }

    @Override
    public boolean execute(String as_Action, JSONArray ao_Args, CallbackContext ao_CallbackContext) throws JSONException {
        Boolean le_ActionState = false;
        // The application context is re-read on every call; when it is null nothing is logged, no
        // callback is sent and false is returned.
        m_context = cordova.getActivity().getApplicationContext();

        if(null != m_context) {
            if(ACTION_VV_LOGGING.equals(as_Action)) {
                String ls_AppName = ao_Args.getString(ARG_0);
                // getInt throws JSONException when the second argument is missing or not numeric,
                // and that exception propagates out of execute.
                int li_Code = ao_Args.getInt(ARG_1);
                String ls_Log = ao_Args.getString(ARG_2);

                pgap_VVLogging(ls_AppName,li_Code,ls_Log);

                le_ActionState = true;
            } else {
                ao_CallbackContext.error("Error Execution failed : No action");
            }
        }
        return le_ActionState;
    }

    private void pgap_VVLogging(String as_AppName, int ai_Code, String as_Log) {

        // Codes outside 1 to 4, such as 0 or 5, match no case and are dropped without logging.
        switch(ai_Code){
            case ERROR_CODE:
                VV_LOG.log(as_AppName,ERROR_CODE,as_Log);
                break;

            case WARN_CODE:
                VV_LOG.log(as_AppName,WARN_CODE,as_Log);
                break;

            case INFO_CODE:
                VV_LOG.log(as_AppName,INFO_CODE,as_Log);
                break;

            case DEBUG_CODE:
                VV_LOG.log(as_AppName,DEBUG_CODE,as_Log);
                break;
            default:
                break;
        }
    }
}
