/*
 * Static helpers shared across the app, grouped in one class that cannot be instantiated: blank
 * and "null" string checks, parsing, joins and splits, file-size and decimal formatting,
 * Calendar-based day bounds and time-zone shifts, file and directory copy, write, read, size and
 * delete, zip extraction and creation, saving OkHttp responses through Okio, and DES/AES cipher
 * calls. Small private helpers are reused: isBlank and defaultIfBlank underlie most string checks,
 * ensureFile prepares paths for writeStream and writeTextFile, shiftTimeZone serves the three
 * time-zone wrappers, and extractZip recurses through extractNestedZip. Most I/O methods catch
 * their exceptions and report failure as false, "" or null; decryptDes, addFileToZip and
 * zipDirectory let exceptions escape. There are no static fields, so calls need no particular
 * order.
 */
package com.velbevik.tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;

import com.velbevik.dao.entity.DownloadItem;
import com.velbevik.net.ProgressCallback;

/**
 * Holds only static methods; callers reach it as AppUtils.method(...) and never create an
 * instance.
 */
public class AppUtils {
    /**
     * Private so the class cannot be instantiated.
     */
    private AppUtils() {
    }

    /**
     * Returns only the text after the last '/', e.g. "a/b/c.txt" gives "c.txt". A name with no
     * slash gives "" rather than the input, and blank or "null" input also gives "".
     */
    public static String getFileName(String file) {
        if (isBlank(file))
            return "";
        int pos = file.lastIndexOf("/");
        if (pos >= 0)
            return file.substring(pos + 1);
        return "";
    }

    /**
     * Treats null, whitespace-only text and the literal word null in any case, with or without
     * padding, as blank, so " NULL " is blank.
     */
    public static boolean isBlank(String input) {
        return (input == null || input.trim().length() == 0 || input.equalsIgnoreCase("null") || input.trim().equalsIgnoreCase("null"));
    }

