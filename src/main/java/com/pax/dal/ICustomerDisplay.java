/*
 * Declares the operations for a customer-facing screen: painting a background colour or bitmap,
 * choosing the image kept when the app exits, brightness, per-line text and font style, clearing a
 * rectangle, reading screen properties, and starting a signature board and fetching a board image
 * as a Bitmap. Every method declares the checked CustomerDisplayDevException, so each call needs a
 * try block or a throws clause. Mode, line, alignment, font and sign-board choices are plain ints
 * taken from constant holders in com.pax.dal.entity, while the text language is a String. The
 * compiler therefore cannot catch a constant passed in the wrong slot.
 */
package com.pax.dal;

import android.graphics.Bitmap;

import com.pax.dal.entity.CustomerDisplayInfo;
import com.pax.dal.exceptions.CustomerDisplayDevException;

/**
 * setText and setFont take the same CustomerDisplayLineType constants as their line selector. The
 * argb value packs alpha in the top byte, then red, green and blue, as Android colour ints do:
 * 0xFFFF0000 is opaque red and 0x00000000 is fully transparent. Positions for setBackgroundImage
 * and clear are plain ints with no declared range, and no order is declared between start and end.
 * getProperty is the only method here that returns screen property data, as a CustomerDisplayInfo.
 */
public interface ICustomerDisplay {

    /**
     * Set background display color
     *
     * @param argb argb
     * @throws CustomerDisplayDevException exception
     */
    void setBackgroundSolid(int argb)
            throws CustomerDisplayDevException;

    /**
     * Set background display image
     *
     * @param x    the coordinate of the upper left corner of the image
     * @param y    the coordinate of the upper left corner of the image
     * @param bmp  image(bitmap) to display
     * @throws CustomerDisplayDevException exception
     */
    void setBackgroundImage(int x, int y, Bitmap bmp)
            throws CustomerDisplayDevException;

    /**
     * Set the default display image of the screen when the AP exits.
     *
     * @param mode to set the default image
     *             {@link com.pax.dal.entity.CustomerDisplayDefaultBackgroundMode#DEFAULT_BITMAP_NONE}
     *             / {@link com.pax.dal.entity.CustomerDisplayDefaultBackgroundMode#DEFAULT_BITMAP_LAST}
     *             / {@link com.pax.dal.entity.CustomerDisplayDefaultBackgroundMode#DEFAULT_BITMAP_PARAM}
     *             / {@link com.pax.dal.entity.CustomerDisplayDefaultBackgroundMode#DEFAULT_BITMAP_PARAM_STRETCHED}
     *             / {@link com.pax.dal.entity.CustomerDisplayDefaultBackgroundMode#DEFAULT_BITMAP_PARAM_TILED}
     * @param bmp  image(bitmap) to display
     * @throws CustomerDisplayDevException exception
     */
    void setDefaultBackgroundImage(int mode, Bitmap bmp)
            throws CustomerDisplayDevException;

    /**
     * Set brightness of customer display
     * @param value brightness value
     * @throws CustomerDisplayDevException exception
     */
    void setBrightness(int value)
            throws CustomerDisplayDevException;

    /**
     * Display text string on the screen
     *
     * @param lineType            Specify the number of rows for text alignment
     *                            in order to obtain the Y coordinate
     *                            {@link com.pax.dal.entity.CustomerDisplayLineType#LINE1} /
     *                            {@link com.pax.dal.entity.CustomerDisplayLineType#LINE2} /
     *                            {@link com.pax.dal.entity.CustomerDisplayLineType#LINE3} /
     *                            {@link com.pax.dal.entity.CustomerDisplayLineType#LINE4}
     * @param textAlignmentType   Text alignment method (left, center, right),
     *                            present in the horizontal direction
     *                            {@link com.pax.dal.entity.CustomerDisplayAlignType#LEFT} /
     *                            {@link com.pax.dal.entity.CustomerDisplayAlignType#CENTER} /
     *                            {@link com.pax.dal.entity.CustomerDisplayAlignType#RIGHT}
     * @param text                Text to be displayed
     * @param language            Language
     *                            {@link com.pax.dal.entity.CustomerDisplayLanguage#LATIN} /
     *                            {@link com.pax.dal.entity.CustomerDisplayLanguage#CHINESE} /
     *                            {@link com.pax.dal.entity.CustomerDisplayLanguage#THAI}
     * @throws CustomerDisplayDevException exception
     */
    void setText(int lineType, int textAlignmentType, String text, String language)
            throws CustomerDisplayDevException;

    /**
     * Start sign box
     *
     * @param type
     *            {@link com.pax.dal.entity.CustomerDisplaySignBoardType#SIGNBOARD_NO_RESPONSE} /
     *            {@link com.pax.dal.entity.CustomerDisplaySignBoardType#SIGNBOARD_WITH_CALIBRATION} /
     *            {@link com.pax.dal.entity.CustomerDisplaySignBoardType#SIGNBOARD_WITH_RESPONSE} /
     *            {@link com.pax.dal.entity.CustomerDisplaySignBoardType#SIGNBOARD_WITH_AUTO_CIRCLE_CLOSE}
     * @throws CustomerDisplayDevException exception
     */
    void startSignBoard(int type)
            throws CustomerDisplayDevException;

    /**
     * Set the font
     *
     * @param lineType  {@link com.pax.dal.entity.CustomerDisplayLineType#LINE1} /
     *                  {@link com.pax.dal.entity.CustomerDisplayLineType#LINE2} /
     *                  {@link com.pax.dal.entity.CustomerDisplayLineType#LINE3} /
     *                  {@link com.pax.dal.entity.CustomerDisplayLineType#LINE4}
     * @param fontStyle {@link com.pax.dal.entity.CustomerDisplayFontStyle#strikethrough} /
     *                  {@link com.pax.dal.entity.CustomerDisplayFontStyle#underline} /
     *                  {@link com.pax.dal.entity.CustomerDisplayFontStyle#bold} /
     *                  {@link com.pax.dal.entity.CustomerDisplayFontStyle#italic}
     * @throws CustomerDisplayDevException exception
     */
    void setFont(int lineType, int fontStyle)
            throws CustomerDisplayDevException;

    /**
     * Get signature board.
     * @return Bitmap that presents signature board
     * @throws CustomerDisplayDevException exception
     */
    Bitmap getSignBoardImage()
            throws CustomerDisplayDevException;

    /**
     * Clear customer display in the regions defined by specified coordinates
     *
     * @param xStart  start X coordinate
     * @param yStart  start Y coordinate
     * @param xEnd    end X coordinate
     * @param yEnd    end Y coordinate
     * @throws CustomerDisplayDevException exception
     */
    void clear(int xStart, int yStart, int xEnd, int yEnd)
            throws CustomerDisplayDevException;

    /**
     * Get customer display's property data
     * @return property of the customer display screen
     * @throws CustomerDisplayDevException exception
     */
    CustomerDisplayInfo getProperty()
            throws CustomerDisplayDevException;

}
