/*
 * Checked IOException subtype raised when a push subscribe or unsubscribe fails.
 */
package com.dorrevo.bikerace.push.legacy;

import java.io.IOException;

public class PushException extends IOException {
    private static final long serialVersionUID = 1L;
}
