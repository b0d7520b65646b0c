/*
 * Gathers the terminal's connectivity controls behind one interface. These cover wired LAN
 * settings and proxy, routes added to or removed from the MAIN or WIFI routing table, channel
 * handles and exclusive channel locking, and modem and serial-port handles returned as IComm. They
 * also cover mobile APN records, multi-path routing, hotspot visibility, mobile parameters and
 * Wi-Fi sleep policy. No method declares a checked exception. Outcomes come back as booleans, int
 * result codes, objects or nothing at all, so each caller has to read the documented return of the
 * method it uses.
 */
package com.pax.dal;

import com.pax.dal.entity.ApnInfo;
import com.pax.dal.entity.EChannelType;
import com.pax.dal.entity.ERoute;
import com.pax.dal.entity.EUartPort;
import com.pax.dal.entity.EWifiSleepPolicy;
import com.pax.dal.entity.LanParam;
import com.pax.dal.entity.LanProxyInfo;
import com.pax.dal.entity.MobileParam;
import com.pax.dal.entity.ModemParam;
import com.pax.dal.entity.UartParam;

import java.util.List;

/**
 * getModemStatus returns a Java byte, which is signed, so the not-ready value 0xFF arrives as -1.
 * Compare with status == (byte) 0xFF, or mask first with status & 0xFF, and test the PPP1 bit 7 as
 * (status & 0x80) != 0. getUartComm and createUartComm take the same UartParam and both return
 * IComm. switchAPN separates its three outcomes by int, so a caller checking only for nonzero
 * treats a missing APN (-1) like a failure (1). enableMultiPath has a no-argument form and one
 * taking a policy code.
 */
public interface IDalCommManager {

    /**
     * routing network interface getLanConfig.
     *
     * @return LanConfig
     */
    LanParam getLanConfig();

    /**
     * set network interface parameters
     *
     * @param lanParam lan param
     */
    void setLanParam(final LanParam lanParam);

    /**
     * set http proxy info
     *
     * @param lanProxyInfo lan proxy info
     */
    void setLanProxyInfo(final LanProxyInfo lanProxyInfo);

    /**
     * add route to system routing table
     *
     * @param ip         <code>String</code> ip address
     * @param routeTable route table {@link ERoute#MAIN}/{@link ERoute#WIFI}
     * @return true or false
     */
    boolean setRoute(final String ip, final ERoute routeTable);

    /**
     * remove route to system routing table
     *
     * @param ip         <code>String</code> ip address
     * @param routeTable route table {@link ERoute#MAIN}/{@link ERoute#WIFI}
     * @return true or false
     */
    boolean removeRoute(final String ip, final ERoute routeTable);

    /**
     * get route list in system routing table
     *
     * @return string list
     */
    List<String> getRouteList();
    /**
     * get the network interface state
     *
     * @return the states of network interface
     */
    boolean getEthernetIfaceState();

    /**
     * eth0 open.
     */
    void ethOpen();
    /**
     * get current open channel handle
     *
     * @param type Specify channel attributes
     * @return A handle to this channel
     */
    IChannel getChannel(EChannelType type);

    /**
     * Shield external access to wireless channels
     * A timeout value needs to be set to unlock the wireless channel automatically.
     * If the recovery is not called in the specified time, ensure that the device can be access by external devices.
     * If the restore is manually called, the automatic restore timer is disabled.
     * @param type channel type
     * @param timeoutMs timeout in milliseconds
     * @return result code
     */
    int enableChannelExclusive(EChannelType type, int timeoutMs);

    /**
     * Modem module handle is obtained according to the configuration parameters.
     * Ap Need to prepare a modem parameters before scheme to use
     *
     * @param modemParam modem parameters
     * @return IComm object
     */
    IComm getModemComm(ModemParam modemParam);

