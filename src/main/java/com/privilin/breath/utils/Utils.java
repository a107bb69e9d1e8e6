/*
 * Static helpers for a live-audio app, grouped in one class: view measuring, toasts, time and
 * count formatting, hashing, bitmap loading and rounding, and the records of downloaded programs.
 * The network image loaders run on their own threads and return results through a caller-supplied
 * Message: msg.obj is a JSONObject with "bitmap" and "img" keys, or a File. The download helpers
 * read and write the downloadInfo and roomInfo tables through the DbHelper singleton, and each one
 * takes its busy flag before opening the database. Times shown to the user are mostly corrected by
 * adding the stored server offset from UserSet, in seconds, to the device clock. checkAndDownload
 * links the local .mp3 and .mp3.temp files to the database rows before it starts a DownloadThread.
 */
package com.privilin.breath.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.datatransport.DbHelper;
import com.privilin.breath.datatransport.DownloadThread;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.DownloadItemEntity;
import com.privilin.breath.entities.DownloadRoomInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalBitmap;

import org.apache.shiro.codec.Base64;
import org.apache.shiro.crypto.hash.Sha512Hash;
import org.json.JSONObject;

/**
 * Holds stateless static helpers; the lint suppression covers inflating the toast layout with a
 * null parent in showToast.
 */
@SuppressLint("InflateParams")
public class Utils {
	/**
	 * The most recent custom toast, kept so that the next showToast call can cancel it and the new
	 * message replaces the old one instead of queuing behind it.
	 */
	private static Toast toast;

	/**
	 * An UNSPECIFIED spec with size 0 lets the view report the width it wants, with no limit from
	 * a parent, so this works before the view is attached.
	 */
	public static int measureWidth(View v) {
		int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		v.measure(w, h);
		return v.getMeasuredWidth();
	}

