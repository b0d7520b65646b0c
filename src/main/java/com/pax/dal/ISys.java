/*
 * Declares the system-management contract for the terminal. It covers random bytes, language,
 * brightness, LEDs and beeps, date and time zone, launcher choice, status and navigation bars, key
 * and USB control, network and tethering settings, screen saver and power, app install and
 * removal, and firmware update. The interface holds no state and fixes no call order. Results come
 * back in three styles: int codes (the existing docs say 0 means success), boolean flags, or void
 * methods whose failures can only surface as a thrown checked Exception, so callers must handle
 * each style differently.
 */
package com.pax.dal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;

import com.pax.dal.entity.ASCaller;
import com.pax.dal.entity.BaseInfo;
import com.pax.dal.entity.EBeepMode;
import com.pax.dal.entity.ENavigationKey;
import com.pax.dal.entity.ETermInfoKey;
import com.pax.dal.entity.ETouchMode;
import com.pax.dal.entity.IAppSwitchListener;
import com.pax.dal.entity.LanParam;
import com.pax.dal.entity.NtpServerParam;
import com.pax.dal.entity.PosMenu;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 * system manager
 */
public interface ISys {

	/**
	 * Get random bytes.
	 * 
	 * @param len The number of random bytes requested.
	 * @return the random bytes.
	 */
	public byte[] getRandom(int len);

	/**
	 * Determines whether the current mode is developer mode.
	 *
	 * @return The current developer mode status,true present developer mode is
	 *         open.false present developer mode is close
	 */
	public boolean isDebug();

	/**
	 * Get Pinpad boot type eg:L2/L3
	 * 
	 * @return int the pinpad type
	 */
	public int getPedMode();

	/**
	 * Get system language.
	 * 
	 * @return The system language, such as: en_US
	 */
	public String getSystemLanguage();

	/**
	 * Sets the default system language.
	 *
	 * @param locale Locale, an instance of the Locale class
	 * @return 0 - success; otherwise fail
	 */
	public int setSystemLanguage(Locale locale);

	/**
	 * Uninstall Application.
	 * 
	 * @param apkName The .apk file name
	 * @return 0 - success; otherwise - fail
	 */
	public int uninstallApp(String apkName);

	/**
	 * Get the screen brightness.
	 * 
	 * @return the current screen brightness
	 */
	public int getScreenBrightness() throws Exception;

	/**
	 * Write-side counterpart of getScreenBrightness; it returns nothing and declares no exception,
	 * so the applied level can be confirmed only by reading it back with getScreenBrightness.
	 */
	public void setScreenBrightness(int level);

	/**
	 * Takes the LED index and the on/off value as single bytes; ledControl below takes a mask and
	 * a duration instead, so the two are separate entry points rather than overloads.
	 */
	public void lightControl(byte ledIndex, byte enable);

	/**
	 * led control interface
	 * 
	 */
	public void ledControl(byte mask, byte duration);

	/**
	 * beep with the default settings
	 */
	public void beep();

	/**
	 * beep with the given beep code
	 */
	public int beep(String beepCode);

	/**
	 * beep with the given mode and delay
	 * 
	 * @return true - success; otherwise - failure
	 */

	public boolean beep(final EBeepMode mode, final int delay);

	/**
	 * 
	 * 
	 * @param mode UI's PAX UI touch mode
	 */
	public void switchTouchMode(ETouchMode mode);

	/**
	 * Get system date string.
	 *
	 * @return The current time of the system
	 */
	public String getDate();

	/**
	 * Takes the new date and time as one String and is the write-side counterpart of getDate;
	 * being void, it gives the caller no result to check.
	 */
	public void setDate(String datetime);

	/**
	 * set the system time zone
	 * 
	 * @param timeZone Time Zones
	 */
	public void setTimeZone(String timeZone);

	/**
	 * Sets whether the custom launcher starts by default.
	 * 
	 * @param isDefault If true, the custom launcher will start by default. If false,
	 *                  Settings will start by default.
	 */
	public void setDefaultLauncher(boolean isDefault) throws Exception;

	/**
	 * switch Automatic time
	 * 
	 * @param isAutoTime
	 */
	public void enableAutoTime(boolean isAutoTime);

	/**
	 * switch Automatic timezone
	 * 
	 * @param isAutoTimeZone
	 */
	public void enableAutoTimeZone(boolean isAutoTimeZone);

