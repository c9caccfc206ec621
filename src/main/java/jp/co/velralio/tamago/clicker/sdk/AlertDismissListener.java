package jp.co.velralio.tamago.clicker.sdk;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Class that implements the onDismissListener interface
 */
public class AlertDismissListener implements DialogInterface.OnDismissListener{
    private Activity activity;

    /**
     * Constructor for the class
     * @param activity The activity finished when the dialog is dismissed
     */
    public AlertDismissListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Null is accepted by the constructor, so dismissal then finishes nothing instead of
        // throwing; otherwise every dismissal finishes the activity.
        if(activity != null) {
            activity.finish();
        }
    }
}
