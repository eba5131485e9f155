/*
 * Shared static helpers. Stored login and customer values live in the private preferences
 * "name_shared", where a missing key reads as "", so every "is set" check compares with "". The
 * rest are input checks, hashing, device and contact lookups, view sizing, image shrinking, and
 * two label/key arrays matched by index. Every preference access goes through getShared, which
 * also reassigns the public sharedPreferences field.
 */
package velvetor.yemoney.mClassess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Spinner;

import velvetor.yemoney.AlarmReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Random;

/**
 * Shared helpers. Everything stored (login, client, customer, device token) lives in the
 * shared preferences file "name_shared".
 */
public class Generic {
    public static String keyApi = "ym48-android-key";
    public static String baseUrl = "http://localhost:8080/";
    public static String phoneNameUrl = "https://yemenphone.org/ajax.php?n=";
    /**
     * Reassigned on every getShared call, so it holds the preferences obtained through the last
     * context used.
     */
    public static SharedPreferences sharedPreferences;

    private static SharedPreferences getShared(Context context) {
        sharedPreferences = context.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    /**
     * A missing key yields "", so a cleared value and a never-written value look the same.
     */
    private static String getValue(Context context, String key) {
        return getShared(context).getString(key, "");
    }

    /**
     * Element 0 is the endpoint path and element 1 is the HTTP method, in the order
     * getData.execute receives them.
     */
    public static String[] paramsPost(String method, String type) {
        return new String[]{method, type};
    }

    /**
     * The button has a null listener, so it only dismisses the dialog.
     */
    public static void alert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("موافق", null)
                .show();
    }

    /**
     * Login state depends only on client_id being non-empty.
     */
    public static boolean isLogin(Context context) {
        return !getValue(context, "client_id").equals("");
    }

