/*
 * Stand-in for the message-bus SDK's client (not served by any registry): only the member that
 * xStop calls, with no broker behind it.
 */
package com.calnelor.apollo.janus.standalone.sdk.message.messageBus;

import java.util.logging.Logger;

public class MBClient {

  private static final Logger log = Logger.getLogger(MBClient.class.getName());

  public void sub() {
    log.info("MBClient subscribed");
  }
}
