/*
 * Mutable holder for a device's version string, its video codec and three capability flags. The
 * constructor fills them, and setters can change them later.
 */
package com.meltaRel.Beans;

public class DeviceModeInfo
{
  /**
   * The fields are package-private, so other classes in com.meltaRel.Beans can change them
   * directly without going through the setters.
   */
  String version;
  VideoCodecType videoCodecType;
  boolean supportReverse;
  boolean droneModeSupported;
  boolean supportRemoteCapture;
  
  /**
   * Parameter order differs from field order: droneModeSupported and supportRemoteCapture come
   * before the codec, and supportReverse comes last. Swapping two of the booleans still compiles,
   * so check argument order at call sites.
   */
  public DeviceModeInfo(String version, boolean droneModeSupported, boolean supportRemoteCapture, VideoCodecType videoCodecType, boolean supportReverse)
  {
    this.version = version;
    this.droneModeSupported = droneModeSupported;
    this.supportRemoteCapture = supportRemoteCapture;
    this.videoCodecType = videoCodecType;
    this.supportReverse = supportReverse;
  }
  
  public String getVersion()
  {
    return this.version;
  }
  
  public VideoCodecType getVideoCodecType()
  {
    // This can return null, because the constructor and setter store whatever is passed without a
    // check.
    return this.videoCodecType;
  }
  
  public boolean isSupportReverse()
  {
    return this.supportReverse;
  }
  
  /**
   * The getter and setter names carry a b prefix that the field lacks. Bean-style introspection
   * therefore sees the properties bDroneModeSupported and bSupportRemoteCapture.
   */
  public boolean isbDroneModeSupported()
  {
    return this.droneModeSupported;
  }
  
  public boolean isbSupportRemoteCapture()
  {
    return this.supportRemoteCapture;
  }
  
  public void setSupportReverse(boolean supportReverse)
  {
    this.supportReverse = supportReverse;
  }
  
  public void setVersion(String version)
  {
    this.version = version;
  }
  
  public void setVideoCodecType(VideoCodecType videoCodecType)
  {
    this.videoCodecType = videoCodecType;
  }
  
  public void setbDroneModeSupported(boolean droneModeSupported)
  {
    this.droneModeSupported = droneModeSupported;
  }
  
  public void setbSupportRemoteCapture(boolean supportRemoteCapture)
  {
    this.supportRemoteCapture = supportRemoteCapture;
  }
}
