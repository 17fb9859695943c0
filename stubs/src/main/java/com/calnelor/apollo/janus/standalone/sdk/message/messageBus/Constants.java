/*
 * Stand-in for the message-bus SDK's Constants (not served by any registry): xStop uses it only
 * as a class of MBClient's package.
 */
package com.calnelor.apollo.janus.standalone.sdk.message.messageBus;

public class Constants {
}
