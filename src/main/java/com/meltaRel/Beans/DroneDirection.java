/*
 * Enum with two directions. The explicit private constructor adds nothing beyond the default one.
 */
package com.meltaRel.Beans;

public enum DroneDirection
{
  LEFT,  RIGHT;
  
  private DroneDirection() {}
}
