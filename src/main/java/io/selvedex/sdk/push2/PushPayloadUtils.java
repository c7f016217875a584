package io.selvedex.sdk.push2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushPayloadUtils {
    /***
     * SDK Version 24 부터 제공 되기 때문에 이를 하위 버전에서 구현 하기 위해
     * Version 24 이하 에서는 Deprecated 된 버전을 처리 하기 위함
     * @param source String
     * @return Spanned
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }
    /**
     * FLAG_IMMUTABLE exists from API 23. Apps targeting 31 or higher must state mutability, so the
     * flag is added only when both conditions hold.
     */
    public static int getPendingIntentFlags(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && getTargetSdkVersion(context) >= Build.VERSION_CODES.S) {
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            return PendingIntent.FLAG_UPDATE_CURRENT;
        }
    }

    /**
     * 앱의 targetSdkVersion 얻기
     * 예를 들어 항상 결과가 31 SDK 보다 큰지 작은지 확인 할 수 있다.
     */
    public static int getTargetSdkVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        // Stays 0 when the package lookup fails, so every ">= 31" check falls back to the older
        // path.
        int targetSdkVersion = 0;
        try {
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            if (applicationInfo != null) {
                targetSdkVersion = applicationInfo.targetSdkVersion;
            }
        } catch (PackageManager.NameNotFoundException e) {
            AbxLog.e(e, true);
        }
        return targetSdkVersion;
    }

    /**
     * 알람 등록
     * OS 4.4 (KITKAT) 부터 android 6.0 (M) 미만 까지 setExact 함수 사용
     * OS 6.0 (M) 이상 에서는 setAndAllowWhileIdle 사용
     * targetSdkVersion 31 이상 에서도 setAndAllowWhileIdle 사용
     * OS 4.4 미만 에서는 set 사용
     */
    public static void setAlarm(Context context, int type, long triggerAtMillis,
                                PendingIntent operation) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // On API 23 and above the result is setAndAllowWhileIdle whatever the target SDK. Below
        // that it is setExact from KitKat, else set.
        if (getTargetSdkVersion(context) >= Build.VERSION_CODES.S
                && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(type, triggerAtMillis, operation);
        } else {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(type, triggerAtMillis, operation);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(type, triggerAtMillis, operation);
                } else {
                    alarmManager.set(type, triggerAtMillis, operation);
                }
            }
        }
    }

    /**
     * 리시버로 넘어온 Json 데이터에서 key 정보를 조회 한다.
     * @param key : Alert 정보
     * @param custom : alert callback 설정 Key 값 조회
     * @param data : Alert 정보
     * @return the json object alert object
     */
    public static JSONObject getAlertObject(String key, JSONObject custom, JSONObject data) {
        // Lookup order is the full key in custom, then its first two characters, then data's
        // "alert" if it is a JSONObject. A null or empty custom returns the empty object without
        // looking at data.
        JSONObject out = new JSONObject();
        if (CommonUtils.isNullOrEmpty(custom)) {
            return out;
        }
        try {
            if (custom.has(key))
                return custom.getJSONObject(key);

            // The key must be at least two characters long, or substring throws outside the JSON
            // catch.
            String prefix = key.substring(0, 2);
            if (custom.has(prefix))
                return custom.getJSONObject(prefix);

            // data is read only here, so it must be non-null whenever custom lacks both the key
            // and its prefix.
            if (data.has("alert")) {
                Object alert = data.get("alert");
                if (alert != null) {
                    if (alert instanceof JSONObject) {
                        return (JSONObject) alert;
                    }
                }
            }
        } catch (JSONException e) {
            AbxLog.e("ERROR::Can't create JSON Object from received data", false);
        }

        return out;
    }

    /**
     * 어플리케이션 명을 조회 한다..
     * @param context 환경설정 정보
     * @return 어플리케이션 명 조회
     */
    public static String getAppName(Context context) {
        // Returns "" for a null context or a failed lookup, and the package name when no
        // ApplicationInfo comes back.
        if (CommonUtils.isNull(context)) {
            AbxLog.e("context is null", false);
            return "";
        }

        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            AbxLog.e(e, false);
            return "";
        }
        if (applicationInfo == null) {
            AbxLog.e("applicationInfo is null", false);
            return context.getPackageName();
        }

        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

    // JSON 데이터에서 Key 값이 없거나 값이 비어 있는 경우 검증
    public static boolean hasNonEmptyValue(JSONObject jsonObject, String key) {
        // key 가 존재 하지 않는 경우 바로 return
        if (!jsonObject.has(key)) return false;
        try {
            // False for a missing key, JSONObject.NULL or an empty string. Numbers, booleans,
            // objects and arrays always count as non-empty.
            Object value = jsonObject.get(key);
            // 값이 null 이거나 빈 문자열인 경우 체크
            return JSONObject.NULL != jsonObject.get(key) && value != null && (!(value instanceof String) || !CommonUtils.isNullOrEmpty(jsonObject.getString(key)));
        } catch (JSONException e) {
            // JSON 파싱 에러 발생 시 에러 로그 출력 후 false 반환
            AbxLog.e(e, true);
            return false;
        }
    }
}