    /**
     * Picks the unit by powers of 1024 and formats the scaled value with formatDecimal, e.g. 1536
     * gives "1.5 Kb" and 1048576 gives "1 Mb". The (long) casts and 1024L literals keep the TB and
     * higher bounds from overflowing int arithmetic. Negative sizes fall into the first branch, so
     * -5 gives "-5 byte".
     */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            final long size = bytes;
            return formatDecimal(size) + " byte";
        } else if (bytes >= 1024 && bytes < (1024 * 1024)) {
            double size = bytes / 1024d;
            return formatDecimal(size) + " Kb";

        } else if (bytes >= (1024 * 1024) && bytes < (1024 * 1024 * 1024)) {
            double size = bytes / (1024 * 1024d);
            return formatDecimal(size) + " Mb";
        } else if (bytes >= (1024 * 1024 * 1024) && bytes < ((long) 1024 * 1024 * 1024 * 1024)) {
            double size = bytes / (1024 * 1024 * 1024d);
            return formatDecimal(size) + " Gb";
        } else if (bytes >= ((long) 1024 * 1024 * 1024 * 1024) && bytes < (1024L * 1024 * 1024 * 1024 * 1024)) {
            double size = bytes / (1024d * 1024 * 1024 * 1024);
            return formatDecimal(size) + " Tb";
        } else if (bytes >= (1024L * 1024 * 1024 * 1024 * 1024) && bytes < (1024L * 1024 * 1024 * 1024 * 1024 * 1024)) {
            double size = bytes / (1024d * 1024 * 1024 * 1024 * 1024);
            return formatDecimal(size) + " Pb";
        } else if (bytes >= (1024L * 1024 * 1024 * 1024 * 1024 * 1024)) {
            double size = bytes / (1024d * 1024 * 1024 * 1024 * 1024 * 1024);
            return formatDecimal(size) + " Eb";
        } else {
            return String.valueOf(bytes);
        }
    }

    /**
     * The "#.##" pattern keeps at most two fraction digits and drops trailing zeros, so 3.0 gives
     * "3" and 2.456 gives "2.46". The decimal separator comes from the default locale.
     */
    public static String formatDecimal(double number) {
        DecimalFormat df = new DecimalFormat("#.##");

        return df.format(number);
    }

    /**
     * Moves the instant to 00:00:00.000 of the same day in the default time zone.
     */
    public static long startOfDayMillis(long value) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(value);
        cal.set(Calendar.AM_PM, Calendar.AM);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static double absDaysBetween(long first, long next) {
        return Math.abs(daysBetween(first, next));
    }

    /**
     * Returns 0 when the instants are equal or either is not positive. Only HOUR_OF_DAY is zeroed,
     * so minutes and seconds still count: Jan 1 10:30 to Jan 3 08:15 becomes 00:30 to 00:15, which
     * is 2 days minus 15 minutes, about 1.9896. The result is negative when next is earlier.
     */
    public static double daysBetween(long first, long next) {
        if (first == next)
            return 0;
        if (first < 1 || next < 1)
            return 0;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(first);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        long firstDay = cal.getTimeInMillis();
        cal.setTimeInMillis(next);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        long lastDay = cal.getTimeInMillis();
        return (lastDay - firstDay) / 86400000d;
    }

    /**
     * Whole hours, truncated toward zero by integer division: 7199 seconds gives 1.
     */
    public static long hoursBetween(long first, long next) {
        long secsBetween = secondsBetween(first, next);
        return (secsBetween / 60 / 60);
    }

    /**
     * Integer division truncates toward zero, so a gap of -1500 ms gives -1.
     */
    public static long secondsBetween(long first, long next) {
        return (next - first) / 1000;
    }

    /**
     * Each element of arrayToRemove removes at most one equal element, so removing [a] from [a, a,
     * b] leaves [a, b].
     */
    public static <T> void removeAll(ArrayList<T> originalArray, ArrayList<T> arrayToRemove) {
        if (arrayToRemove.isEmpty())
            return;
        for (T t : arrayToRemove) {
            originalArray.remove(t);
        }
    }

    /**
     * Key, IV and ciphertext all arrive as hex text. DES in CBC mode needs an 8-byte key and IV,
     * so 16 hex digits each. Wrong lengths, a wrong key or bad padding make init or doFinal throw
     * to the caller. The plaintext bytes are decoded with the platform default charset.
     */
    public static String decryptDes(String keyhex, String encrypted, String ivhex) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        SecretKeySpec desKeySpec = new SecretKeySpec(hexToBytes(keyhex), "DES");
        IvParameterSpec ivSpec = new IvParameterSpec(hexToBytes(ivhex));
        cipher.init(Cipher.DECRYPT_MODE, desKeySpec, ivSpec);

        byte[] decrypted =
                cipher.doFinal(hexToBytes(encrypted));
        return new String(decrypted);
    }

    /**
     * Input must use uppercase hex digits, since the lookup table holds only 0-9 and A-F. An
     * odd-length string has its last character ignored because the buffer is length / 2.
     */
    private static byte[] hexToBytes(String s) {
        char[] hex = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        byte[] buf = new byte[s.length() / 2];
        int j = 0;
        for (int i = 0; i < buf.length; i++) {
            // Each pair of characters becomes one byte as high index * 16 + low index, e.g. "1F"
            // gives 1 * 16 + 15 = 31.
            buf[i] = (byte) (((new String(hex)).indexOf((s.charAt(j++))) << 4) + (new String(hex)).indexOf(s.charAt(j++)));
        }
        return buf;
    }

    /**
     * Splits on spaces and gives every word a trailing space, then breaks before a word whenever
     * the running text, newlines included, would reach 25 * line characters.
     */
    public static String wrapText(String str) {
        StringTokenizer st = new StringTokenizer(str, " ");
        String[] arr = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            arr[i++] = st.nextToken();
        }
        for (int j = 0; j < arr.length; j++) {
            arr[j] = arr[j] + " ";
        }

        // lines are broken at about 25 characters each
        int line = 1;

        StringBuilder ret = new StringBuilder();
        for (int j = 0; j < arr.length; j++) {
            // Example: "hello world this is a long sentence" reaches 22 characters after "a ".
            // Adding "long " would make 27 ≥ 25, so a newline goes first and the limit becomes 50.
            // The result is "hello world this is a \nlong sentence ".
            if (ret.length() + arr[j].length() >= line * 25) {
                // A first word already over the limit is kept on the first line and the newline
                // follows it instead.
                if (j == 0) {
                    ret.append(arr[j]);
                    ret.append("\n");

                } else {
                    ret.append("\n");
                    ret.append(arr[j]);
                }
                line++;
            } else {
                ret.append(arr[j]);
            }
        }
        return ret.toString();
    }

    /**
     * Returns false for null, and true when the path does not exist.
     */
    public static boolean deleteDirectory(File path) {
        if (path == null)
            return false;
        boolean result;
        try {
            final boolean exists = path.exists();
            if (!exists)
                return true;
            // A plain file makes this false, so the method returns false without deleting it.
            result = path.isDirectory();
            if (result) {
                final String[] list = path.list();
                if (list != null) {
                    // Children go depth-first. The first child that cannot be deleted ends the
                    // walk and returns false, leaving the remaining children and the directory in
                    // place.
                    for (int i = 0; i < list.length; ++i) {
                        final File file = new File(path, list[i]);
                        result = file.isDirectory();
                        if (result) {
                            result = deleteDirectory(file);
                            if (!result) {
                                result = false;
                                return result;
                            }
                        } else if (!file.delete()) {
                            result = false;
                            return result;
                        }
                    }
                }
                // The directory itself is removed only after its contents, because a non-empty
                // directory cannot be deleted.
                result = path.delete();
            }

        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * null and the literal "null" both become "". Whitespace-only text is kept, because
     * defaultIfBlank, unlike isBlank, does not trim before its empty test.
     */
    public static String toStringOrEmpty(Object input) {
        input = input != null ? input.toString() : "";
        return defaultIfBlank(input.toString(), "");
    }

    public static String defaultIfBlank(String text, String defaultValue) {
        if (text == null || text.length() == 0 || text.equalsIgnoreCase("null") || text.trim().equalsIgnoreCase("null"))
            return defaultValue;
        return text;
    }

    /**
     * Uses the same tests as defaultIfBlank but substitutes the text "-1".
     */
    public static String orNegativeOne(String text) {
        if (text == null || text.length() == 0 || text.equalsIgnoreCase("null") || text.trim().equalsIgnoreCase("null"))
            return "-1";
        return text;
    }

    /**
     * Blank input gives -1, which cannot be told apart from a parsed "-1". Integer.valueOf does
     * not trim, so " 5" or "abc" throws NumberFormatException.
     */
    public static int parseInt(String input) {
        if (isBlank(input))
            return -1;
        return Integer.valueOf(input);
    }

    /**
     * Same rule as isBlank, so whitespace-only text and "null" count as empty.
     */
    public static boolean isEmpty(CharSequence text) {
        return isBlank(text);
    }

    public static boolean isEmptyArray(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(org.json.JSONArray array) {
        return array == null || array.length() == 0;
    }

    public static boolean isEmpty(org.json.JSONObject object) {
        return object == null || object.length() == 0;
    }

    /**
     * The null check comes first so that toString is never called on null.
     */
    public static boolean isBlank(CharSequence str) {
        if (str == null)
            return true;
        return isBlank(str.toString());
    }

    /**
     * Blank input gives -1. Double.valueOf tolerates surrounding whitespace, but other malformed
     * text throws NumberFormatException.
     */
    public static double parseDouble(String input) {
        if (isBlank(input))
            return -1;
        return Double.valueOf(input);
    }

    /**
     * Closes the input stream once the copy ends; saveStreamKeepOpen is the variant that leaves it
     * open.
     */
    public static boolean saveStream(InputStream in, String filePath) {
        return writeStream(in, filePath, true);
    }

    /**
     * Returns true only when every byte was copied and flushed. FileOutputStream truncates an
     * existing file. closeStream decides whether this method or the caller closes in, while the
     * output is always closed here.
     */
    private static boolean writeStream(InputStream in, String filePath, boolean closeStream) {
        if (in == null) {
            if (closeStream && in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            return false;
        }
        boolean result = false;
        FileOutputStream fos = null;
        try {
            // Creates missing parent folders first, so opening the output cannot fail only for
            // lack of a directory.
            filePath = ensureFile(filePath);
            fos = new FileOutputStream(filePath);
            byte data[] = new byte[1024];
            int count;
            // Copies in 1 KB chunks until read returns 0 or -1.
            while ((count = in.read(data)) > 0)
                fos.write(data, 0, count);
            fos.flush();

            result = true;
        } catch (Exception e) {
            result = false;
        } finally {
            if (closeStream && in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Creates missing parent directories and an empty file, and returns the path unchanged either
     * way. A bare file name has no parent, so new File(null) throws and is swallowed, and nothing
     * is created here. The caller's own open then reports any real failure.
     */
    private static String ensureFile(String filePath) {
        if (filePath == null)
            return null;
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                File dirs = new File(file.getParent());
                dirs.mkdirs();
                file.createNewFile();
            }
        } catch (Exception e) {
        }
        return filePath;
    }

    /**
     * Returns true only when the response exists, has a 2xx status, has a body, and the whole body
     * source was written to the file.
     */
    public static boolean saveResponseBody(Response responseBody, String filePath) {
        boolean result = false;
        BufferedSink sink = null;
        ResponseBody body = null;
        try {
            if (responseBody != null) {
                result = responseBody.isSuccessful();
                if (result) {
                    File file = new File(filePath);
                    // The file is opened and truncated before the body is checked, so a null body
                    // leaves the file present but empty.
                    sink = Okio.buffer(Okio.sink(ensureParentDirExists(file)));
                    body = responseBody.body();
                    if (body != null) {
                        sink.writeAll(body.source());
                    } else {
                        result = false;
                    }
                }
            }
        } catch (Exception e) {
            result = false;
        } finally {
            // Both sink and body are closed even on failure; closing the body also releases the
            // underlying response.
            IOUtils.closeQuietly(sink);
            IOUtils.closeQuietly(body);
        }
        return result;
    }

    /**
     * Returns the same File it was given. For a File with no parent component, getParentFile is
     * null and folder.exists() throws NullPointerException.
     */
    public static File ensureParentDirExists(File fileName) {
        if (fileName.exists())
            return fileName;
        File folder = fileName.getParentFile();
        if (!folder.exists())
            folder.mkdirs();
        return fileName;
    }

    public static String readText(InputStream in) {
        return readUtf8Text(in);
    }

    /**
     * Reads the whole stream as UTF-8 text. The stream is closed after a successful read, and any
     * exception gives "".
     */
    public static String readUtf8Text(InputStream in) {
        if (in == null)
            return "";
        try {
            String text = IOUtils.toString(in, "UTF-8");
            IOUtils.closeQuietly(in);
            return text;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Counts whole days since the epoch modulo 365, then adds one if hours or minutes remain. For
     * example, 2 days and 1 hour (176400000 ms) gives day 2, hrs 1, and therefore 3.
     */
    public static int dayOfYear(long millisecs) {
        int day = (int) ((millisecs / 86400000) % 365);
        int hrs = (int) ((millisecs / 3600000) % 24);
        long mins = ((millisecs % 3600000) / 60000);
        if (hrs > 0 || mins > 0)
            day++;
        return day;
    }

    public static int[] toIntArray(List<Integer> list) {
        return toPrimitiveIntArray(list);
    }

    /**
     * Unboxes in iteration order; a null element throws NullPointerException when it is unboxed.
     */
    public static int[] toPrimitiveIntArray(List<Integer> list) {
        int[] ret = new int[list.size()];
        Iterator<Integer> iterator = list.iterator();
        for (int i = 0; i < ret.length; i++) {
            ret[i] = iterator.next();
        }
        return ret;
    }

    /**
     * null elements and elements whose text is "null" both become "".
     */
    public static String[] toStringArray(List input) {
        String[] ret = new String[input.size()];
        for (int i = 0; i < ret.length; i++) {
            Object obj = input.get(i);
            if (obj != null)
                ret[i] = AppUtils.defaultIfBlank(obj.toString(), "");
            else
                ret[i] = "";
        }
        return ret;
    }

    /**
     * Maps "null" text to "" as well as null itself.
     */
    public static String emptyIfNull(String text) {
        return defaultIfBlank(text, "");
    }

    /**
     * Appends every element followed by a comma, then strips the last comma: [1, 2, 3] gives
     * "1,2,3" and [7] gives "7". null elements appear as "null", and an empty list gives "".
     */
    public static String joinWithComma(List list) {
        if (list == null)
            return "";
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            stringBuilder.append(list.get(i));
            stringBuilder.append(",");
        }
        String ret = stringBuilder.toString();
        ret = removeTrailingSeparator(",", ret);
        return ret;
    }

    /**
     * Cuts at the last occurrence of the separator wherever it is, so "a,b" becomes "a". Callers
     * therefore pass only text they built with a trailing separator. A separator at index 0 is
     * left in place, as in ",x", and a null separator throws.
     */
    public static String removeTrailingSeparator(String separator, String input) {
        if (input == null || input.length() <= 0 || separator.length() <= 0 || input.length() <= 1)
            return input;

        int lastIndexOfComa = input.lastIndexOf(separator);
        if (lastIndexOfComa > 0 && lastIndexOfComa < input.length())
            input = input.substring(0, lastIndexOfComa);
        return input;
    }

    /**
     * optInt yields 0 for entries that are not numbers, so ["a", 2] gives "0,2".
     */
    public static String joinJsonIntArray(JSONArray input) {
        if (input == null || input.length() <= 0)
            return "";
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            stringBuilder.append(input.optInt(i));
            stringBuilder.append(",");
        }
        return removeTrailingSeparator(",", stringBuilder.toString());
    }

    /**
     * Puts a comma only between items, so no trailing separator needs removing; a null array gives
     * "".
     */
    public static String joinInts(int[] ints) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; ints != null && i < ints.length; i++) {
            result.append(ints[i]);
            if (i < ints.length - 1)
                result.append(",");
        }
        return result.toString();
    }

    /**
     * Leaves a trailing space after the last item; a null array throws NullPointerException.
     */
    public static String joinWithSpaces(Object[] arr) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            result.append(arr[i]);
            result.append(" ");
        }
        return result.toString();
    }

    public static boolean allNotBlank(String[] values) {
        boolean isblank = false;
        if (values != null && values.length > 0) {
            for (String value : values) {
                isblank = isBlank(value);
                if (isblank == false)
                    return isblank;
            }
        }
        return true;
    }

    /**
     * A null dbValue returns null, and blank text returns an empty list. Each comma-separated part
     * goes through Integer.valueOf without trimming. The first part that fails ends parsing, and
     * the numbers read so far are returned: "1,2,x,4" gives [1, 2].
     */
    public static ArrayList<Integer> parseIntList(String dbValue, ArrayList<Integer> defaultValue) {
        if (dbValue == null)
            return null;

        ArrayList<Integer> retVal;

        try {
            retVal = new ArrayList<Integer>();
        } catch (Exception ex) {
            return defaultValue;
        }

        try {
            retVal.clear();
            if (!isBlank(dbValue)) {
                String[] arr = dbValue.split(",");

                for (String s : arr) {
                    Integer i = Integer.valueOf(s);
                    if (i != null)
                        retVal.add(i);
                }
            }
        } catch (Exception ex) {
        }

        return retVal;
    }

    public static void addFileToZip(String zipFileName, String filePath) throws Exception {
        net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(zipFileName);
        String password = null;

        if (zipFile.isEncrypted() == true) {
            if (net.lingala.zip4j.util.Zip4jUtil.isStringNotNullAndNotEmpty(password)) {
                zipFile.setPassword(password.toCharArray());
            } else {
                throw new NullPointerException();
            }

        }
        // zip4j appends the file to the archive named by zipFileName using default ZipParameters.
        zipFile.addFile(new File(filePath), new net.lingala.zip4j.model.ZipParameters());

    }

    /**
     * Missing files and any read or mapping error give "".
     */
    public static String readFileText(String filePath) {
        FileInputStream stream = null;
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return "";
            }
            stream = new FileInputStream(file);
            FileChannel fc = stream.getChannel();
            // Maps the whole file read-only. FileChannel.map rejects sizes above Integer.MAX_VALUE
            // bytes, which lands in the catch and returns "".
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());

            // Decodes with the platform default charset, not a fixed one.
            String result = Charset.defaultCharset().decode(bb).toString();

            if (result != null) {
                return result;
            } else {
                return "";
            }
        } catch (Exception e) {

            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }


            }
            return "";
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }

        }
    }

    /**
     * Boxes element by element; null in gives null out.
     */
    public static Double[] toDoubleObjects(double[] doubles) {
        if (doubles == null)
            return null;
        Double[] objects = new Double[doubles.length];
        for (int i = 0; i < doubles.length; i++) {
            objects[i] = Double.valueOf(doubles[i]);
        }
        return objects;
    }

    public static long currentSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Nulls every slot in place; the array length is unchanged.
     */
    public static void clearArray(String[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                array[i] = null;
            }
        }
    }

    /**
     * Returns the current instant plus the default zone's offset, via shiftTimeZone in the
     * local-to-GMT = false direction.
     */
    public static long todayStartMillis() {
        return shiftTimeZone(System.currentTimeMillis(), false);
    }

    public static long localToUtc(long millis) {
        return shiftTimeZone(millis, true);
    }

    /**
     * Returns 0 for non-positive input. Otherwise it adds or subtracts the default zone's offset
     * at that instant, daylight saving included. In a UTC+2 zone, localToGmt = true gives millis -
     * 7200000 and false gives millis + 7200000.
     */
    private static long shiftTimeZone(long millis, boolean localToGmt) {
        if (millis < 1)
            return 0;

        Calendar local = Calendar.getInstance();
        local.setTimeInMillis(millis);
        Date localDate = local.getTime();
        int offset = local.getTimeZone().getOffset(localDate.getTime());
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        utc.setTime(localDate);
        if (localToGmt)
            utc.add(Calendar.MILLISECOND, -offset);
        else
            utc.add(Calendar.MILLISECOND, offset);
        return utc.getTime().getTime();
    }

    /**
     * Works like ensureFile but for a File, and returns the same object. A File with no parent
     * throws inside the try and is returned without being created.
     */
    public static File createFileIfMissing(File file) {
        if (file == null)
            return null;
        try {
            if (!file.exists()) {
                File dirs = new File(file.getParent());
                dirs.mkdirs();
                file.createNewFile();
            }
        } catch (Exception e) {
        }
        return file;
    }

    /**
     * A random UUID makes a name clash between generated names practically impossible.
     */
    public static String newLocalPngName() {
        return "local_" + UUID.randomUUID().toString() + ".png";
    }

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    public static String newLocalId() {
        return "a_j_local_" + UUID.randomUUID().toString();
    }

    public static String newAaLocalId() {
        return "aa_j_local_" + UUID.randomUUID().toString();
    }

    public static String newApoiId() {
        return "APOI" + UUID.randomUUID().toString();
    }

    /**
     * Returns false when the source is missing. An existing destination is deleted and recreated;
     * otherwise its parent folders are created. Returns true only after the full copy is flushed,
     * and IOExceptions are printed and reported as false.
     */
    public static boolean copyFile(File newFile, String srcPath) {
        boolean result = false;
        String tag = AppUtils.class.getName();
        Diagnostics logger = new Diagnostics((short) 0);
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            File srcFile = new File(srcPath);
            if (!srcFile.exists())
                return false;
            inputStream = new FileInputStream(srcPath);
            if (newFile.exists())
                newFile.delete();
            else {
                String par = newFile.getParent();
                File folder = new File(par);
                folder.mkdirs();
            }
            newFile.createNewFile();
            outputStream = new FileOutputStream(newFile);
            byte data[] = new byte[1024];
            int count;
            while ((count = inputStream.read(data)) > 0)
                outputStream.write(data, 0, count);
            outputStream.flush();

            result = true;
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return result;
    }

    /**
     * Sums file lengths recursively. A path that is not a readable directory makes listFiles
     * return null and counts as 0.
     */
    public static long directorySize(File directory) {
        File[] contents = directory.listFiles();
        long result = 0;
        if (contents != null) {
            for (File f : contents) {
                result += f.isFile() ? f.length() : directorySize(f);
            }
        }
        return result;
    }

    /**
     * Overwrites fileName with the given bytes. Any failure is silent and the method has no result
     * to check.
     */
    public static void writeBytes(byte[] fileData, String fileName) {
        FileOutputStream fos = null;
        try {
            mkdirParentDirs(new File(fileName));
            fos = new FileOutputStream(fileName);
            fos.write(fileData);
        } catch (Exception e) {

        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * A file name with no parent throws NullPointerException from new File(null).
     */
    public static void mkdirParentDirs(File fileName) {
        File folder = new File(fileName.getParent());
        folder.mkdirs();
    }

    public static boolean saveText(String filePath, String text) {
        return writeTextFile(filePath, text);
    }

    /**
     * Writes the text as UTF-8 and overwrites any existing content; the parent folders are created
     * first by ensureFile.
     */
    public static boolean writeTextFile(String fileName, String text) {
        boolean result = false;
        Writer writer = null;
        try {
            ensureFile(fileName);
            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(fileName), StandardCharsets.UTF_8));
            writer.write(text);
            result = true;
        } catch (Exception e) {
            result = false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * The excluded name applies at every directory level, so every .DS_Store in the tree is
     * skipped.
     */
    public static void copyDirectory(File srcFolder, File dstFolder) {
        ArrayList<String> exclude = new ArrayList<String>();
        exclude.add(".DS_Store");
        copyRecursive(srcFolder, dstFolder, exclude);
    }

    /**
     * A missing source copies nothing. A directory creates dst and recurses into each non-excluded
     * child; a file is copied byte for byte, overwriting dst. An IOException stops the copy
     * silently, and whatever was already copied stays.
     */
    private static void copyRecursive(File src, File dst, ArrayList<String> excludeItems) {
        try {
            final boolean exists = src.exists();
            boolean result = exists;
            if (!exists) {
                return;
            }
            result = src.isDirectory();
            if (result) {
                if (!dst.exists()) {
                    dst.mkdirs();
                }
                final String[] children = src.list();
                for (int i = 0; children != null && i < children.length; ++i) {
                    if (excludeItems != null && !excludeItems.contains(children[i])) {
                        copyRecursive(new File(src, children[i]), new File(dst, children[i]), excludeItems);
                    }
                }
            } else {
                InputStream in = new FileInputStream(src);
                OutputStream out = new FileOutputStream(dst);

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            }
        } catch (IOException ex) {

        }
    }

    /**
     * The key text's bytes, in the default charset, form the raw AES key, so the key must encode
     * to 16, 24 or 32 bytes. Any failure, including a provider without this transformation, gives
     * null.
     */
    public static byte[] aesEncrypt(byte[] cleartext, String encryptkey) {
        byte[] encrypted = null;
        try {
            byte[] raw = encryptkey.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");//"算法/模式/补码方式"
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            // With padding, getOutputSize is the exact ciphertext length: 20 plaintext bytes give
            // 32. The returned array is raw bytes, unlike aesDecrypt, which takes text.
            encrypted = new byte[cipher.getOutputSize(cleartext.length)];
            int ctLength = cipher.update(cleartext, 0, cleartext.length, encrypted, 0);
            ctLength += cipher.doFinal(encrypted, ctLength);
        } catch (Exception e) {
        }
        return encrypted;
    }

    public static String aesDecrypt(String decryptkey, String encrypted) {
        try {
            // The text is first passed through Base64Encoder.decode, so callers of aesEncrypt must
            // turn its bytes into that text form before decrypting.
            byte[] byteMi = Base64Encoder.decode(encrypted);
            byte[] raw = decryptkey.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");//"算法/模式/补码方式"
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] original = cipher.doFinal(byteMi);
            String originalString = new String(original);
            return originalString;
        } catch (Exception e) {
            // Every failure, including a wrong key or bad padding, returns the sentinel "_" rather
            // than throwing.
            return "_";
        }
    }

    /**
     * Formats now as GMT wall-clock text and parses that text back in the local zone. The
     * resulting Date is shifted by the zone offset: at 12:00 in UTC+2, the text reads 10:00 and
     * the Date is two hours earlier. Milliseconds are dropped.
     */
    public static Date nowAsGmtDate() {
        Calendar cal = Calendar.getInstance();
        return reparseAsGmt(cal.getTime());
    }

    private static Date reparseAsGmt(Date localDate) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            // The parser has no zone set, so it reads the GMT text as local time; any failure
            // returns the current time instead.
            return new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss").parse(sdf.format(localDate));
        } catch (Exception ex) {
            return Calendar.getInstance().getTime();
        }
    }

    /**
     * Returns false when the archive is missing or an IOException occurs. When deleteZip is set,
     * the archive is deleted only after every entry was processed.
     */
    public static boolean extractZip(String archive, String DestinationFolder, boolean deleteZip, ProgressCallback callback, DownloadItem downloadTask) {
        File srcFile = null;
        ZipFile zipFile = null;
        boolean result = false;
        try {
            srcFile = new File(archive);
            if (!srcFile.exists())
                return false;

            zipFile = new ZipFile(srcFile);
            File unzipDestinationDirectory = new File(DestinationFolder);
            // mkdir creates only the last path level, so the parent of DestinationFolder must
            // already exist.
            unzipDestinationDirectory.mkdir();
            Enumeration<?> enumeration = zipFile.entries();
            ZipEntry zipEntry = null;
            long totalLength = 0;
            if (callback != null)
                totalLength = zipFile.size();
            long lastTotalTime = System.currentTimeMillis();
            long totalPassedTime = 0;
            while (enumeration.hasMoreElements()) {

                zipEntry = (ZipEntry) enumeration.nextElement();
                String fileName = zipEntry.getName();

                File destinationFilePath = new File(DestinationFolder, fileName);
                // Only the entry's base name is kept, so entries are written flat: "a/b/c.txt"
                // lands in DestinationFolder/c.txt, and same-named entries overwrite each other.
                File destinationFile = new File(DestinationFolder, destinationFilePath.getName());
                //create the parent directory structure if needed
                destinationFile.getParentFile().mkdirs();

                if (!zipEntry.isDirectory()) {

                    BufferedInputStream bufferedInputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                    int b;
                    byte buffer[] = new byte[1024];

                    FileOutputStream fileOutputStream = new FileOutputStream(destinationFile);
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 1024);

                    while ((b = bufferedInputStream.read(buffer, 0, 1024)) != -1) {
                        bufferedOutputStream.write(buffer, 0, b);
                    }

                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                    bufferedInputStream.close();
                }
                // A .zip entry is unpacked right away into a folder named after it, and its own
                // result is ignored.
                if (fileName.endsWith(".zip"))
                    extractNestedZip(destinationFile.getAbsolutePath(), callback, downloadTask);
                if (callback != null) {
                    if (totalPassedTime >= 300) {
                        lastTotalTime = System.currentTimeMillis();
                        totalLength = zipFile.size();

                    }
                    totalPassedTime = (System.currentTimeMillis() - lastTotalTime);
                }
            }

            if (deleteZip && srcFile != null)
                srcFile.delete();
            result = true;
        } catch (IOException ex) {

            result = false;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception ex) {

                }
            }
        }

        return result;
    }

    /**
     * Drops the last four characters, ".zip", to name the target folder: "/x/inner.zip" unpacks to
     * "/x/inner". The inner archive is deleted afterwards, and deeper nesting recurses the same
     * way.
     */
    private static boolean extractNestedZip(String zipFilePath, ProgressCallback callback, DownloadItem downloadTask) {
        try {
            String destFolder = zipFilePath.substring(0, zipFilePath.length() - 4);
            return extractZip(zipFilePath, destFolder, true, callback, downloadTask);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * null, blank text and strings shorter than 2 come back unchanged, so "a" stays "a" while
     * "hello" becomes "Hello".
     */
    public static String capitalize(String text) {
        try {
            boolean blank = isBlank(text);
            if (blank || text.length() < 2)
                return text;
            char firstCharUpperCase = Character.toUpperCase(text.charAt(0));
            text = firstCharUpperCase + text.substring(1);
        } catch (Exception e) {
        }
        return text;
    }

    /**
     * Mutates the given Calendar and returns the same object.
     */
    public static Calendar clearTimeOfDay(Calendar cal) {
        cal.set(Calendar.AM_PM, Calendar.AM);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Midnight in the default time zone. The later HOUR_OF_DAY set overrides AM_PM, so the AM_PM
     * call does not change the result.
     */
    public static Date startOfDay(Date dateTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateTime);
        cal.set(Calendar.AM_PM, Calendar.AM);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * All the minimums are 0, so the result equals startOfDay.
     */
    public static Date floorToDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.AM_PM, c.getActualMinimum(Calendar.AM_PM));
        c.set(Calendar.HOUR_OF_DAY, c.getActualMinimum(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, c.getActualMinimum(Calendar.MINUTE));
        c.set(Calendar.SECOND, c.getActualMinimum(Calendar.SECOND));
        c.set(Calendar.MILLISECOND, c.getActualMinimum(Calendar.MILLISECOND));
        return c.getTime();
    }

    /**
     * All the maximums give 23:59:59.999 of the same day in the default zone; HOUR_OF_DAY, set
     * after AM_PM, decides the hour.
     */
    public static Date ceilToDay(Date paramDate) {
        Calendar localCalendar = Calendar.getInstance();
        localCalendar.setTime(paramDate);
        localCalendar.set(Calendar.AM_PM, localCalendar.getActualMaximum(Calendar.AM_PM));
        localCalendar.set(Calendar.HOUR_OF_DAY, localCalendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        localCalendar.set(Calendar.MINUTE, localCalendar.getActualMaximum(Calendar.MINUTE));
        localCalendar.set(Calendar.SECOND, localCalendar.getActualMaximum(Calendar.SECOND));
        localCalendar.set(Calendar.MILLISECOND, localCalendar.getActualMaximum(Calendar.MILLISECOND));
        return localCalendar.getTime();
    }

    /**
     * Same maximum fields as ceilToDay, returned as epoch milliseconds.
     */
    public static long endOfDayMillis(long value) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(value);
        c.set(Calendar.AM_PM, c.getActualMaximum(Calendar.AM_PM));
        c.set(Calendar.HOUR_OF_DAY, c.getActualMaximum(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, c.getActualMaximum(Calendar.MINUTE));
        c.set(Calendar.SECOND, c.getActualMaximum(Calendar.SECOND));
        c.set(Calendar.MILLISECOND, c.getActualMaximum(Calendar.MILLISECOND));
        return c.getTimeInMillis();
    }

    /**
     * The directory is both the root and the starting point, so entry names are relative to it. It
     * should end with a separator, e.g. root "/data/" and file "/data/sub/x.txt" give the entry
     * "sub/x.txt". Closing is quiet, so close errors do not reach the caller.
     */
    public static boolean zipDirectory(String originDirPath, String zipFilePath) throws IOException, FileNotFoundException {
        String classTag = AppUtils.class.getName();
        Diagnostics logger = new Diagnostics((short) 0);
        boolean result = false;

        FileOutputStream outputStream = new FileOutputStream(zipFilePath);
        ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);

        result = addFilesToZip(originDirPath, originDirPath, zipOutputStream);

        IOUtils.closeQuietly(zipOutputStream);
        return result;
    }

    private static boolean addFilesToZip(String rootDirPath, String originDirPath, ZipOutputStream zipOutputStream) throws IOException, FileNotFoundException {
        boolean result = false;
        File folder = new File(originDirPath);
        String zipOutputDirPath = "";

        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                // The child path carries a trailing separator so that names joined onto it later
                // stay separated.
                zipOutputDirPath = originDirPath + file.getName() + File.separator;
                addFilesToZip(rootDirPath, zipOutputDirPath, zipOutputStream);
            } else {
                // Removing the root prefix leaves the path relative to the zipped directory.
                ZipEntry zipEntry = new ZipEntry(originDirPath.replace(rootDirPath, "") + file.getName());
                // putNextEntry closes the previous entry, so entries need no explicit close. Empty
                // directories produce no entry.
                zipOutputStream.putNextEntry(zipEntry);
                FileInputStream is = new FileInputStream(originDirPath + File.separator + file.getName());
                IOUtils.copy(is, zipOutputStream);
                IOUtils.closeQuietly(is);
            }

        }
        result = true;
        return result;
    }

    /**
     * Same midnight as startOfDay, but taking and returning different types.
     */
    public static Date startOfDayDate(long millsec) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millsec);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTime();
    }

    public static long currentUnixSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Values below 2, including 0 and negatives, are replaced by the current time; otherwise
     * seconds times 1000, so 1700 gives 1700000.
     */
    public static long secondsToMillis(long seconds) {
        if (seconds < 2)
            try {
                return System.currentTimeMillis();
            } catch (Exception ex) {
                return System.currentTimeMillis();
            }
        return seconds * 1000;
    }

    /**
     * Values below 2 give null instead of a Date near the epoch.
     */
    public static Date secondsToDate(long seconds) {
        if (seconds < 2)
            return null;
        return new Date(seconds * 1000);
    }

    public static Date millisToDate(long millisecs) {
        if (millisecs < 2)
            return null;
        return new Date(millisecs);
    }

    /**
     * Treats the value as seconds and converts it through toMillisOrMinusOne, so 5 gives
     * Date(5000).
     */
    public static Date timestampToDate(long date) {
        if (date < 2)
            return null;
        return new Date(toMillisOrMinusOne(date));
    }

    /**
     * null gives -1; otherwise the division truncates, so 1999 gives 1.
     */
    public static long millisToSeconds(Long date) {
        if (date == null)
            return -1;
        return date / 1000;
    }

    public static long toSeconds(long value) {
        return value / 1000;
    }

    /**
     * Returns the path whether or not mkdirs succeeded; null or empty input gives "".
     */
    public static String ensureDirectory(String dirFullPath) {
        if (dirFullPath == null || dirFullPath.length() <= 0)
            return "";

        File folder = new File(dirFullPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return dirFullPath;
    }

    /**
     * Inclusive range test of paramDate3 against start paramDate and end paramDate2. It is true
     * when paramDate3 equals either bound or lies strictly between them. With the start after the
     * end, only equality passes, and a null paramDate3 throws.
     */
    public static boolean isDateBetween(Date paramDate, Date paramDate2, Date paramDate3) {
        boolean isBetween = paramDate3.equals(paramDate);
        if ((!isBetween) && (!(paramDate3.equals(paramDate2))) && ((paramDate3.before(paramDate)) || (paramDate3.after(paramDate2))))
            return isBetween;
        return true;
    }

    public static String removeDiacritics(String input) {
        if (isBlank(input))
            return "";
        // NFD splits accented letters into a base letter plus combining marks, e.g. "é" into "e"
        // and an acute mark.
        input = Normalizer.normalize(input, Normalizer.Form.NFD);
        // Removing the marks turns "café" into "cafe". Letters with no decomposition, such as "ø",
        // are unchanged.
        input = input.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        return input;
    }

    /**
     * The stream stays open, so the caller still owns it and must close it.
     */
    public static boolean saveStreamKeepOpen(InputStream in, String filePath) {
        return writeStream(in, filePath, false);
    }

    public static String readStreamText(InputStream in) {
        return readUtf8Text(in);
    }

    /**
     * Adds the default zone offset; non-positive input gives 0.
     */
    public static long utcToLocal(long millis) {
        return shiftTimeZone(millis, false);
    }

    /**
     * Smallest power of two not below v: 17 gives 32, 16 gives 16, and any v ≤ 1 gives 1.
     */
    public static int nextPowerOfTwo(int v) {
        int out = 1;
        while (out < v)
            out <<= 1;
        return out;
    }

    /**
     * Returns -1, 0 or 1 by numeric order.
     */
    public static int compareInts(int lhs, int rhs) {
        return lhs < rhs ? -1 : lhs == rhs ? 0 : 1;
    }

    public static <T> int compareNullable(T lhs, T rhs) {
        if (lhs == null && rhs == null)
            return 0;
        else if (rhs == null)
            return 1;
        else
            return -1;
    }

    public static long durationToMillis(double week, double day, double hours) {
        long result = (long) ((week * 24 * 60 * 60 * 1000))
                + (long) ((day * 60 * 60 * 1000)) + (long) ((hours * 60 * 1000));
        return result;
    }

    /**
     * Signed fractional days from the raw millisecond gap, with no calendar alignment: a gap of 36
     * hours gives 1.5.
     */
    public static double daysBetweenExact(long first, long next) {
        if (first == next)
            return 0;
        return ((double) (next - first)) / 86400000d;
    }

    /**
     * Signed; negative when end precedes start.
     */
    public static long millisDiff(long start, long end) {
        return end - start;
    }

    /**
     * Treats the input as seconds: 1700 gives 1700000, and any value below 2 gives -1.
     */
    public static long toMillisOrMinusOne(long millis) {
        if (millis < 2)
            return -1;
        return millis * 1000;
    }
}
