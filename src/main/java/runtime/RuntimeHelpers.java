package runtime;

import android.content.BroadcastReceiver;

import app.data.AppExecutors;

/**
 * Null checks and equality used by the model classes, and the hand-off of a receiver's work to a
 * background thread.
 */
public final class RuntimeHelpers {

    private RuntimeHelpers() {
    }

    public static void checkNotNullParameter(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Keeps the broadcast alive while the task runs on the disk thread, then finishes it.
     */
    public static void goAsync(BroadcastReceiver receiver, Runnable task) {
        BroadcastReceiver.PendingResult result = receiver.goAsync();
        AppExecutors.getInstance().getDiskIO().execute(() -> {
            try {
                task.run();
            } finally {
                result.finish();
            }
        });
    }
}
