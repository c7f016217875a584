/*
 * Static helpers for hex MD5 digests, timestamp formatting and parsing, network and foreground
 * checks, deeplink URI inspection and cleanup, and reading SDK stop, pause and GDPR flags from a
 * PreferenceStore. The deeplink helpers share one rule: a URI counts as an SDK deeplink when it
 * has abx_tid or abx_tracker_id, or when isTrackingLinkUrl matches it for the app key.
 * cleanDeeplinkActivity rewrites the activity's intent data in place, so code that reads the
 * intent afterwards sees the cleaned URI. handleSdkDisabled combines handleGdprForget, getDrState
 * and isSdkPaused into one yes/no gate.
 */
package io.selvedex.sdk.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.SyncStatus;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.repository.PreferenceStore;
import io.selvedex.sdk.utils.CommonUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class ByteUtils {

	/**
	 * Widens a signed byte to its 0-255 value; e.g. byte -1 becomes 255 instead of -1.
	 */
	public static long toUnsignedLong(byte b) {
		return (long) b & 0x00FF;
	}

	/**
	 * Returns the 32-char lowercase hex MD5 of the string's default-charset bytes, or an empty
	 * string if MD5 is unavailable.
	 */
	public static String md5Hex(String message) {
		StringBuffer strMD5 = new StringBuffer();

		try {
			// get md5 instance
			MessageDigest md = MessageDigest.getInstance("MD5");
			// digest data
			md.update(message.getBytes());

			byte[] bytMD5 = md.digest();

			// hex byte to string
			for (int i = 0; i < bytMD5.length; i++) {
				// %02X keeps leading zeros, so every byte gives exactly two digits; the uppercase
				// text is lowercased at the end.
				strMD5.append(String.format("%02X", bytMD5[i] & 0xFF));

			}
		} catch (NoSuchAlgorithmException e) {
			AbxLog.e(e, true);
			return "";
		}

		return strMD5.toString().toLowerCase(Locale.ENGLISH);
	}
	
	/**
	 * MD5 hash 값을 16진수 문자열로 반환
	 * @param message : MD5 hash 처리할 메시지
	 * @return MD5 HASH 값
	 */
	public static String md5HexUnpadded(String message) {

		// Stays null if MD5 is unavailable, which makes the method return null rather than an
		// empty string.
		StringBuffer result = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			md.update(message.getBytes());
			byte[] digest = md.digest();
			result = new StringBuffer();

			for (int i = 0; i < digest.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so
				// byte 0x0A becomes "10a" then "0a"; the output is lowercase.
				result.append(Integer.toString((digest[i] & 0xff) + 0x100, 16)
						.substring(1));
			}

		} catch (NoSuchAlgorithmException e) {
			AbxLog.e(e, true);
		}
		return result != null ? result.toString() : null;
	}
	
	/**
	 * 현재의 로컬 타임존 날짜를 Timestamp에 설정된 format의 string형식으로 반환
	 * @param timeStampPattern 날짜/시간 형식
	 * @return 날짜로 Format 된 문자열 값
	 */
	public static String formatNowInLocalZone(String timeStampPattern){
		
		long currentTime = System.currentTimeMillis();
		// First formats the current zone's short name, then looks that name up as a TimeZone; a
		// name TimeZone does not recognize resolves to GMT.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("z", Locale.getDefault());
		String currentTimeZone = simpleDateFormat.format(currentTime);
		
		// Locale.US keeps digits and month names independent of the device language.
		simpleDateFormat = new SimpleDateFormat(timeStampPattern, Locale.US);
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone(currentTimeZone));
		
		return simpleDateFormat.format(new Date(currentTime));
	}

	/**
	 * Each call returns a new formatter fixed to GMT+0 with the US locale.
	 */
	public static SimpleDateFormat createGmtFormat(String s) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(s, Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));

		return dateFormat;
	}

	//network is connected
	public static synchronized boolean isNetworkConnected(Context context) {
		// From Android M on, only an active network with Wi-Fi or cellular transport counts, so a
		// network with only other transports returns false; older versions rely on
		// NetworkInfo.isConnected.
		ConnectivityManager connectivityManager = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Network network = connectivityManager.getActiveNetwork();

			if (network == null) {
				return false;
			}

			NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);

			if (capabilities == null) {
				return false;
			}

			return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
					capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
		} else {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

			return networkInfo != null && networkInfo.isConnected();
		}
	}

	// True when this app's own process is the foreground process.
	public static boolean isAppInForeground(Context context) {
		// Returns true only when a process with foreground importance is named exactly the package
		// name, so processes named any other way never match.
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager == null) {
			return false;
		}
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& packageName.equals(process.processName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the activity's intent data, or null if any link in the chain is missing; with
	 * duplicatedUriCheck the URI is percent-decoded once, e.g. %3D becomes =, and reparsed.
	 */
	public static Uri getActivityUri(Activity activity, boolean duplicatedUriCheck){
		if(activity != null && activity.getIntent() != null && activity.getIntent().getData() != null){
			Uri uri = activity.getIntent().getData();
			if(duplicatedUriCheck){
				uri = Uri.parse(Uri.decode(uri.toString()));
			}
			return uri;
		}else {
			return null;
		}
	}
	/**
	 * Same as getActivityUri but reads the given Intent directly.
	 */
	public static Uri getIntentUri(Intent intent, boolean duplicatedUriCheck){
		if(intent != null && intent.getData() != null){
			Uri uri = intent.getData();
			if(duplicatedUriCheck) {
				uri = Uri.parse(Uri.decode(uri.toString()));
			}
			return uri;
		}else {
			return null;
		}
	}
	/**
	 * True when the hierarchical intent URI has abx_tid or abx_tracker_id, or matches a tracking
	 * link for the stored app key; opaque URIs return false first because getQueryParameter throws
	 * on them.
	 */
	public static boolean hasDeeplinkInActivity(Activity activity, PreferenceStore preferenceStore){

		if(activity != null && activity.getIntent() != null && activity.getIntent().getData() != null){
			Uri uri = activity.getIntent().getData();

			if (uri == null || !uri.isHierarchical()) {
				return false;
			}
			String appKey = preferenceStore.getString(PreferenceKey.STRING_APPKEY, null);
			return uri.getQueryParameter("abx_tid") != null || uri.getQueryParameter("abx_tracker_id") != null || isTrackingLinkUrl(uri,appKey);
		}
		return false;
	}
	/**
	 * Intent-based twin of hasDeeplinkInActivity with the same rules.
	 */
	public static boolean hasDeeplinkInIntent(Intent intent, PreferenceStore preferenceStore){

		if(intent != null && intent.getData() != null){
			Uri uri = intent.getData();

			if (uri == null || !uri.isHierarchical()) {
				return false;
			}
			String appKey = preferenceStore.getString(PreferenceKey.STRING_APPKEY, null);
			return uri.getQueryParameter("abx_tid") != null || uri.getQueryParameter("abx_tracker_id") != null || isTrackingLinkUrl(uri,appKey);
		}
		return false;
	}

	/**
	 * 현재 가지고 있는 App Key 기준 트래킹 링크 Url 인지
	 * Host 정보를 확인 하여 url 체크
	 */
	public static boolean isTrackingLinkUrl(Uri uri, String appKey){
		// Lowercases both the URI and the app key, then checks nine https prefixes formed from the
		// app key plus a tracklink domain; being a prefix match, any path or query after the host
		// is accepted.
		return uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://"+appKey.toLowerCase(Locale.ENGLISH)+".tracklink.vendor-one.example")  ||
				uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://"+appKey.toLowerCase(Locale.ENGLISH)+".tracklink-stage.vendor-one.example") ||
				uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://"+appKey.toLowerCase(Locale.ENGLISH)+".tracklink-qa.vendor-one.example") ||
				uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://"+appKey.toLowerCase(Locale.ENGLISH)+".ap2.tracklink.vendor-two.example") ||
				uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://"+appKey.toLowerCase(Locale.ENGLISH)+".ap2.tracklink-stage.vendor-two.example") ||
				uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://"+appKey.toLowerCase(Locale.ENGLISH)+".ap2.tracklink-qa.vendor-two.example") ||
				uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://"+appKey.toLowerCase(Locale.ENGLISH)+".ap1.tracklink.vendor-two.example") ||
				uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://"+appKey.toLowerCase(Locale.ENGLISH)+".ap1.tracklink-stage.vendor-two.example") ||
				uri.toString().toLowerCase(Locale.ENGLISH).startsWith("https://"+appKey.toLowerCase(Locale.ENGLISH)+".ap1.tracklink-qa.vendor-two.example");
	}


	/**
	 * Strips abx_tid and abx_tracker_id from the activity's data string, tags tracking links, and
	 * writes the result back into the intent.
	 */
	public static void cleanDeeplinkActivity(Activity activity, String appKey) {
		if(activity != null && activity.getIntent() != null && activity.getIntent().getData() != null){
			Uri uri = activity.getIntent().getData();

			// uri is the decoded form used only for lookups; '#' becomes %23 so a fragment stays
			// inside the query and its parameters remain readable.
			uri = Uri.parse(Uri.decode(uri.toString()));

			if (uri.toString().indexOf('#') != -1) {
				uri = Uri.parse(uri.toString().replaceAll("\\#", "%23"));
			}

			String uriString = activity.getIntent().getDataString();
			if (CommonUtils.isNullOrEmpty(uriString)) {
				AbxLog.w("uriString is null or empty", true);
				return;
			}
			// uriString is decoded separately from getDataString and is the string that is
			// actually edited and stored.
			uriString = Uri.decode(uriString);

			if (uri == null || !uri.isHierarchical()) {
				return;
			}

			String paramToRemove = "";

			if (uri.getQueryParameter("abx_tid") != null) {
				String queryParameter = "abx_tid=" + uri.getQueryParameter("abx_tid");
				// Chooses the text to cut: the whole query with '?', a trailing '&name=value', or
				// a leading or middle 'name=value&'; e.g. in x?abx_tid=7&a=1 the query is longer
				// than abx_tid=7 and the pair is not last, so abx_tid=7& is removed, leaving
				// x?a=1.
				if (uri.getQuery().length() == queryParameter.length()) {
					paramToRemove = "?" + queryParameter;
				} else if (uriString != null && uriString.length() - queryParameter.length() == uriString.indexOf(queryParameter)) {
					paramToRemove = "&" + queryParameter;
				} else {
					paramToRemove = queryParameter + "&";
				}
				if (!CommonUtils.isNullOrEmpty(uriString)) {
					// Pattern.quote makes '?' and other characters match literally, and
					// replaceFirst removes only the first occurrence.
					uriString = uriString.replaceFirst(Pattern.quote(paramToRemove), "");
				}
			} else {
				AbxLog.w("abx_tid doesn't exist", true);
			}

			// Same removal for abx_tracker_id; the position checks still use the query of the
			// original uri, not the already edited uriString.
			if (uri.getQueryParameter("abx_tracker_id") != null) {
				String queryParameter = "abx_tracker_id=" + uri.getQueryParameter("abx_tracker_id");

				if (uri.getQuery().length() == queryParameter.length()) {
					paramToRemove = "?" + queryParameter;
				} else if (uriString != null && uriString.length() - queryParameter.length() == uriString.indexOf(queryParameter)) {
					paramToRemove = "&" + queryParameter;
				} else {
					paramToRemove = queryParameter + "&";
				}

				if (!CommonUtils.isNullOrEmpty(uriString)) {
					uriString = uriString.replaceFirst(Pattern.quote(paramToRemove), "");
				}
			} else {
				AbxLog.w("abx_tracker_id doesn't exist", true);
			}

			if(isTrackingLinkUrl(uri,appKey) && !CommonUtils.isNullOrEmpty(uriString)){
				// Appends is_used_abx_applink=true once, only for tracking-link URLs that don't
				// already carry it.
				if(uri.getQueryParameter("is_used_abx_applink") == null){
					//tracking link url
					uriString = Uri.parse(uriString).buildUpon().appendQueryParameter("is_used_abx_applink", "true").build().toString();
				}
			}

			// The intent is rewritten only when one of the deeplink markers was found; otherwise
			// its original data is left as it is.
			if(uri.getQueryParameter("abx_tid") != null || uri.getQueryParameter("abx_tracker_id") != null || isTrackingLinkUrl(uri,appKey)){
				Uri new_uri = Uri.parse(uriString);
				activity.getIntent().setData(new_uri);
			}else{
				AbxLog.w("Check Tracker Parameters :: There is no Deeplink information in Activity!", true);
			}
		}
	}


	/**
	 * A hierarchical URI always yields its decoded payload under abx:deeplink_payload, plus
	 * abx:deeplink_adkey and abx:abx_tracker_id only for non-empty values; opaque input yields an
	 * empty map.
	 */
	public static Map<String, Object> parseDeeplinkParams(String uriString){
		Uri uri = Uri.parse(Uri.decode(uriString));
		
		if (uri == null || !uri.isHierarchical()) {
			AbxLog.e("ERROR :: Uri is null or parameter doesn't exist in ...", true);
			return new HashMap<String, Object>();
		}
		
		// '#' is escaped so text after it is parsed as query rather than as a fragment.
		if (uri.toString().indexOf('#') != -1) {
			uri = Uri.parse(uri.toString().replaceAll("\\#", "%23"));
		}

		Map<String, Object> params = new HashMap<String, Object>();		
		params.put("abx:deeplink_payload", uri.toString());
			
		String trackingId = uri.getQueryParameter("abx_tid");
		String trackerId = uri.getQueryParameter("abx_tracker_id");
		
		if (!CommonUtils.isNullOrEmpty(trackingId)) {
			params.put("abx:deeplink_adkey", trackingId);
		}

		if (!CommonUtils.isNullOrEmpty(trackerId)) {			
			params.put("abx:abx_tracker_id", trackerId);
		}
		
		return params;
	}


	/**
	 * Only logs the state from getDrState; NORMAL falls to the default message.
	 */
	public static void logSdkStoppedState(PreferenceStore preferenceStore) {

		SyncStatus status = getDrState(preferenceStore);
		switch (status) {
			case INIT_RESTART_SYNCED:
				AbxLog.d("SDK STOPPED STATE :: SDK restarted by user, also  synced!", true);
				break;
			case INIT_RESTART_NOT_SYNCED:
				AbxLog.d("SDK STOPPED STATE :: SDK restarted by user, but not synced!", true);
				break;
			case DELETE_NOT_SYNCED:
				AbxLog.d("SDK STOPPED STATE :: Deleting user data requested, but not synced!", true);
				break;
			case DELETE_SYNCED:
				AbxLog.d("SDK STOPPED STATE :: Deleting user data requested, also synced!", true);
				break;
			default:
				AbxLog.d("SDK STOPPED STATE :: normal state!", true);
				break;
		}
	}

	/**
	 * A null store or an absent stopped flag gives NORMAL without reading the sync flag.
	 */
	public static SyncStatus getDrState(PreferenceStore preferenceStore) {

		if (preferenceStore == null) {
			AbxLog.d("DRSTATE :: Cannot get DRState before initialized!", true);
			return SyncStatus.NORMAL;
		}

		Boolean isSdkStopped = preferenceStore.getBooleanOrNull(PreferenceKey.BOOLEAN_IS_SDK_STOPPED);

		if (isSdkStopped == null) {
			return SyncStatus.NORMAL;
		}

		boolean isServerSyncFinished = preferenceStore.getBoolean(PreferenceKey.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, false);

		// Encodes the two stored flags as bits, stopped adding 2 and server-synced adding 1; e.g.
		// stopped true and synced false gives 2, which maps to DELETE_NOT_SYNCED.
		int flagIdentifier = (isSdkStopped ? 0x2 : 0x0) + (isServerSyncFinished ? 0x1 : 0x0);

		switch (flagIdentifier) {
			case 0x0:
				return SyncStatus.INIT_RESTART_SYNCED;
			case 0x1:
				return SyncStatus.INIT_RESTART_NOT_SYNCED;
			case 0x2:
				return SyncStatus.DELETE_NOT_SYNCED;
			case 0x3:
				return SyncStatus.DELETE_SYNCED;
			default:
				return SyncStatus.NORMAL;
		}
	}


	/**
	 * A stored 1 means synced; a missing key reads as 0, so it gives false.
	 */
	public static boolean isGdprForgetServerSynced(PreferenceStore preferenceStore) {
		if (preferenceStore == null) {
			return false;
		}
		return preferenceStore.getLong(PreferenceKey.LONG_GDPR_FORGETME_SERVER_SYNC,0L) == 1L;
	}

	/**
	 * True only when the stored all-stop value is exactly 1.
	 */
	public static boolean isSdkAllStopped(PreferenceStore preferenceStore){
		if (preferenceStore == null) {
			return false;
		}
		return preferenceStore.getLong(PreferenceKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP,0L) == 1L;
	}

	public static boolean isSdkPaused(PreferenceStore preferenceStore){
		if (preferenceStore == null) {
			return false;
		}

		return preferenceStore.getLong(PreferenceKey.LONG_S3_CONFIG_SELVEDEX_PAUSE,0L) == 1L;
	}

	/**
	 * Returns true when tracking must be skipped: a null store, a GDPR forget request, a DELETE_*
	 * stop state, or pause. NORMAL and INIT_RESTART_* states without pause return false.
	 */
	public static boolean handleSdkDisabled(PreferenceStore preferenceStore, Runnable sdkDisabledAction){
		if(preferenceStore == null){
			AbxLog.e("dataRegistry is null", true);
			return true;
		}

		// GDPR forget is checked first; when it is set, the stop and pause checks are skipped and
		// the result is true.
		boolean isGdprForgotten = handleGdprForget(preferenceStore, sdkDisabledAction);
		if (!isGdprForgotten) {
			SyncStatus status = getDrState(preferenceStore);
			boolean isSdkStop = status == SyncStatus.DELETE_NOT_SYNCED || status == SyncStatus.DELETE_SYNCED;

			if(!isSdkStop){
				if(isSdkPaused(preferenceStore)){
					isSdkStop = true;
				}
			}

			if(!isSdkStop){
				return false;
			}
		}
		AbxLog.d("Tracker Disabled : true", true);
		return true;
	}



	/**
	 * Returns true whenever forget-me is stored as 1; sdkDisabledAction runs synchronously only
	 * while the server sync flag is not 1, so it runs again on every call until that flag is set.
	 */
	public static boolean handleGdprForget(PreferenceStore preferenceStore, Runnable sdkDisabledAction) {

		if (preferenceStore == null) {
			return false;
		}

		boolean isGdprForgetMe = preferenceStore.getLong(PreferenceKey.LONG_GDPR_FORGETME,0L) == 1L ? true : false;


		if (isGdprForgetMe) {
			boolean isServerSynced = isGdprForgetServerSynced(preferenceStore);

			if (!isServerSynced) {
				sdkDisabledAction.run();
			}

			return true;
		}

		return false;

	}

	/**
	 * Parses a UTC timestamp in yyyy-MM-dd'T'HH:mm:ss form, trying the pattern with milliseconds
	 * first and then the one without; if both fail, or the date is null, it returns 0.
	 */
	public static long parseStartDateTime(String strDate) {

		Date date = null;



		SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);

		parser.setTimeZone(TimeZone.getTimeZone("UTC"));		



		SimpleDateFormat parser_without_ms = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

		parser_without_ms.setTimeZone(TimeZone.getTimeZone("UTC"));



		try{

			// A string without milliseconds fails this pattern and falls through to
			// parser_without_ms.
			date = parser.parse(strDate);



		}catch(ParseException e){

			try{

				date = parser_without_ms.parse(strDate);

			}catch(ParseException exception){

				AbxLog.w("getStartDateTimeLong: parse Error", true);

				return 0;

			}

		}



		if(date == null){

			return 0;

		}else{

			return date.getTime();

		}

	}
	/**
	 * Unlike parseStartDateTime, a null or literal "null" input returns 0 while an unparseable
	 * string returns -1, so callers can tell a missing end date from a malformed one.
	 */
	public static long parseEndDateTime(String strDate) {



		if(strDate == null || strDate.equals("null"))

			return 0;



		Date date = null;

		

		SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);

		parser.setTimeZone(TimeZone.getTimeZone("UTC"));		

		

		SimpleDateFormat parser_without_ms = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

		parser_without_ms.setTimeZone(TimeZone.getTimeZone("UTC"));		

		

		try{

			date = parser.parse(strDate);

			

		}catch(ParseException e){

			try {

				date = parser_without_ms.parse(strDate);

			} catch (ParseException exception) {

				AbxLog.w("getEndDateTimeLong: parse Error", true);

				return -1;

			} 

		}

		

		if(date == null)

			return 0;

		else

			return date.getTime();

		

	}
}
