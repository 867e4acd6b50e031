/*
 * Keeps shared string constants, preference keys and their int values, plus static helpers that
 * read and write one private SharedPreferences file for conversion settings, points, a purchase
 * flag and a free-trial expiry. The trial expiry is stored as a float day count since the epoch:
 * checkFirsttime records it on first use, gainFreeDay pushes it forward, and check passes if the
 * purchase flag is set or the trial is still running. isOnline separately reports whether an
 * active network is connected or connecting.
 */
package com.valnoro.pinyin.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 常用变量
 */
public class Common {

	/**
	 * 公用常量
	 */
	public static String MINUS = "-"; // 减号
	public static String BLANK = " "; // 空格
	public static String EMPTY = ""; // 空字符
	public static String UNDERSCORE = "_"; // 下划线
	public static String KLAMMER_LEFT = "("; // 左括号
	public static String KLAMMER_RIGHT = ")"; // 右括号

	// 设置参数键
	public static String STORE_NAME = "SETTING_PARAM"; // 存储名
	/**
	 * Stores one of the conversion-type ints CHINESETOPINYIN, TRADITIONTOSIMPLIFY or
	 * SIMPLIFYTOTRADITION.
	 */
	public static String TRANSLATE = "TRANSLATE"; // 转化类型，拼音 繁简转化
	public static String TONEMARK = "TONEMARK"; // 是否显示声调
	public static String POLYPHONE = "POLYPHONE"; // 是否显示多音字
	public static String COPYWITHTEXT = "COPYWITHTEXT"; // 转换后是否把原文一起复制
	public static String POINT = "POINT"; // 积分

	// 转换类型值
	public static int CHINESETOPINYIN = 0; // 汉字转拼音
	public static int TRADITIONTOSIMPLIFY = 1; // 繁变简
	public static int SIMPLIFYTOTRADITION = 2; // 简变繁

	// 是否显示声调值
	public static int DISPLAYTONE = 0;
	/**
	 * Tone marks are shown at 0 and hidden at 1, the reverse of the polyphone and copy flags,
	 * where 1 means on.
	 */
	public static int NOTDISPLAYTONE = 1;

	// 是否显示多音字
	public static int DISPLAYPOLYPHONE = 1;
	public static int NOTDISPLAYPOLYPHONE = 0;

	// 转化后是否把原文一起复制
	public static int WITHTEXT = 1;
	public static int NOTWITHTEXT = 0;

	// 积分
	public static int POINT_COST = 1;
	public static int POINT_GAIN = 20;
	public static int POINT_INIT = 30;

	// 免费试用天数
	public static int FREEDAY = 2;
	/**
	 * Computed in int arithmetic as 2 × 86,400,000 = 172,800,000 ms, which fits in an int, then
	 * widened to float.
	 */
	public static float FREETIME = FREEDAY * 24 * 60 * 60 * 1000;
	/**
	 * Milliseconds per day; integer division of currentTimeMillis by it gives the whole day number
	 * since the epoch, the unit the trial expiry uses.
	 */
	public static int ONEDAY = 24 * 60 * 60 * 1000;

	// 免费试用到期时间键
	public static String FRISTTIME = "FRISTTIME2";
	// 升级到专业版键
	public static String PURCHACED = "PURCHACED";

	/**
	 * 根据本地参数读取转化类型
	 */
	public static int getTranslateMethode(Activity activity) {
		// Mode 0 is Context.MODE_PRIVATE; every accessor here opens the same file named by
		// STORE_NAME.
		SharedPreferences settings = activity.getSharedPreferences(STORE_NAME,
				0);
		return settings.getInt(TRANSLATE, CHINESETOPINYIN);
	}
	
	/**
	 * 根据本地参数判断是否显示拼音声调
	 */
	public static int isShowToneMark(Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences(STORE_NAME,
				0);
		return settings.getInt(TONEMARK, DISPLAYTONE);
	}

	/**
	 * 根据本地参数判断是否显示拼音多音字
	 */
	public static int isShowPolyphone(Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences(STORE_NAME,
				0);
		return settings.getInt(POLYPHONE, NOTDISPLAYPOLYPHONE);
	}

	/**
	 * 根据本地参数判断转换后是否把原文一起复制
	 */
	public static int isCopyWithText(Activity activity) {
		SharedPreferences settings = activity.getSharedPreferences(STORE_NAME,
				0);
		return settings.getInt(COPYWITHTEXT, NOTWITHTEXT);
	}

	/**
	 * 获取积分
	 */
	public static int getPoint(Activity activity) {

		SharedPreferences settings = activity.getSharedPreferences(STORE_NAME,
				0);
		// An unset value reads as POINT_INIT, 30.
		int init = settings.getInt(POINT, POINT_INIT);

		return init;
	}

	/**
	 * 获取免费试用到期时间 单位天
	 */
	public static float getFristTime(Activity activity) {

		SharedPreferences settings = activity.getSharedPreferences(STORE_NAME,
				0);
		// 0 means no expiry has been recorded yet.
		float fristTime = settings.getFloat(FRISTTIME, 0);

		return fristTime;
	}
	
	/**
	 * 检查是否可用
	 */
	public static boolean check(Activity activity) {
		// Short-circuits, so when purchased the trial check never runs and never records a first
		// expiry.
		return checkPurchaced(activity)||checkFirsttime(activity);
	}
	
	/**
	 * 检查免费试用是否过期
	 */
	private static boolean checkFirsttime(Activity activity) {
		boolean valid = true;
		float fristTime = getFristTime(activity);
		// First call: the expiry becomes today's day number plus FREEDAY and the check passes;
		// e.g. day 19000 stores 19002.
		if(fristTime==0){
			fristTime=System.currentTimeMillis()/ONEDAY+FREEDAY;
			SharedPreferences settings = activity.getSharedPreferences(
					STORE_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putFloat(FRISTTIME, fristTime);
			// commit writes synchronously before returning.
			editor.commit();
		}else if(fristTime<=(System.currentTimeMillis()/ONEDAY)){
			valid=false;
		}
		return valid;
	}

	/**
	 * 检查是否购买专业版
	 */
	private static boolean checkPurchaced(Activity activity) {

		SharedPreferences settings = activity.getSharedPreferences(STORE_NAME,
				0);
		return settings.getBoolean(PURCHACED, false);
	}
	
	/**
	 * 设置是否购买专业版为是
	 */
	public static void setPurchaced(Activity activity) {

		SharedPreferences settings = activity.getSharedPreferences(STORE_NAME,
				0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PURCHACED, true);

		editor.commit();

	}
	
	/**
	 * 赠送免费试用
	 */
	public static void gainFreeDay(Activity activity) {

		float fristTime = getFristTime(activity);
		// A lapsed or unset expiry restarts from today so the bonus is not spent in the past; e.g.
		// 18990 on day 19000 becomes 19002, while 19005 becomes 19007.
		if(fristTime<System.currentTimeMillis()/ONEDAY){
			fristTime=System.currentTimeMillis()/ONEDAY;
		}
		fristTime+=FREEDAY;

		SharedPreferences settings = activity.getSharedPreferences(STORE_NAME,
				0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat(FRISTTIME, fristTime);
		editor.commit();

	}
	
	/**
	 * 判断是否在线
	 */
	public static boolean isOnline(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null result means there is no active network and counts as offline.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

}
