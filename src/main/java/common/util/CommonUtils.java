/*
 * Static helpers used across the app: hex, byte and Base64 conversions, big-endian packing of ints
 * and longs, string splitting and cleanup, date, size and duration formatting, device and package
 * queries, and window and status-bar tweaks. fileLabelMapToString and parseFileLabelMap form a
 * pair that serializes a map of Charger.FileLabelEntry records to a '#' and '^' delimited string
 * and reads it back, with parsing built on splitTrimmed. The screen-size fields are shared static
 * state that stays 0 until initScreenSize runs with an Activity. Most methods are stateless, and
 * several log through AppLogger as a side effect.
 */
package common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.dorvino.charger.Charger;
import com.dorvino.neptu.MyApplication;
import com.dorvino.neptu.R;
import com.dorvino.neptu.util.DialogHelper;
import com.dorvino.neptu.util.PinyinConverter;
import common.util.sortlist.AppLogger;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members, so callers use it without creating instances.
 */
public class CommonUtils {

    /**
     * Set by initScreenSize and 0 before it runs; every caller in the process sees the last values
     * written.
     */
    public static int WIDTH_SCREEN = 0;
    public static int HEIGHT_SCREEN = 0;
    public static int HEIGHT_STATUS_BAR = 0;

    /**
     * Writes to AppLogger.debug under the tag "Test"; logDebug below writes to AppLogger.error
     * instead.
     */
    public static final void logInfo(String msg) {
        AppLogger.debug("Test", msg);
    }

    public static final void logDebug(String msg) {
        AppLogger.error("Test", msg);
    }

