/*
 * The two codec choices that DeviceModeInfo stores in its videoCodecType field.
 */
package com.meltaRel.Beans;

public enum VideoCodecType
{
  MJPG,  H264;
  
  private VideoCodecType() {}
}
