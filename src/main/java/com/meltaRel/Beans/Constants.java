package com.meltaRel.Beans;

/**
 * Static configuration values. DEVICE_IP comes from the system property device.ip (default the
 * camera's own address) and is read once at class load, while LOCAL_DATA_FOLDER and DEVICE_PORT can
 * be reassigned.
 */
public class Constants
{
  public static String LOCAL_DATA_FOLDER = "/DroneToy/Data/";
  public static int DEVICE_PORT = 80;
  public static final String DEVICE_IP = System.getProperty("device.ip", "192.168.100.1");
  
  /**
   * This changes only DEVICE_PORT. The URL constants below are built at class load and do not use
   * DEVICE_PORT.
   */
  public static void setDevicePort(int port){
      Constants.DEVICE_PORT = port;
  }
  
  /**
   * The two MJPG URLs name no port, so they use their scheme defaults. The H.264 ones name port
   * 554 explicitly.
   */
  public static final String VIDEO_URL_MJPG_HTTP  = "http://"+ DEVICE_IP +"/video.cgi";
  public static final String VIDEO_URL_MJPG_RTSP  = "rtsp://"+ DEVICE_IP + "/cam1/mpeg4";
  public static final String VIDEO_URL_720P_H264  = "rtsp://"+ DEVICE_IP +":" + 554 + "/cam1/h264";
  public static final String VIDEO_URL_VGA                 = "rtsp://"+ DEVICE_IP +":" + 554 + "/cam1/h264-1";
}
