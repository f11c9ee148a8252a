/*
 * Chooses the player's screen lock; DEFAULT leaves orientation to the system.
 */
package agency.deema.sdk;

public enum VideoOrientation {
    DEFAULT, PORTRAIT, LANDSCAPE
}
