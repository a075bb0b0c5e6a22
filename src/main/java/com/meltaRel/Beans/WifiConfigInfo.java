/*
 * Stores an ssid and a password set by the constructor. With no getters, only classes in this
 * package can read them.
 */
package com.meltaRel.Beans;

public class WifiConfigInfo
{
  String ssid;
  String password;
  
  public WifiConfigInfo(String ssid, String password)
  {
    this.ssid = ssid;
    this.password = password;
  }
}
