/*
 * Stand-in for the mobile ad SDK's initialisation status (the SDK is not served).
 */
package initialization;

public final class InitializationStatus {
}
