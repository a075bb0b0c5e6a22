/*
 * Listener for storage state that receives free and total sizes when a card is available, or a
 * no-card notice otherwise.
 */
package com.meltaRel.Interface;

public interface SDCardStatusCallback {
  public void onSdcardvailable(long freeSize, long totalSize);

  public void onNoSdcard();
}
