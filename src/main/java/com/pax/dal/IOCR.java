/*
 * Declares an optical recognition service driven by camera preview. Callers open and close the
 * service, set an authorization id, and pass preview options in a Bundle. A preview starts for one
 * reader type, and its outcome comes through IOCRListener: onSuccess carries an OCRResult and
 * onError an int code. Each method declares OCRException.
 */
package com.pax.dal;

import android.os.Bundle;

import com.pax.dal.entity.OCRResult;
import com.pax.dal.exceptions.OCRException;

/**
 * IOCR interface.
 */
public interface IOCR {
    /**
     * Reader types passed as readerType to startPreview; being plain ints, any other value still
     * compiles.
     */
    int TYPE_MRZ = 1;
    int TYPE_PASSPORT = 2;
    int TYPE_CHINA_IDCARD=3;
    /**
     * A separate reader type with its own value, distinct from TYPE_MRZ for startPreview.
     */
    int TYPE_MRZ_EX=4;

    /**
     * OCR state listener
     */
    interface IOCRListener {
        /**
         * @param result success
         */
        void onSuccess(OCRResult result);

        /**
         * start preview success/fail
         *
         * @param errCode error code
         */
        void onError(int errCode);
    }

    /**
     * open recognition service
     *
     * @throws OCRException exception while opening device
     */
    void open() throws OCRException;

    /**
     * close recognition service
     *
     * @throws OCRException exception while closing device
     */
    void close() throws OCRException;

    /**
     * Start a preview
     *
     * @param readerType {@link #TYPE_MRZ} for MRZ Reader
     *         {@link #TYPE_PASSPORT} for passport Reader
     *         {@link #TYPE_CHINA_IDCARD} for china idcard
     *         {@link #TYPE_MRZ_EX}
     * @param encryptFlag encrypt flag
     * @param listener   listener
     *                   {@link IOCRListener#onError(int)} error code
     * @throws OCRException exception while starting preview
     */
    void startPreview(int readerType, int encryptFlag, IOCRListener listener) throws OCRException;

    /**
     * stop preview
     *
     * @throws OCRException exception while stop preview
     */
    void stopPreview() throws OCRException;

    /**
     * set authorize id
     *
     * @param path authorize id
     * @throws OCRException exception while setting authorize id
     */
    void setAuthId(String path) throws OCRException;
    /**
     * Set preview parameters
     *
     * @param params setPreviewParams a Bundle object
     *         "CameraID":Integer
     *               0 rear camera,1 front camera
     *          "ShowPreview":Boolean
     *               true - enable , false - disable
     * @throws OCRException exception while setting preview parameters
     */
    void setPreviewParam(Bundle params) throws OCRException;
}
