/*
 * Contract for keeping the push registration token and sending it to the server.
 */
package com.garlenex.fourSecure.fcm;

public interface CloudMessageManagerInterface {
    void setRegistrationID(String newToken);

    String getRegistrationID();

    void sendRegistrationToServer();

    void sendRegistrationToServer(String firebaseToken);
}
