/*
 * Callback for receiving broadcast messages as plain strings.
 */
package com.soldenor.lcpa.ap.backend.service.sa;

public interface BroadcastListener {
  void messageReceived(String message);
}
