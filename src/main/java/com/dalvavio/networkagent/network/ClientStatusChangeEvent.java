package com.dalvavio.networkagent.network;

/**
 * Implemented by whoever shows connection state; CommService also calls it as soon as it is
 * registered.
 */
public interface ClientStatusChangeEvent {

    /**
     * Called whenever the client status of the service changes.
     *
     * @param status The client status specified in Protocol.CLIENT_STATUS
     * @param message A string describing the issue further (sent by the server, will often be empty)
     */
    void reportClientStatus(Protocol.CLIENT_STATUS status, String message);
}
