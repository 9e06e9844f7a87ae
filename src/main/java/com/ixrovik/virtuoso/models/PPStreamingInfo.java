/*
 * Plain holder of session, websocket and video server settings in public fields, with ports kept
 * as strings.
 */
package com.ixrovik.virtuoso.models;

public class PPStreamingInfo {
  public String sSessionId;

  public String sWebsocketServer;
  public String sWebsocketPort;
  public boolean bWebsocketServerSsl;

  public String sVideoServer;
  /**
   * Only port given a default; the other port starts null.
   */
  public String sVideoPort = "1935";
  public boolean bVideoServerSsl;
}