    public static final void hideKeyboard(Context context, View target) {
        if (target != null) {
            // A null target does nothing.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

            // Flag 0 asks for the keyboard to be hidden with no extra conditions; a view that is
            // not attached gives a null token.
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    /**
     * Fills the three shared size fields from the activity's default display and visible frame,
     * then logs them.
     */
    public static final void initScreenSize(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        WIDTH_SCREEN = dm.widthPixels;
        HEIGHT_SCREEN = dm.heightPixels;

        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The top of the visible display frame is where content starts below the status bar, so it
        // is used as the bar height; before the decor view is laid out the frame can be empty and
        // this stays 0.
        HEIGHT_STATUS_BAR = frame.top;

        logInfo("WIDTH_SCREEN = " + WIDTH_SCREEN);
        logInfo("HEIGHT_SCREEN = " + HEIGHT_SCREEN);
        logInfo("HEIGHT_STATUS_BAR = " + HEIGHT_STATUS_BAR);
    }

    /**
     * Only null and "" count as empty; a string of spaces does not.
     */
    public static boolean isNullOrEmpty(String value) {
        return (value == null) || (value.equals(""));
    }

    /**
     * Returns "" for a missing resource id instead of throwing, so callers can concatenate the
     * result without a check.
     */
    public static final String getStringSafe(Context context, int resId) {
        try {
            return context.getResources().getString(resId);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Gives two uppercase hex digits per byte, e.g. {0x0A, (byte) 0xFF} gives "0AFF"; an empty
     * array gives "".
     */
    public static String bytesToHex(byte[] bytes)
    {
        StringBuilder hexBytes = new StringBuilder();
        for(int i = 0; i < bytes.length; i++)
        {
            // Masking with 0xFF stops sign extension: without it (byte) 0xFF is -1 and gives
            // "ffffffff".
            String hexString = Integer.toHexString(bytes[i] & 0xFF);
            if (hexString.length() == 1) {
                hexString = '0' + hexString;
            }

            hexBytes.append(hexString.toUpperCase());
        }

        return hexBytes.toString();
    }

    /**
     * Reads two characters per byte, high nibble first; digit values come only from range
     * comparisons, so characters are not validated.
     */
    public static byte[] hexToBytes(String hexData)
    {
        // An odd length gets a leading zero, so "ABC" becomes "0ABC" and gives {0x0A, (byte)
        // 0xBC}.
        if (hexData.length() % 2 != 0) {
            hexData = '0' + hexData;
        }

        byte[] sLength = new byte[hexData.length() / 2];
        int j = 0;
        for (int i = 0; i < hexData.length(); i++) {
            byte b1;
            byte c = (byte) hexData.charAt(i);
            // Checks 'a' before 'A' because lowercase letters have the higher codes; anything
            // below 'A' is treated as a decimal digit.
            if (c >= 'a')
                b1 = (byte)(c - 'a' + 10);
            else if (c >= 'A')
                b1 = (byte)(c - 'A' + 10);
            else {
                b1 = (byte)(c - '0');
            }
            // Advances the index inside the loop to consume the second character of the pair, so
            // each pass handles two characters.
            i++;
            byte c1 = (byte) hexData.charAt(i);
            byte b2;
            if (c1 >= 'a')
                b2 = (byte)(c1 - 'a' + 10);
            else if (c1 >= 'A')
                b2 = (byte)(c1 - 'A' + 10);
            else {
                b2 = (byte)(c1 - '0');
            }
            // Combines the nibbles; for "BC", 11 << 4 plus 12 gives 188, stored as (byte) 0xBC.
            sLength[j] = (byte) ((b1 << 4) + b2);
            j++;
        }
        return sLength;
    }

    /**
     * Splits on one character and trims each piece; "a, b,c" gives ["a", "b", "c"], "a,,b" keeps
     * an empty middle piece, and null gives null.
     */
    public static final String[] splitTrimmed(String source, char ch)
    {
        if (source == null) {
            return null;
        }

        // An empty source never enters the loop and yields an empty array.
        Vector chunks = new Vector();
        int lastSepPos = 0;
        for (int i = 0; i < source.length(); i++) {
            // A separator as the last character ends the loop without adding a trailing empty
            // piece, so "a,b," gives ["a", "b"], while a leading separator gives a leading "".
            if (source.charAt(i) == ch) {
                chunks.addElement(source
                        .substring(lastSepPos, i).trim());
                lastSepPos = i + 1;
            }
            else if (i == source.length() - 1)
                chunks.addElement(source.substring(lastSepPos)
                        .trim());
        }
        String[] splitted = new String[chunks.size()];
        chunks.copyInto(splitted);
        return splitted;
    }

    public static boolean isPhoneNumber(String phoneNum)
    {
        // Accepts an optional '+' followed by digit groups, each group optionally in parentheses,
        // with spaces or single hyphens between them; "+86 (10) 1234-5678" matches, while letters
        // or empty parentheses fail.
        Matcher matcher1 = Pattern.compile("\\s*\\+?\\s*(\\(\\s*\\d+\\s*\\)|\\d+)(\\s*-?\\s*(\\(\\s*\\d+\\s*\\)|\\s*\\d+\\s*))*\\s*").matcher(phoneNum);
        return matcher1.matches();
    }

    /**
     * Also returns true for general punctuation and fullwidth forms, so a fullwidth letter or an
     * em dash counts, while plain ASCII never does.
     */
    public static boolean isChineseChar(char c)
    {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);

        if ((ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) ||
                (ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS) ||
                (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A) ||
                (ub == Character.UnicodeBlock.GENERAL_PUNCTUATION) ||
                (ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION) ||
                (ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS))
        {
            return true;
        }

        return false;
    }

    /**
     * Shared TextWatcher that drops the last character when isChineseChar accepts it.
     */
    public static TextWatcher chineseCharFilter = new TextWatcher()
    {
        public void afterTextChanged(Editable arg0)
        {
            String str = arg0.toString();
            // Deleting from the Editable calls afterTextChanged again, so a trailing run is
            // removed one character per call: "ab中文" becomes "ab"; such characters earlier in the
            // text stay.
            if ((!isNullOrEmpty(str)) &&
                    (isChineseChar(str.charAt(str.length() - 1))))
                arg0.delete(str.length() - 1, str.length());
        }

        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
        {
        }

        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
        {
        }
    };

    public static String getFileName(String filePathName)
    {
        // Returns the part after the last '/', e.g. "/a/b.txt" gives "b.txt"; with no slash
        // lastIndexOf is -1, so the whole string comes back.
        return filePathName.substring(filePathName.lastIndexOf("/") + 1);
    }

    public static final String formatDateTime(long millis){
        Date date = new Date(millis);
        // Uses the default locale and time zone, so the same millis can print differently on other
        // devices.
        SimpleDateFormat format= new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return format.format(date);
    }

    /**
     * Sizes of at least 1 GiB (1073741824 bytes) print in GB, anything smaller in MB, with two
     * decimals from DecimalFormat.
     */
    public static final String formatFileSize(long size)
    {
        double dSize = 0.0D;
        String unit = "";
        if (size >= 1073741824L)
        {
            dSize = (double)size / 1073741824.0D;
            unit = " GB";
        }
        else
        {
            dSize = (double)size / 1048576.0D;
            double d = 100.0D * dSize;
            // Any MB value below 0.01 is raised to 0.01, so 0 or 1536 bytes both print "0.01 MB";
            // 5242880 bytes print "5.00 MB" and 1610612736 print "1.50 GB".
            if (d < 1.0D)
                dSize = 0.01D;
            unit = " MB";
        }
        DecimalFormat format = new DecimalFormat("##0.00");

        return format.format(dSize) + unit;
    }

    /**
     * Sleeps 1 ms before drawing a value; an interruption is printed and ignored.
     */
    public static final int randomInRange(int min, int max)
    {
        Random random = new Random();
        try {
            Thread.sleep(1L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The unsigned shift gives a value from 0 to 2^31-1, then % max and + min give a result in
        // [min, min + max - 1], e.g. min 5 and max 10 give 5 to 14; max 0 throws
        // ArithmeticException.
        return min + (random.nextInt() >>>	1) % max;
    }

    /**
     * Returns the API level as the string held in Build.VERSION.SDK and logs it.
     */
    public static String getSdkVersion() {
        String sdkVersion = Build.VERSION.SDK;
        logInfo("SDK Levle = " + sdkVersion);
        return sdkVersion;
    }

    /**
     * Returns 0 when the package lookup throws NameNotFoundException.
     */
    public static int getVersionCode(Context context)
    {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        logInfo("VersionCode = " + versionCode);
        return versionCode;
    }

    /**
     * Starts from "" so a lookup failure returns an empty string.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        logInfo("VersionName = " + versionName);
        return versionName;
    }

    public static String getPlatformName() {
        return "Android";
    }

    /**
     * Returns a constant; the context is not used.
     */
    public static String getAppName(Context context) {
        AppLogger.info("Common", "appName is " + "NEPTU");
        return "NEPTU";
    }

    /**
     * Joins brand and model with one space, e.g. brand "Acme" and model "X1" give "Acme X1".
     */
    public static String getDeviceName() {
        String model = Build.MODEL;
        logInfo("MODEL = " + model);
        String brand = Build.BRAND;
        logInfo("BRAND = " + brand);
        String deviceName = brand + " " + model;
        return deviceName;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 3 dp at density 1.5 gives 4.5 +
     * 0.5, so 5 px; negative input truncates toward zero.
     */
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;

        return (int)(dp * scale + 0.5F);
    }

    /**
     * Uses scaledDensity, which includes the user's font scale, so text sizes follow the font
     * setting.
     */
    public static int spToPx(Context context, float sp) {
        float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int)(sp * scale + 0.5F);
    }

    /**
     * Index 0 is the fallback "#", and A to Z sit at indexes 1 to 26 in alphabet order, which
     * getIndexLetter relies on.
     */
    public final static String[] indexLetters = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

    private static String getIndexLetter(String string)
    {
        String letter;
        // Null or empty input maps straight to "#" without calling PinyinConverter.
        if ((string == null) || (string.isEmpty())) {
            letter = indexLetters[0];
        }
        else {
            String pinyin = PinyinConverter.toPinyin(string);
            AppLogger.debug("Common", "getPinyin:pinyin is " + pinyin);
            if (pinyin.isEmpty()) {
                letter = indexLetters[0];
            }
            else {
                char firstChar = pinyin.charAt(0);
                // Only an uppercase A to Z first character maps to a letter; lowercase, digits and
                // symbols fall back to "#".
                if ((firstChar >= 'A') && (firstChar <= 'Z')) {
                    // Index is one past the alphabet position, e.g. 'C' gives 1 + 2 = 3, which is
                    // "C".
                    letter = indexLetters[(1 + (firstChar - 'A'))];
                }
                else
                    letter = indexLetters[0];
            }
        }
        return letter;
    }

    public static String getPinyinIndex(String string)
    {
        String index = getIndexLetter(string);

        return index;
    }

    /**
     * Here dataTime is read as seconds since the epoch, since it is subtracted from currentTime /
     * 1000; 0 or less gives the "unknown" string.
     */
    public static String formatRelativeTime(Context context, long dataTime)
    {
        if (dataTime <= 0L) return getStringSafe(context, R.string.unknown);
        long currentTime = System.currentTimeMillis();
        // A future time gives a negative difference, which falls into the "just now" branch.
        int pastTime = (int)(currentTime / 1000L - dataTime);
        int pastMin = pastTime / 60;
        int min = 60;
        // min / 12 is 5, so differences under 5 seconds are "just now" and 5 to 59 seconds print
        // the count.
        if (pastTime < min / 12) {
            return getStringSafe(context, R.string.just_now);
        }
        if (pastTime < min){
            return pastTime + getStringSafe(context, R.string.word_separator) + getStringSafe(context, R.string.seconds_ago);
        }
        if (pastTime < 2 * min) {
            return getStringSafe(context, R.string.a_minute_ago);
        }
        // From here the thresholds are in minutes: under 60 minutes, 60 to 119 one hour, under
        // 1440 whole hours, e.g. 9000 s is 150 min and gives 150 / 60 = 2 hours ago.
        if (pastMin < min) {
            return pastMin + getStringSafe(context, R.string.word_separator) + getStringSafe(context, R.string.minutes_ago);
        }else if (pastMin < 2 * min) {
            return getStringSafe(context, R.string.an_hour_ago);
        }else if (pastMin < 24 * min) {
            return pastMin / 60 + getStringSafe(context, R.string.word_separator) + getStringSafe(context, R.string.hours_ago);
        }else if (pastMin < 48 * min) {
            return getStringSafe(context, R.string.yesterday);
        }else if (pastMin < 7 * 24 * min) {
            return pastMin / (24 * 60) + getStringSafe(context, R.string.word_separator) + getStringSafe(context, R.string.days_ago);
        }else if (pastMin < 2 * 7 * 24 * min) {
            return getStringSafe(context, R.string.last_week);
        }else if (pastMin < 31 * 24 * min) {
            // 7 * 24 * min is 10080 minutes, a week, so 25 days (36000 minutes) gives 3 weeks ago.
            return pastMin / (7 * 24 * min) + getStringSafe(context, R.string.word_separator) + getStringSafe(context, R.string.weeks_ago);
        }else if (pastMin < 2 * 31 * 24 * min) {
            return getStringSafe(context, R.string.last_month);
        }else if (pastMin < 365 * 24 * min) {
            // Months use a 30-day divisor while the thresholds use 31 days and 365 days.
            return pastMin / (30 * 24 * min) + getStringSafe(context, R.string.word_separator) + getStringSafe(context, R.string.months_ago);
        }else if (pastMin < 2 * 365 * 24 * min) {
            return getStringSafe(context, R.string.last_year);
        }
        // Two years or more are counted in whole 365-day years.
        return (pastMin / (365 * 24 * min)) + getStringSafe(context, R.string.word_separator)  + getStringSafe(context, R.string.years_ago);
    }

    /**
     * Unlike formatRelativeTime, dataTime here is in milliseconds.
     */
    public static String formatShortDate(Context context, long dataTime)
    {
        if (dataTime <= 0L) return getStringSafe(context, R.string.unknown);
        long currentTime = System.currentTimeMillis();
        int pastTime = (int)((currentTime - dataTime) / 1000L);
        int pastMin = pastTime / 60;
        int min = 60;

        // Under 10080 minutes (seven days) the weekday name is shown; older times use yyyy/MM/dd,
        // and future times also get the weekday.
        if (pastMin < 7 * 24 * min) {
            return formatWeekday(context, dataTime);
        }
        Date date = new Date(dataTime);
        SimpleDateFormat format= new SimpleDateFormat("yyyy/MM/dd");
        return format.format(date);
    }

    public static String formatWeekday(Context context, long dataTime)
    {
        if (dataTime <= 0L) return getStringSafe(context, R.string.unknown);
        Date date = new Date(dataTime);
        // "EEEE" gives the full weekday name in the default locale.
        SimpleDateFormat format= new SimpleDateFormat("EEEE");

        // A trailing space is appended to the name.
        return format.format(date) + " ";
    }

    /**
     * Returns true if any network the ConnectivityManager reports is CONNECTED, logging each state
     * and type name until one is found; no manager or no list gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
            if (networkInfos != null) {
                for (NetworkInfo networkInfo : networkInfos) {
                    AppLogger.info("Common", networkInfo.getState().name());
                    AppLogger.info("Common", networkInfo.getTypeName());
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Splits total seconds into parts, e.g. 3725 gives 1 h, 2 min, 5 s, printed "01:02:05", while
     * 65 gives "01:05" because the hour part is left out when it is zero.
     */
    public static String formatDuration(int secondsTotal) {
        Integer second = 1;
        Integer minute = second.intValue() * 60;
        Integer hour = minute.intValue() * 60;
        Integer hours = secondsTotal / hour.intValue();
        Integer minutes = (secondsTotal - hours * hour) / minute;
        Integer seconds = (secondsTotal - hours * hour - minutes * minute) / second;
        StringBuffer buf = new StringBuffer();
        if (hours > 0) {
            buf.append(padTwoDigits(hours) + ":");
        }
        buf.append(padTwoDigits(minutes) + ":");

        buf.append(padTwoDigits(seconds));

        String str = buf.toString();
        return str;
    }

    /**
     * Pads only 0 to 9, so 7 gives "07", 12 gives "12" and -3 stays "-3".
     */
    public static String padTwoDigits(int val) {
        if ((val >= 0) && (val < 10)) {
            return "0" + Integer.toString(val);
        }
        return String.valueOf(val);
    }

    public static String getManufacturer(){
        String manufacturer = Build.MANUFACTURER;
        return manufacturer;
    }

    public static String getOsVersion(){
        String version = Build.VERSION.RELEASE;
        return version;
    }

    public static String getModel(){
        String model = Build.MODEL;
        return model;
    }

    /**
     * Each kept entry becomes
     * blockId#tagId#createTime#modifyTime#labelLen#label#[labelExt#]type#version followed by '^',
     * so an entry gives eight fields, or nine with a label extension; an empty map gives just "^".
     */
    public static String fileLabelMapToString(Map<Long, Charger.FileLabelEntry> _map){
        // The leading '^' marks a string whose labels are URI-encoded, so a label holding '#' or
        // '^' keeps its fields in place. parseFileLabelMap reads strings without it as before.
        String _str = "^";

        for (Map.Entry<Long, Charger.FileLabelEntry> entry : _map.entrySet()) {
            // Entries with a zero label length or a null label are left out of the string.
            if(entry.getValue().getLabelLen() == 0 || entry.getValue().getLabel() == null)
                continue;
            Charger.FileLabelEntry file = entry.getValue();
            AppLogger.debug("FileLabelMapToString", "block id = " + entry.getValue().getBlockId());
            AppLogger.debug("FileLabelMapToString", "block id string is " + String.valueOf(file.getBlockId()));
            AppLogger.debug("FileLabelMapToString", "tag id = " + entry.getValue().getTagId());
            AppLogger.debug("FileLabelMapToString", "tag id string is " + String.valueOf(file.getTagId()));
            AppLogger.debug("FileLabelMapToString", "create time  = " + entry.getValue().getCreatTime());
            AppLogger.debug("FileLabelMapToString", "create time string is " + String.valueOf(file.getCreatTime()));
            AppLogger.debug("FileLabelMapToString", "modify time = " + entry.getValue().getModifyTime());
            AppLogger.debug("FileLabelMapToString", "modify time string is " + String.valueOf(file.getModifyTime()));
            AppLogger.debug("FileLabelMapToString", "label len = " + (int) entry.getValue().getLabelLen());
            AppLogger.debug("FileLabelMapToString", "label len string is " + String.valueOf(file.getLabelLen()));
            AppLogger.debug("FileLabelMapToString", "label is " + entry.getValue().getLabel());
            if(file.getLabel_ext() != null)
            {
                AppLogger.debug("FileLabelMapToString", "label ext is " + file.getLabel_ext());
            }
            AppLogger.debug("FileLabelMapToString", "type = " + entry.getValue().getType());
            AppLogger.debug("FileLabelMapToString", "type string is " + String.valueOf(file.getType()));
            AppLogger.debug("FileLabelMapToString", "version = " + entry.getValue().getVersion());
            AppLogger.debug("FileLabelMapToString", "version string is " + String.valueOf(file.getVersion()));

            // Labels go through Uri.encode, which turns '#' and '^' into percent escapes, so they
            // cannot split fields or entries.
            String oStringBuilder = String.valueOf(file.getBlockId()) + "#" + String.valueOf(file.getTagId()) +
                    "#" + String.valueOf(file.getCreatTime()) + "#" + String.valueOf(file.getModifyTime()) +
                    "#" + String.valueOf(file.getLabelLen()) + "#" + Uri.encode(file.getLabel()) + "#";
            if(file.getLabel_ext() != null)
            {
                oStringBuilder += Uri.encode(file.getLabel_ext()) + "#";
            }
            oStringBuilder += String.valueOf(file.getType()) + "#" + String.valueOf(file.getVersion());
            // fields are separated by '#', entries by '^'
            _str += oStringBuilder + "^";
        }
        return _str;
    }

    /**
     * Reverses fileLabelMapToString; null or "" gives an empty map, and a malformed entry throws
     * instead of being skipped.
     */
    public static Map<Long, Charger.FileLabelEntry> parseFileLabelMap(String _str){
        Map<Long, Charger.FileLabelEntry> _map = new HashMap<Long, Charger.FileLabelEntry>();
        if(isNullOrEmpty(_str))
            return _map;
        // A leading '^' yields an empty first piece, skipped below; "^" alone gives [""] and so an
        // empty map.
        String[] slaveList = splitTrimmed(_str, '^');
        // Decoding is done only for strings that start with the marker that fileLabelMapToString
        // writes.
        boolean encoded = _str.startsWith("^");
        int i = 0;
        int slaveCount = slaveList.length;
        for (i = 0; i < slaveCount; i++){
            if(isNullOrEmpty(slaveList[i])){
                continue;
            }
            String[] slaveArray = splitTrimmed(slaveList[i], '#');
            Charger.FileLabelEntry file = new Charger.FileLabelEntry();
            // Fields are trimmed by splitTrimmed, and decoded labels are trimmed alike. In a string
            // without the leading '^', a label holding '#' or '^' shifts the fields. Fewer than
            // eight fields throws ArrayIndexOutOfBoundsException, and non-numbers throw
            // NumberFormatException.
            file.setBlockId(Integer.parseInt(slaveArray[0]));
            file.setTagId(Long.parseLong(slaveArray[1]));
            file.setCreatTime(Integer.parseInt(slaveArray[2]));
            file.setModifyTime(Integer.parseInt(slaveArray[3]));
            file.setLabelLen(Byte.parseByte(slaveArray[4]));
            file.setLabel(encoded ? Uri.decode(slaveArray[5]).trim() : slaveArray[5]);
            // Only a nine-field entry has a label extension, at index 6.
            if(slaveArray.length == 9)
                file.setLabel_ext(encoded ? Uri.decode(slaveArray[6]).trim() : slaveArray[6]);
            // Type and version are read from the end so the eight-field and nine-field layouts
            // both work.
            file.setType((byte)Integer.parseInt(slaveArray[slaveArray.length - 2]));
            file.setVersion(Integer.parseInt(slaveArray[slaveArray.length - 1]));
            // Keyed by tagId, so a later entry with the same tagId replaces an earlier one.
            _map.put(file.getTagId(), file);
        }

        return _map;
    }

    public static String getDeviceInfo(){
        String osInfo = "";
        osInfo = getPlatformName() + "," + getOsVersion() + "," + getManufacturer() + "," + getModel();
        return osInfo;
    }

    /**
     * Concatenates ANDROID_ID and Build.SERIAL with no separator.
     */
    public static String getDeviceId(Context context){
        String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        String deviceId = androidId + Build.SERIAL;
        return deviceId;
    }

    public static String trimSpaces(String value) {
        value = value.trim();
        while (value.startsWith(" ")) {
            value = value.substring(1, value.length()).trim();
        }
        while (value.endsWith(" ")) {
            value = value.substring(0, value.length()-1).trim();
        }
        return value;
    }

    /**
     * Base64.DEFAULT wraps output into lines with newline characters; pass NO_WRAP where a single
     * line is needed.
     */
    public static String base64Encode(byte[] src, int offset, int len)
    {
        return Base64.encodeToString(src, offset, len, android.util.Base64.DEFAULT);
    }

    public static byte[] base64Decode(String src)
    {
        // getBytes uses the platform default charset to turn the text into bytes before decoding.
        return android.util.Base64.decode(src.getBytes(), android.util.Base64.DEFAULT);
    }

    /**
     * Writes big-endian, most significant byte first: 0x12345678 gives 12 34 56 78 at offset to
     * offset + 3.
     */
    public static void intToBytes(int src, byte[] des, int offset)
    {
        AppLogger.debug("Common", "int src = " + src);
        des[offset] = (byte) ((src >> 24) & 0xFF);
        des[(offset + 1)] = (byte) ((src >> 16) & 0xFF);
        des[(offset + 2)] = (byte) ((src >> 8) & 0xFF);
        des[(offset + 3)] = (byte) (src & 0xFF);
    }

    /**
     * Only the low four bytes are written, as a big-endian int: 0x100000002L writes 00 00 00 02
     * and the upper 32 bits are dropped.
     */
    public static void longToBytes(long src, byte[] des, int offset) {
        AppLogger.debug("Common", "long src = " + src);
        byte[] temp = new byte[8];
        for (int i = 0; i < 8; i++)
            temp[i] = (byte) ((src >> (64 - (i + 1) * 8)) & 0xFF);
        int tempInt = ((temp[4]&0xFF) << 24) | ((temp[5]&0xFF) << 16) | ((temp[6]&0xFF) << 8) | (temp[7]&0xFF);
        intToBytes(tempInt, des, offset);
    }

    /**
     * Writes all eight bytes big-endian, the default ByteBuffer order; des needs room from offset
     * to offset + 7.
     */
    public static void longToBytesBuffer(long src, byte[] des, int offset) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(src);
        System.arraycopy(buffer.array(), 0, des, offset, 8);
    }

    /**
     * Lowercase counterpart of bytesToHex over a slice: {0x0A, (byte) 0xFF} gives "0aff".
     */
    public static String bytesToHexString(byte[] src, int offset, int len) {
        char[] hex = new char[len*2];
        int j = 0;
        char[] hexCode = { '0', '1', '2', '3', '4', '5', '6', '7', '8','9', 'a', 'b', 'c', 'd', 'e', 'f'};
        for (int i = 0; i < len; i++) {
            // The 0xff mask keeps the value in 0 to 255 so both nibbles index hexCode correctly.
            int ccc = src[i+offset] & 0xff;
            int a = ccc >> 4;
            int b = ccc & 0xf;
            hex[j] = hexCode[(a & 0xf)];
            j++;
            hex[j] = hexCode[(b & 0xf)];
            j++;
        }
        return new String(hex);
    }

    /**
     * Copies all of src into des starting at offset; arraycopy throws IndexOutOfBoundsException if
     * it does not fit.
     */
    public static void copyBytes(byte[] src, byte[] des, int offset) {
        System.arraycopy(src, 0, des, offset, src.length);
    }

    public static void copyBytesRange(byte[] src, int srcoffset, byte[] des, int desoffset, int len)
    {
        System.arraycopy(src, srcoffset, des, desoffset, len);
    }

    /**
     * Inverse of intToBytes: reads four big-endian bytes, masking each so negative bytes do not
     * sign-extend.
     */
    public static int bytesToInt(byte[] bytes, int offset) {
        int ret = ((bytes[offset  ] & 0xFF) << 24)
                | ((bytes[offset+1] & 0xFF) << 16)
                | ((bytes[offset+2] & 0xFF) << 8)
                | (bytes[offset+3] & 0xFF);
        return ret;
    }

    public static long bytesToLong(byte[] bytes, int offset) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        // Reads eight bytes from offset, leaving the position at 8.
        buffer.put(bytes, offset, 8);
        ((Buffer) buffer).flip();//need flip
        // After flip sets the position back to 0 and the limit to 8, getLong reads the bytes just
        // written; at position 8 it would throw BufferUnderflowException.
        return buffer.getLong();
    }

    /**
     * 递归删除目录下的所有文件及子目录下所有文件
     * @param fileOrDirectory 要删除的文件或目录
     */
    public static void deleteRecursively(File fileOrDirectory) {
        // Null or missing paths return quietly.
        if (fileOrDirectory == null || !fileOrDirectory.exists()) {
            return;
        }

        // Files are deleted directly and subdirectories recursively, so a directory is empty by
        // the time its own delete runs.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                if (child.isFile()) {
                    child.delete();
                } else if (child.isDirectory()) {
                    deleteRecursively(child);
                }
            }
        }
        // File.delete reports failure only through its return value, which is not checked here.
        fileOrDirectory.delete();
    }

    public static String removeWhitespace(String value){

        // "\\s*" also matches empty runs, and replaceAll with "" removes all whitespace: " a\tb
        // \n" gives "ab"; null input is treated as "".
        String pattern = "\t|\r|\n|\\s*";
        Pattern pt = Pattern.compile(pattern);
        Matcher matcher = pt.matcher(value != null ? value : "");
        String replaced = matcher.replaceAll("");
        return replaced;
    }

    /**
     * 产生一个随机的字符串
     */
    public static String randomString(int length) {
        // Draws each character uniformly from these 62 letters and digits; a length of 0 or less
        // gives "".
        String base = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    /**
     * Reads the language from the application's current configuration, e.g. "en" or "zh".
     */
    public static String getLanguage(){
        String language = ((MyApplication) MyApplication.getMyContext()).getResources().getConfiguration().locale.getLanguage();
        return language;
    }

    /**
     * Opens the store page for this package in a new task, then ends the process with
     * System.exit(0).
     */
    public static void openAppMarket(Activity activity) {
        try {
            Uri uri = Uri.parse("market://details?id=com.dorvino.neptu");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(goToMarket);
            // Reached only if startActivity did not throw; with no app to handle the market URI
            // the exception skips the exit and a message dialog is shown.
            System.exit(0);
        } catch (Exception ignorede) {
            String message = activity.getString(R.string.no_app_source);
            DialogHelper.showMessage(activity, message);
        }
    }

    /**
     * On API 21 and up, lets layout extend under the status bar and makes the bar transparent;
     * older versions are left unchanged.
     */
    public static void setTransparentStatusBar(Activity activity) {
        // android 5.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // LAYOUT_FULLSCREEN draws content behind the status bar, and LAYOUT_STABLE keeps
            // insets steady when bars show or hide.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // Without this flag the window does not draw the bar background, and setStatusBarColor
            // has no effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    public static int getStatusBarHeightPx(Activity activity) {
        int result = 0;
        // Looks up the system "status_bar_height" dimension in the android package at runtime.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        else {
            // Used when the dimension is not found, as a raw pixel count with no density scaling.
            result = 25;
        }
        return result;
    }
}