	/**
	 * use 24 hour mode or not
	 * 
	 * @param is24Hour
	 * @return
	 */
	public boolean set24Hour(boolean is24Hour);

	/**
	 * Get status of AutoTime
	 * 
	 * @return auto time is enabled or disabled
	 */
	public boolean isAutoTime();

	/**
	 * Get status of AutoTimeZone
	 * 
	 * @return auto timezone is enabled or disabled
	 */
	public boolean isAutoTimeZone();

	/**
	 * This is a common fuction, to read code name in flash.
	 * 
	 * @return code name
	 */
	public String readTUSN();

	/**
	 * get system status
	 */
	public Map<ETermInfoKey, String> getTermInfo();

	/**
	 * Returns terminal information as raw bytes, next to the keyed String map from getTermInfo, so
	 * the caller must interpret the byte layout itself.
	 */
	public byte[] getTermInfoExt();

	public String getDevInterfaceVer();

	/**
	 * Takes the CSN as a final String; being void, it gives no return value to confirm the write.
	 */
	public void writeCSN(final String csn);

	/**
	 * Forms a pair with enableKeyEvent; each returns a boolean result instead of an int code.
	 */
	public boolean disableKeyEvent();

	public boolean enableKeyEvent();

	/**
	 * Returns a BaseInfo object, whereas isOnBase below reduces the base state to a single
	 * boolean.
	 */
	public BaseInfo getBaseInfo();

	public boolean isOnBase();

	// inject the Service
	public void addService(String name, IBinder service);

	// check the permission
	public boolean checkPermission(String permission, String pkgName);
	/**
	 * Many methods from here on declare throws Exception, so callers need a try/catch even for a
	 * simple flag change.
	 */
	public void disableAnimations(boolean disable) throws Exception;
	/**
	 * Unlike its neighbours, this flag setter declares no checked exception.
	 */
	public void enableUsbPermissionDialog(boolean enable);
	public void allowBtOpenAirplane (boolean allow)throws Exception;

	public void allowAccessContactsBtPairing(boolean allow) throws Exception;