    /**
     * Modem connection status query.
     * eModemStatus with 0x00 indicates that modem is not in PPP
     * State. Eg. modem is in initialization phase, or is
     * Idle. When eModemStatus is 0xFF, it means modem is not ready .
     *  the bits of eModemStatus that are 1 means the connection is established on the corresponding channel
     * I. E. 7 bit 1 means PPP1 connected. KEY points: the UI for bit 0 is ‘5’  while the corresponding modem channel is PPP0
     *
     * @return eModemStatus - byte
     */
    byte getModemStatus();

    /**
     * Uart model handle is obtained based on the configuration parameters
     *  Ap Need to prepare a UART parameters and then calling the scheme to use this method.
     *
     * @param uartParam Uart Parameters
     * @return IComm object
     */
    IComm getUartComm(UartParam uartParam);

    /**
     * Creates a port instance by UartParam.
     *
     * @param uartParam
     *            Uart parameters.
     * @return IComm instance
     */
    IComm createUartComm(UartParam uartParam);

    /**
     * Get UART port list
     *
     * @return UART port type list of device supports
     */
    List<EUartPort> getUartPortList();

    /**
     * <p>
     * Get the list of APN
     *
     * @return list of APN
     */
    List<ApnInfo> getApnList();

    /**
     * <p>
     * Add the APN to the mobile network
     *
     * @param apnData
     *            An APN record consists of several fields such as NAME and APN and so on. For more definition of fields,
     *            pls refer to the table content.csv query results of the current model.
     *            Since the field name varies in different systems, most of the name is configured by customers.
     *            Most field definitions come from /etc/apns-conf.xml
     *            /system/etc/apns-conf.xml
     *            The format of the apnData is
     *            <Apns _id="17" mnc="ANY" numeric="46001" name="BBA" apn="ctnb"
     *            type="default" mcc="ANY" />
     *            List the field meanings corresponding to the above mnc/name/apn/mcc
     *            mnc -> mnc(0),mcc(1)
     *            name->describe name
     *            apn->apn
     * @return successful return is true
     */
    boolean addApns(final byte[] apnData);

    /**
     * <p>
     * Remove APN from mobile network
     *
     * @param strApn
     *            APN
     * @return successful return is true
     */
    boolean removeApn(final String strApn);

    /**
     * <p>
     * Get the current APN
     *
     * @return current APN
     */
    ApnInfo getCurrentApn();

    /**
     * <p>
     * Switch to APN
     *
     * @param mnc
     *            mnc
     * @param mcc
     *            mcc
     * @param apn
     *            APN which will be switched
     * @param userName
     *            APN user name
     * @param password
     *            APN password
     * @return 0:success 1:fail -1:APN not exist
     */
    int switchAPN(final String mnc, final String mcc, final String apn, final String userName, final String password);

    /**
     * <p>
     * Enable multi path routing
     *
     * @return Success: true Failure: false
     */
    boolean enableMultiPath();

    /**
     * Enable routing policy, you can specify the routing policy code {@link DeviceInfo}
     * @param policy Routing policy
     * @return Success: true Failure: false
     */
    boolean enableMultiPath(int policy);

    /**
     * <p>
     * Disabled multi path routing
     *
     * @return Success: true Failure: false
     */
    boolean disableMultiPath();

    /**
     * <p>
     * Check multi path routing state
     *
     * @return if enabled,return true,else return false.
     */
    boolean isMultiPathEnabled();

    /**
     * <p>
     * Disable wifi hotspot and hide the settings menu
     *
     */
    void disableWifiHotspotAndHideSettings();

    /**
     * <p>
     * Show wifi hotspot setting menu
     *
     */
    void showWifiHotspotSettings();

    /**
     * <p>
     * setup mobile param
     *
     * @param param mobile param
     */
    void setMobileParam(MobileParam param);

    /**
     * <p>
     * Check mobile network status is enabled
     *
     * @return if is true, return true, else return false
     */
    boolean isMobileEnabled();

    /**
     * <p>SetWifiSleepPolicy</p>
     * @param policy wifi sleep policy
     */
    void setWifiSleepPolicy(EWifiSleepPolicy policy);

}
