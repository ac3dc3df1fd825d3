/*
 * Receives a broadcast and, after null checks, hands its intent and a null second argument to a
 * DismissedTask. That task is run through RuntimeHelpers.goAsync together with this receiver.
 */
package net.raltatia.notification_organizer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import runtime.RuntimeHelpers;

import task.DismissedTask;

public final class ReceiverDismissed extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        RuntimeHelpers.checkNotNullParameter(context, "context");
        RuntimeHelpers.checkNotNullParameter(intent, "intent");
        RuntimeHelpers.goAsync(this, new DismissedTask(intent, null));
    }
}
