/*
 * Passes the result of an asynchronous call on to the held callback object. A failure is turned
 * into an "Internal error: " message for its t method, and a success is cast to an ArrayList and
 * handed to its w0 method.
 */
package app.ads;

import android.os.RemoteException;

import com.google.android.gms.internal.ads.de0;
import com.google.android.gms.internal.ads.jk0;
import com.google.android.gms.internal.ads.o43;

import java.util.ArrayList;

import javax.annotation.Nonnull;

final class ResultCallback implements o43 {

    final de0 callback;

    ResultCallback(b0_2 owner, de0 callback) {
        this.callback = callback;
    }

    @Override
    public final void a(Throwable th) {
        try {
            // String.valueOf turns a null message into the text "null", so only an empty message
            // sends the bare prefix.
            String message = String.valueOf(th.getMessage());
            this.callback.t(message.length() != 0 ? "Internal error: ".concat(message) : new String("Internal error: "));
        } catch (RemoteException e) {
            // A RemoteException is logged through jk0.d and not rethrown, so neither path passes
            // it to the caller.
            jk0.d("", e);
        }
    }

    @Override
    public final void b(@Nonnull Object obj) {
        ArrayList arrayList = (ArrayList) obj;
        try {
            this.callback.w0(arrayList);
        } catch (RemoteException e) {
            jk0.d("", e);
        }
    }
}
