package app.notification.util;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.LifecycleOwner;

/**
 * Shows and dismisses dialog fragments by tag.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    /**
     * The tag is also the result key: the dialog's result reaches the listener while the owner is
     * started.
     */
    public static void showDialogWithCallbacks(FragmentManager manager, DialogFragment dialog, String tag,
                                               LifecycleOwner owner, FragmentResultListener listener) {
        manager.setFragmentResultListener(tag, owner, listener);
        showDialog(manager, dialog, tag);
    }

    public static void showDialog(FragmentManager manager, DialogFragment dialog, String tag) {
        dialog.show(manager, tag);
    }

    public static void dismissDialogByTag(FragmentManager manager, String tag) {
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }
}
