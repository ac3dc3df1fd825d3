/*
 * Maps each input, cast to a String, through b0_2.I5 together with the Uri fixed at construction.
 */
package app.ads;

import android.net.Uri;

import com.google.android.gms.internal.ads.sx2;

final class UriStringMapper implements sx2 {

    private final Uri uri;

    UriStringMapper(b0_2 owner, Uri uri) {
        this.uri = uri;
    }

    @Override
    public final Object a(Object obj) {
        return b0_2.I5(this.uri, (String) obj);
    }
}
