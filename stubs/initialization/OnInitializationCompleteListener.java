/*
 * Stand-in for the mobile ad SDK's initialisation callback (the SDK is not served).
 */
package initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
