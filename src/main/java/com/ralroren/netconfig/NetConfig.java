/*
 * A started Android service that applies network and display settings sent as intent extras. A
 * "cmd" extra selects one of these: a static or DHCP configuration for the Ethernet interface
 * eth0, screen brightness and contrast system settings, or opening and closing a Wi-Fi hotspot.
 * onCreate caches the system managers and a Handler that later methods read, and the framework
 * runs it before any onStartCommand. Static addresses go through getIpHead and
 * maskStr2PrefixLength before a StaticIpConfiguration is built. Hotspot control reaches non-public
 * framework members by reflection, and every failure is printed and swallowed.
 */
package com.ralroren.netconfig;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.EthernetManager;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.NetworkUtils;
import android.net.StaticIpConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;

public class NetConfig extends Service {

    public ConnectivityManager mService = null;
    public EthernetManager mEthManager = null;
    public WifiManager mWifiManager = null;
    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null makes the service unbindable, so it is driven only by start intents.
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();

        final Context context = getApplicationContext();
        mService = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mEthManager = (EthernetManager)context.getSystemService(Context.ETHERNET_SERVICE);
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The Handler is bound to the thread running onCreate, and setWifiAP later uses it to
        // deliver tethering results.
        mainHandler=new Handler();
        ps("TestService created !!");
        
        
    }

    // gateway guess: same network, host part ".1"
    String getIpHead(String ip)
    {
        int lastDot=ip==null?-1:ip.lastIndexOf('.');
        if(lastDot<0)return "";
        else
            return ip.substring(0,lastDot+1)+"1";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ps("start mc netconfig 1.33 !");
        // With no extras nothing is done and the service still reports START_NOT_STICKY.
        Bundle bd=intent.getExtras();
        if(bd!=null)
        {
            // The commands are tested with separate ifs rather than else-if, but the strings
            // differ, so at most one branch runs.
            String cmd=bd.getString("cmd");
            String para1=bd.getString("para1");

            if(para1!=null)ps("s1:"+para1);

            if(cmd.equals("setip"))
            {
                String ip=bd.getString("ip");
                String dns=bd.getString("dns");
                String msk=bd.getString("msk");
                // A missing or empty mask defaults to a /24 network.
                if(msk==null||msk.length()==0)msk="255.255.255.0";
                ps("set ip:"+ip+" dns:"+dns+" msk:"+msk);

                // The gateway is derived from the address. The empty dns2 argument means only one
                // DNS server is configured.
                String gateway=getIpHead(ip);
                setStaticIp(ip, msk,gateway, dns,"");
            }
            if(cmd.equals("setstaticip"))
            {
                String ip=bd.getString("ip");
                String dns1=bd.getString("dns1");
                String dns2=bd.getString("dns2");
                String msk=bd.getString("msk");
                String gateway=bd.getString("gateway");
                if(msk==null||msk.length()==0)msk="255.255.255.0";
                // Only a null gateway is rejected here. Empty strings reach setStaticIp, which
                // checks them itself.
                if(gateway==null){ps("set ip bad dns1 ,gateway");return Service.START_NOT_STICKY;}
                ps("set ip:"+ip+" dns1:"+dns1+" msk:"+msk+" gateway:"+gateway);
                setStaticIp(ip, msk,gateway, dns1,dns2);

                
            }
            if(cmd.equals("dhcp"))
            {
                ps("set dhcp");
                setDhcp();
            }
            if(cmd.equals("bright"))
            {
                // getInt returns 0 for a missing key, so the > 0 checks skip any value that was
                // not sent.
                int bright=bd.getInt("brightness");
                ps("set bright "+bright);
                if(bright>0)setBright(bright);

                int contrast=bd.getInt("contrast");
                if(contrast>0)
                {
                    ps("set contrast "+contrast);
                    setContrast(contrast);
               }

            }
            if(cmd.equals("setap"))
                {
                    String ssid=bd.getString("ssid");
                    String pwd=bd.getString("pwd");
                    // A missing "ishide" reads as false, so the SSID stays visible.
                    boolean ishide=bd.getBoolean("ishide");
                    setWifiAP(ssid, pwd, ishide);
                }
                if(cmd.equals("closeap"))
               {
                   closeAP();

               }
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }
    int maskStr2PrefixLength(String msk)
    {
        InetAddress iNetmask= NetworkUtils.numericToInetAddress(msk);
        if(!(iNetmask instanceof Inet4Address)){
            return 0;
        }

        int prefixLength=0;
        try{
            int netmask = NetworkUtils.inetAddressToInt((Inet4Address)iNetmask);
            prefixLength = NetworkUtils.netmaskIntToPrefixLength(netmask);
        }catch(IllegalArgumentException e) {
            e.printStackTrace();

        }
        return prefixLength;
    }
	//set static IP
    public void setStaticIp(String ip,String msk,String gateway,String dns1,String dns2) {



        System.out.println("set sip "+ip+" msk="+msk+" gw="+gateway+" dns1="+dns1);

        StaticIpConfiguration mStaticIpConfiguration = new StaticIpConfiguration();
        try{
            // The strings are turned into addresses before validation. Any UnknownHostException
            // lands in the catch at the end, so no configuration is written.
            InetAddress inetAddr = InetAddress.getByName(ip);
            InetAddress gatewayAddr = InetAddress.getByName(gateway);
            InetAddress dnsAddr = InetAddress.getByName(dns1);

            int prefixLength=maskStr2PrefixLength(msk);



            // A prefix of 0 stands for any mask that could not be converted. Together with the
            // empty-string checks, it stops the method before the interface is touched.
            if(ip==null||ip.isEmpty() ||prefixLength==0 ||gateway==null||gateway.isEmpty()||dns1==null||dns1.isEmpty()){
                System.out.println("e1");
                System.out.println("1 "+inetAddr.getAddress().toString());
                System.out.println("2 "+prefixLength);
                System.out.println("3 "+gatewayAddr.toString());
                System.out.println("4 "+dnsAddr.toString());
                return ;
            }
            mStaticIpConfiguration.ipAddress = new LinkAddress(inetAddr,prefixLength);


            mStaticIpConfiguration.gateway = gatewayAddr;
            mStaticIpConfiguration.dnsServers.add( dnsAddr);

            // dns2 is optional. dns1 is always added first, so it stays the primary server.
            if(dns2!=null&&!dns2.isEmpty()){
                mStaticIpConfiguration.dnsServers.add( InetAddress.getByName(dns2));

            }

            // Static assignment with no proxy; the final null supplies no HTTP proxy details.
            IpConfiguration mIpConfiguration = new IpConfiguration(IpConfiguration.IpAssignment.STATIC,IpConfiguration.ProxySettings.NONE,mStaticIpConfiguration, null);
            System.out.println("set ip 2");
            // Only the "eth0" interface is reconfigured. Other interfaces keep their settings.
            mEthManager.setConfiguration("eth0", mIpConfiguration);
        }catch(Exception e){
            System.out.println("set ip 3");
            e.printStackTrace();
            return ;
        }
        System.out.println("set ip end "+ip);
    }
    
    //set DHCP
    public void setDhcp()
    {
        try {
        	System.out.println("set dhcp ");	
	        // DHCP needs no static configuration, so both configuration arguments are null.
	        IpConfiguration mIpConfiguration = new IpConfiguration(IpConfiguration.IpAssignment.DHCP,IpConfiguration.ProxySettings.NONE,null,null);
	        mEthManager.setConfiguration("eth0", mIpConfiguration);
		} catch (Exception e) {
	    	System.out.println("set dhcp fail");	

			e.printStackTrace();
		}
    }
    public void setBright(int bright) {
        // The value is written straight into the system brightness setting with no range check.
        // Writing needs the WRITE_SETTINGS permission.
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, bright);
    }
    public void setContrast(int contrast) {
        // Stored under the literal key "contrast", which Settings.System does not define.
        Settings.System.putInt(getContentResolver(), "contrast", contrast);
    }
    void ps(String s)
    {
        System.out.println(s);

    }
        //open WIFI AP
        public boolean setWifiAP(String ssid,String pwd,boolean ishide) {
            boolean isok=false;
            try {
                ps("svr open WIFI AP: "+ssid);
                final WifiConfiguration config = new WifiConfiguration();
                config.SSID = ssid;
                config.preSharedKey=pwd;

                // Only a non-empty password enables WPA-PSK. Otherwise allowedKeyManagement stays
                // empty and the hotspot has no key.
                if(config.preSharedKey!=null&&config.preSharedKey.length()>0)
                { config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                }
                config.hiddenSSID = ishide;

                // The configuration is saved by reflection first, so that the tethering started
                // below uses it.
                Method methodsave = mWifiManager.getClass().
                        getMethod("setWifiApConfiguration", WifiConfiguration.class);
                methodsave.invoke(mWifiManager, config);

                ConnectivityManager connManager = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);

                // The code reads the TETHERING_WIFI constant and the private mService object of
                // ConnectivityManager, then calls startTethering on that object's runtime class
                // with this type, a receiver and true.
                Field field = connManager.getClass().getDeclaredField("TETHERING_WIFI");
                field.setAccessible(true);
                int mTETHERING_WIFI =(Integer) field.get(connManager);
                Field iConnMgrField = connManager.getClass().getDeclaredField("mService");
                iConnMgrField.setAccessible(true);
                Object iConnMgr = iConnMgrField.get(connManager);
                Class<?> iConnMgrClass = Class.forName(iConnMgr.getClass().getName());
                Method startTethering = iConnMgrClass.getMethod("startTethering",
                        int.class, ResultReceiver.class, boolean.class);
                // The receiver only calls super, so the result code is ignored. isok therefore
                // means only that the calls did not throw, not that the hotspot is up.
                startTethering.invoke(iConnMgr, mTETHERING_WIFI, new ResultReceiver(mainHandler) {
                            @Override
                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                super.onReceiveResult(resultCode, resultData);
                            }
                        },
                        true);
                isok=true;

            } catch (Exception e) {
                e.printStackTrace();
                ps("ERROR OPENAP !");

            }
            return isok;
        }
    //get wifi ap state
        public int getWifiApState() {
            try {
                // The state is read by reflection, and -1 is returned if the lookup or the call
                // fails.
                Method method = WifiManager.class.getMethod("getWifiApState");

                return (Integer)method.invoke(mWifiManager);
            }
            catch (Exception e) {
                e.printStackTrace();
                 return -1;
            }
        }

        Handler mainHandler;
        void closeAP()
        {
            ps("svr closeap !");
            // Only a state of exactly 1 skips the stop. Every other value, including the -1
            // failure value, goes on to stopTethering.
            if(getWifiApState()!=1)
            {
                ConnectivityManager connManager = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                try {
                    // This is the same reflective lookup as in setWifiAP, ending in stopTethering
                    // with the Wi-Fi tethering type.
                    Field field = connManager.getClass().getDeclaredField("TETHERING_WIFI");
                    field.setAccessible(true);
                    int mTETHERING_WIFI = (Integer) field.get(connManager);
                    Field iConnMgrField = connManager.getClass().getDeclaredField("mService");
                    iConnMgrField.setAccessible(true);
                    Object iConnMgr = iConnMgrField.get(connManager);
                    Class<?> iConnMgrClass = Class.forName(iConnMgr.getClass().getName());
                    Method stopTethering = iConnMgrClass.getMethod("stopTethering",
                            int.class);
                    stopTethering.invoke(iConnMgr, mTETHERING_WIFI);
                } catch (Exception e) {
                    e.printStackTrace();
                    ps("svr close AP ERROR");
                }

            }
        }
    }
