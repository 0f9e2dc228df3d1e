/*
 * Provides stateless static utilities: filtering a list with a predicate, checking numbers and
 * email addresses, converting between hex and bytes, feature checks that combine the firmware
 * version in GlobalInfo with the active flavor, and a version label for display.
 */
package com.garlenex.fourSecure.helpers;

import android.os.Build;

import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.flavor.FlavorFactory;
import com.garlenex.fourSecure.models.DevicesCenter;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Helper {

    /**
     * Returns a new list of the items the predicate accepts, in their original order; the input
     * list is not changed.
     */
    public static <T> ArrayList<T> filterList(ArrayList<T> oriList, DevicesCenter.Predicate<T> predicate) {
        ArrayList<T> filteredList = new ArrayList<>();
        for (T item: oriList) {
            if(predicate.apply(item)) {
                filteredList.add(item);
            }
        }
        return filteredList;
    }

    public static final String TAG = "climax.4secure";
    /**
     * Rejects null, empty and the literal text null, then parses as a float: "3.5" gives true,
     * "-1" gives false, and text that fails to parse is logged and gives false.
     */
    public static boolean isNonNegativeNumeric(String strNum) {
        if(strNum == null || strNum.equals("") || strNum.equals("null")) {
            return false;
        }

        float d;

        try {
            d = Float.valueOf(strNum);
        } catch (Exception nfe) {
            logExecptionStackTrace(nfe);
            return false;
        }

        if(d < 0) {
            return false;
        } else {
            return true;
        }
    }

    public static void logExecptionStackTrace(Exception nfe) {
        LogUtils.INSTANCE.e(TAG,"!!!!!!!!!!!!!!!"+"Exception: \n" + nfe);
    }
    public static boolean isSupportP2p() {
        return  Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    public static boolean isSupportZSeriesSDRecording() {
        String sVersionString = GlobalInfo.INSTANCE.getSFMVersion();
        // Takes the four characters right after the first underscore and compares them as text
        // with 6.6A; X_6.7B_rest yields 6.7B, which sorts after 6.6A. With no underscore, indexOf
        // gives -1 and the first four characters are used.
        String thisFMVersion = sVersionString.substring(sVersionString.indexOf('_') + 1, sVersionString.indexOf('_') + 5);
        boolean bSDRecordingSupportedWithFMversion = (thisFMVersion.compareTo("6.6A") >= 0);
        return (bSDRecordingSupportedWithFMversion) & FlavorFactory.getFlavorInstance().isEnableZSeriesSDRecord();
    }

    /**
     * Past this non-empty check the operator ID plays no part; the result is the same version test
     * as the Z-series check, combined with the flavor's R3 switch.
     */
    public static boolean isSupportR3SDRecording(String sOpeartorID) {
        if (sOpeartorID == null || sOpeartorID.equals("")) {
            return  false;
        }
        String sVersionString = GlobalInfo.INSTANCE.getSFMVersion();
        String thisFMVersion = sVersionString.substring(sVersionString.indexOf('_') + 1, sVersionString.indexOf('_') + 5);
        boolean bSDRecordingSupportedWithFMversion = (thisFMVersion.compareTo("6.6A") >= 0);
        return (bSDRecordingSupportedWithFMversion) & FlavorFactory.getFlavorInstance().isEnableR3SDRecord();
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        if(len == 0) {
            return new byte[0];
        }

        // Each pair of characters becomes one byte, high digit first, so "0A1F" gives the bytes
        // 0x0A and 0x1F.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public static String byteArrayToHexStr(byte[] byteArray) {
        if (byteArray == null) {
            return null;
        }
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[byteArray.length * 2];
        for ( int j = 0; j < byteArray.length; j++ ) {
            // Masking with 0xFF turns a negative byte into 0 to 255, so the byte -1 gives FF
            // instead of a negative table index.
            int v = byteArray[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String hex2String(String hex) {
        StringBuilder sb = new StringBuilder();
        char[] hexData = hex.toCharArray();
        // Stopping at length - 1 ignores a lone trailing character; each pair becomes one char
        // code from 0 to 255, so "4142" gives AB.
        for (int count = 0; count < hexData.length - 1; count += 2) {
            int first = Character.digit(hexData[count], 16);
            int second = Character.digit(hexData[count + 1], 16);
            int value = first * 16 + second;
            sb.append((char)value);
        }
        return sb.toString();
    }

    public static Boolean isRequiredChecking(int resId) {
        ArrayList<Integer> checkingItems = FlavorFactory.getFlavorInstance().getRequireCheckingResId();

        // A flavor that gives no list requires no checks.
        if (checkingItems == null) {
            return false;
        }

        return checkingItems.contains(Integer.valueOf(resId));
    }

    public static String getVersion() {
        // Only the first three dot-separated parts of the hard-coded string go into the label; the
        // fourth is dropped.
        String mainVersion = "1.8.56.5".split("\\.")[0];
        String subVersion = "1.8.56.5".split("\\.")[1];
        String patchVersion = "1.8.56.5".split("\\.")[2];
        return String.format("%s %s.%s.%s",UIHelper.INSTANCE.getResString(R.string.v2_version),mainVersion,subVersion,patchVersion);
    }
}
