/*
 * Login failure carrying a message and a deactivated flag that is fixed at construction and read
 * through isDeactivated.
 */
package com.galrifen.mobilecapture2sdk;

public class LoginThrowable extends Throwable {
    private boolean deactivated;

    public LoginThrowable (boolean deactivated, String details) {
        super(details);
        this.deactivated = deactivated;
    }

    public boolean isDeactivated() {return deactivated;}
}
