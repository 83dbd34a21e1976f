/*
 * Exposes one Cordova action that reports whether the app's permission check ended in a grant or a
 * denial. execute validates its inputs, maps the action name to ActionStates and calls
 * getDangerousPermissionStatus. That method starts the check through M2490Activity and polls its
 * status on a Cordova pool thread. The JavaScript caller gets the answer later through the
 * CallbackContext, not through execute's return value.
 */
package com.pririrex.m2490monitor.PermissionsPlugin;

import com.pririrex.m2490monitor.M2490Activity;
import com.pririrex.m2490monitor.PermissionStatus;
import com.pririrex.vvlogger.VVLogger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class DangerousPermissionsPlugin extends CordovaPlugin
{
    /**
     * Action names accepted by execute; a constant's name must equal the action string exactly,
     * because execute maps strings to constants with valueOf.
     */
    private enum ActionStates {
        pgap_GetPermissionsResponse
    }

    /**
     * Code appended to error log lines when execute's preconditions are broken.
     */
    private static final String CATASTROPHIC_ERROR = "2316";
    private final static String TAG = "PGAP_PERMISSIONS_PLUGIN";
    private final static VVLogger VV_LOGGER = new VVLogger();

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException
    {
        boolean result = false;

        // These checks sit outside the try block, so a null or empty action, null callback or null
        // argument array escapes to the caller as IllegalArgumentException instead of becoming an
        // error callback; the null test must come before isEmpty.
        if (action == null)
        {
            VV_LOGGER.logError(TAG, String.format("%s %s", "Action cannot be null", CATASTROPHIC_ERROR));
            throw new IllegalArgumentException("Action cannot be null");
        }

        if (action.isEmpty())
        {
            VV_LOGGER.logError(TAG, String.format("Action cannot be empty %s", CATASTROPHIC_ERROR));
            throw new IllegalArgumentException("Action cannot be empty");
        }

        if (callbackContext == null)
        {
            VV_LOGGER.logError(TAG, String.format("CallbackContext cannot be null %s", CATASTROPHIC_ERROR));
            throw new IllegalArgumentException("CallbackContext cannot be null");
        }

        if (args == null)
        {
            VV_LOGGER.logError(TAG, String.format("JSON Array argument cannot be null %s", CATASTROPHIC_ERROR));
            throw new IllegalArgumentException("JSON Array argument cannot be null");
        }

        try
        {
            // valueOf is case sensitive and throws IllegalArgumentException for any unknown name,
            // which the catch below turns into an "Invalid action" error callback and a false
            // return.
            ActionStates state = ActionStates.valueOf(action);

            switch(state)
            {
                case pgap_GetPermissionsResponse:
                    result = getDangerousPermissionStatus(callbackContext);
                    break;

                default:
                    VV_LOGGER.logWarn(TAG, String.format("execute failed due to invalid action received %s", CATASTROPHIC_ERROR));
                    callbackContext.error("Invalid action");
                    break;
            }
        }
        catch(IllegalArgumentException ex)
        {
            VV_LOGGER.logWarn(TAG, String.format("execute failed due to invalid action received %s", ex.getMessage()));
            callbackContext.error("Invalid action");
        }

        return result;
    }

    private boolean getDangerousPermissionStatus(final CallbackContext callbackContext)
    {
        // The Cordova call returns true at once while this task keeps the callback open until
        // polling ends.
        cordova.getThreadPool().execute(new Runnable()
        {
            public void run()
            {
                try
                {
                    M2490Activity.checkApplicationPermissions(cordova.getActivity());

                    boolean waiting = true;
                    while (waiting)
                    {
                        PermissionStatus permissionStatus = M2490Activity.getPermissionStatus();
                        if (permissionStatus == null)
                        {
                            // A null status means no result yet, so the status is rechecked every
                            // 250 ms.
                            Thread.sleep(250);
                        }
                        else
                        {
                            VV_LOGGER.logInfo(TAG, "pgap_GetPermissionsResponse:");

                            switch (permissionStatus) {
                                // Only these two statuses end the loop and send success with the
                                // status's string form; any other status keeps polling.
                                case Permission_Granted:
                                case Permission_Denied:
                                    waiting = false;
                                    callbackContext.success(permissionStatus.toString());
                                    break;
                                default:
                                    Thread.sleep(250);
                                    break;
                            }
                        }
                    }
                }
                catch(Exception e)
                {
                    // Any failure, an interrupted sleep included, ends polling and reports the
                    // exception message as the error.
                    callbackContext.error(e.getMessage());
                }
            }
        });

        return true;
    }
}
