/*
 * Rebuilds an embedded dex file from hex-string fields of a Nepcore instance, verifies its SHA-256
 * against a fixed digest, loads it with a DexClassLoader and returns the IDAL obtained from the
 * loaded proxy class. The single shared instance caches that IDAL, so only the first successful
 * getter call does the file work. Both getters funnel into loadDalDex, which writes the file via
 * writeNepcoreFile (strToBcd per field), hashes it, loads it and deletes it again. The
 * process-safe getter names the file after the process id and then schedules a background sweep of
 * stale pid-named artifacts.
 */
package com.pax.neptunelite.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.pax.dal.IDAL;
import com.pax.dal.proxy.IDALProxy;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NeptuneLiteUser {


    /**
     * Lazily created by getInstance; all callers share one instance and therefore one cached IDAL.
     */
    private static NeptuneLiteUser neptuneLiteUser;

    /**
     * Shared by both getters, so whichever runs first fixes the file name used; later calls of
     * either return this object unchanged.
     */
    private IDAL dal;
    private static final String FILE_NAME = "nepcore.dex";
    /**
     * Compared case-insensitively against the uppercase hex produced by byteArrayToHexStr.
     */
    private static final String HASH256_OF_NEP_CORE_DEX = "107e59972d2f645fdc959189433b2483226745f4e47b1ad4c7338ffa833cd62f";
    private static final String DALPROXY_CLASS_NAME = "com.pax.dal.impl.DALProxy";

    private NeptuneLiteUser() {}

    /**
     * Kept in a field so the loader that defined the proxy stays reachable after loadDalDex
     * returns.
     */
    private DexClassLoader dexClassLoader = null;


    public static synchronized NeptuneLiteUser getInstance() {
        if (neptuneLiteUser == null) {
            neptuneLiteUser = new NeptuneLiteUser();
        }

        return neptuneLiteUser;
    }

    /**
     * The shared "nepcore.dex" name means two processes loading at once would write and delete the
     * same file.
     */
    public synchronized IDAL getDal(Context context) throws Exception {

        if (dal == null) {
            dal = loadDalDex(context, FILE_NAME);
        }

        return dal;
    }


    public synchronized IDAL getDalWithProcessSafe(Context context) throws Exception {

        if (dal == null) {
            // A per-process name keeps concurrent processes of the same app from overwriting or
            // deleting each other's temp dex.
            int pid = android.os.Process.myPid();
            String fileName = pid + ".dex";
            dal = loadDalDex(context, fileName);

            // Reached only after a successful load, since loadDalDex throws on any failure.
            cleanRuntimeFiles(context);
        }

        return dal;
    }

    private void cleanRuntimeFiles(Context context){
        AsyncTask<Void, Void, Void> cleanTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    File dexDir;
                    // Picks the directory that holds the optimized output: the "dex" dir from
                    // getDir appears on disk as "app_dex", while newer releases write it under an
                    // "oat" folder beside the dex file in filesDir.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        dexDir = new File(context.getApplicationInfo().dataDir, "app_dex");
                    } else {
                        dexDir = new File(context.getFilesDir(), "oat");
                    }
                    cleanDex(dexDir);
                } catch (Exception e) {
                    Log.e("Neptune", "CatchException: " + e);
                }
                return null;
            }
        };
        // Runs off the calling thread; any failure is only logged and never reaches the getter's
        // caller.
        cleanTask.execute();
    }

    /**
     * Walks the tree recursively and deletes only files whose names are all digits plus a
     * dex-related suffix and that were last modified over 86400000 ms (24 h) ago, e.g. "4821.vdex"
     * from two days back; "nepcore.dex" never matches.
     */
    private static void cleanDex(File dir) {
        if (!dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File child : files) {
                if (child.isDirectory()) {
                    cleanDex(child);
                } else {
                    String fileName = child.getName();
                    long timeDelta = System.currentTimeMillis() - child.lastModified();

                    if (fileName.matches("\\d+\\.(dex|vdex|odex|dex\\.cur\\.prof)")
                            && timeDelta > 86400000L) {
                        child.delete();
                    }
                }
            }
        }
    }

    private IDAL loadDalDex(Context context, String fileName) throws Exception {
        // An empty name would resolve to the files directory itself.
        if (TextUtils.isEmpty(fileName)) throw new Exception("LOAD DAL ERR");

        File dexTempFile = null;
        try {
            dexTempFile = new File(context.getFilesDir().getAbsolutePath(), fileName);
            // Any existing file of that name is replaced by writeNepcoreFile before hashing.
            if (!writeNepcoreFile(dexTempFile)) throw new Exception("LOAD DAL ERR");
            // Makes the file non-writable before it is handed to the class loader.
            dexTempFile.setReadOnly();
            String path = dexTempFile.getAbsolutePath();
            File file = new File(path);
            String hashStr = getFileHexStrHash(file);
            // These two messages never leave this method, because the catch below replaces every
            // exception with "LOAD DAL ERR".
            if (hashStr == null || hashStr.isEmpty() || !hashStr.equalsIgnoreCase(HASH256_OF_NEP_CORE_DEX)) {
                if(hashStr == null || hashStr.isEmpty()){
                    throw new Exception("GET FILE HASH ERR");
                }else {
                    throw new Exception("DEX INTEGRITY CHECK ERR");
                }
            }

            // Passed as the optimized-output directory; the parent is the app loader so IDAL and
            // IDALProxy resolve to the same types on both sides.
            String dexOutputDir = context.getDir("dex", Context.MODE_PRIVATE).getAbsolutePath();
            String libPath = context.getApplicationInfo().nativeLibraryDir;
            dexClassLoader = new DexClassLoader(path, dexOutputDir, libPath, context.getClassLoader());
            Class<?> dalProxyClass = dexClassLoader.loadClass(DALPROXY_CLASS_NAME);
            Constructor<?> constructor = dalProxyClass.getConstructor(Context.class);

            // The proxy class must have a public constructor taking a Context, or getConstructor
            // throws and the load fails.
            IDALProxy dalProxy = (IDALProxy) constructor.newInstance(context);
            return dalProxy.getDal();
        }catch (Exception e) {
            Log.e("Neptune", "CatchException: " + e);
            throw new Exception("LOAD DAL ERR");
        } finally {

            // Runs on success as well as failure, so the dex file only exists on disk while it is
            // being verified and loaded.
            if (dexTempFile != null && dexTempFile.exists()) dexTempFile.delete();
        }
    }

    /**
     * Scans only fields declared directly on the object's class; an access failure is logged and
     * the scan continues, and null is returned when no field matches.
     */
    private String getNepcoreFieldValue(Nepcore nepcore, String fieldName) {

        Class clazz = nepcore.getClass();
        Field[] superField = clazz.getDeclaredFields();
        for (Field field : superField) {

            if (fieldName.equals(field.getName())) {

                field.setAccessible(true);
                try {
                    String fieldValue = (String) field.get(nepcore);
                    return fieldValue;
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    Log.e("Neptune", "CatchException: " + e);
                }
            }
        }
        return null;

    }


    /**
     * Returns true even if no field had a value, leaving an empty file that the hash check then
     * rejects.
     */
    private boolean writeNepcoreFile(File tempFile) {

        if(tempFile == null) return false;
        FileOutputStream fileOut = null;
        try
        {
            if(tempFile.exists()){
                tempFile.delete();
            }
            fileOut = new FileOutputStream(tempFile);
            Nepcore nepcore = new Nepcore();
            // Fields are read as nepcore0 up to nepcore(count-1) and appended in that order; a
            // missing field is skipped, not treated as an error.
            for (int i = 0; i < nepcore.count; i++) {
                String nepcoreXValue = getNepcoreFieldValue(nepcore, "nepcore" + i);
                if (nepcoreXValue != null) {
                    byte[] nepcoreVal = strToBcd(nepcoreXValue);
                    fileOut.write(nepcoreVal, 0, nepcoreVal.length);
                }
            }

            return true;
        }catch (IOException e) {
            Log.e("Neptune", "CatchException: " + e);
            return false;
        }
        finally {
            if(fileOut != null){
                try {
                    fileOut.flush();
                } catch (IOException e) {
                    Log.e("Neptune", "CatchException: " + e);
                }
            }
            if(fileOut != null){
                try {
                    fileOut.close();
                } catch (IOException e) {
                    Log.e("Neptune", "CatchException: " + e);
                }
            }
        }
    }


    /**
     * Packs two hex-like characters per byte, e.g. "A3": 'A' gives 10, shifted to 160, plus 3
     * gives 163, stored as byte 0xA3.
     */
    byte[] strToBcd(String str) {

        byte[] bTemp;
        int x, i, y;

        x = str.length();
        i = x % 2;

        if (i != 0) {

            // Odd lengths get a trailing '0', so "5" becomes "50" and yields one byte 0x50.
            str = str + "0";

        }

        x = str.length();

        // An empty string reaches here with length 0 and gives an empty array.
        if (x >= 2)
            i = x / 2;
        else
            i = x;

        byte[] value = new byte[i];

        bTemp = str.getBytes();

        for (i = 0; i < str.length() / 2; i++) {

            // Lower-case letters count from 'a' = 10, upper-case from 'A' = 10, anything else from
            // '0' = 0.
            if (bTemp[i * 2] >= 0x61 && bTemp[i * 2] <= 0x7a) {
                y = bTemp[i * 2] - 0x61 + 0x0a;
            } else if (bTemp[i * 2] >= 0x41 && bTemp[i * 2] <= 0x5a) {
                y = bTemp[i * 2] - 0x41 + 0x0a;
            } else {
                y = bTemp[i * 2] - 0x30;
            }

            y = y << 4;

            if (bTemp[i * 2 + 1] >= 0x61 && bTemp[i * 2 + 1] <= 0x7a) {
                x = bTemp[i * 2 + 1] - 0x61 + 0x0a;
            } else if (bTemp[i * 2 + 1] >= 0x41 && bTemp[i * 2 + 1] <= 0x5a) {
                x = bTemp[i * 2 + 1] - 0x41 + 0x0a;
            } else {
                x = bTemp[i * 2 + 1] - 0x30;
            }

            x = y + x;
            byte val = (byte) (x);
            value[i] = val;
        }
        return value;

    }

    /**
     * get file hash
     * @param file
     * @return hexString string
     */
    private static String getFileHexStrHash(File file)
    {
        // Returns null when the hash could not be computed, which loadDalDex reports as a hash
        // error.
        return byteArrayToHexStr(getFileByteHash(file));
    }

    /**
     * get file hash
     * @param file
     * @return byte[]
     */
    private static byte[] getFileByteHash(File file)
    {
        if(file == null || !file.exists())
        {
            return null;
        }

        InputStream inputStream = null;
        try
        {
            // Reads in 2048-byte chunks so the whole file is never held in memory; an IO error
            // returns null after closing the stream.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            inputStream = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[2048];
            int len;
            while((len = inputStream.read(buffer)) != -1)
            {
                md.update(buffer, 0, len);
            }

            return md.digest();
        }
        catch(IOException | NoSuchAlgorithmException e)
        {
            Log.e("Neptune", "CatchException: " + e);
        }
        finally
        {
            if(inputStream != null)
            {

                try
                {
                    inputStream.close();
                }
                catch(IOException e)
                {
                    Log.e("Neptune", "CatchException: " + e);
                }
            }
        }

        return null;
    }

    /**
     * byte[] to hex string
     * @param byteArray
     * @return hex string
     */
    private static String byteArrayToHexStr(byte[] byteArray)
    {
        if(byteArray == null)
        {
            return null;
        }
        // Each byte becomes two uppercase hex digits, high nibble first, e.g. 0x0F becomes "0F".
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[byteArray.length * 2];
        for(int j = 0; j < byteArray.length; j++)
        {
            int v = byteArray[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }



}