	/**
	 * Takes the old password as a byte array plus an ASCaller; the next two Settings-password
	 * methods take the same pair, while the single-argument overload below takes only the flag.
	 */
	public void setSettingsPassword(byte[] oldPassword, String hint, ASCaller caller);
	public void setSettingsNeedPassword(boolean needPassword);
	/**
	 * Overload of the method above that adds the old password and an ASCaller, and, unlike it,
	 * declares a checked Exception.
	 */
	public void setSettingsNeedPassword(byte[] oldPassword,boolean needPassword, ASCaller caller) throws Exception;
	/**
	 * Takes the old password and an ASCaller like its neighbours, but passes the new value as a
	 * String named need.
	 */
	public void updateSettingsPasswordHashValue(byte[] oldPassword, String need, ASCaller caller) throws Exception;
	public void setApplicationNeedPassword(String name, String activity) throws Exception;
	/**
	 * The status bar has separate setters (showStatusBar, enableStatusBar, resetStatusBar) and two
	 * separate queries further down, isStatusBarEnabled and isStatusBarVisible, so enabled and
	 * visible states are reported apart.
	 */
	public void showStatusBar(final boolean enable);
	public void resetStatusBar();
	/**
	 * setPrivateDns takes a host name, while switchPrivateDNSMode takes an int mode.
	 */
	public void setPrivateDns(String host) throws Exception;
	public void switchPrivateDNSMode(int mode) throws Exception;
	/**
	 * Set/query pair with inverted sense: true means the USB host is disabled in both methods.
	 */
	public void setUsbHostDisable(boolean disable) throws Exception;
	public boolean isUsbHostDisabled() throws Exception;
	/**
	 * Pairs with setUsbMode further down; both use the same int mode.
	 */
	public int getUsbMode() throws Exception;
	public boolean enableWiFiDHCP()throws Exception;
	public void enableEthernetTether(boolean enable)throws Exception;
	/**
	 * getAgpsServerDomain and setAgpsServerDomain read and write the same String setting.
	 */
	public String getAgpsServerDomain()throws Exception;;
	public void setAgpsServerDomain(String serverDomain)throws Exception;
	public void enableScreenshot(boolean enable)throws Exception;
	public String getCustomerResVer()throws Exception;
	public void writeCustomerResConfig(String config)throws Exception;
	public int updateTTSVoices(String updateFile)throws Exception;
	/**
	 * getEcmStaticIP returns a single String, while setEcmStaticIP takes the address and a prefix
	 * length as separate arguments and returns a boolean.
	 */
	public String getEcmStaticIP()throws Exception;
	public boolean setEcmStaticIP(String ip, int prefixLength)throws Exception;
	/**
	 * enableVolumeKey pairs with isVolumeKeyEnable for the same flag.
	 */
	public void enableVolumeKey(boolean enable)throws Exception;
	public boolean isVolumeKeyEnable()throws Exception;
	public void setUsbMode(int mode)throws Exception;
	/**
	 * enablePowerKey and isPowerKeyEnabled declare no exception, unlike the volume-key pair above.
	 */
	public void enablePowerKey(boolean enable);
	public boolean isPowerKeyEnabled();
	public void setFontScale(int fontScale) throws Exception;
	public void setDoubleTapKeyboardPlaySoundCustomized(boolean value) throws Exception;
	public void setDisplaySize(int scale) throws Exception;
	public void removeRecentTasks(List<String> packages)throws Exception;
	public void updateSystemTimeZoneData(String timeZoneData)throws Exception;
	/**
	 * enableBatteryLevelShow pairs with getShowBatteryLevel for the same flag.
	 */
	public void enableBatteryLevelShow(boolean enable)throws Exception;
	public boolean getShowBatteryLevel()throws Exception;
	/**
	 * Takes a String, as does setBootLogo further down; the two are distinct entry points.
	 */
	public void updateBootLogo(String bootLogo)throws Exception;
	/**
	 * Takes the whole static setting in one call (address, gateway, prefix length, two DNS
	 * servers, plus the useDhcpIP flag), returns a boolean and declares no exception.
	 */
	public boolean setWifiStaticIp(String address,String gateway,int prefixLength,String dns1,String dns2,boolean useDhcpIP);
	public void setWifiWakeupEnabled(boolean enable)throws Exception;
	public void disableGlobalSilent(boolean disableVibrate)throws Exception;
	public void disableGlobalAirPlane(boolean set)throws Exception;
	public void setShortcutAction(String actionKeyName)throws Exception;
	/**
	 * Returns an int status; turnOnWiFiHotspot has two overloads, and only the second takes a
	 * channel and declares a checked Exception.
	 */
	public int getWiFiHotspotStatus ();
	public boolean turnOnWiFiHotspot(String ssid, String security, int band);
	public boolean turnOffWiFiHotspot();
	public boolean turnOnWiFiHotspot(String ssid, String security, int band, int channel)throws Exception;
	/**
	 * getTetheringIp and setTetheringIp take the same int type argument, with the address passed
	 * as a String.
	 */
	public String getTetheringIp(int type)throws Exception;
	public void setTetheringIp(int type, String ip)throws Exception;
	/**
	 * setScreenRotation takes an int and returns a boolean; getScreenRotation returns the int
	 * value.
	 */
	public boolean setScreenRotation(int rotationValue)throws Exception;
	public int getScreenRotation()throws Exception;
	/**
	 * reset declares a checked Exception, while reboot below does not.
	 */
	public void reset()throws Exception;
	public void reboot();
	/**
	 * Enabled and visible states have separate queries, isNavigationBarEnabled and
	 * isNavigationBarVisible; showNavigationBar further down is a separate setter.
	 */
	public void enableNavigationBar(boolean enable);
	public boolean isNavigationBarEnabled();
	public void enableStatusBar(final boolean enable);
	public boolean isStatusBarEnabled();
	/**
	 * Per-key control: the ENavigationKey value selects which navigation key is queried or
	 * switched.
	 */
	public boolean isNavigationKeyEnabled(ENavigationKey key);
	public void enableNavigationKey(ENavigationKey key,boolean enable);
	public boolean isStatusBarVisible();
	public boolean isNavigationBarVisible();

	/**
	 * Selects the SIM card by int slot and returns a boolean result.
	 */
	public boolean switchSimCard(int slot);