    public static HashMap<String, String> getInfoClient(Context context) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("client_id", getValue(context, "client_id"));
        map.put("client_name", getValue(context, "client_name"));
        // The client name is returned under two keys with the same value.
        map.put("name", getValue(context, "client_name"));
        map.put("path_img", getValue(context, "path_img"));
        map.put("session", getValue(context, "session"));
        map.put("isbagat", getValue(context, "isbagat"));
        map.put("token", getValue(context, "token"));
        return map;
    }

    /**
     * apply updates the values in memory at once and writes them to disk later. isAllowedBagat is
     * stored under "isbagat".
     */
    public static void setShared(Context context, String client_id, String client_name, String path_img,
                                 String session, String isAllowedBagat, String token) {
        SharedPreferences.Editor editor = getShared(context).edit();
        editor.putString("client_id", client_id);
        editor.putString("client_name", client_name);
        editor.putString("path_img", path_img);
        editor.putString("session", session);
        editor.putString("isbagat", isAllowedBagat);
        editor.putString("token", token);
        editor.apply();
    }

    /**
     * The request is sent with the tag "logout" and no delegate. The stored login values are not
     * cleared here.
     */
    public static void logOut(Context context) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("key", keyApi);
        String[] url = paramsPost("android/logout", "POST");
        new getData(context, map, null, null, "logout").execute(url[0], url[1]);
    }

    public static void setCustomer(Context context, String id, String txt, String name, String tel,
                                   String address, String note, String ename, String info,
                                   String terms, String bank) {
        SharedPreferences.Editor editor = getShared(context).edit();
        editor.putString("customer_id", id);
        editor.putString("customer_txt", txt);
        editor.putString("customer_name", name);
        editor.putString("customer_tel", tel);
        editor.putString("customer_address", address);
        editor.putString("customer_note", note);
        editor.putString("customer_ename", ename);
        editor.putString("customer_info", info);
        editor.putString("customer_terms", terms);
        editor.putString("customer_bank", bank);
        editor.apply();
    }

    /**
     * A customer is present only when customer_id is non-empty.
     */
    public static boolean isCustomer(Context context) {
        return !getValue(context, "customer_id").equals("");
    }

    public static String getCustomerName(Context context) {
        return getValue(context, "customer_name");
    }

    public static String getCustomereName(Context context) {
        return getValue(context, "customer_ename");
    }

    public static String getCustomerTel(Context context) {
        return getValue(context, "customer_tel");
    }

    public static String getCustomerAddress(Context context) {
        return getValue(context, "customer_address");
    }

    public static String getCustomerNote(Context context) {
        return getValue(context, "customer_note");
    }

    public static String getCustomerInfo(Context context) {
        return getValue(context, "customer_info");
    }

    public static String getCustomerTerms(Context context) {
        return getValue(context, "customer_terms");
    }

    public static String getCustomerBank(Context context) {
        return getValue(context, "customer_bank");
    }

    /**
     * The value is stored as given under "dta", and getDta returns "" until it is set.
     */
    public static void setDta(Context context, String dta) {
        getShared(context).edit().putString("dta", dta).apply();
    }

    public static String getDta(Context context) {
        return getValue(context, "dta");
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // No active network, or one that is not connected, gives false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNumeric(String str) {
        // Accepts digits with an optional single decimal part: "123" and "12.5" pass, while "12.",
        // "-3", "" and null fail.
        return str != null && str.matches("[0-9]+(\\.[0-9]+)?");
    }

    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(s.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                // Masking gives 0 to 255, so byte -1 prints as "ff". Each byte gives two lowercase
                // hex digits, so the 16-byte digest yields 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure yields "", the same as the empty-value convention used elsewhere.
            return "";
        }
    }

    public static String getDeviceNumber(Context context) {
        String number = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // An exception here, such as a denied permission, is swallowed and leads to the
            // fallback below.
            number = telephonyManager.getDeviceId();
        } catch (Exception e) {
        }
        if (number == null) {
            // If there is no telephony id, the secure ANDROID_ID is used. If that is also missing
            // the result is "", never null.
            number = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (number == null) {
            number = "";
        }
        return number;
    }

    public static String getContactName(String number, Context context) {
        String name = "";
        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            // The number is URL-encoded into the phone lookup path, and only the display name is
            // read.
            cursor = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // No match, an exception, or a null name all give "".
        return name == null ? "" : name;
    }

    public static String getKeyByValue(String value, String[] values, String[] keys) {
        // The loop stops at the shorter array, so only pairs at the same index are compared.
        for (int i = 0; values != null && keys != null && i < values.length && i < keys.length; i++) {
            if (value.equals(values[i])) {
                return keys[i];
            }
        }
        // No match, or a null array, gives "".
        return "";
    }

    public static int getIndex(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are matched by their text, ignoring case.
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(value)) {
                return i;
            }
        }
        // A missing value falls back to the first item, which looks the same as matching the first
        // item.
        return 0;
    }

    public static void setGridViewHeightBasedOnChildren(GridView gridView, int columns) {
        ListAdapter adapter = gridView.getAdapter();
        if (adapter == null) {
            return;
        }
        int items = adapter.getCount();
        // Rows are rounded up: 7 items in 3 columns gives (7+2)/3 = 3 rows.
        int rows = (items + columns - 1) / columns;
        int rowHeight = 0;
        if (items > 0) {
            // Only the first cell is measured, so every row is assumed to be that tall.
            View item = adapter.getView(0, null, gridView);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            rowHeight = item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // For 3 rows of 100 with 10 spacing and 8+8 padding, the height is 300 + 20 + 16 = 336.
        // With no items, only the padding remains.
        params.height = rowHeight * rows + gridView.getVerticalSpacing() * Math.max(rows - 1, 0)
                + gridView.getPaddingTop() + gridView.getPaddingBottom();
        gridView.setLayoutParams(params);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With nothing focused, the decor view's window token is used so the keyboard can
            // still be hidden.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Stores a smaller JPEG copy of the image at path and gives the copy's path; when the
     * image cannot be read the path is given back unchanged.
     */
    public static String saveFile(String path) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            // For 5000x3000: at sample 1, 2500 is at least 1280, so sample becomes 2. At sample 2,
            // 1250 and 750 are both below 1280, so the copy is 2500x1500. An unreadable file
            // reports -1 sizes and stays at sample 1.
            while (options.outWidth / (sample * 2) >= 1280 || options.outHeight / (sample * 2) >= 1280) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            // When the file cannot be decoded, the original path is returned so the caller still
            // has a file to use.
            if (bitmap == null) {
                return path;
            }
            // The copy goes into the default temporary directory under a new name, and it is not
            // deleted here.
            File file = File.createTempFile("img_", ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            return path;
        }
    }

    public static int getStringResourceByName(Context context, String name) {
        // getIdentifier returns 0 when no string resource has that name.
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static String generateNumber(int digits) {
        Random random = new Random();
        StringBuilder number = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            // The first digit is 1 to 9, so the result never starts with 0. For example, 4 digits
            // gives a number from 1000 to 9999, and 0 digits gives "".
            number.append(i == 0 ? 1 + random.nextInt(9) : random.nextInt(10));
        }
        return number.toString();
    }

    public static String[] keysTypeTarif() {
        // Each entry pairs with the label at the same index in valuesTypetarif, and both arrays
        // hold 14 entries. getKeyByValue relies on this, so the two arrays must change together.
        return new String[]{"-1", "600",
                "700",
                "1200",
                "1500",
                "3000",
                "4500",
                "9000",
                "15000",
                "500",
                "900",
                "1900",
                "3500",
                "6000"};
    }

    public static String[] valuesTypetarif() {
        return new String[]{"نوع الباقة", "600 هدايا",
                "700 - 200MB",
                "مزايا 1200",
                "1500 - 500MB",
                "3000 1GB",
                "4500 - 3GB",
                "9000 - 7GB",
                "15000 - 12GB",
                "1X - 200MB",
                "1X - 500MB",
                "1X - 1GB",
                "1X - 3GB",
                "1X - 7GB"};
    }

    public static void showNotification(Context context, String id, String title, String message,
                                        String nummsgs, String type) {
        // The arguments are passed on unchanged to AlarmReceiver.
        AlarmReceiver.showNotification(context, id, title, message, nummsgs, type);
    }
}