	/**
	 * Returns null if the package manager cannot find this app's own package; callers must allow
	 * for a null version.
	 */
	public static String getVersion(Context context) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo pinfo;
		String versionName = null;
		try {
			pinfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Same measuring as measureWidth, but returns 0 for a null view instead of throwing.
	 */
	public static int measureHeight(View v) {
		if (v != null) {
			int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			v.measure(w, h);
			return v.getMeasuredHeight();
		}
		return 0;
	}

	/**
	 * Only the null result counts as offline; any network type name, even one that is still
	 * connecting, passes without a toast.
	 */
	public static void checkNetWork(Context context) {
		String netWorkName = getNetWorkInfo(context);
		if (netWorkName == null) {
			showToast(context, "Σ( ° △ °|||)︴ 真的联网了吗？", false);
		}
	}

	/**
	 * Returns the active network's type name (for example "WIFI" or "MOBILE"), or null when the
	 * context is null or no network is active.
	 */
	public static String getNetWorkInfo(Context context) {
		if (context != null) {
			ConnectivityManager cmanager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cmanager.getActiveNetworkInfo();
			if (networkInfo != null) {
				return networkInfo.getTypeName();
			}
		}
		return null;
	}

	public static int getSystemYear() {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		return year;
	}

	/**
	 * 返回传入日期与当前日期中较早的一个，格式为 年,月,日
	 * 
	 * @param year
	 *            需要查询的时间 年
	 * @param month
	 *            需要查询的时间 月
	 * @param day
	 *            需要查询的时间 日
	 * @return
	 */
	public static String getTime(String year, String month, String day) {
		// Integer.parseInt throws NumberFormatException on non-numeric parts, and nothing here
		// catches it. Example: with today 2024-05-10, input ("2024","06","01") is later and
		// returns "2024,5,10"; ("2023","12","31") returns "2023,12,31" unchanged. Caller strings
		// keep any leading zeros, such as "05".
		int sYear = Integer.parseInt(year);
		int sMonth = Integer.parseInt(month);
		int sDay = Integer.parseInt(day);
		Calendar cal = Calendar.getInstance();
		Date date = cal.getTime();
		int nYear = date.getYear() + 1900;
		int nMonth = date.getMonth() + 1;
		int nDay = date.getDate();
		if (sYear < nYear) {
			year = year + ",";
			month = month + ",";
			day = day + "";
		} else {
			if (sYear == nYear) {
				if (sMonth < nMonth) {
					year = year + ",";
					month = month + ",";
					day = day + "";
				} else {
					if (sMonth == nMonth) {
						if (sDay <= nDay) {
							year = year + ",";
							month = month + ",";
							day = day + "";
						} else {
							year = nYear + ",";
							month = nMonth + ",";
							day = nDay + "";
						}
					} else {
						year = nYear + ",";
						month = nMonth + ",";
						day = nDay + "";
					}
				}
			} else {
				year = nYear + ",";
				month = nMonth + ",";
				day = nDay + "";
			}
		}
		return year + month + day;
	}

	/**
	 * 获取当前时间的秒数
	 * 
	 * @return
	 */
	public static int getNowSeconds() {
		// Counts only the seconds past the start of the current hour, from 0 to 3599; at 12:34:56
		// it returns 34*60+56 = 2096.
		Date date = new Date();
		int second = date.getSeconds();
		int minute = date.getMinutes();
		return minute * 60 + second;
	}

	/**
	 * 验证手机格式
	 */
	public static boolean isMobileNO(String mobiles) {
		if (isEmpty(mobiles))
			return false;
		// Matches exactly 11 digits: 13 followed by any digit, 15 followed by any digit except 4,
		// or 18 followed by 0, 2 or 5 to 9, and then 8 more digits. Any other prefix returns
		// false.
		String telRegex = "^((13[0-9])|(15[^4,\\D])|(18[0,2,5-9]))\\d{8}$";
		Pattern p = Pattern.compile(telRegex);
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	/**
	 * 根据高度压缩图片
	 * 
	 * @param path
	 *            图片路径
	 * @param height
	 *            压缩至的高度
	 * @return
	 */
	public static Bitmap getMyBitmap(String path, int height) {
		// The first decode reads only the image bounds into opts and returns no pixels; the second
		// decode uses those bounds to choose the sample size.
		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		opts.inJustDecodeBounds = false;
		float h = opts.outHeight;
		// Integer division gives the downscale factor, clamped to at least 1 so small images are
		// never upscaled. Example: height 3000 with a target of 800 gives 3; the decoder rounds
		// this down to a power of two, so the result is 1500 pixels tall.
		int be = (int) (h / (float) height);
		if (be <= 0)
			be = 1;
		opts.inSampleSize = be;
		bitmap = BitmapFactory.decodeFile(path, opts);
		return bitmap;
	}

	/**
	 * 裁剪图片成圆形
	 * 
	 * @param originImg
	 *            原图片
	 * @return
	 */
	public static synchronized Bitmap getRoundBitmap(Bitmap originImg) {
		// Builds a square output from the source width only, and draws a circle with radius
		// width/2. SRC_IN then keeps source pixels only where the circle is opaque, so the corners
		// come out transparent.
		int wh = originImg.getWidth();
		Bitmap output = Bitmap.createBitmap(wh, wh, Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, wh, wh);

		final RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, wh / 2, wh / 2, paint);

		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(originImg, rect, rect, paint);

		// Recycles the caller's bitmap, so the input must not be drawn or used after this call;
		// only the returned bitmap is valid.
		originImg.recycle();
		System.gc();
		return output;
	}

	/**
	 * 保存图片到本地 url:路径 bitmap:图片
	 */
	public static void saveBitmap(String url, Bitmap bitmap) {
		// Creates any missing parent directories first, so FileOutputStream does not fail on a new
		// path.
		File file = new File(url);
		if (!file.exists() && file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try {// 将图片写进指定的路径
			FileOutputStream out = new FileOutputStream(file);
			// JPEG at quality 50 drops any transparency, so a rounded bitmap saved this way gets
			// filled corners.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out)) {
				out.flush();
				out.close();
			}
		} catch (FileNotFoundException e) {
			Log.e("msg", "FileNotFoundException-->" + e.getMessage());
		} catch (IOException e) {
			Log.e("msg", "IOException-->" + e.getMessage());
		}
	}

	/**
	 * 根据网络路径获取图片 并且经过裁剪成圆形
	 */
	public static synchronized void getRoundedCornerBitmap(final Context context, final Message msg,
			final ImageView img, final String path) {

		// Network I/O runs on a new thread because Android forbids it on the main thread; the
		// result goes back through msg to its handler, which must set the bitmap on the ImageView
		// passed as "img".
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				MyApplication app = (MyApplication) context.getApplicationContext();
				Bitmap output = null;

				try {
					if (isEmpty(path)) {
						output = app.getDefaultUser();
					} else {
						URL mUrl = new URL(path);
						HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
						conn.connect();
						InputStream inStream = conn.getInputStream();
						Options options = new Options();
						options.inJustDecodeBounds = false;
						// inSampleSize 3 asks for about one third of each dimension (the decoder
						// may round to a power of two), which reduces memory for avatar-sized
						// images.
						options.inSampleSize = 3;
						bitmap = BitmapFactory.decodeStream(inStream, null, options);
						inStream.close();
						int wh = bitmap.getWidth();
						output = Bitmap.createBitmap(wh, wh, Config.ARGB_8888);
						Canvas canvas = new Canvas(output);
						Paint paint = new Paint();
						final Rect rect = new Rect(0, 0, wh, wh);

						final RectF rectF = new RectF(rect);
						paint.setAntiAlias(true);
						canvas.drawARGB(0, 0, 0, 0);
						canvas.drawRoundRect(rectF, wh / 2, wh / 2, paint);
						paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
						canvas.drawBitmap(bitmap, rect, rect, paint);
					}
				} catch (Exception e) {
					// Any failure, including an unreachable URL or a null decode result whose
					// getWidth throws, falls back to the app's default user bitmap, so the message
					// always carries a bitmap value.
					output = app.getDefaultUser();
				}
				if (bitmap != null) {
					bitmap.recycle();
				}
				try {
					// The message is sent even when output is the fallback; the JSONObject wraps
					// the Bitmap and ImageView objects as they are, as values, without serializing
					// them.
					JSONObject json = new JSONObject();
					json.put("bitmap", output);
					json.put("img", img);
					msg.obj = json;
					msg.sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
				}
				System.gc();
			}
		}).start();

	}

	/**
	 * 获取默认图片并且进行切圆形
	 * 
	 * @param context
	 * @return
	 */
	public static synchronized Bitmap getDefaultBitmap(Context context) {
		Bitmap bitmap = null;
		Bitmap output = null;

		try {
			// Same circle-and-SRC_IN masking as getRoundBitmap, applied to the bundled default
			// picture; if decoding fails the exception is printed and null is returned.
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.defult_user_pic);
			int wh = bitmap.getWidth();
			output = Bitmap.createBitmap(wh, wh, Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, wh, wh);

			final RectF rectF = new RectF(rect);
			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			canvas.drawRoundRect(rectF, wh / 2, wh / 2, paint);
			paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The decoded source is freed here because only the rounded copy is returned.
		if (bitmap != null) {
			bitmap.recycle();
		}
		System.gc();
		return output;
	}

	/**
	 * 根据网络路径获取图片，通过msg发送出去
	 * 
	 * @param path
	 *            路径
	 */
	public static void getPicture(final Context context, final Message msg, final ImageView img, final String path) {
		// Unlike getRoundedCornerBitmap, this decodes at full resolution and does not round the
		// image; an empty or "null" path yields the default user bitmap.
		final MyApplication app = (MyApplication) context.getApplicationContext();

		new Thread(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					if (isEmpty(path)) {
						bitmap = app.getDefaultUser();
					} else {
						URL mUrl = new URL(path);
						HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
						conn.connect();
						InputStream inStream = conn.getInputStream();
						bitmap = BitmapFactory.decodeStream(inStream);
						inStream.close();
					}

				} catch (Exception e) {
					// Falls back to the default bitmap so the handler always receives a message,
					// even when the download fails.
					bitmap = app.getDefaultUser();
					e.printStackTrace();
				}
				try {
					JSONObject json = new JSONObject();
					json.put("bitmap", bitmap);
					json.put("img", img);
					msg.obj = json;
					msg.sendToTarget();
					System.gc();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Reads the telephony device identifier, which needs the phone-state permission at runtime;
	 * the call fails without it.
	 */
	public static String getDiviceId(Context context) {
		TelephonyManager tmanager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tmanager.getDeviceId();
	}

	/**
	 * 新的Toast
	 * 
	 * @param context
	 *            上下文
	 * @param content
	 *            要显示的内容
	 * @param isSuccess
	 *            是否是验证成功
	 */
	public static void showToast(Context context, String content, boolean isSuccess) {

		// Cancels the previous toast before building a new one, so rapid calls show only the
		// latest message.
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		// The custom layout supplies the text and a success or failure icon; the text passed to
		// makeText is replaced when setView swaps in this view.
		RelativeLayout view = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.toast, null);
		TextView messageTv = (TextView) view.findViewById(R.id.messageTv);
		messageTv.setText(content);
		ImageView toastImg = (ImageView) view.findViewById(R.id.toastImg);
		if (isSuccess) {
			toastImg.setImageResource(R.drawable.success_icon);
		} else {
			toastImg.setImageResource(R.drawable.fail_icon);
		}
		toast.setView(view);
		toast.show();
	}

	/**
	 * 原系统Toast
	 * 
	 * @param context
	 * @param content
	 */
	public static void showToast2(Context context, String content) {
		// Does nothing for a null context; this plain system toast does not touch the shared toast
		// field.
		if (context != null) {
			Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 验证是否为空
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isEmpty(String str) {
		// Treats null, "" and the literal text "null" as empty, because server values can arrive
		// as the string "null".
		return TextUtils.isEmpty(str) || "null".equals(str);
	}

	/**
	 * 参数中的时间与现在时间比较，并格式化 传进来的timesStr是以毫秒为单位
	 */
	public static String daysFromNow(String timeStrs) {

		String s = "";
		if (isEmpty(timeStrs)) {
			s = "时间为空";
		} else {
			// Non-numeric input throws NumberFormatException, which is not caught here; only
			// ParseException is caught below.
			long time = Long.parseLong(timeStrs);
			SimpleDateFormat sim = new SimpleDateFormat("yyyyMMdd");
			try {
				// 当前时间
				Date now = new Date();
				String nowStr = sim.format(now);
				// Formatting to yyyyMMdd and parsing back cuts today down to local midnight, so
				// the day difference below compares whole calendar days.
				now = sim.parse(nowStr);

				GregorianCalendar gnow = new GregorianCalendar();
				gnow.setTime(now);

				// 当前时间戳
				long timeMillis = System.currentTimeMillis();

				String spTime = sim.format(time); // 先格式化，在转换为时间，去掉时分秒，方便比较
				String currentTime = sim.format(timeMillis); // 先格式化，在转换为时间，去掉时分秒，方便比较
				if (spTime.equals(currentTime)) {
					// 同一天---返回时分
					GregorianCalendar gcalendar = new GregorianCalendar();
					gcalendar.setTimeInMillis(time);
					Date date = gcalendar.getTime();
					s = new SimpleDateFormat("HH:mm").format(date);

				} else {
					// 不同天
					int d = Math.round((gnow.getTimeInMillis() - sim.parse(spTime).getTime()) / (24 * 3600000f));
					// Differences outside 1 to 7, including future dates that give a negative d,
					// fall through to the month/day/time format.
					if (d > 0 && d <= 7) {
						s = d + "天前";
					} else {
						// ---返回月日时分
						GregorianCalendar gcalendar = new GregorianCalendar();
						gcalendar.setTimeInMillis(time);
						Date date = gcalendar.getTime();
						s = new SimpleDateFormat("MM/dd HH:mm").format(date);
					}
				}

			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return s;
	}

	/**
	 * 日期转化为星座
	 * 
	 * @param month
	 * @param day
	 * @return
	 */
	public static String getConstellation(int month, int day) {
		String[] starArr = { "魔羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座" };
		int[] DayArr = { 22, 20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23 };// 两个星座分割日
		// DayArr[i] is the last day of month i that still belongs to the previous sign; December
		// maps to index 0 through month % 12. Example: March 25 gives index 3, and 25 > 21 returns
		// starArr[3]; March 10 returns starArr[2].
		int index = month % 12;
		String s;
		// 所查询日期在分割日之前，取前一个星座，否则取当前索引的星座
		if (day <= DayArr[index]) {
			// A late-December query lands on index 0, so the index wraps to 12 and the previous
			// sign comes from starArr[11].
			if (index == 0) {
				index = 12;
			}
			s = starArr[index - 1];
		} else {
			s = starArr[index % 12];
		}
		return s;
	}

	/**
	 * 直播间节目排序里面的时间格式化方式
	 * 
	 * @param millis
	 * @return
	 */
	public static String formatDate(long millis) {
		// Formats in the device's default time zone, with no server offset applied.
		GregorianCalendar gcalendar = new GregorianCalendar();
		gcalendar.setTimeInMillis(millis);
		Date date = gcalendar.getTime();
		String time = new SimpleDateFormat("MM-dd HH:mm").format(date);
		return time;
	}

	/**
	 * 直播间里面的时间格式化方式
	 * 
	 * @param timeStrs
	 * @return
	 */
	public static String formatPlayTime(String timeStrs) {
		String s = "";
		if (isEmpty(timeStrs)) {
			s = "";
		} else {
			// Returns "" for empty input; a non-numeric string throws NumberFormatException.
			long time = Long.parseLong(timeStrs);
			GregorianCalendar gcalendar = new GregorianCalendar();
			gcalendar.setTimeInMillis(time);
			Date date = gcalendar.getTime();
			s = new SimpleDateFormat("HH:mm").format(date);
		}
		return s;
	}

	/**
	 * 聊天时间格式化方法
	 * 
	 * @param timeStr
	 * @return
	 */
	public static String formatChatTime(String timeStr) {
		String s = "";
		if (isEmpty(timeStr)) {
			s = "";
		} else {
			// "Now" is the device clock plus the server offset from UserSet, in seconds times
			// 1000, so the age is measured against server time.
			long now = System.currentTimeMillis() + UserSet.getInstance().getTimeDifference() * 1000l;
			long time = Long.parseLong(timeStr);
			long depart = now - time;
			Calendar ca = Calendar.getInstance();
			ca.setTimeInMillis(time);
			Date data = ca.getTime();
			// Uses 365-day years. Example: a message 400 days old gives year 1 and the full
			// yyyy/MM/dd form; 30 hours old gives day 1 and MM/dd HH:mm; under 24 hours gives
			// HH:mm only.
			int year = (int) (depart / (24L * 3600000 * 365));
			if (year > 0) {
				s = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(data);
			} else {
				int day = (int) (depart / (24 * 3600000));
				if (day > 0) {
					s = new SimpleDateFormat("MM/dd HH:mm").format(data);
				} else {
					s = new SimpleDateFormat("HH:mm").format(data);
				}
			}
		}
		return s;
	}

	/**
	 * 获取时间字符串，以小时和分钟为单位
	 * 
	 * @return 时间字符串 例如：10:20
	 */
	public static String getHourAndMinute() {

		// Uses the device clock without the server offset, unlike formatChatTime.
		SimpleDateFormat sim = new SimpleDateFormat("HH:mm");
		return sim.format(new Date());
	}

	/**
	 * 加密字符串 先对str加盐SHA512, 再对 time + appSecret + 结果 加盐SHA512，返回Base64
	 * 
	 * @param str
	 * @return
	 */
	public static String encryptWithRuntime(String str, String time) {
		String result = "";

		try {
			// Hashes twice with the same salt: first str alone, then time + appSecret + the first
			// Base64 result. Any exception gives "", so callers cannot tell failure from a value.
			String c1 = new Sha512Hash(str, Params.salt).toBase64();
			result = new Sha512Hash(time + Params.appSecret + c1, Params.salt).toBase64();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 字符串Base64编码
	 * 
	 * @param str
	 * @return
	 */
	public static String encryptStr(String str) {

		String result = "";

		try {
			// getBytes uses the platform's default charset, so the encoded bytes follow that
			// charset for non-ASCII text.
			result = Base64.encodeToString(str.getBytes());
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 获取加密 secret 时间 + appSecret
	 * 
	 * @param time
	 * @return
	 */
	public static String encryptSecret(String time) {
		String result = "";
		try {
			// Same salted SHA-512 as the second step of encryptWithRuntime, but over time +
			// appSecret alone.
			result = new Sha512Hash(time + Params.appSecret, Params.salt).toBase64();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 拿到在线人数，进行格式化
	 * 
	 * @param numberStr
	 * @return
	 */
	public static String formatPersonNumber(String numberStr) {
		String s = "";
		if (isEmpty(numberStr)) {
			s = "0";
		} else {
			int number = Integer.parseInt(numberStr);
			// Shows one truncated decimal digit of the larger unit. Example: 123456789 gives y=1
			// and kw=2, so "1.2亿"; 123456 gives w=12 and k=3, so "12.3万". Values below 10000 print
			// as they are.
			if (number >= 100000000) {
				int y = number / 100000000;
				int kw = (number % 100000000) / 10000000;
				String kwStr = "";
				if (kw != 0) {
					kwStr = kw + "";
				}
				s = y + "." + kwStr + "亿";
			} else if (number >= 10000) {
				int w = number / 10000;
				int k = (number % 10000) / 1000;
				String kStr = "";
				if (k != 0) {
					kStr = k + "";
				}
				s = w + "." + kStr + "万";
			} else {
				s = number + "";
			}
		}
		return s;
	}

	/**
	 * 达到100就写成99+
	 * 
	 * @param numberStr
	 * @return
	 */
	public static String formatPersonNumber2(String numberStr) {
		String s = "";
		if (isEmpty(numberStr)) {
			s = "0";
		} else {
			int number = Integer.parseInt(numberStr);
			// Any count of 100 or more is capped to "99+"; a non-numeric string throws
			// NumberFormatException.
			if (number >= 100) {
				s = "99+";
			} else {
				s = number + "";
			}
		}
		return s;

	}

	/**
	 * 获取系统时间与服务器时间的时间差值，返回：秒
	 * 
	 * @param systemTime
	 * @return
	 */
	public static long getTimeDifference(long systemTime) {
		// Positive when the server clock is ahead of the device. Example: a server time 5000 ms
		// ahead gives 5, which the other time helpers multiply back by 1000.
		long now = System.currentTimeMillis();
		return (systemTime - now) / 1000;

	}

	/**
	 * 下载后，保存到本地，进行显示，这里是专门用于直播间，下载数据的显示 在网络路径下载数据，并保存到制定文件夹
	 * 
	 * @param picPath
	 *            网络路径
	 * @param msg
	 *            用来发送消息
	 * @param target
	 *            保存到的文件名称
	 */
	public static void downloadAndShowPicture(final String picPath, final Message msg, final File target) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					URL url = new URL(picPath);
					URLConnection conn = url.openConnection();
					// The target file is opened before the network read starts, so a failed
					// download can leave an empty or partial file at target.
					BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(target));
					BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					out.flush();
					out.close();
					in.close();
					msg.obj = target;
					msg.sendToTarget();
				} catch (Exception e) {
					// Failure still sends the message, with a null obj, so the handler must check
					// for null before using the File.
					msg.obj = null;
					msg.sendToTarget();
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 重新设置列表的高度
	 * 
	 * @param listView
	 */
	public static void resetListViewHeight(ListView listView) {
		// 1.获取listView的对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();

		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0; // 初始化高度
		// getView is called with no convertView for every item, which inflates each row once just
		// to measure it; this costs a lot for long lists.
		for (int i = 0; i < listAdapter.getCount(); i++) {
			// listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// 计算子项View 的宽高
			listItem.measure(0, 0);
			// 统计所有子项的总高度
			totalHeight += listItem.getMeasuredHeight();

		}

		LayoutParams params = listView.getLayoutParams();

		// Adds one divider between each pair of rows, count - 1 in all. Example: 3 rows of 100 px
		// with a 2 px divider give 304.
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// listView.getDividerHeight()获取子项间分隔符占用的高度

		// params.height最后得到整个ListView完整显示需要的高度

		listView.setLayoutParams(params);

	}

	/**
	 * 传进来（毫秒）
	 * 
	 * @param audioSize
	 * @return
	 */
	public static String formatAudioDuration(String audioSize) {
		String s = "";
		if (isEmpty(audioSize)) {
			s = "";
		} else {
			long miSec = Long.parseLong(audioSize);
			long sec = miSec / 1000;
			// Input is in milliseconds. Example: "3725000" gives 3725 s, which is h=1, m=2, s=5
			// and prints "1:02:05"; the hour part is left out when it is zero, so 65000 prints
			// "01:05".
			int j = (int) sec;
			int h = j / 3600;
			int m = (j - h * 3600) / 60;
			int second = j % 60;
			// Minutes and seconds are zero-padded to two digits; hours are printed without
			// padding.
			s = (h == 0 ? "" : h + ":") + (m == 0 ? "00:" : m > 9 ? m + ":" : "0" + m + ":") + (second == 0 ? "00" : second > 9 ? second + "" : "0" + second);

		}
		return s;
	}

	/**
	 * Same layout as formatAudioDuration, but the input is already in whole seconds; "3725" gives
	 * "1:02:05".
	 */
	public static String formatSeconds(String audioSize) {
		String s = "";
		if (isEmpty(audioSize)) {
			s = "";
		} else {
			int j = Integer.parseInt(audioSize);
			int h = j / 3600;
			int m = (j - h * 3600) / 60;
			int second = j % 60;
			s = (h == 0 ? "" : h + ":") + (m == 0 ? "00:" : m < 10 ? "0" + m + ":" : m + ":") + (second == 0 ? "00" : second < 10 ? "0" + second : second + "");

		}
		return s;
	}

	/**
	 * 得到格式化了的音频文件大小字符串，传进来的参数要以：字节为单位 返回以MB为单位的字符串
	 * 
	 * @param audioSize
	 * @return
	 */
	public static String formatLength(long audioSize) {
		// Bytes to mebibytes. Example: 1572864 gives 1.5, so "1.5M"; 1000000 gives 0.95367..., cut
		// (not rounded) to "0.95M".
		double mBytes = audioSize * 1.0 / (1024 * 1024);
		String mBytesStr = mBytes + "";
		if (mBytesStr.contains(".")) {
			String intPart = mBytesStr.substring(0, mBytesStr.indexOf("."));
			String doublePart = mBytesStr.substring(mBytesStr.indexOf(".") + 1);
			// Keeps at most two fractional digits by cutting the decimal string. A value printed
			// in exponent form, such as a very small size, is cut at its first dot in the same
			// way.
			if (doublePart.length() > 2) {
				String child = doublePart.substring(0, 2);
				mBytesStr = intPart + "." + child;
			} else {
				mBytesStr = intPart + "." + doublePart;
			}

		}
		return mBytesStr + "M";

	}

	/**
	 * 检查是否可以成功添加到下载队列中
	 * 
	 * @param context
	 * @param item
	 */
	public static void checkAndDownload(Context context, DownloadItemEntity item, DownloadRoomInfo roomInfo) {
		// Decision order: no URL, then already downloading this program, then a finished .mp3 on
		// disk, then a partial .mp3.temp to resume, otherwise a fresh download.
		MyApplication app = (MyApplication) context.getApplicationContext();
		if (Utils.isEmpty(item.getAudioPaths())) {
			Utils.showToast(context, "未找到下载链接", false);

		} else {
			// Blocks only a duplicate of the program that is downloading now; another program
			// still starts its own DownloadThread.
			if (app.isDownloading() && (item.getId()).equals(app.getDownloadProgramId())) {
				Utils.showToast(context, "该下载已在下载队列", false);
			} else {
				// 先判断文件存不存在
				File file = null;// 目标文件
				// Local files are named with "_" + userId so different accounts on one device keep
				// separate copies; names read from downloadInfo already carry that suffix, which
				// is why it is checked first.
				if (item.getName().contains("_" + UserSet.getInstance().getUserId())) {
					file = new File(app.getFileSaveDir(), item.getName() + ".mp3");
				} else {
					file = new File(app.getFileSaveDir(), item.getName() + "_" + UserSet.getInstance().getUserId() + ".mp3");
				}

				// A finished file counts as downloaded only if this user has a downloadInfo row
				// for the program; otherwise it is deleted and downloaded again from zero.
				if (file.exists()) {
					// 如果存在文件，判断数据库是否记录已经下载好了
					String sql = "select * from downloadInfo where myUid=? and programId=?";
					DbHelper helper = DbHelper.getInstance(context);
					// Every database helper here follows this pattern: poll isLocked every 20 ms
					// until it takes the free lock, then set the flag. Each exit path must call
					// setLocked(false), or every later caller keeps looping.
					while (helper.isLocked()) {
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					helper.setLocked(true);
					SQLiteDatabase db = helper.getWritableDatabase();
					Cursor cursor = db.rawQuery(sql, new String[] { UserSet.getInstance().getUserId(), item.getId() });
					// 数据库内找到了下载记录
					if (cursor != null && cursor.getCount() != 0) {
						// The lock and the database must be released before this early return, or
						// every later helper would poll forever.
						cursor.close();
						db.close();
						helper.setLocked(false);
						Utils.showToast(context, "文件已经下载", false);
						return;
					} else {
						// 没找到下载记录还是得删除文件
						file.delete();
						cursor.close();
						db.close();
						helper.setLocked(false);
					}
					// 每次重新添加下载队列的时候hasDownload、audioFileSize设为0 方便计算百分比
					item.setHasDownload(0);
					item.setAudioSize(0);
					// The counters are reset just before this thread starts, so progress begins at
					// 0 of an unknown size.
					DownloadThread downloadThread = new DownloadThread(context, item, roomInfo);
					downloadThread.start();
					Utils.showToast(context, "成功添加下载队列", true);
					return;
				}
				// 存在未下载完的临时文件，用数据库中的记录继续下载
				File tempFile = null;
				// Reached only when no final .mp3 exists; a .mp3.temp file means a partial
				// download to resume.
				if (item.getName().contains("_" + UserSet.getInstance().getUserId())) {
					tempFile = new File(app.getFileSaveDir(), item.getName() + ".mp3.temp");
				} else {
					tempFile = new File(app.getFileSaveDir(), item.getName() + "_" + UserSet.getInstance().getUserId() + ".mp3.temp");
				}
				if (tempFile.exists()) {
					String name;
					if (item.getName().contains("_" + UserSet.getInstance().getUserId())) {
						name = item.getName();
					} else {
						name = item.getName() + "_" + UserSet.getInstance().getUserId();
					}
					// Resumes from the stored row, so the stored byte counts go to DownloadThread
					// instead of the caller's item. If no row exists, getDownloadItem deletes a
					// file and returns null, and that null is what the thread receives.
					DownloadItemEntity downloadItem = getDownloadItem(context, name, item.getId());
					DownloadThread downloadThread = new DownloadThread(context, downloadItem, roomInfo);
					downloadThread.start();
				} else {
					// No file on disk: a fresh download with the item as given.
					DownloadThread downloadThread = new DownloadThread(context, item, roomInfo);
					downloadThread.start();
				}
				Utils.showToast(context, "成功添加下载队列", true);
			}
		}
	}

	/**
	 * 保存下载节目记录
	 * 
	 * @param context
	 * @param item
	 */
	public static void saveDownload(Context context, DownloadItemEntity item) {
		if (item != null) {

			DbHelper helper = DbHelper.getInstance(context);
			// Waits for the shared busy flag before opening the database, like every other
			// database helper here.
			while (helper.isLocked()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			helper.setLocked(true);
			SQLiteDatabase db = helper.getWritableDatabase();
			String selectSql = "select * from downloadInfo where programId=? and myUid=?";
			String[] args = { item.getId(), UserSet.getInstance().getUserId() };
			Cursor selectCursor = db.rawQuery(selectSql, args);
			if (selectCursor.getCount() <= 0) {
				// New rows store the name with "_" + userId appended, pauseByUser 0 and a
				// server-corrected downloadTime. Existing rows get their byte counters and the
				// user's pause flag updated.
				String sql = "insert into downloadInfo(roomId,programId,myUid,name,programNo,programIntro,presenter,guest,audioPath,audioFileSize,duration,hasDownload,pauseByUser,downloadTime) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				Object[] args2 = { item.getRoomId(), item.getId(), UserSet.getInstance().getUserId(), item.getName() + "_" + UserSet.getInstance().getUserId(), item.getProgramNo(), "", item.getPresenter(), item.getGuest(), item.getAudioPaths(),
						item.getAudioSize(), item.getDuration(), item.getHasDownload(), 0, System.currentTimeMillis() + UserSet.getInstance().getTimeDifference() * 1000L };
				db.execSQL(sql, args2);
			} else {
				String sql = "update downloadInfo set audioFileSize=?,hasDownload=? where programId=? and myUid=?";
				Object[] args3 = { item.getAudioSize(), item.getHasDownload(), item.getId(), UserSet.getInstance().getUserId() };
				db.execSQL(sql, args3);
				// The pause flag is written in a separate statement after the counters, within the
				// same lock hold.
				db.execSQL("update downloadInfo set pauseByUser=? where programId=? and myUid=?",
						new Object[] { item.getPauseByUser(), item.getId(), UserSet.getInstance().getUserId() });
			}
			selectCursor.close();
			db.close();
			helper.setLocked(false);
		}
	}

	/**
	 * 获取未下载成功的任务
	 * 
	 * @param context
	 * @return
	 */
	public static ArrayList<DownloadItemEntity> getUnfinishDownloadInfo(Context context) {
		// 去数据库查询 出有记录,但是文件未下载成功的程序
		DbHelper helper = DbHelper.getInstance(context);
		while (helper.isLocked()) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		helper.setLocked(true);
		SQLiteDatabase db = helper.getReadableDatabase();
		// Unfinished means downloaded bytes differ from the file size, or both are 0 because the
		// size is not yet known. Newest first by downloadTime.
		String sql = "select * from downloadInfo where (hasDownload!=audioFileSize or (hasDownload==audioFileSize and audioFileSize==0)) and myUid=? order by downloadTime desc";
		String[] args = { UserSet.getInstance().getUserId() };
		Cursor cursor = db.rawQuery(sql, args);
		ArrayList<DownloadItemEntity> list = new ArrayList<DownloadItemEntity>();
		while (cursor.moveToNext()) {
			// 封装成item 保存数据
			DownloadItemEntity item = new DownloadItemEntity();
			item.setRoomId(cursor.getString(cursor.getColumnIndex("roomId")));
			item.setId(cursor.getString(cursor.getColumnIndex("programId")));
			item.setName(cursor.getString(cursor.getColumnIndex("name")));
			item.setProgramNo(cursor.getString(cursor.getColumnIndex("programNo")));
			item.setPresenter(cursor.getString(cursor.getColumnIndex("presenter")));
			item.setGuest(cursor.getString(cursor.getColumnIndex("guest")));
			item.setProgramIntro(cursor.getString(cursor.getColumnIndex("programIntro")));
			item.setAudioPaths(cursor.getString(cursor.getColumnIndex("audioPath")));
			item.setAudioSize(cursor.getLong(cursor.getColumnIndex("audioFileSize")));
			item.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
			item.setHasDownload(cursor.getLong(cursor.getColumnIndex("hasDownload")));
			item.setPauseByUser(cursor.getInt(cursor.getColumnIndex("pauseByUser")));
			item.setDownloadTime(cursor.getLong(cursor.getColumnIndex("downloadTime")));
			list.add(item);
		}
		cursor.close();
		db.close();
		helper.setLocked(false);
		return list;
	}

	/**
	 * 获取已下载成功的节目
	 * 
	 * @param context
	 * @return
	 */
	public static ArrayList<DownloadItemEntity> getDownloadedSubjectByRoomId(Context context, String roomId) {
		// 去数据库查询该直播间已下载成功的节目
		DbHelper helper = DbHelper.getInstance(context);
		while (helper.isLocked()) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		helper.setLocked(true);
		SQLiteDatabase db = helper.getReadableDatabase();
		// Finished rows only: a known non-zero size fully downloaded, limited to one room and the
		// current user, newest first.
		String sql = "select * from downloadInfo where roomId=? and myUid=? and (audioFileSize==hasDownload and audioFileSize!=0) order by downloadTime desc";
		String[] args = { roomId, UserSet.getInstance().getUserId() };
		Cursor cursor = db.rawQuery(sql, args);
		ArrayList<DownloadItemEntity> list = new ArrayList<DownloadItemEntity>();
		while (cursor.moveToNext()) {
			// 封装成item 保存数据
			DownloadItemEntity item = new DownloadItemEntity();
			item.setRoomId(cursor.getString(cursor.getColumnIndex("roomId")));
			item.setId(cursor.getString(cursor.getColumnIndex("programId")));
			item.setName(cursor.getString(cursor.getColumnIndex("name")));
			item.setProgramNo(cursor.getString(cursor.getColumnIndex("programNo")));
			item.setPresenter(cursor.getString(cursor.getColumnIndex("presenter")));
			item.setGuest(cursor.getString(cursor.getColumnIndex("guest")));
			item.setProgramIntro(cursor.getString(cursor.getColumnIndex("programIntro")));
			item.setAudioPaths(cursor.getString(cursor.getColumnIndex("audioPath")));
			item.setAudioSize(cursor.getLong(cursor.getColumnIndex("audioFileSize")));
			item.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
			item.setHasDownload(cursor.getLong(cursor.getColumnIndex("hasDownload")));
			item.setPauseByUser(cursor.getInt(cursor.getColumnIndex("pauseByUser")));
			item.setDownloadTime(cursor.getLong(cursor.getColumnIndex("downloadTime")));
			list.add(item);
		}
		cursor.close();
		db.close();
		helper.setLocked(false);
		return list;
	}

	/**
	 * Looks up this user's downloadInfo row for programId. When several rows match, the last row's
	 * values win, since each row overwrites the same item. With no row, it deletes the file named
	 * exactly name in the save directory and returns null.
	 */
	public static DownloadItemEntity getDownloadItem(Context context, String name, String programId) {

		DbHelper helper = DbHelper.getInstance(context);
		while (helper.isLocked()) {
			try {
				Thread.sleep(20);
			} catch (Exception e) {
			}
		}
		helper.setLocked(true);
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "select * from downloadInfo where programId=? and myUid=?";
		Cursor cursor = db.rawQuery(sql, new String[] { programId, UserSet.getInstance().getUserId() });
		if (cursor.getCount() > 0) {
			DownloadItemEntity item = new DownloadItemEntity();
			while (cursor.moveToNext()) {
				item.setRoomId(cursor.getString(cursor.getColumnIndex("roomId")));
				item.setId(cursor.getString(cursor.getColumnIndex("programId")));
				item.setName(cursor.getString(cursor.getColumnIndex("name")));
				item.setProgramNo(cursor.getString(cursor.getColumnIndex("programNo")));
				item.setPresenter(cursor.getString(cursor.getColumnIndex("presenter")));
				item.setGuest(cursor.getString(cursor.getColumnIndex("guest")));
				item.setProgramIntro(cursor.getString(cursor.getColumnIndex("programIntro")));
				item.setAudioPaths(cursor.getString(cursor.getColumnIndex("audioPath")));
				item.setAudioSize(cursor.getLong(cursor.getColumnIndex("audioFileSize")));
				item.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
				item.setHasDownload(cursor.getLong(cursor.getColumnIndex("hasDownload")));
				item.setPauseByUser(cursor.getInt(cursor.getColumnIndex("pauseByUser")));
				item.setDownloadTime(cursor.getLong(cursor.getColumnIndex("downloadTime")));
			}
			cursor.close();
			db.close();
			helper.setLocked(false);
			return item;
		} else {
			// 未查到，需要去删除该文件
			MyApplication app = (MyApplication) context.getApplicationContext();
			// Deletes a file called name with no extension added, so the name must include any
			// extension the file on disk has.
			File tempFile = new File(app.getFileSaveDir(), name);
			tempFile.delete();
			helper.setLocked(false);
			cursor.close();
			db.close();
			return null;
		}
	}

	/**
	 * 应用启动，对上次未完整下载的程序进行下载。只进行一个下载
	 * 
	 * @param context
	 */
	public static void startUnFinishDownload(Context context) {
		DbHelper helper = DbHelper.getInstance(context);
		while (helper.isLocked()) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		helper.setLocked(true);

		// 查询出未下载完的文件
		String sql = "select * from downloadInfo where pauseByUser==0 and (hasDownload!=audioFileSize or (hasDownload==audioFileSize and audioFileSize==0)) and myUid=?";
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[] { UserSet.getInstance().getUserId() });

		// With no unfinished, unpaused rows, it only releases the lock and the database.
		if (cursor.getCount() <= 0) {
			helper.setLocked(false);
			cursor.close();
			db.close();
		} else {
			boolean needContinue = true;
			DownloadItemEntity item = null;
			DownloadRoomInfo roomInfo = null;
			// The loop breaks after the first row, so at most one download resumes at app start;
			// the room info carries only the roomId.
			while (needContinue && cursor.moveToNext()) {
				// 封装成item 保存数据
				item = new DownloadItemEntity();
				item.setRoomId(cursor.getString(cursor.getColumnIndex("roomId")));
				item.setId(cursor.getString(cursor.getColumnIndex("programId")));
				item.setAudioPaths(cursor.getString(cursor.getColumnIndex("audioPath")));
				item.setName(cursor.getString(cursor.getColumnIndex("name")));
				item.setProgramNo(cursor.getString(cursor.getColumnIndex("programNo")));
				item.setPresenter(cursor.getString(cursor.getColumnIndex("presenter")));
				item.setGuest(cursor.getString(cursor.getColumnIndex("guest")));
				item.setProgramIntro(cursor.getString(cursor.getColumnIndex("programIntro")));
				item.setAudioSize(cursor.getLong(cursor.getColumnIndex("audioFileSize")));
				item.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
				item.setHasDownload(cursor.getLong(cursor.getColumnIndex("hasDownload")));
				item.setPauseByUser(cursor.getInt(cursor.getColumnIndex("pauseByUser")));
				item.setDownloadTime(cursor.getLong(cursor.getColumnIndex("downloadTime")));
				roomInfo = new DownloadRoomInfo();
				roomInfo.setRoomId(item.getRoomId());
				needContinue = false;
				break;
			}
			// The lock is released before checkAndDownload, because that method polls the same
			// flag and would spin forever if it were still held here.
			cursor.close();
			db.close();
			helper.setLocked(false);
			if (item != null) {
				// 可能文件已经下载成功，但是没有来得及更新到数据库
				// 会在checkAndDownload的时候进行检查处理
				checkAndDownload(context, item, roomInfo);
			}

		}
	}

	/**
	 * 删除下载项，通知activity改变显示
	 * 
	 * @param context
	 * @param item
	 */
	public static void deleteDownItem(Context context, DownloadItemEntity item) {
		MyApplication app = (MyApplication) context.getApplicationContext();
		DbHelper helper = DbHelper.getInstance(context);
		while (helper.isLocked()) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		helper.setLocked(true);
		// 删除该下载记录
		String sql = "delete from downloadInfo where programId=? and myUid=?";
		SQLiteDatabase db = helper.getWritableDatabase();
		// The row is removed first; the room counter below is decremented even if no downloadInfo
		// row matched.
		db.execSQL(sql, new String[] { item.getId(), UserSet.getInstance().getUserId() });

		// 该直播间的下载条目数量-1
		String sql2 = "update roomInfo set number=number-1 where roomId=? and myUid=?";
		db.execSQL(sql2, new String[] { item.getRoomId(), UserSet.getInstance().getUserId() });
		// 数量-1后，还需要判断数量是否为0，为0，就去除这条记录
		String sql3 = "select * from roomInfo where roomId=? and myUid=?";
		Cursor cursor = db.rawQuery(sql3, new String[] { item.getRoomId(), UserSet.getInstance().getUserId() });
		// The room record is deleted once its count drops to 0 or below, so rooms with no
		// downloads disappear from getAllDownloadRoomInfo.
		if (cursor.getCount() != 0) {
			if (cursor.moveToNext()) {
				int number = cursor.getInt(cursor.getColumnIndex("number"));
				cursor.close();
				// number<=0删除记录
				if (number <= 0) {
					String sql4 = "delete from roomInfo where roomId=? and myUid=?";
					db.execSQL(sql4, new String[] { item.getRoomId(), UserSet.getInstance().getUserId() });
				}
			}
		}
		db.close();
		helper.setLocked(false);

		// 删除本地文件
		// The item comes from downloadInfo, whose names already end in "_" + userId.
		File file = new File(app.getFileSaveDir(), item.getName() + ".mp3");
		// Deletes the finished .mp3 if it exists, otherwise the partial .mp3.temp; if neither
		// exists, delete does nothing.
		if (!file.exists()) {
			file = new File(app.getFileSaveDir(), item.getName() + ".mp3.temp");
		}
		if (file != null) {
			file.delete();
		}
		// 通知activity改变显示
		context.sendBroadcast(new Intent(Params.SUBJECTDELETE));
	}

	/**
	 * 获取全部的直播间信息
	 * 
	 * @param context
	 * @return
	 */
	public static ArrayList<DownloadRoomInfo> getAllDownloadRoomInfo(Context context) {
		DbHelper helper = DbHelper.getInstance(context);
		while (helper.isLocked()) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		helper.setLocked(true);
		SQLiteDatabase db = helper.getWritableDatabase();
		String sql = "select * from roomInfo where myUid=?";
		Cursor cursor = db.rawQuery(sql, new String[] { UserSet.getInstance().getUserId() });
		// Returns null instead of an empty list when the user has no rooms, so callers must check
		// for null.
		if (cursor.getCount() > 0) {
			ArrayList<DownloadRoomInfo> list = new ArrayList<DownloadRoomInfo>();
			while (cursor.moveToNext()) {
				DownloadRoomInfo room = new DownloadRoomInfo();
				room.setRoomId(cursor.getString(cursor.getColumnIndex("roomId")));
				room.setRoomName(cursor.getString(cursor.getColumnIndex("roomName")));
				room.setPicUrl(cursor.getString(cursor.getColumnIndex("picUrl")));
				room.setNumber(cursor.getInt(cursor.getColumnIndex("number")));
				list.add(room);
			}
			cursor.close();
			db.close();
			helper.setLocked(false);
			return list;
		} else {
			cursor.close();
			db.close();
			helper.setLocked(false);
			return null;
		}
	}

	/**
	 * 修改或者添加一条roominfo
	 * 
	 * @param context
	 * @param room
	 */
	public static void updateDownloadRoomInfo(Context context, DownloadRoomInfo room) {
		if (room != null) {

			// 先查询数据是否有记录
			DbHelper helper = DbHelper.getInstance(context);
			while (helper.isLocked()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			helper.setLocked(true);
			SQLiteDatabase db = helper.getWritableDatabase();
			String sql1 = "select * from roomInfo where roomId=? and myUid=?";
			Cursor cursor = db.rawQuery(sql1, new String[] { room.getRoomId(), UserSet.getInstance().getUserId() });
			// A new room starts at number 1, which counts the download being added; an existing
			// room's number is read and written back plus one.
			if (cursor.getCount() <= 0) {
				cursor.close();
				// 不存在记录插入一条
				String sql2 = "insert into roomInfo (roomId,myUid,roomName,picUrl,number) values (?,?,?,?,?)";
				Object[] args = { room.getRoomId(), UserSet.getInstance().getUserId(), room.getRoomName(), room.getPicUrl(), 1 };
				db.execSQL(sql2, args);
				db.close();
				helper.setLocked(false);
			} else {
				if (cursor.moveToNext()) {
					int number = cursor.getInt(cursor.getColumnIndex("number"));
					cursor.close();
					// 存在记录更新
					String sql2 = "update roomInfo set number=? where roomId=? and myUid=?";
					// Read-then-write inside the busy flag; the increment stays consistent only
					// while every writer uses the same flag.
					Object[] args = { number + 1, room.getRoomId(), UserSet.getInstance().getUserId() };
					db.execSQL(sql2, args);
					db.close();
					helper.setLocked(false);
				}
			}
		}
	}

	/**
	 * Deletes this user's roomInfo row for roomId; the downloadInfo rows and files for that room
	 * stay as they are.
	 */
	public static void deleteDownloadRoomInfo(Context context, String roomId) {
		String sql = "delete from roomInfo where roomId=? and myUid=?";
		DbHelper helper = DbHelper.getInstance(context);
		while (helper.isLocked()) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		helper.setLocked(true);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL(sql, new String[] { roomId, UserSet.getInstance().getUserId() });
		db.close();
		helper.setLocked(false);
	}

	/**
	 * 删除当前用户的所有下载记录 downloadInfo
	 * 
	 * @param context
	 */
	public static void deleteAll(Context context) {

		DbHelper helper = DbHelper.getInstance(context);
		while (helper.isLocked()) {
			try {
				Thread.sleep(20);
			} catch (Exception e) {
			}
		}
		helper.setLocked(true);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Clears only this user's downloadInfo rows; roomInfo rows and downloaded files stay.
		String sql = "delete from downloadInfo where myUid=?";
		db.execSQL(sql, new String[] { UserSet.getInstance().getUserId() });

		db.close();
		helper.setLocked(false);
	}

	/**
	 * 设置头像，并且控制头像内存大小
	 * 
	 * @param img
	 * @param picPath
	 * @param loadingBitmap
	 */
	public static void display(final Context context, final ImageView img, String picPath, Bitmap loadingBitmap) {
		// A FinalBitmap instance is created and configured on every call with a 100 MB memory
		// cache and immediate recycling; the image then loads asynchronously into img, showing
		// loadingBitmap until it arrives.
		FinalBitmap fbm = FinalBitmap.create(context);
		fbm.configMemoryCacheSize(100 * 1024 * 1024);
		fbm.configRecycleImmediately(true);
		fbm.display(img, picPath, loadingBitmap);
	}

	/**
	 * 
	 * @param day
	 *            需要往后差几天 例如：去取今天就填0。取明天填1
	 * @return
	 */
	public static long getNextDayTimeMillis(int day) {

		long now = System.currentTimeMillis() + UserSet.getInstance().getTimeDifference() * 1000L;
		// 24L makes the product long, so a large day count does not overflow int. Example: day 1
		// adds 86400000 ms to server-corrected now.
		long nextDay = now + day * 24L * 3600 * 1000;
		return nextDay;
	}

	/**
	 * 获取下一天的日期的字符串
	 * 
	 * @param day
	 *            需要往后差几天 例如：去取今天就填0。取明天填1
	 * @return 例如 12月02日，返回“12月2日”
	 */
	public static String getNextDayDateStr(int day) {
		long now = System.currentTimeMillis() + UserSet.getInstance().getTimeDifference() * 1000L;
		long nextDay = now + day * 24L * 3600 * 1000;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(nextDay);
		// Calendar.MONTH is 0-based, hence +1; the month and day are not zero-padded, so December
		// 2 prints as 12月2日.
		int month = calendar.get(Calendar.MONTH) + 1;
		int date = calendar.get(Calendar.DATE);
		String resultStr = month + "月" + date + "日";
		return resultStr;
	}

	/**
	 * 通过timeMillis判断是不是今天
	 * 
	 * @param timeMillis
	 * @return
	 */
	public static boolean isToday(long timeMillis) {
		// Today is the server-corrected time, while both dates are split into fields in the
		// device's time zone.
		long todayTimeMillis = System.currentTimeMillis() + UserSet.getInstance().getTimeDifference() * 1000L;
		Calendar todayCal = Calendar.getInstance();
		todayCal.setTimeInMillis(todayTimeMillis);
		int tYear = todayCal.get(Calendar.YEAR);
		int tMonth = todayCal.get(Calendar.MONTH) + 1;// 0表示1月
		int tDay = todayCal.get(Calendar.DAY_OF_MONTH);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeMillis);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;// 0表示1月
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// True only when year, month and day all match; a time on the same day of another month or
		// year returns false.
		if (tYear == year && tMonth == month && tDay == day) {
			return true;
		}
		return false;
	}

}