	public void showCarrierName(boolean show)throws Exception;
	public void setInfoCollect(boolean enable)throws Exception;
	public void setPowerSaveMode(int mode)throws Exception;
	public void setAutoAdaptionModeNotificationSilent(boolean isSilent)throws Exception;
	/**
	 * getScreenOffTime and setScreenOffTime use an int; getScreenSaver returns one String, while
	 * setScreenSaver takes package and class names separately and declares no exception.
	 */
	public int getScreenOffTime()throws Exception;
	public String getScreenSaver()throws Exception;
	public void setScreenOffTime(int time)throws Exception;
	public void setScreenSaver(String packageName, String className);
	public void enableScreenSaver(boolean enable)throws Exception;
	public void setScreenSaverTime(int time) throws Exception;
	public void setScreenSaverActivateType(int type)throws Exception;
	/**
	 * Takes a map from PosMenu to Boolean, so several menu entries can be set in one call.
	 */
	public void disablePosMenu(Map<PosMenu, Boolean> posMenuBooleanMap);
	public void enableSystemOTA(boolean enable)throws Exception;
	public boolean isSystemOTAEnable()throws Exception;
	public void enableShutdownConfirm(boolean enable)throws Exception;
	/**
	 * lockTerminal, unlockTerminal and getLockTerminalStatus each take a password byte array and
	 * an ASCaller, so even the status query needs the password.
	 */
	public void  lockTerminal(byte[] password,ASCaller caller)throws Exception ;
	public void unlockTerminal(byte[] password,ASCaller caller)throws Exception ;
	public boolean getLockTerminalStatus(byte[] password,ASCaller caller)throws Exception ;
	/**
	 * Takes the enable flag together with a final IAppSwitchListener.
	 */
	public  void setAppSwitchListener (boolean enable, final IAppSwitchListener listener)throws Exception ;

	/**
	 * Names the launcher by package and class plus isDefault; getDefaultLauncherPackageName and
	 * getDefaultLauncherActivityName further down return those two parts separately.
	 */
	public void setLauncher(String packageName,String className,boolean isDefault)throws Exception;

	public void showNavigationBar(boolean enable);

	public void disableVolumeSafetyWarningDialog(boolean enable) throws Exception;

	/**
	 * The idle time is a Java byte, so the value passed is limited to -128..127.
	 */
	public void setRebootMode(byte idleMinute) throws Exception;

	public void setLongPowerKeyDisable(boolean disable) throws Exception;

	/**
	 * Takes data and key byte arrays plus an ASCaller; getAppsWhitelist returns a List of String
	 * and takes a password byte array and an ASCaller.
	 */
	public void setAppsWhitelist(byte[] data,byte[] key, ASCaller caller)  throws Exception;

	public List<String> getAppsWhitelist(byte[] password,ASCaller caller) throws Exception;

	public boolean enableADBAndMTP(boolean isEnable);

	/**
	 * Takes a destination path, a package name and a log type, and returns an int result.
	 */
	public int getAppLogs(String destPath,String packageName, String logType);

	public void goToSleep() throws Exception;

	/**
	 * setTpWakeupEnable pairs with getTpWakeupEnable; enableShortPressPowerKey pairs with
	 * isShortPressPowerKeyDisabled, whose result has the inverted sense.
	 */
	public void setTpWakeupEnable(boolean enable) throws Exception;

	public void enableShortPressPowerKey(boolean enable)throws Exception;

	public boolean getTpWakeupEnable() throws Exception;

	public boolean isShortPressPowerKeyDisabled() throws Exception;

	public void setSoundEffectsEnabled(boolean disable)throws Exception;

	public boolean isSoundEffectsEnabled() throws Exception;

	/**
	 * Declares no exception, unlike goToSleep.
	 */
	public void shutdown();

	public int getDeviceTamperInfo() throws Exception;

	public void setScanResultMode(int mode) throws Exception;

	public String getPN();

	public void showCustomizedPowerOffUI (boolean show) throws Exception;

	public void enableBatterySaverPrompt(boolean enabled) throws Exception;

	public void setAccessibilityDisplayInversionEnabled(boolean enable) throws Exception;

	public void setHighTextContrastEnabled(boolean enable) throws Exception;

	public  void enableAuthDownload(boolean enable) throws Exception;

	public void setLoadRecentTasks(boolean enable) throws Exception;

	public void disableScreenshot(boolean enable) throws Exception;

	/**
	 * setUsbVirtualEthConfig and getUsbVirtualEthConfig are both keyed by the addr String and
	 * exchange a LanParam.
	 */
	public void setUsbVirtualEthConfig(String addr, LanParam param) throws Exception;

