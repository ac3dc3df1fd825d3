/*
 * Stand-in for the mobile ad SDK's ad request (the SDK is not served). It carries nothing.
 */
package ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
