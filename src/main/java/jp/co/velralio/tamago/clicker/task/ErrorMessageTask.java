package jp.co.velralio.tamago.clicker.task;

import android.app.Activity;
import android.os.AsyncTask;

import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;

/**
 * AsyncTask that keeps a localized error message for its listener.
 *
 * @param <Params>   the type of the parameters sent to the task
 * @param <Progress> the type of the progress units published during the background computation
 * @param <Result>   the type of the result of the background computation
 */
public abstract class ErrorMessageTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Message of the last error, shown to the user by the listener.
     */
    protected String errorMessage;

    /**
     * Stores the string resource with the given name as the error message. May be called from the
     * background thread.
     *
     * @param activity           activity used to resolve the resource; with null the message is
     *                           an empty string
     * @param stringResourceName name of the string resource
     */
    protected void setErrorMessage(Activity activity, String stringResourceName) {
        if (activity == null) {
            errorMessage = "";
            return;
        }
        errorMessage = activity.getString(
                ResourceUtils.getResourceId(activity, stringResourceName, ResourceType.STRING));
    }
}
