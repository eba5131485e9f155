// Plain stand-in for a host that can't be had: Google's push service. Only what the app uses.
package com.google.firebase.iid;

import java.security.SecureRandom;

/**
 * The token this stand-in push service gives the device: made once at random and kept.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b & 0xff));
            }
            token = hex.toString();
        }
        return token;
    }
}
