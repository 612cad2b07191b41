/*
 * Holds shared constants and helpers: server endpoints that can be overridden through system
 * properties, relative time text with Russian-style plural forms, JSON reading from HTTP responses
 * through a gzip-aware stream, Picasso image loading, removal of VK mention markup, and Facebook
 * app activation logging.
 */
package com.melvirix.vkgames.utils;

import android.content.Context;
import android.widget.ImageView;

import com.melvirix.vkgames.R;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.calvotor.common_lib.utils.Utils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils
{
	public static final String GP_URL = "https://play.google.com/store/apps/details?id=com.melvirix.vkgames";
	/**
	 * System properties are read once, when the class is initialized, and the fixed default is
	 * used when a property is unset.
	 */
	public static final String API_ENDPOINT = System.getProperty("vkgames.api.endpoint", "https://api.example");
	public static final String VK_API_ENDPOINT = System.getProperty("vkgames.vk.api", "https://api.vkontakte.ru/method");
	public static final String VK_WEB_ENDPOINT = System.getProperty("vkgames.vk.web", "http://vk.com");

	public static String formatTime(final Context context, Date date)
	{
		// A difference under one second, or a date in the future, is raised to one second, so the
		// seconds branch shows at least 1.
		long delta = (System.currentTimeMillis() - date.getTime());
		if(delta < 1000L)
		{
			delta = 1000L;
		}

		String result;
		// The text is chosen in tiers: seconds under a minute, minutes under an hour, and hours
		// under three hours. Beyond that it is today's, yesterday's or the full date format. For
		// example, 150 minutes gives value 2 with hour units, while 200 minutes uses the today
		// pattern.
		if(delta < Utils.MILLIS_IN_MINUTE) // seconds
		{
			int value = (int)(delta / 1000L);
			result = getNumber(context, R.array.nums_value2, value) + " " + getUnits(context, R.array.seconds_value, value);
		} else if(delta < Utils.MILLIS_IN_HOUR) // minutes
		{
			int value = (int)(delta / Utils.MILLIS_IN_MINUTE);
			result = getNumber(context, R.array.nums_value2, value) +  " " + getUnits(context, R.array.minutes_value, value);
		} else if(delta < 3 * Utils.MILLIS_IN_HOUR) // hours
		{
			int value = (int)(delta / Utils.MILLIS_IN_HOUR);
			result = getNumber(context, R.array.nums_value, value)  + " " + getUnits(context, R.array.hours_value, value);
		} else if(Utils.isToday(date)) //сегодня в ...
		{
			try
			{
				// The pattern comes from string resources in Joda-Time syntax; a bad pattern falls
				// back to Date.toString.
				DateTimeFormatter formatter = DateTimeFormat.forPattern(context.getString(R.string.today_format));
				result = formatter.print(date.getTime());
			} catch(Exception e)
			{
				result = date.toString();
			}
		} else if(Utils.isYesterday(date)) // вчера в ...
		{
			try
			{
				DateTimeFormatter formatter = DateTimeFormat.forPattern(context.getString(R.string.yesterday_format));
				result = formatter.print(date.getTime());
			} catch(Exception e)
			{
				result = date.toString();
			}
		} else  // day month in ....
		{
			try
			{
				DateTimeFormatter formatter = DateTimeFormat.forPattern(context.getString(R.string.date_time_format));
				result = formatter.print(date.getTime());
			} catch(Exception e)
			{
				result = date.toString();
			}
		}

		return result;
	}

	private static String getNumber(Context context, int nums_resource, int value)
	{
		// Values 0 to 5 come from the resource array by index, so the array needs at least six
		// entries. Larger values are printed as digits: 3 gives nums[3], and 42 gives "42".
		return (value > 5) ? Long.toString(value) : context.getResources().getStringArray(nums_resource)[value];
	}

	private static String getUnits(Context context, int units_resource, int value)
	{
		String result;
		String[] strings = context.getResources().getStringArray(units_resource);
		// The three-form plural is used only for the ru, be, kk and uk languages and only with a
		// three-entry array. Otherwise 0 and 1 take strings[0] and anything above 1 takes
		// strings[1].
		if(isRussianLocale()
				&& strings.length == 3)
		{
			// Examples: 11 to 20 take strings[2]; 21 takes strings[0]; 23 takes strings[1]; 25 and
			// 30 take strings[2].
			if(value >= 10 && value <= 20)
			{
				result = strings[2];
			} else
			{
				switch (value%10)
				{
					case 1:
						result = strings[0];
						break;
					case 2:
					case 3:
					case 4:
						result = strings[1];
						break;
					default:
						result = strings[2];
				}
			}
		} else
		{
			result = (value > 1) ? strings[1] : strings[0];
		}

		return result;
	}

	private static boolean isRussianLocale()
	{
		String loc = Locale.getDefault().getLanguage();
		return Utils.isStringsEquals(loc, "ru") || Utils.isStringsEquals(loc, "be") || Utils.isStringsEquals(loc, "kk") || Utils.isStringsEquals(loc, "uk");
	}

	public static JSONObject extractJson(HttpResponse responseGet) throws JSONException, IOException
	{
		JSONObject jsonObject;
		HttpEntity resEntityGet = responseGet.getEntity();
		if (resEntityGet == null)
		{
			jsonObject = null;
		} else
		{
			// A null entity gives null, and a body that is not valid JSON throws JSONException to
			// the caller.
			InputStream inputStream = Utils.gzipInputStream(resEntityGet.getContent());
			jsonObject = new JSONObject(Utils.inputStreamToString(inputStream));
		}
		return jsonObject;
	}

	public static JSONArray extractJsonArray(HttpResponse responseGet) throws JSONException, IOException
	{
		JSONArray jsonArray;
		HttpEntity resEntityGet = responseGet.getEntity();
		if (resEntityGet == null)
		{
			jsonArray = null;
		} else
		{
			InputStream inputStream = Utils.gzipInputStream(resEntityGet.getContent());
			jsonArray = new JSONArray(Utils.inputStreamToString(inputStream));
		}
		return jsonArray;
	}

	public static void loadImage(Context context, ImageView imageView, String src)
	{
		try
		{
			Picasso.with(context)
					.load(src)
					.placeholder(R.drawable.image_not_loaded)
					.error(R.drawable.image_error)
					.into(imageView);
		} catch (Exception e)
		{
			Utils.log("IMAGE EXCEPTION", src);
			e.printStackTrace();
			imageView.setImageResource(R.drawable.image_error);
		}
	}

	public static String formatText(String text)
	{
		if(Utils.isStringEmpty(text))
		{
			return text;
		}

		if (text.contains("[id"))
		{
			// Turns "[id<up to 20 non-space chars>|<text>]" into its text, so "[id42|Name] hi"
			// becomes "Name hi". The matcher is rebuilt after each replace because the text has
			// changed, and replace swaps every copy of that exact match.
			Pattern pattern = Pattern.compile("\\[id(\\S{1,20})\\|(\\X{0,100}?)\\]");
			try
			{
				Matcher matcher = pattern.matcher(text);
				while (matcher.find() && matcher.groupCount() >= 2)
				{
					text = text.replace(matcher.group(0), matcher.group(2));
					matcher = pattern.matcher(text);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if (text.contains("[club"))
		{
			// The same replacement for club links, allowing up to 200 grapheme clusters of text.
			Pattern pattern = Pattern.compile("\\[club(\\S{1,20})\\|(\\X{0,200}?)\\]");
			try
			{
				Matcher matcher = pattern.matcher(text);
				while (matcher.find() && matcher.groupCount() >= 2)
				{
					text = text.replace(matcher.group(0), matcher.group(2));
					matcher = pattern.matcher(text);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return text;
	}

	public static void fbLog(Context context)
	{
		try
		{
			// log app activation
			if (!FacebookSdk.isInitialized())
			{
				FacebookSdk.sdkInitialize(context.getApplicationContext());
			}
			AppEventsLogger.activateApp(context, "YOUR_FACEBOOK_APP_ID");
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
