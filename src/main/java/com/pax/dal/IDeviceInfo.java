/*
 * Reads hardware facts and usage figures of the terminal and drives battery management. Hardware
 * modules are named by the int constants 1 to 22, which feed isModuleEnable, getUsageCount,
 * getFailCount and getModuleSupported; support answers come back as the nested ESupported. Battery
 * management pairs getBMSMode with setBMSMode on a byte bitmap, alongside a temporary mode, cycle
 * count, health state and a reset. Cache cleaning and process usage report through the two nested
 * single-method callbacks instead of a return value. Many methods declare the broad checked
 * Exception while others declare nothing, so handling differs from call to call.
 */
package com.pax.dal;

import com.pax.dal.entity.AppNetworkStats;
import com.pax.dal.entity.BatterySipper;
import com.pax.dal.entity.DeviceInfo;
import com.pax.dal.entity.EmmcInfo;

import java.util.List;
import java.util.Map;

/**
 * Interface that collects all information of the base hardware of POS that is
 * relatively constant and unchangeable.
 * <p/>
 * <pre>
 * 1.It's unnecessary for developers to do DISPOSE operation after using this interface.
 * 2.By default,Batch recycling is not supported; if you need to enable this function, you can contact the customer service
 * 3.Enable BMS function,some devices may not support
 * </pre>
 */
public interface IDeviceInfo {
    /**
     * Module mag.
     */
    int MODULE_MAG = 1;
    /**
     * Module icc.
     */
    int MODULE_ICC = 2;
    /**
     * Module picc.
     */
    int MODULE_PICC = 3;
    /**
     * Module ped.
     */
    int MODULE_PED = 4;
    /**
     * Module keyboard.
     */
    int MODULE_KEYBOARD = 5;
    /**
     * Module printer.
     */
    int MODULE_PRINTER = 6;
    /**
     * Module bt.
     */
    int MODULE_BT = 7;
    /**
     * Module cash box.
     */
    int MODULE_CASH_BOX = 8;
    /**
     * Module customer display.
     */
    int MODULE_CUSTOMER_DISPLAY = 9;
    /**
     * Module ethernet.
     */
    int MODULE_ETHERNET = 10;
    /**
     * Module fingerprint reader.
     */
    int MODULE_FINGERPRINT_READER = 11;
    /**
     * Module g sensor.
     */
    int MODULE_G_SENSOR = 12;
    /**
     * Module hdmi.
     */
    int MODULE_HDMI = 13;
    /**
     * Module id card reader.
     */
    int MODULE_ID_CARD_READER = 14;
    /**
     * Module sm.
     */
    int MODULE_SM = 15;
    /**
     * Module modem.
     */
    int MODULE_MODEM = 16;
    /**
     * Module scannerhw.
     */
    int MODULE_SCANNER_HW = 17;
    /**
     * Module wifi.
     */
    int MODULE_WIFI = 18;
    /**
     * Module wifi 5G.
     */
    int MODULE_WIFI5G = 19;
    /**
     * Module front picc.
     */
    int MODULE_FRONT_PICC = 20;
    /**
     * Module sd card slot.
     */
    int MODULE_SD_CARD_SLOT = 21;
    /**
     * Module sim card slot.
     */
    int MODULE_SIM_CARD_SLOT = 22;

    /**
     * Four-way answer to the support question. getModuleSupported(int) returns one value for a
     * single module, and the no-argument overload returns a Map from Integer to these values. NO,
     * INVALID and UNKNOWN are all distinct, so a check written as value != NO counts an unknown or
     * not-applicable module as supported. Test value == YES when only confirmed support should
     * pass.
     */
    enum ESupported {
        YES,    // supported
        NO,     // not supported
        /**
         * Kept apart from NO, so a module that does not apply to the device is reported
         * differently from one that is not supported.
         */
        INVALID,// NA
        /**
         * A switch over ESupported needs a case or default for this value as well. The
         * Map-returning getModuleSupported documents only YES, NO and INVALID, but its value type
         * can still hold UNKNOWN, so code reading that map should handle it.
         */
        UNKNOWN // unknown
    }

    /**
     * @param module {@link #MODULE_BT}
     * {@link #MODULE_CASH_BOX}
     * {@link #MODULE_CUSTOMER_DISPLAY}
     * {@link #MODULE_ETHERNET}
     * {@link #MODULE_FINGERPRINT_READER}
     * {@link #MODULE_G_SENSOR}
     * {@link #MODULE_HDMI}
     * {@link #MODULE_ICC}
     * {@link #MODULE_ID_CARD_READER}
     * {@link #MODULE_KEYBOARD}
     * {@link #MODULE_MAG}
     * {@link #MODULE_MODEM}
     * {@link #MODULE_PED}
     * {@link #MODULE_PICC}
     * {@link #MODULE_PRINTER}
     * {@link #MODULE_SCANNER_HW}
     * {@link #MODULE_WIFI}
     * {@link #MODULE_WIFI5G}
     * {@link #MODULE_FRONT_PICC} etc
     *
     * @return whether the module is enabled.
     * @throws Exception exception.
     */
    boolean isModuleEnable(int module) throws Exception;

    /**
     * Get number of uses of modules.
     *
     * @param module the module
     * @return the long
     */
    long getUsageCount(int module);

    /**
     * Get module the number of failure
     *
     * @param module the module
     * @return the long
     */
    long getFailCount(int module);

