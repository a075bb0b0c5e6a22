/*
 * Holds two string constants, Play and Download, and has no instance members.
 */
package com.meltaRel.Beans;

public class UriType
{
  public static final String PLAY = "Play";
  public static final String DOWNLOAD = "Download";
}
