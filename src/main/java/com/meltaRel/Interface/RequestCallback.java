/*
 * Listener told only whether a request succeeded or failed, with no result data passed along.
 */
package com.meltaRel.Interface;

public interface RequestCallback {
  public void onRequestSucced();
  public void onRequestFailed();
}
