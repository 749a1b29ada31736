/*
 * Callbacks through which the TLS client reports connection events, received data and failures.
 */
package com.dalvavio.networkagent.network;

public interface TLSClientEvents {

  void onConnect();
  void onDisconnect();
  void onRead(byte[] data);
  void onFailedToConnect(Protocol.CLIENT_STATUS error);
  void onClientDisconnect();
}//TLSClientEvents