	public LanParam getUsbVirtualEthConfig(String addr) throws Exception;

	public void setDefaultDns(String dns1, String dns2) throws Exception;

	public void setAccessibilityDisplayDaltonizerEnabled(boolean enabled) throws Exception;

	/**
	 * Shares the NtpServerParam type with setNTPServerParam further down, which returns a boolean.
	 */
	public NtpServerParam getNTPServerParam() throws Exception;

	/**
	 * getSecScreenBrightness and setSecScreenBrightness use an int level.
	 */
	public int getSecScreenBrightness() throws Exception;

	/**
	 * setAutomaticRotation returns a boolean; isAutomaticRotation reads the same flag.
	 */
	public boolean setAutomaticRotation(boolean isAutomatic) throws Exception;

	public boolean isAutomaticRotation() throws Exception;

	public void setSecScreenBrightness(int brightness) throws Exception;

	public void setAppPowerSaveConfigWithType(String pkgName, boolean isTrust) throws Exception;

	public void enableLocation(boolean enable) throws Exception;

	public void setBootLogo(String bootLogoName) throws Exception;

	public void setBatteryManagerEnable(boolean enable) throws Exception;

	public boolean setChargerScreenDisabled(boolean isDisabled) throws Exception;

	public void enableBaseUsb(boolean enable) throws Exception;

	/**
	 * The reboot schedule uses two pairs: an enable flag (getRebootTimeEnabled and
	 * setRebootTimeEnable) and the time itself as a String (getRebootTime and setRebootTime).
	 */
	public boolean getRebootTimeEnabled() throws Exception;

	public void setRebootTimeEnable(boolean enable) throws Exception;

	public String getRebootTime() throws Exception;

	public void setRebootTime(String rebootTime) throws Exception;

	public boolean setLocationMode(int mode) throws Exception;

	/**
	 * setBrightnessMode pairs with isAutomaticBrightness for the same flag.
	 */
	public void setBrightnessMode(boolean isAutomatic) throws Exception;

	public boolean isAutomaticBrightness() throws Exception;

	public boolean setNTPServerParam(NtpServerParam param) throws Exception;

	/**
	 * setBootAnimation and updateBootAnimation both take a file name String and are distinct entry
	 * points.
	 */
	public void setBootAnimation(String bootAnimFileName) throws Exception;

	public void updateBootAnimation(String bootAnimFileName) throws Exception;

	public void enableMassStorage(boolean enable) throws Exception;

	public void setChargeLimit(boolean limit) throws Exception;

	/**
	 * Returns an android.os.Bundle, a key-value container, so callers read entries by key.
	 */
	public Bundle getSecurityInfo() throws Exception;

	public String getInterceptorVersion() throws Exception;

	public void resetNetworkSettings() throws Exception;

	/**
	 * Together with getDefaultLauncherActivityName, returns the two parts that setLauncher takes.
	 */
	public String getDefaultLauncherPackageName() throws Exception;

	public String getDefaultLauncherActivityName() throws Exception;

	public boolean verifySign(int type, String pkgName) throws Exception;

	/**
	 * getEthernetSpeedLimit returns an int; setEthernetSpeedLimit takes an int and returns a
	 * boolean.
	 */
	public int getEthernetSpeedLimit() throws Exception;

	public boolean setEthernetSpeedLimit(int limitSpeed) throws Exception;

	public boolean setSmartSavingModeWhenCharging(boolean enable) throws Exception;

	public void disableEmergency(boolean disable) throws Exception;

	/**
	 * Takes the certificate bytes, the target SSID, an isCa flag and the certificate password.
	 */
	public boolean installWifiCertificate(byte[] certData, String ssid, boolean isCa, String certPwd) throws Exception;

	/**
	 * installApp and updateFirmware take a path and return an int result like uninstallApp, and
	 * declare no exception.
	 */
	public int installApp(String apkPath);

	public int updateFirmware(String firmwarePath);

	/**
	 * The only method here that takes an android Context, together with the package and service
	 * names and an enable flag.
	 */
	public boolean switchPrintService(Context context, String packageName, String serviceName, boolean enable);

	/**
	 * Enables or disables the application named by pkgName.
	 */
	public void enableApplication(String pkgName,boolean enabled) throws Exception;

}
