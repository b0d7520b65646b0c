package com.pax.dal;

import com.pax.dal.entity.EPedType;
import com.pax.dal.entity.EPiccType;
import com.pax.dal.entity.EScannerType;
import com.pax.dal.pedkeyisolation.IPedKeyIsolation;

/**
 * The first interface Ap should invoke in order to use DAL library. It
 * provides accesses to all the module interfaces defined in this DAL library.
 */

public interface IDAL {

    /**
     * Get IPrinter instance
     */
    IPrinter getPrinter();

    /**
     * Get ICashDrawer instance
     */
    ICashDrawer getCashDrawer();

    /**
     * Get IPed instance
     *
     * @param type EPedType.INTERNAL/EXTERNAL
     * @return IPed instance
     */
    IPed getPed(EPedType type);

    /**
     * Get IBase instance
     */
    IBase getBase();

    /**
     * Get IKeyBoard instance
     */
    IKeyBoard getKeyBoard();

    /**
     * Get IMag instance
     */
    IMag getMag();

    /**
     * Get IIcc instance
     */
    IIcc getIcc();

    /**
     * Get IPicc instance
     */
    IPicc getPicc(EPiccType type);

    /**
     * Get INetwork instance
     */
    INetwork getNetwork();

    /**
     * Get ISys instance
     */
    ISys getSys();

    /**
     * Get ITypeA instance
     */
    ITypeA getTypeA();

    /**
     * Get ICustomerDisplay instance
     * @return ICustomerDisplay instance
     */
    ICustomerDisplay getCustomerDisplay() ;

    /**
     * Get IPaxVpn instance
     * @return IPaxVpn instance
     */
    IPaxVpn getPaxVpn();

    /**
     * Get IScanner instance
     * @param type EScannerType.INNER/FRONT/REAR/USBHOST
     * @return IScanner instance
     */
    IScanner getScanner(EScannerType type);

    /**
     * Get IScannerHw instance
     * @return IScannerHw instance
     */
    IScannerHw getScannerHw();

    /**
     * Get ISignPad instance
     * @return ISignPad instance
     */
    ISignPad getSignPad();

    /**
     * Get IWLAttack instance
     * @return IWLAttack instance
     */
    IWLAttack getWLAttack();

    /**
     * Get IWLCustomerDisplay instance
     * @return IWLCustomerDisplay instance
     */
    IWLCustomerDisplay getWLCustomerDisplay();

    /**
     * Get IWhiteListControl instance
     * @return IWhiteListControl instance
     */
    IWhiteListControl getWLWhiteListControl();

    /**
     * Get IWLEKUManager instance
     * @return IWLEKUManager instance
     */
    IWLEKUManager getWLEKUManager();

    /**
     * Get IWLTax instance
     * @return IWLTax instance
     */
    IWLTax getWLTax();

    /**
     * Get IScanCodec instance
     * @return IScanCodec instance
     */
    IScanCodec getScanCodec();

    /**
     * Get IScanCodec instance with designated Scan Codec
     * @param type {@link EScanCodec#TYPE_CODE_1D}/
     *             {@link EScanCodec#TYPE_CIS_2D}/
     *             {@link EScanCodec#TYPE_IMAGE_2D}
     * @return scanCodec instance
     */
    IScanCodec getScanCodec(int type);

    /**
     * Get IP2PE instance
     * @return IP2PE instance
     */
    IP2PE getP2PE();

    /**
     * Get IPedCustomization instance
     * @return IPedCustomization instance
     */
    IPedCustomization getPedCustomization();

    /**
     * Get IPedKeyIsolation instance
     * @param type {@link EPedType#INTERNAL}/{@link EPedType#EXTERNAL}
     * @param parameter key isolation parameter
     * @return IPedKeyIsolation instance   hold the parameter
     */
    @Deprecated
    IPedKeyIsolation getPedKeyIsolation(EPedType type, byte[] parameter);

    /**
     * Get IPedAuthManager, used to manage  pedOrder keyboard mapping, to attain keyISO,  to attain km version
     * @return IPedAuthManager instance
     */

    IPedAuthManager getPedAuthManager();

    /**
     * Get IPedKeyIsolationManager, used to manage keyStroke isolation
     * @param type {@link EPedType#INTERNAL}/{@link EPedType#EXTERNAL}
     * @return IPedKeyIsolationManager instance
     */
    IPedKeyIsolationManager getPedKeyIsolationManager(EPedType type);
    /**
     * Get mixed key isolation instance. Used to manage mixed key isolation
     * @return IPedKeyIsolationMixedManager
     */
    IPedKeyIsolationMixedManager getPedKeyIsolationMixedManager();

    /**
     * Get IPedNp instance
     * @return IPedNp instance
     */
    IPedNp getPedNp();

    /**
     * Get IPuk instance
     * @return IPuk instance
     */
    IPuk getPuk();

    /**
     * Get ILPR instance
     * @return ILPR instance
     */
    ILPR getLPR();

    /**
     * Get ILivenessDetector instance
     * @return ILivenessDetector instance
     */
    ILivenessDetector getLivenessDetector();

    /**
     * Get IOCR instance
     * @return IOCR instance
     */
    IOCR getOCR();

    /**
     * Get IPaymentDevice instance
     * @return IPaymentDevice instance
     */
    IPaymentDevice getPaymentDevice();

    /**
     * Get IPedTrSys instance
     * @return IPedTrSys instance
     */
    IPedTrSys getPedTrSys();

    /**
     * Get IPedBg instance
     * @return IPedBg instance
     */
    IPedBg getPedBg();

    /**
     * Get IDeviceInfo instance
     * @return IDeviceInfo instance
     */
    IDeviceInfo getDeviceInfo();

    /**
     * Get IDalCommManager instance
     * @return IDalCommManager instance
     */
    IDalCommManager getCommManager();

    /**
     * Get IPhoneManager instance
     * @return IPhoneManager instance
     */
    IPhoneManager getPhoneManager();

    /**
     * Get IFingerprintReader instance
     * @return IFingerprintReader instance
     */
    IFingerprintReader getFingerprintReader();

    /**
     * Get IFaceDetector instance
     * @return IFaceDetector instance
     */
    IFaceDetector getFaceDetector();

    /**
     * Get IIDReader instance
     * @return IIDReader instance
     */
    IIDReader getIDReader();

    /**
     * Get IWifiProbe instance
     * @return IWifiProbe instance
     */
    IWifiProbe getWifiProbe();

    /**
     * Get IIDReaderEx instance
     * @return IIDReaderEx instance
     */
    IIDReaderEx getIDReaderEx();

    /**
     * Get ICardReaderHelper instance
     * @return ICardReaderHelper instance
     */
    ICardReaderHelper getCardReaderHelper();
}
