/*
 * A Serializable holder for a device's name, address and an extra string; the scan code sets extra
 * to an empty string, and a classic connect sets it to null.
 */
package garteto;

import java.io.Serializable;

/**
 * 封装扫描出来的设备信息
 */
public final class DeviceInfo implements Serializable
{
	public String name;
    public String address;
    public String extra;
    
    public DeviceInfo()
    {
    	
    }

    public DeviceInfo(String name, String address, String extra)
    {
        this.name = name;
        this.address = address;
        this.extra = extra;
    }

}
