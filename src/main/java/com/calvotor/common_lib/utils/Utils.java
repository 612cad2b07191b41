/*
 * Collects static helpers for an Android app: lenient conversion of Object, Map and JSON values,
 * screen and unit measures, keyboard and dialog helpers, HTTP fetches and file downloads, day
 * comparisons, file copying, Bundle persistence and small math and formatting routines. Most
 * methods catch their own exceptions and return a default such as "", 0, null or false, while
 * copyFile, doCopyFile and responseToString declare IOException instead. Fetched text passes
 * through gzipInputStream and then inputStreamToString. Download paths name files through
 * getFileNameFromUrlInt, falling back to a random UUID or the Content-Disposition header. The one
 * mutable shared field is a static Calendar reused by the isDayBefore family.
 */
package com.calvotor.common_lib.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.calvotor.common_lib.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	

	private static final String	TAG	= "QWEQWE";
	
	/**
	 * Milliseconds per minute; the hour and day constants are products of it, and getDaysFromToday
	 * divides by MILLIS_IN_DAY.
	 */
	public static final long	MILLIS_IN_MINUTE	= 60000;
	public static final long	MILLIS_IN_HOUR  	= 60*MILLIS_IN_MINUTE;        //3600000
	public static final long	MILLIS_IN_DAY		= 24*MILLIS_IN_HOUR;		  //86400000


	/**
	 * Aliases of the ViewGroup.LayoutParams sizing constants, so callers can build layout params
	 * without importing that class.
	 */
	public final static int	MATCH_PARENT	= LayoutParams.MATCH_PARENT;
	public final static int	WRAP_CONTENT	= LayoutParams.WRAP_CONTENT;
	
	/**
	 * Single Calendar shared by every isDayBefore call; it is created in the default time zone and
	 * locale, so day boundaries follow the device settings, and each call overwrites its time
	 * before reading it.
	 */
	private static Calendar mCalendar = Calendar.getInstance();
	
	public static void log(String txt){
	}
	
	public static void logLongString(String txt){
	}
	
	/**
	 * Joins a label and a message with one space and hands the result to log(String); a null txt2
	 * logs nothing, and a null or empty txt1 logs txt2 alone, so ("A", "b") gives "A b".
	 */
	public static void log(String txt1, String txt2){
		String msg = null;
		if(txt2 != null){
			if(txt1 == null || txt1.isEmpty()){
				msg = txt2;
			} else {
				msg = txt1 + " " + txt2;
			}
			
			Utils.log(msg);
		}
	}

	/**
	 * Prints the four edges in left, top, right, bottom order, prefixed by txt through log(String,
	 * String).
	 */
	public static void logRect(Rect r, String txt){
		String msg;
		msg = "left: " + r.left + ", top: " + r.top + ", right: " + r.right +", bottom: " + r.bottom;
		Utils.log(txt, msg);
	}
	
	/**
	 * Same format as the Rect overload, with the float edges printed in Java float form, such as
	 * 1.0.
	 */
	public static void logRect(RectF r, String txt){
		String msg;
		msg = "left: " + r.left + ", top: " + r.top + ", right: " + r.right +", bottom: " + r.bottom;
		Utils.log(txt, msg);
	}
	
	/**
	 * Formats the date with the Joda pattern "d MMMM y", a day number, the full month name in the
	 * default locale and the year; a null date throws.
	 */
	public static void logDate(Date date, String tag){
		DateTimeFormatter formatter = DateTimeFormat.forPattern("d MMMM y");
		String str = formatter.print(date.getTime());
		Utils.log(tag, str);
	}
	
	public static void logThread(){
		Thread thread = Thread.currentThread();
		String str = String.format("Thread id [%d], thread name [%s]", thread.getId(), thread.getName());
		Utils.log(str);
	}
	
	/**
	 * Prints the calling thread's id next to the main Looper's thread id, so equal ids show the
	 * code is running on the UI thread.
	 */
	public static void logThreadAndMainThread(){
		Thread thread = Thread.currentThread();
		Thread threadMain = Looper.getMainLooper().getThread();
		String str = String.format("Thread id [%d], thread name [%s], Main thread id [%d]", thread.getId(), thread.getName(), threadMain.getId());
		Utils.log(str);		
	}

    /**
     * Logs one line per key with String.valueOf of its value, so null values print as "null"; a
     * null Bundle throws.
     */
    public static void logBundle(String tag, Bundle extras){
        for(String key : extras.keySet()) {
            Object value = extras.get(key);
            Utils.log("[" + tag + "]  key [" + key + "]  data [" + String.valueOf(value)  + "]");
        }
    }

	/**
	 * Returns a random type 4 UUID in its 36-character hyphenated form; the download helpers use
	 * it as a fallback file name.
	 */
	public static String createUUID(){
        return UUID.randomUUID().toString();
	}
	
	public static boolean isStringEmpty(String str){
		return (str == null || str.length() == 0);
	}
	
	/**
	 * Null-safe equality: two nulls are equal, and a null never equals a non-null string.
	 */
	public static boolean isStringsEquals(String str1, String str2){
		boolean res = false;
		
		if(str1 == null){
			res = (str2 == null);
		} else {
			res = str1.equals(str2);
		}
		
		return res;
	}

    /**
     * Lowercases both sides with the default locale before the same null-safe comparison, so "ABC"
     * and "abc" match and null matches only null.
     */
    public static boolean isStringsEqualsNonCaseSensitive(String str1, String str2){
        boolean res = false;

        if(str1 != null)
            str1 = str1.toLowerCase();
        if(str2 != null)
            str2 = str2.toLowerCase();

        if(str1 == null){
            res = (str2 == null);
        } else {
            res = str1.equals(str2);
        }

        return res;
    }

	/**
	 * Converts density-independent pixels to pixels with the display density and rounds to the
	 * nearest int; at density 1.5, 3 dp gives 4.5, rounded to 5.
	 */
	public static int DPtoPixels(Context context, int dp){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		int ret = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
		return ret;
	}

	/**
	 * Unrounded variant, so 3 dp at density 1.5 stays 4.5.
	 */
	public static float DPtoPixels(Context context, float dp){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float ret = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
		return ret;
	}
	
	/**
	 * Uses the scaled density, which includes the user's font scale, and then rounds like
	 * DPtoPixels.
	 */
	public static int SPtoPixels(Context context, int sp){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		int ret = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics));
		return ret;
	}
	
	public static float SPtoPixels(Context context, float sp){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float ret = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
		return ret;
	}	
	
	/**
	 * Reads the default display's size through getSize on API 13 and later, and through the older
	 * getWidth and getHeight before that; both paths fill the same Point.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	public static Point getDisplaySize(Context context){
		final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		final Point point = new Point();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			display.getSize(point);
		}else{
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point;
	}
	
	public static int getDisplayWidth(Context context){
		Point p = getDisplaySize(context);
		return p.x;
	}

    public static int getDisplayHeight(Context context){
        Point p = getDisplaySize(context);
        return p.y;
    }

    public static boolean isLandscape(Context context){
        return (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }
	
	/**
	 * Returns the shorter side, so the result is the same in portrait and landscape.
	 */
	public static int getDisplayMin(Context context){
		Point p = getDisplaySize(context);
		int res = (p.x < p.y) ? p.x : p.y;  
		return res; 
	}

	public static boolean isAndroid3_0(){
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);		
	}

    public static boolean isAndroid5_0(){
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

	/**
	 * Acts only when the EditText is non-null, accepts focus and an Activity is given; it marks
	 * the window's soft input as always visible and then toggles the keyboard.
	 */
	public static void setFocusAndShowKeyboard(Activity mActivity, EditText mEditText){
		if(mEditText != null && mEditText.requestFocus() && mActivity != null){
			mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Hides the keyboard from the view's window when a view is given, and for an Activity also
	 * sets the soft input state to always hidden, so the keyboard is hidden again when the window
	 * next gains focus; a null context does nothing.
	 */
	public static void hideKeyboard(Context context, View view){
		if(context != null){
			InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
			if(view != null){
				inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			if(context instanceof Activity){
				Activity activity = (Activity)context;
				activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		}
	}
	
	/**
	 * Returns the digest as lowercase hex, or "" when MD5 is unavailable; a null str throws.
	 */
	public static String md5(String str){
		String res = "";
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// Hashes every byte of getBytes() in the platform charset.
			md5.update(str.getBytes());
			// Padded to 32 hex characters, since BigInteger drops leading zero nibbles.
			res = String.format("%032x", new BigInteger(1,md5.digest()));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return res;
	}

    /**
     * Returns the raw 16-byte MD5 digest of the platform-charset bytes, or null when MD5 is
     * unavailable.
     */
    public static byte[] md5byteArray(String str){
        byte[] res = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(str.getBytes());
            res = md5.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Formats versionName and versionCode as "name (code)", for example "1.2 (15)", or returns ""
     * when the package lookup fails.
     */
    public static String getBuildNumber(Context context) {
        String res = "";

        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

            res = info.versionName + " (" + info.versionCode + ")";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Reads the modification time stored for classes.dex in the installed APK and prints it as
     * "yyyy-MM-dd HH:mm:ss" in the default time zone; any failure, including a missing entry,
     * yields "".
     */
    public static String getBuildDate(Context context) {
        String res = "";

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            long time = ze.getTime();
            DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
            res = dateTimeFormatter.print(time);
            zf.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Shows both values in an untitled alert, one per line.
     */
    public static void showVersionInfo(Context context) {
        String msg = "Build number: " + getBuildNumber(context) + "\t\n" + "Build date: " + getBuildDate(context);
        showAlert(context, "", msg);
    }

    public static void showAlert(Context context, String message) {
    	showAlert(context, "", message);
    }

    /**
     * Builds and shows an alert whose single OK button cancels it; the context must be one that
     * can show a dialog, such as an Activity.
     */
    public static void showAlert(Context context, String title, String message) {
        AlertDialog alertDialog =
            new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }
                ).show();
    }

    /**
     * Formats native heap use and the Java heap's total, free and maximum sizes in bytes, with
     * digit grouping in the default locale, and shows them in an alert titled "Memory".
     */
    public static void showMemoryInfo(Context context) {
        String msg = String.format("Native Allocated Memory: %,d\n", Debug.getNativeHeapAllocatedSize()) +

                "---------------\n" +
                String.format("VM Heap Size: %,d\n", Runtime.getRuntime().totalMemory()) +
                String.format("FreeMemory: %,d\n", Runtime.getRuntime().freeMemory()) +
                String.format("Max VM Heap Size: %,d\n", Runtime.getRuntime().maxMemory());

        showAlert(context, "Memory", msg);
    }

    /**
     * Returns total device RAM in bytes from ActivityManager on API 16 and later, and 0 on older
     * versions, which lack MemoryInfo.totalMem.
     */
    public static long getPhoneRam(Context ctx) {
        long res=0;

        if (Build.VERSION.SDK_INT >= 16)
        {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
            am.getMemoryInfo(mi);
            res = mi.totalMem;
        }

        return res;
    }
	
    /**
     * Calls setBackground on API 16 and later and the older setBackgroundDrawable before that;
     * both set the same background.
     */
    @SuppressLint("NewApi")
	public static void setBackgroundForView(View view, Drawable drawable){
		if(Build.VERSION.SDK_INT >= 16){
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}

    /**
     * All four edges count as inside, so unlike Rect.contains a point on the right or bottom edge
     * returns true.
     */
    public static boolean ptInRect(Point pt, Rect r){
        return (pt.x >= r.left && pt.x <= r.right && pt.y >= r.top && pt.y <= r.bottom);
    }

	
	/**
	 * Decodes the stream as UTF-8 in 4096-character chunks and closes it; on a read error it
	 * returns "" and still tries to close the stream, so the caller's stream ends up closed either
	 * way.
	 */
	public static String inputStreamToString(InputStream inputStream){
		String res = "";
		try {
	        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
	        StringBuilder total = new StringBuilder();
	        char[] buffer = new char[4096];
	        int count;
	        while((count = reader.read(buffer)) != -1){
	            total.append(buffer, 0, count);
	        }
	
	        reader.close();
	        inputStream.close();
	
	        res = total.toString(); 
		} catch (Exception e) {
			e.printStackTrace();
			try { inputStream.close(); } catch (Exception ignored) {}
		}
		
		return res; 		
	}
	
	/**
	 * Returns null when the response has no entity; otherwise the content passes through
	 * gzipInputStream first, so both plain and gzip-compressed bodies decode to text.
	 */
	public static String responseToString(HttpResponse response) throws JSONException, IOException{
        String res;

		HttpEntity entity = response.getEntity();
		if(entity == null){
			res = null;
		} else {
            InputStream inputStream = gzipInputStream(entity.getContent());
            res = inputStreamToString(inputStream);
		}
		
		return res;
	}

	/**
	 * Same as the two-argument overload with no User-Agent override.
	 */
	public static String requestGet(String urlString) {
		return requestGet(urlString, null);
	}

    /**
     * Performs a blocking GET and returns the body as UTF-8 text, or "" on any failure; because
     * getInputStream throws for error statuses, a 404 response also yields "".
     */
    public static String requestGet(String urlString, String userAgent) {
        String result = "";
        try {
            URL obj = new URL(urlString);
            HttpURLConnection con = (HttpURLConnection) obj.openConnection();

            if (userAgent != null) {
                con.setRequestProperty("User-Agent", userAgent);
            }
            con.setRequestMethod("GET");
            DataInputStream in = new DataInputStream(con.getInputStream());
            result = inputStreamToString(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends a GET on the AsyncTask thread pool and discards the response; nothing reports success
     * or failure back to the caller.
     */
    public static void requestGetAsync(final String url) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet get = new HttpGet(url);
                    httpClient.execute(get);
                    // Releases the client's connections once the request has returned.
                    httpClient.getConnectionManager().shutdown();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
	
	/**
	 * Accepts an Integer, or a String parsed with Integer.decode, so "0x1F" and "#1F" give 31 and
	 * "010" gives 8 as octal; null, other types such as Long, and unparsable text give 0.
	 */
	public static Integer obj2int(Object obj){
		Integer res = 0;
		
		try {
			if(obj != null){
				if(obj instanceof Integer){
					res = (Integer)obj;
				} else if(obj instanceof String){
					res = Integer.decode((String)obj);
				}
			}
		} catch (Exception e) {
		}
		
		return res;
	}
	
	/**
	 * Looks up the key and converts it through obj2int; a null map or a missing key gives 0.
	 */
	public static Integer map2int(Map<String, Object> map, String key){
        Integer res = 0;

        if(map != null){
            try{
                Object obj = map.get(key);
                res = obj2int(obj);
            } catch (Exception e){
            }
        }

		return res;
	}	
	/**
	 * JSONObject.getInt also converts numeric strings and truncates doubles, so 2.9 gives 2; a
	 * missing key, a non-numeric value or a null json gives 0.
	 */
	public static Integer json2int(JSONObject json, String key){
        Integer res = 0;

        try {
            res = json.getInt(key);
        }catch (Exception e){}

        return res;
	}

    /**
     * Accepts only a Float, or a String parsed by Float.valueOf; a Double or an Integer gives 0.0,
     * unlike map2double, which widens several types.
     */
    public static Float obj2float(Object obj){
        Float res = 0.0f;

        try {
            if(obj != null){
                if(obj instanceof Float){
                    res = (Float)obj;
                } else if(obj instanceof String){
                    res = Float.valueOf((String)obj);
                }
            }
        } catch (Exception e) {
        }

        return res;
    }

    /**
     * Accepts only a Double or a String; any other type, including Float and Integer, gives 0.0.
     */
    public static Double obj2double(Object obj){
        Double res = 0.0;

        try {
            if(obj != null){
                if(obj instanceof Double){
                    res = (Double)obj;
                } else if(obj instanceof String){
                    res = Double.valueOf((String)obj);
                }
            }
        } catch (Exception e) {
        }

        return res;
    }

    /**
     * Delegates to obj2float, so only Float and String values convert; a null map or a missing key
     * gives 0.
     */
    public static Float map2float(Map<String, Object> map, String key){
        Float res = 0f;

        if(map != null){
            try{
                Object obj = map.get(key);
                res = obj2float(obj);
            } catch (Exception e){
            }
        }

        return res;
    }

    /**
     * Widens an Integer, keeps a Long and parses a String with Long.decode, so "0x10" gives 16;
     * other types and bad text give 0.
     */
    public static Long obj2long(Object obj){
        Long res = 0L;

        try{
            if(obj != null){
                if (obj instanceof Integer) {
                    res = (long) (Integer) obj;
                } else if (obj instanceof Long) {
                    res = (Long) obj;
                } else if (obj instanceof String) {
                    res = Long.decode((String) obj);
                }
            }
        } catch (Exception e){
        }

        return res;
    }

    /**
     * Repeats obj2long's rules inline: an Integer is widened, a Long kept and a String decoded,
     * while any other type, a missing key or a null map gives 0.
     */
    public static Long map2long(Map<String, Object> map, String key){
        Long res = 0L;

        if(map != null){
            try{
                Object obj = map.get(key);
                if(obj != null){
                    if(obj instanceof Integer){
                        res = (long)(Integer)obj;
                    } else if(obj instanceof Long){
                        res = (Long)obj;
                    } else if(obj instanceof String){
                        res = Long.decode((String)obj);
                    }
                }
            } catch (Exception e){
            }
        }

        return res;
    }

    /**
     * Widens Double, Float, Integer and Long, and parses a String with Double.parseDouble, so
     * "2.5" gives 2.5; unparsable text, other types, a missing key or a null map give 0.0.
     */
    public static Double map2double(Map<String, Object> map, String key){
        Double res = 0.0;

        if(map != null){
            try{
                Object obj = map.get(key);
                if(obj != null){
                    if(obj instanceof Double){
                        res = (Double)obj;
                    } else if(obj instanceof Float){
                        res = ((Float)obj).doubleValue();
                    } else if(obj instanceof String){
                        res = Double.parseDouble((String)obj);
                    } else if(obj instanceof Integer){
                        res = ((Integer)obj).doubleValue();
                    } else if(obj instanceof Long){
                        res = ((Long)obj).doubleValue();
                    }
                }
            } catch (Exception e){
            }
        }

        return res;
    }

    /**
     * JSONObject.getDouble also parses numeric strings; a missing key or a non-numeric value gives
     * 0.0.
     */
    public static Double json2double(JSONObject json, String key){
        Double res = 0.0;

        try {
            res = json.getDouble(key);
        }catch (Exception e){}

        return res;
    }

    /**
     * Decodes the bytes as UTF-8; the catch keeps "" if the charset lookup fails.
     */
    private static String unicodeFromByteArray(byte[] array) {
        String str = "";
        try {
            str = new String(array, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Converts Integer and Double with String.valueOf, returns a String unchanged and decodes a
     * byte array as UTF-8; Long, Float, Boolean and any other type give "".
     */
    public static String obj2string(Object obj) {
        String res = "";

        if(obj != null){
            if (obj instanceof Integer) {
                res = String.valueOf(obj);
            } else if (obj instanceof String) {
                res = (String) obj;
            } else if (obj instanceof Double) {
                res = String.valueOf(obj);
            } else if (obj instanceof byte[]){
                res = unicodeFromByteArray((byte[])obj);
            }
        }

        return res;
    }


    /**
     * A null map throws inside the try and yields "", as does a missing key.
     */
    public static String map2string(Map<String, Object> map, String key){
        String res = "";

        try
        {
            Object obj = map.get(key);
            res = obj2string(obj);
        }
        catch(Exception e){

        }

        return res;
    }

    /**
     * getString also turns numbers and booleans into their text, so 5 becomes "5"; a missing key
     * or a null json gives "".
     */
    public static String json2string(JSONObject json, String key){
        String res = "";

        try {
            res = json.getString(key);
        }catch (Exception e){}

        return res;
    }

    /**
     * Returns the nested map stored under key, or null when the key is missing, the value is null,
     * the map is null or the value is not a Map. The cast checks only that the value is a Map, not
     * its key or value types.
     */
    public static Map<String, Object> map2map(Map<String, Object> map, String key){
        try{
            Object obj = map.get(key);
            if(obj != null){
                return (Map<String, Object>)obj;
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same rule by list position: an index out of range or an element that is not a Map returns
     * null.
     */
    public static Map<String, Object> list2map(List list, int index){
        try{
            Object obj = list.get(index);
            if(obj != null){
                return (Map<String, Object>)obj;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the value under key as an ArrayList, or null when it is missing, null or some other
     * class, including other List types. The cast checks only the ArrayList class, not the element
     * types.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<Object> map2list(Map<String, Object> map, String key){
        try{
            Object obj = map.get(key);
            if(obj != null){
                return (ArrayList<Object>)obj;
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * List version of map2list: an index out of range or an element that is not an ArrayList gives
     * null.
     */
    public static ArrayList<Object> list2list(List list, int index){
        try{
            Object obj = list.get(index);
            if(obj != null){
                return (ArrayList<Object>)obj;
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses a value of the form "yyyy-MM-ddTHH:mm:ss" followed by a five-character offset into
     * epoch milliseconds. Any failure, including a missing key or a string shorter than five
     * characters, returns the current time rather than 0.
     */
    public static long map2timestamp(Map<String, Object> map, String key){

        long res = 0;

        try {
            String dateStr = map2string(map, key);
            // the last 5 characters (zone offset) are replaced with UTC
            dateStr = dateStr.substring(0, dateStr.length()-5)+"+0000";
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            Date date = sdf.parse(dateStr);
            res = date.getTime();

        } catch (Exception e) {
            e.printStackTrace();
            res = System.currentTimeMillis();
        }
        return res;
    }

    /**
     * Returns 0 when the value is missing or too short to hold an offset, because the substring
     * calls then throw.
     */
    public static int map2timezone(Map<String, Object> map, String key){
        int res = 0;
        try {
            String str = map2string(map, key);
            int len = str.length();
            // Reads a trailing "+hhmm" or "-hhmm" as minutes. For "...-0530", h = 5 and m = 30,
            // giving -330. The digits are read as decimal, so "08" and "09" count as 8 and 9.
            int m = Integer.parseInt(str.substring(len-2));
            int h = Integer.parseInt(str.substring(len-4, len-2));
            String sign = str.substring(len-5, len-4);
            res = m + 60*h;
            if(sign.equals("-")){
                res = -res;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * A Boolean passes through and an Integer or Long is true when non-zero; a String is false
     * only when empty, "false" or "0", ignoring case, so "no" counts as true; null and other types
     * such as Double give false.
     */
    public static boolean obj2bool(Object obj) {
        boolean res = false;
        if (obj != null) {
            if (obj instanceof Boolean) {
                res = (Boolean) obj;
            } else if (obj instanceof Integer) {
                res = ((Integer) obj != 0);
            } else if (obj instanceof Long) {
                res = ((Long) obj != 0);
            } else if (obj instanceof String) {
                String strVal = obj2string(obj).toLowerCase();
                res = !(strVal.length() == 0 || strVal.equals("false") || strVal.equals("0"));
            }
        }
        return res;
    }

    /**
     * Alias of map2bool.
     */
    public static boolean map2boolean(Map<String, Object> map, String key) {
        return map2bool(map, key);
    }

    /**
     * Looks up the key and converts it through obj2bool; a null map throws inside the try and
     * gives false.
     */
    public static boolean map2bool(Map<String, Object> map, String key) {
        boolean res = false;
        try {
            Object obj = map.get(key);
            res = obj2bool(obj);
        }catch(Exception e){}
        return res;
    }


    /**
     * Ignores the context and delegates to the two-argument overload.
     */
    public static boolean downloadFile(Context ctx, String urlStr, File dirToSave) {
        return downloadFile(urlStr, dirToSave);
    }

	/**
	 * Saves into dirToSave under the URL's last path segment, or under a random UUID without an
	 * extension when the URL has none, then downloads to that file.
	 */
	public static boolean downloadFile(String urlStr, File dirToSave){
        String fileName = getFileNameFromUrl(urlStr, null);
		File file = new File(dirToSave, fileName);
        return downloadFileToFile(urlStr, file);
	}

    /**
     * Issues a GET carrying any WebView cookie stored for the URL, streams the entity into the
     * file in 10 KB chunks and returns true once the copy finishes. A response without an entity,
     * or any exception, returns false; the client's connections are shut down in every case.
     */
    public static boolean downloadFileToFile(String urlStr, File file){
        boolean res = false;
        HttpClient httpclient = new DefaultHttpClient();
        try{
            HttpGet httpget = new HttpGet(urlStr);

            String cookie = CookieManager.getInstance().getCookie(urlStr);
            if (!isStringEmpty(cookie)) {
                httpget.addHeader("Cookie", cookie);
            }

            HttpResponse response = httpclient.execute(httpget);

            HttpEntity entity = response.getEntity();
            if (entity != null) {
                FileOutputStream fileOutput = new FileOutputStream(file);
                InputStream inputStream = entity.getContent();

                byte[] buffer = new byte[10 * 1024];
                int bufferLength = 0;
                try {
                    while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                        fileOutput.write(buffer, 0, bufferLength);
                    }
                } finally {
                    fileOutput.close();
                    inputStream.close();
                }
                res = true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            httpclient.getConnectionManager().shutdown();
        }
        return res;
    }

    /**
     * Callback for getFileNameFromUrlAsync; fileName may be null when no name could be found.
     */
    public static interface OnGetFileNameFromUrlListener {
        void result(String fileName);
    }

    public static void getFileNameFromUrlAsync(final String urlStr, final OnGetFileNameFromUrlListener listener){
        /**
         * Takes the file name from the URL path. If there is none, it makes a request
         * and reads the file name from the Content-Disposition header.
         */
        String fileName = getFileNameFromUrlInt(urlStr);
        // A name taken from the URL is delivered at once on the caller's thread, with no network
        // request.
        if (! isStringEmpty(fileName)){
            listener.result(fileName);
        }else{
            // Otherwise the header lookup runs on the AsyncTask pool, and onPostExecute delivers
            // the result on the main thread.
            new AsyncTask<Void, Void, Void>(){
                String mFileName = null;
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        URL url = new URL(urlStr);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.connect();
                        conn.setInstanceFollowRedirects(false);
                        // Takes the text after the first "filename=", strips double quotes, trims
                        // it and keeps only the base name, so attachment; filename="report.pdf"
                        // gives report.pdf. A missing header throws and leaves mFileName null.
                        mFileName = baseFileName(conn.getHeaderField("Content-Disposition").split("filename=")[1].replace("filename=", "").replace("\"", "").trim());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(Void aVoid) {
                    listener.result(mFileName);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Keeps the text after the last forward slash or backslash, so "../docs/a.txt" becomes
     * "a.txt", and turns "." or ".." into "", so the result never names a directory step.
     */
    private static String baseFileName(String name) {
        if (name == null) {
            return null;
        }
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String res = name.substring(index + 1).trim();
        if (res.equals(".") || res.equals("..")) {
            res = "";
        }
        return res;
    }

	private static String getFileNameFromUrlInt(String urlStr){
        String fileName = "";

        try {
            URL url = new URL(urlStr);
            fileName = url.getFile();
        }catch (Exception e){}

        int index = fileName.lastIndexOf("/");
		if(index >= 0){
            fileName = fileName.substring(index+1);
		} else {
            fileName = "";
		}
		
		if(isStringsEquals(fileName, "/")){
            fileName = "";
		}

		return fileName;
	}
	
	/**
	 * Falls back to a random UUID, with "." and ext appended when ext is non-empty, so callers
	 * always receive a non-empty name.
	 */
	public static String getFileNameFromUrl(String urlStr, String ext){
		String fileName = getFileNameFromUrlInt(urlStr);

		if(isStringEmpty(fileName)){
			if(isStringEmpty(ext)){
                fileName = createUUID();
			} else {
                fileName = createUUID() + "." + ext;
			}
		}
		
		return fileName;
	}
	
	/**
	 * Places the text on the system clipboard as plain text under the given label, replacing the
	 * current clip.
	 */
	public static void copyTextToClipboard(Context context, String label, String text){
		ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Activity.CLIPBOARD_SERVICE); 
		ClipData clip = ClipData.newPlainText(label, text); 
		clipboard.setPrimaryClip(clip);
	}
	
	/**
	 * True only when an active network exists and reports itself both available and connected.
	 */
	public static boolean isInet(Context context){
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo net = cm.getActiveNetworkInfo();
	    return (net != null && net.isAvailable() && net.isConnected()); 
	}

	/**
	 * Opens the system chooser for a plain-text ACTION_SEND, titled with the string resource
	 * titleId.
	 */
	public static void shareIntent(Context context, String subj, String body, int titleId){
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		context.startActivity(Intent.createChooser(sharingIntent, context.getString(titleId)));
	}

    /**
     * Вернет true если date приходится на день (текущая дата + intervalInDays)
     * Например для того чтоб узнать "позавчера" интервал должен быть = -2
     */
    public static boolean isDayBefore(Date date, int intervalInDays){
        // Moves the shared Calendar to now plus intervalInDays calendar days, so -1 on the first
        // day of a year lands on the last day of the previous year.
        mCalendar.setTime(new Date());
        mCalendar.add(Calendar.DATE, intervalInDays);

        int day = mCalendar.get(Calendar.DAY_OF_YEAR);
        int year = mCalendar.get(Calendar.YEAR);

        // The year check is needed because the day of year alone would also match the same day in
        // other years.
        mCalendar.setTime(date);
        return (mCalendar.get(Calendar.DAY_OF_YEAR) == day && mCalendar.get(Calendar.YEAR) == year);
    }

    /**
     * Counts whole elapsed days by truncating division, so 36 hours ago gives 1 and a future date
     * gives zero or a negative count; it measures 24-hour spans, not calendar days.
     */
    public static long getDaysFromToday(Date date){
        Date today = new Date();
        long dt = today.getTime() - date.getTime();
        return dt / Utils.MILLIS_IN_DAY;
    }
    
    public static boolean isBeforeYesterday(Date date){
    	return isDayBefore(date, -2);
    }
    
    public static boolean isYesterday(Date date){
    	return isDayBefore(date, -1);
    }
    
    public static boolean isToday(Date date){
    	return isDayBefore(date, 0);
    }

    public static boolean isToday(long timestamp){
        return isDayBefore(new Date(timestamp), 0);
    }

    /**
     * Compares calendar years in the default time zone with a fresh Calendar, not the shared one.
     */
    public static boolean isCurrentYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        int curYear = calendar.get(Calendar.YEAR);

        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);

        return (year == curYear);
    }
    
    /**
     * Looks up the platform's status_bar_height dimension by name and returns its pixel size, or 0
     * when the platform defines none.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    /**
     * Serialises the Bundle into a pooled Parcel and writes the marshalled bytes to the file,
     * which bundleFromFile reads back. Errors are printed and swallowed, and the Parcel is
     * recycled in every case.
     */
    public static void bundleToFile(Bundle bundle, String fileName){
        Parcel parcel = Parcel.obtain();
        try {
            bundle.writeToParcel(parcel, 0);
            OutputStream out = new BufferedOutputStream(new FileOutputStream(fileName));
            try {
                out.write(parcel.marshall());
                out.flush();
            } finally {
                out.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            parcel.recycle();
        }
    }

    /**
     * Returns null when the file is missing or reading fails.
     */
    public static Bundle bundleFromFile(String fileName){
        Bundle bundle = null;
        Parcel parcel = Parcel.obtain();
        try{
            File file = new File(fileName);

            if(file.exists() == false)
                return bundle;

            FileInputStream fin = new FileInputStream(file);
            byte[] data = new byte[(int)file.length()];
            fin.read(data);
            fin.close();
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end of the data, so it has to be rewound
            // before readBundle.
            parcel.setDataPosition(0);
            bundle = parcel.readBundle();
        }catch(Exception e){
            e.printStackTrace();
        }finally {
            parcel.recycle();
        }
        return bundle;
    }

    /**
     * Returns -1, 0 or 1 from comparisons rather than from subtraction, so extreme values cannot
     * overflow.
     */
    public static int compareInt(int lhs, int rhs){
        return lhs < rhs ? -1 : lhs == rhs ? 0 : 1;
    }

    public static int compareLong(long lhs, long rhs){
        return lhs < rhs ? -1 : lhs == rhs ? 0 : 1;
    }

    /**
     * Same result as compareLong.
     */
    public static int compare(long lhs, long rhs){
        return lhs < rhs ? -1 : lhs == rhs ? 0 : 1;
    }

    /**
     * Orders null before any non-null string and otherwise uses String.compareTo, so two nulls
     * compare as equal.
     */
    public static int compareString(String str1, String str2){
        int res;

        if(str1 == null && str2 != null){
            res = -1;
        } else if(str1 != null && str2 == null){
            res = 1;
        } else if(str1 == null){
            res = 0;
        } else {
            res = str1.compareTo(str2);
        }

        return res;
    }

    /**
     * A null date is treated as Long.MIN_VALUE, so it sorts before real dates; comparing through
     * compareLong keeps that extreme value from overflowing.
     */
    public static int compareDate(Date date1, Date date2){
        long dt_1 = (date1 == null ? Long.MIN_VALUE : date1.getTime());
        long dt_2 = (date2 == null ? Long.MIN_VALUE : date2.getTime());

        return Utils.compareLong(dt_1, dt_2);
    }

    /**
     * True for the large and xlarge screen-size buckets, since the masked size values grow with
     * screen size.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Peeks at the first two bytes and wraps the stream in GZIPInputStream only when they match
     * the gzip header magic, whose low byte comes first. The mark and reset leave those bytes
     * unread for whichever reader follows, and if the peek fails the buffered stream is returned
     * unwrapped.
     */
    public static InputStream gzipInputStream(InputStream inputStream) {
        InputStream result = new BufferedInputStream(inputStream);

        try {
            result.mark(2);
            byte[] signature = new byte[2];
            // If fewer than two bytes arrive, the unset bytes stay zero and the stream is treated
            // as plain.
            result.read(signature);
            result.reset();

            if (signature[0] == (byte) (GZIPInputStream.GZIP_MAGIC) && signature[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8)) {
                result = new GZIPInputStream(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Deletes depth-first, children before their parent, because File.delete cannot remove a
     * non-empty directory; failed deletions are not reported.
     */
    public static void deleteDirectoryTree(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteDirectoryTree(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Sets the left padding to 42 dp before API 17 and to 12 dp from API 17 on, keeping the other
     * three paddings.
     */
    public static void fixCheckBox(Context context, CheckBox checkBox){
        checkBox.setPadding(Utils.DPtoPixels(context, (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) ? 42 : 12),
                checkBox.getPaddingTop(), checkBox.getPaddingRight(), checkBox.getPaddingBottom());
    }

    /**
     * Converts hue, saturation and lightness, each in 0 to 1, to an opaque ARGB int. For h 0, s 1
     * and l 0.5, c is 1, x is 0, the first sextant gives r' 1, m is 0, and the result is
     * 0xFFFF0000.
     */
    public static int hslToRgb(float h, float s, float l){
        float r_, g_, b_, m, c, x, h_;

        // Chroma is largest at l 0.5 and zero at l 0 or 1.
        c = (1f - Math.abs(2f*l - 1f)) * s;
        // Scales the hue to sextants 0 to 6, so h 0.5 gives 3.
        h_ = (h*360f) / 60f;
        // Reduces h_ modulo 2 for values below 6; for h_ 3 this gives 1, which makes x equal to c.
        float h_mod2 = h_;
        if ( h_mod2 >= 4f ) {
            h_mod2 -= 4f;
        } else if ( h_mod2 >= 2f ) {
            h_mod2 -= 2f;
        }
        x = c * (1f - Math.abs( h_mod2 - 1f ) );

        if ( h_ < 1f ) {
            r_ = c;
            g_ = x;
            b_ = 0f;
        } else if ( h_ < 2f ) {
            r_ = x;
            g_ = c;
            b_ = 0f;
        } else if ( h_ < 3f ) {
            r_ = 0f;
            g_ = c;
            b_ = x;
        } else if ( h_ < 4f ) {
            r_ = 0f;
            g_ = x;
            b_ = c;
        } else if ( h_ < 5f ) {
            r_ = x;
            g_ = 0f;
            b_ = c;
        } else {
            r_ = c;
            g_ = 0f;
            b_ = x;
        }

        // m shifts every channel so their midpoint matches l; each channel is rounded by adding
        // 0.5 before truncation.
        m = l - 0.5f * c;
        int r = (int)((r_+m)*255f + 0.5f);
        int g = (int)((g_+m)*255f + 0.5f);
        int b = (int)((b_+m)*255f + 0.5f);

        return 0xFF000000 | r<<16 | g<<8 | b;
    }

    /**
     * Maps an angle into -180 to 180, so 370 gives 10 and -190 gives 170. Java's % keeps the sign,
     * so one correction suffices; 540 stays 180 and -540 stays -180, so both endpoints can occur.
     */
    public static float normalizeAngle(float angleDegrees){
        float angle = angleDegrees;
        angle = angle % 360;

        if(angle < -180f){
            angle += 360f;
        } else if(angle > 180f){
            angle -= 360f;
        }

        return angle;
    }


    /**
     * Appends File.separator unless the path already ends with it, so "a/b" becomes "a/b/"; null
     * is returned unchanged.
     */
    public static String addSepatarorToPath(String path){
        String res = path;

        if(path != null && !path.endsWith(File.separator))
            res += File.separator;

        return res;
    }

    /**
     * Checks whether the package with the given name is installed on the device
     */
    public static boolean isAppInstalled(Context context, String uri) {
        // getPackageInfo throws NameNotFoundException for an unknown package, which the catch
        // turns into false.
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }

    public static String getTopLevelDomain(String urlString) {
        String res = "";

        try {
            URI uri = new URI(urlString);
            String domain = uri.getHost();
            String[] parts = domain.split("\\.");
            int c = parts.length;
            if(c >= 3){
                if(Utils.isStringsEquals(parts[c - 2], "com")){
                    domain = parts[c - 3] + "." + parts[c - 2] + "." + parts[c - 1];
                } else {
                    domain = parts[c - 2] + "." + parts[c - 1];
                }
            }
            res = domain;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }
    
    /**
     * Receives setWallpaper's outcome on the main thread.
     */
    public static interface OnSetWallpaperResultListener {
    	public void onResult(boolean isOk);    	
    }
    
    /**
     * Runs setWallpaper without a listener, so the outcome is not reported.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void setWallpaper(final Context context, final String urlString){
    	setWallpaper(context, urlString, null);
    }
    
    /**
     * Returns the text after the last dot, or "" when there is no dot or the only dot is first, so
     * "a.tar.gz" gives "gz" and ".profile" gives "".
     */
    public static String getFileExt(String fileNameWithExt){
    	String res = "";
    	
    	if(fileNameWithExt != null){
    		int i = fileNameWithExt.lastIndexOf(".");
    		if(i > 0){
    			res = fileNameWithExt.substring(i+1);
    		}
    	}
    	
    	return res;
    }
    
    /**
     * Downloads the image with a GET on the AsyncTask pool and streams it straight into
     * WallpaperManager; onPostExecute reports true only if setStream returned without error, and a
     * null listener is allowed.
     */
    public static void setWallpaper(final Context context, final String urlString, final OnSetWallpaperResultListener listener){
    	new AsyncTask<Void, Void, Void>(){
    		private boolean mIsOk = false;
    		@Override
    		protected Void doInBackground(Void... params) {
    			try{
	    			WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
	    			URL url = new URL(urlString);
	    			
	    			HttpURLConnection con = (HttpURLConnection) url.openConnection();
	                con.setRequestMethod("GET");
	                DataInputStream in = new DataInputStream(con.getInputStream());
	                wallpaperManager.setStream(in);
	                in.close();
	                mIsOk = true;
    			}catch(Exception e){
    				e.printStackTrace();
    			}
    			return null;
    		}
    		@Override
    		protected void onPostExecute(Void result) {
    			if(listener != null){
    				listener.onResult(mIsOk);
    			}
    		}
    	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    
    /**
     * Checks the arguments in order: both non-null, the source exists and is not a directory, and
     * source and destination resolve to different canonical paths, so a file is never copied onto
     * itself. It then creates the destination's parent directories and refuses a read-only
     * existing destination before copying.
     */
    public static void copyFile(File srcFile, File destFile) throws IOException {
        if (srcFile == null) {
            throw new NullPointerException("Source must not be null");
        }
        if (destFile == null) {
            throw new NullPointerException("Destination must not be null");
        }
        if (srcFile.exists() == false) {
            throw new FileNotFoundException("Source '" + srcFile + "' does not exist");
        }
        if (srcFile.isDirectory()) {
            throw new IOException("Source '" + srcFile + "' exists but is a directory");
        }
        if (srcFile.getCanonicalPath().equals(destFile.getCanonicalPath())) {
            throw new IOException("Source '" + srcFile + "' and destination '" + destFile + "' are the same");
        }
        File parentFile = destFile.getParentFile();
        if (parentFile != null) {
            // mkdirs returns false when the directory already exists, so an error is raised only
            // when the parent is still not a directory.
            if (parentFile.mkdirs() == false && parentFile.isDirectory() == false) {
                throw new IOException("Destination '" + parentFile + "' directory cannot be created");
            }
        }
        if (destFile.exists() && destFile.canWrite() == false) {
            throw new IOException("Destination '" + destFile + "' exists but is read-only");
        }
        doCopyFile(srcFile, destFile);
    }

    /**
     * Copies in 10 KB chunks, replacing any existing destination content, and closes both streams
     * even when copying fails; it does none of copyFile's argument checks.
     */
    public static void doCopyFile(File srcFile, File destFile) throws IOException {
            InputStream in = new FileInputStream(srcFile);
            OutputStream out = null;
            try {
                out = new FileOutputStream(destFile);

                // Transfer bytes from in to out
                byte[] buf = new byte[1024*10];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                in.close();
                if (out != null)
                    out.close();
            }
    }
    
    /**
     * True for the four language codes whose plural arrays getUnits reads as three forms.
     */
    private static boolean isRussianLocale(){
    	String loc = Locale.getDefault().getLanguage();
    	return isStringsEquals(loc, "ru") || isStringsEquals(loc, "be") || isStringsEquals(loc, "kk") || isStringsEquals(loc, "uk");
    }
    
    /**
     * Picks a unit word for value from a string array resource. Outside those four languages, or
     * when the array does not hold exactly three items, index 1 is used for values above 1 and
     * index 0 otherwise, so 0, 1 and negatives get index 0; such arrays need at least two entries.
     */
    public static String getUnits(Context context, int idArray, int value){
    	int pos = 2;
    	String[] arr = context.getResources().getStringArray(idArray);		
		
    	if(Utils.isRussianLocale() && arr.length == 3){
			// Russian-style plural: arr[0] is "one", arr[1] is "few" and arr[2] is "many". 11
			// through 19 take "many" despite their last digit, as do 111 through 119 and so on,
			// so 21 gives 0, 22 gives 1, 12 and 112 give 2. Twenty also falls in this range, which
			// gives the same result as its last digit.
			if(value%100 >= 10 && value%100 <= 20 ){
				pos = 2;		
			} else {			
				switch(value%10){
				case 1:	pos = 0;	break;
				case 2:	pos = 1;	break;
				case 3:	pos = 1;	break;
				case 4:	pos = 1;	break;
				default:	pos = 2;	break;
				}
			}
		} else {
			pos = value > 1 ? 1 : 0;
		}
		
		return arr[pos];
    }
    
    /**
     * Counts full years from the birthday to today in the default time zone and never returns less
     * than 0, so a birthday in the future gives 0.
     */
    public static int getAge(DateTime birthdayDateTime) {		
		GregorianCalendar cal = new GregorianCalendar();
		int y, m, d;

		y = cal.get(Calendar.YEAR);
		m = cal.get(Calendar.MONTH);
		d = cal.get(Calendar.DAY_OF_MONTH);
		// Joda months run 1 to 12 and Calendar months 0 to 11, hence the minus one; only the date
		// fields are read afterwards.
		cal.set(birthdayDateTime.getYear(), birthdayDateTime.getMonthOfYear()-1, birthdayDateTime.getDayOfMonth());		
				
		int res = y - cal.get(Calendar.YEAR);
		// One year is taken off when today's month and day come before the birthday's, so with a
		// birthday one day after today's date, 24 calendar years give 23.
		if(m < cal.get(Calendar.MONTH) || 
		  (m == cal.get(Calendar.MONTH) && d < cal.get(Calendar.DAY_OF_MONTH))){
			res--;
		}
		if(res < 0){
			res = 0;
		}
		return res;
	}
    
    /**
     * Hashes each signing certificate of this package with the SHA digest and Base64-encodes it,
     * one result per line; a failure returns whatever was built so far, possibly "".
     */
    public static String getFacebookKeyHash(Context context) {
		StringBuilder sb = new StringBuilder();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                sb.append(Base64.encodeToString(md.digest(), Base64.DEFAULT)).append("\n");
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        return sb.toString();
	}


    /**
     * Formats a byte count with unit labels from bkmgtpe, index 0 for bytes and each next index
     * for the next power of 1024. 1536 gives exponent 1, so "1.5 " plus bkmgtpe[1], with the
     * decimal separator of the default locale; an exponent past the array's end falls back to the
     * count followed by " bytes".
     */
    public static String printableByteCount(long bytes, String[] bkmgtpe){
        String res = "";
        try {
            if(bytes < 1024){
                res = bytes +" "+bkmgtpe[0];
            } else {
                // The exponent is the floor of the base-1024 logarithm of bytes.
                int exp = (int) (Math.log(bytes) / Math.log(1024));
                String pre = bkmgtpe[exp];
                res = String.format("%.1f %s", (bytes / Math.pow(1024, exp)), pre);
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = bytes+" bytes";
        }
        return res;
    }

    /**
     * First resolves a file name, possibly through a background header lookup, then enqueues a
     * DownloadManager request that saves into the public Downloads directory and notifies on
     * completion. Toasts appear only for resource ids above 0.
     */
    public static void downloadFileWithDownloadManager(final Context context, final String url, final int successToastRes, final int errorToastRes){
        Utils.getFileNameFromUrlAsync(url, new Utils.OnGetFileNameFromUrlListener() {
            @Override
            public void result(String fileName) {
                if(Utils.isStringEmpty(fileName)){
                    fileName = Utils.createUUID();
                }
                try {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    request.setVisibleInDownloadsUi(true);
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    try {
                        // On API 18 and lower a CookieSyncManager must exist before CookieManager
                        // is used; a cookie failure is only printed and the download still goes
                        // ahead.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
                            CookieSyncManager.createInstance(context);
                        String cookie = CookieManager.getInstance().getCookie(url);
                        if (!Utils.isStringEmpty(cookie)) {
                            request.addRequestHeader("Cookie", cookie);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    dm.enqueue(request);

                    // The success toast means the request was queued, not that the file has
                    // arrived.
                    if (successToastRes > 0)
                        Toast.makeText(context, successToastRes, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    if (errorToastRes > 0)
                        Toast.makeText(context, errorToastRes, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });
    }
    
	/**
	 * Reads the theme's colorAccent attribute through getColor.
	 */
	public static int getColorAccent(Context context) {
		return getColor(context, R.attr.colorAccent);
	}

	public static int getColorPrimary(Context context) {
		return getColor(context, R.attr.colorPrimary);
	}

	/**
	 * Resolves one theme attribute through obtainStyledAttributes and returns its color, or 0 when
	 * it does not resolve; the TypedArray is recycled only after the color has been read.
	 */
	private static int getColor(Context context, int id) {
		TypedValue typedValue = new TypedValue();
		TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[] { id });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

}
