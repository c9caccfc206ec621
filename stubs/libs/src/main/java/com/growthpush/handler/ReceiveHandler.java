/*
 * Stand-in for the push SDK's ReceiveHandler interface: the callback that is handed each push
 * message as it arrives.
 */
package com.growthpush.handler;

import android.content.Context;
import android.content.Intent;

/**
 * Handles push messages as they arrive. Register one with
 * {@link com.growthpush.GrowthPush#setReceiveHandler(ReceiveHandler)}.
 */
public interface ReceiveHandler {

    /**
     * Called for each push message that arrives.
     *
     * @param context the context the message arrived in
     * @param intent the message, its payload in the extras
     */
    void onReceive(Context context, Intent intent);
}
