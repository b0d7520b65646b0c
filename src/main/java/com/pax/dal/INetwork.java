/*
 * Declares network policy and connection helpers for the terminal. These cover whether ICMP echo
 * is answered, per-app filter rules with three ways to delete them, and access logs queried by
 * date range and by allowed or blocked state. They also cover a system whitelist kept either as IP
 * strings or as NetItem entries with an on/off switch, an IP blacklist, and factories for plain
 * sockets, SSL sockets and HTTPS connections. Every method declares the checked NetworkException.
 * The SSL socket factory and createHttpsURLConnection take the same trio of trusted certificates,
 * public key and ISSLCallback.
 */
package com.pax.dal;

import com.pax.dal.entity.AppNetworkFilter;
import com.pax.dal.entity.NetItem;
import com.pax.dal.entity.VisitItem;
import com.pax.dal.exceptions.NetworkException;

import java.net.Socket;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.LinkedHashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Implement network related functions such as network speed, firewall,
 * etc. Inerfaces provides simplified encapsulation in some of the network function,
 * such as java, socket, URL, HttpUrlConnection ssl related interface
 */
public interface INetwork {

    /**
     * Whether to respond to ICMP data packets
     *
     * @param ignored true/false
     * @throws NetworkException the exception
     */
    void setIcmpEchoIgnore(boolean ignored) throws NetworkException;

    /**
     * Get whether to respond to ICMP data packets
     *
     * @return true/false. true:not respond to ICMP
     * @throws NetworkException the exception
     */
    boolean isIcmpEchoIgnore() throws NetworkException;

    /**
     * SSLCallback interface, used to perform the signing manually instead of storing the private key in app
     */
    interface ISSLCallback {
        /**
         * Implementations get the bytes to sign and return the signature bytes. The method
         * declares no checked exception, so a signing failure can leave it only through its return
         * value or an unchecked exception. The certificates that travel with this callback are a
         * LinkedHashMap from String to Certificate, which keeps insertion order. An implementation
         * iterating them therefore sees them in the order the caller inserted them.
         */
        byte[] sslSign(byte[] data);
    }
    /**
     * Set the network filtering policies { show ID, APK Name, Destination IP, Port (protocol), sign }
     * Note: the settings set the filtration.
     * @param filter filter
     * @throws NetworkException the exception
     */
    void addAppNetworkFilter(AppNetworkFilter filter) throws NetworkException;
    /**
     * delete the network filtering policies
     * Remove the filter by id,name and sign
     * @param filter the AppNetworkFilter contain the payerID, pkgName , signature
     * @throws NetworkException the exception
     */
    void deleteAppNetworkFilter(AppNetworkFilter filter) throws NetworkException;
    /**
     * delete the network filtering policies
     *
     * @param pkgName apkName
     * @param id payerID
     */
    void deleteAppNetworkFilter(String pkgName, long id) throws NetworkException;
    /**
     * delete the network filtering policies
     *
     * @param pkgName apkName
     */
    void deleteAppNetworkFilter(String pkgName) throws NetworkException;
    /**
     * Delete all the network filter rules.
     * @throws NetworkException network exception
     */
    void deleteAllFilter() throws NetworkException;

    /**
     * getAppNetworkFilter
     *
     * @param pkgName pkgName
     * @return getAppNetworkFilter list
     * @throws NetworkException the exception
     */
    List<AppNetworkFilter> getAppNetworkFilter(String pkgName) throws NetworkException;

    /**
     * Gets detailed information of all items of access .
     *
     * @param statDate start date(8bit digits YYYYMMDD)
     * @param endDate  end date(8bit digits YYYYMMDD)
     * @param state    {@link VisitItem#STATE_ALLOWED}/{@link VisitItem#STATE_BLOCKED}/{@link VisitItem#STATE_ALL}
     * @return the visit item
     */
    List<VisitItem> getAllVisitItems(String statDate, String endDate, int state) throws NetworkException;

    /**
     * Gets detailed information of all item of access by ID name
     *
     * @param statDate start date(8bit digits YYYYMMDD)
     * @param endDate  end date(8bit digits YYYYMMDD)
     * @param state    {@link VisitItem#STATE_ALLOWED}/{@link VisitItem#STATE_BLOCKED}/{@link VisitItem#STATE_ALL}
     * @param pkgName  pkgName
     * @return the visit item
     */
    List<VisitItem> getVisitItems(String statDate, String endDate, String pkgName, int state) throws NetworkException;

    /**
     * Delete a network whitelist
     *
     * @param ip ip address
     */
    void deleteSysNetworkWhitelist(String ip) throws NetworkException;

    /**
     * Add a network whitelist
     *
     * @param ip ip address
     */
    void addSysNetworkWhitelist(String ip) throws NetworkException;

    /**
     * Delete all network access
     */
    void deleteAllSysNetworkWhitelist() throws NetworkException;

    /**
     * Query all the network whitelist
     */
    List<String> getSysNetworkWhitelist() throws NetworkException;

    /**
     * Adding network access list
     *
     * @param whiteItem the network whitelist item
     */
    void addSysNetworkWhitelist(List<NetItem> whiteItem) throws NetworkException;

    /**
     * Delete network access list
     *
     * @param deviceInfos IP/MAC
     */
    void deleteSysNetworkWhitelist(List<NetItem> deviceInfos) throws NetworkException;

    /**
     * Query all registered whitelist items
     */
    List<NetItem> getAllSysNetworkWhitelist() throws NetworkException;

    /**
     * Delete black list
     *
     * @param ip the ip list address
     */
    void deleteSysNetworkBlacklist(String ip) throws NetworkException;

    /**
     * Add blacklist
     *
     * @param ip the ip add blackList address
     */
    void addSysNetworkBlacklist(String ip) throws NetworkException;

    /**
     * Query all black list entries
     */
    List<String> getSysNetworkBlacklist() throws NetworkException;

    /**
     * Open network access
     *
     * @param flag true to enable the whitelist
     */
    void enableSysNetworkWhitelist(boolean flag) throws NetworkException;

    /**
     * Create socket
     *
     * @param ip the server's IP
     * @param port the server's port
     * @param timeout timeout
     * @return socket
     * @throws NetworkException
     */
    Socket createSocket(String ip, int port, int timeout) throws NetworkException;

    /**
     * Create socketSSL. This method, the signature of the function to call back implementation
     * @param ip                the server's IP
     * @param port              the server's port
     * @param timeout           timeout
     * @param versionMode       SSL version mode
     * @param certificates      Trusted certificate list
     * @param pubKey            authentication public key
     * @param sslCallback       callback
     * @return socket
     */
    Socket createSocket(String ip, int port, int timeout, int versionMode,
                        LinkedHashMap<String, Certificate> certificates, Certificate pubKey, ISSLCallback sslCallback) throws NetworkException;

    /**
     * Create an HttpsURLConnection import SSL pin information
     * @param url URL to connect
     * @param timeout Network breakdown time
     * @param certificates Trusted certificate list
     * @param pubKey authentication public key
     * @param sslCallback callback
     * @return HttpsURLConnection
     */

    HttpsURLConnection createHttpsURLConnection(URL url, int timeout, LinkedHashMap<String, Certificate> certificates, Certificate pubKey, ISSLCallback sslCallback) throws NetworkException;
}