    /**
     * Get the information of device.
     *
     * @return the device info
     * @throws Exception the exception
     */
    DeviceInfo getDeviceInfo() throws Exception;

    /**
     * Get information of paper usage.
     *
     * @return the float
     * @throws Exception the exception
     */
    float getPaperUsage() throws Exception;

    /**
     * get bms mode
     *
     * @return The current BMS Setting
     * @throws Exception exception
     */
    byte getBMSMode() throws Exception;

    /**
     * Set BMS Mode on decvies.
     *
     * @param mode A bitmap to configure BMS mode
     * @throws Exception exception
     */
    void setBMSMode(byte mode) throws Exception;

    /**
     * Get BMS Life period of time.
     *
     * @return Battery Life cycle
     * @throws Exception exception
     */
    int getBatteryCycleCount() throws Exception;

    /**
     * Set BMS Mode for temporary usage.
     *
     * @param temporaryMode 0--temporary AC power input mode(Full Charge)
     *                      1--temporary Battery mode(Discharge to indicated percentage)
     * @throws Exception exception
     */
    void setTemporaryBMSMode(int temporaryMode) throws Exception;

    /**
     * Get the health state of battery
     *
     * @return Current battery state{0:Good;1:Reasonable;2:Quit bad;3:Bad Battery}
     * @throws Exception exception
     */
    int getBatteryHealthState() throws Exception;

    /**
     * Reset all BMS data.
     *
     * @throws Exception exception
     */
    void resetBMSData() throws Exception;

    /**
     * Get the rear camera open counts
     *
     * @return Rear camera open counts
     * @throws Exception exception
     */
    long getRearCameraOpenCount() throws Exception;

    /**
     * Get the front camera open counts
     *
     * @return Front camera open counts
     * @throws Exception exception
     */
    long getFrontCameraOpenCount() throws Exception;

    /**
     * Get the printer status
     * @return printer status or {@link com.pax.dal.exceptions.PrinterDevException#ERROR_NO_PAPER}, {@link com.pax.dal.exceptions.PrinterDevException#ERROR_OVER_HEAT}, {@link com.pax.dal.exceptions.PrinterDevException#ERROR_LOW_VOL}
     */
    int getPrinterStatus();

    /**
     * Support to query the support status of each hardware module,
     *
     * @param module the module
     * @return the module supported
     */
    ESupported getModuleSupported(int module);

    /**
     * get the map of hardware supported status(local storage),
     * ESupported.YES represents supported,
     * ESupported.NO represents not supported, ESupported.INVALID represents n/a.
     *
     * @return the module supported
     */
    Map<Integer, ESupported> getModuleSupported();

    /**
     * Cleans app's cache in the background,
     * clear each app(that released a cache) cache in ms
     *
     * @param pkg cleans the cache of the specified app, the cache of all apps is cleaned if it is null
     * @param cb  return cleaning status
     * @throws Exception the exception
     */
    void cleanAppCache(String pkg, ResultCallback cb) throws Exception;

    /* embedded mmc unique cid info for reporting, eMMC or internal purposes */
    String getEmmcCidInfo() throws Exception;

    /* embedded mmc life information */
    EmmcInfo[] getEmmcLifeInfo() throws Exception;

    /**
     * Get battery information
     * @return energy consumption information
     */
    List<BatterySipper> getBatteryUsages();

    /**
     * Get application traffic statistics
     * @param pack package name
     * @return AppNetworkStats application traffic statistics
     */
    AppNetworkStats getAppNetworkStats(String pack);

    /**
     * filter by networkType
     * {@link ConnectivityManager#TYPE_MOBILE} for mobile
     * {@link ConnectivityManager#TYPE_WIFI} for wifi
     * {@link ConnectivityManager#TYPE_ETHERNET} for ethernet
     * {@link ConnectivityManager#TYPE_VPN} for vpn
     *
     * @param type        traffic type
     * @param startTime   start time
     * @param endTime     end time
     * @return traffic total
     */
    long getTrafficTotal(int type, long startTime, long endTime);

    /**
     * filter by networkType
     * {@link ConnectivityManager#TYPE_MOBILE} for mobile
     * {@link ConnectivityManager#TYPE_WIFI} for wifi
     * {@link ConnectivityManager#TYPE_ETHERNET} for ethernet
     * {@link ConnectivityManager#TYPE_VPN} for vpn
     *
     * @param type        traffic type
     * @param startTime   start time
     * @param endTime     end time
     * @return corresponding information<package name,traffic>
     */
    Map<String, Long> getTrafficOfEachApp(int type, long startTime, long endTime);

    /**
     * Obtain CPU usage and memory consumption
     * @param listener Obtain the results of the call
     */
    void getProcessUsage(ProcessUsageListener listener) throws Exception;

    /**
     * Receives the result of getProcessUsage, which returns void and hands its figures to this
     * listener instead. The interface declares no relation between the lengths of pkgs, memUsage
     * and procs, so bound each loop by the array being read.
     */
    interface ProcessUsageListener {
        /**
         * CPU usage is one float, while memory usage is a float array, passed alongside arrays of
         * package names and process names.
         */
        void onResult(float cpuUsage, String[] pkgs, float[] memUsage, String[] procs);
    }

    /**
     * Completion callback for cleanAppCache. With a single abstract method, it can be supplied as
     * a lambda where the Java language level allows it.
     */
    interface ResultCallback {
        /**
         * Carries only a boolean, so a failure reaches the caller without any reason or error
         * code.
         */
        void onResult(boolean result);
    }
}
