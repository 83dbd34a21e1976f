package com.pririrex.ServicePlugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.pririrex.vvlogger.VVLogger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The plugin is used to check whether consent form should be skipped or not.
 */
public class ConsentFormPluginAsync extends CordovaPlugin
{
    private static final String TAG = "PGAP_SERVICE_PLUGIN";

    //
    // This parameter holds the callback function of UI for check consent form
    //
    private CallbackContext m_skipConsentFormCheckCallbackContext = null;

    //
    // This parameter holds the callback function of UI to store the boolean value for whether to show consent form again or not
    //
    private CallbackContext m_setSkipConsentFormValueCallbackContext = null;

    private static final VVLogger m_vvLogger = new VVLogger();
    private Context m_context = null;

    private static final String SKIP_CONSENT_FORM_PREFERENCE_KEY = "SKIP_CONSENT_FORM";

    private static final String SKIP_CONSENT_FORM_TRUE = "SKIP_CONSENT_FORM_TRUE";
    private static final String SKIP_CONSENT_FORM_FALSE = "SKIP_CONSENT_FORM_FALSE";

    /**
     * The enumeration used for consent form Actions.
     * Before adding any new enumeration value to this please make sure that
     * corresponding action is added in execute method.
     */
    private enum ActionStates {
        pgap_skipConsentFormCheck,
        pgap_setSkipConsentFormValue
    }


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        boolean ret = false;
        // The context is refreshed on every call, so the async check and the setter always read
        // the current application context.
        m_context = this.cordova.getActivity().getApplicationContext();

        ActionStates actionReceived;

        m_vvLogger.logDebug(TAG, "Action received from UI :" + action);
        if (m_context == null)
        {
                m_vvLogger.logDebug(TAG, "execute failed due to" + "m_context value is null");
        }
        else
        {
            try
            {
                // valueOf throws IllegalArgumentException for an unknown action name, which is
                // caught below; execute then returns false and Cordova reports the action as
                // invalid.
                actionReceived = ActionStates.valueOf(action);

                switch (actionReceived) {
                    case pgap_skipConsentFormCheck:
                        // Each check's task keeps the callback set here, so each caller gets its result.
                        m_skipConsentFormCheckCallbackContext = callbackContext;
                        pgap_skipConsentFormCheck();
                        ret = true;
                        break;
                    case pgap_setSkipConsentFormValue:
                        m_setSkipConsentFormValueCallbackContext = callbackContext;
                        // The first argument must be a boolean, otherwise JSONException propagates
                        // out of execute.
                        pgap_setSkipConsentFormValue(args.getBoolean(0));
                        ret = true;
                        break;
                    default:
                        m_vvLogger.logDebug(TAG, "execute failed due to" + "invalid action received");
                        break;

                }
            }
            catch (IllegalArgumentException e)
            {
                m_vvLogger.logDebug(TAG, "execute failed due to" + "invalid action received");
            }
        }

        return ret;
    }

    public void pgap_skipConsentFormCheck() {
        m_vvLogger.logDebug(TAG, "Application Consent Form Launch");
        CheckSkipConsentFormAsyc checkSkipConsentForm = new CheckSkipConsentFormAsyc();
        checkSkipConsentForm.execute();
    }

    public void pgap_setSkipConsentFormValue(boolean skipConsentFormStatus)
    {
        m_vvLogger.logDebug(TAG, "Application Consent Form Launch");

        // The same preference file and key are read by skipConsentForm, so both names must stay in
        // step.
        SharedPreferences sp = m_context.getSharedPreferences("VIRTUAL_VEGA_PREFERENCES", Context.MODE_PRIVATE);
        if (sp == null)
        {
            m_vvLogger.logDebug(TAG, "preference failed ");
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, SKIP_CONSENT_FORM_FALSE);
            m_setSkipConsentFormValueCallbackContext.sendPluginResult(pluginResult);
        }
        else
        {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(SKIP_CONSENT_FORM_PREFERENCE_KEY, skipConsentFormStatus);
            // The commit result is not checked, so OK is sent even if the write fails.
            editor.commit();

            //Send Skip consent form Success status
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, SKIP_CONSENT_FORM_TRUE);
            m_setSkipConsentFormValueCallbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * This function is used by other activities to find out whether consent
     * form should be shown or not.
     * @return
     */
    public static boolean skipConsentForm(Context context)
    {
        boolean skipCheck = false;

        SharedPreferences sp = context.getSharedPreferences("VIRTUAL_VEGA_PREFERENCES", Context.MODE_PRIVATE);
        if (sp == null)
        {
            m_vvLogger.logDebug(TAG, "preference failed ");
        }
        else
        {
            // With no stored value the default is false, so the consent form is shown until a user
            // explicitly chooses to skip it.
            skipCheck = sp.getBoolean(SKIP_CONSENT_FORM_PREFERENCE_KEY, false);
        }

        return skipCheck;
    }

    private class CheckSkipConsentFormAsyc extends AsyncTask <Void, Void, Boolean>
    {
        // The caller of this check, kept when a later check replaces the plugin's callback
        private final CallbackContext m_callbackContext = m_skipConsentFormCheckCallbackContext;

        protected Boolean doInBackground(Void... voids)
        {
            m_vvLogger.logDebug(TAG, "skipConsentForm invoked :");
            return skipConsentForm(m_context);
        }

        protected void onPostExecute(Boolean skipCheck)
        {
            super.onPostExecute(skipCheck);
            // A false result is reported through the error channel rather than as an OK with
            // false, so the UI tells the two cases apart by status.
            if (skipCheck)
            {
                m_vvLogger.logDebug(TAG, "SkipConsentForm is true");
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, SKIP_CONSENT_FORM_TRUE);
                m_callbackContext.sendPluginResult(pluginResult);
            }
            else
            {
                m_vvLogger.logDebug(TAG, "SkipConsentForm is false");
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, SKIP_CONSENT_FORM_FALSE);
                m_callbackContext.sendPluginResult(pluginResult);
            }
        }
    }
}
