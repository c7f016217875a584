/*
 * Defines the fixed set of preference keys, each pairing the numeric code that identifies it with
 * the ValueType its value must have. ActionItem reads the type through getType when it is built
 * and writes only the code to JSON, so fromCode is the way back from a stored code to its key and
 * type. Codes must stay unique, because fromCode returns the first key whose code matches.
 */
package io.selvedex.sdk.keys;

/**
 * Each key pairs a numeric code with the value type its stored value must have. Codes are grouped
 * by topic rather than by declaration order and leave gaps (8-9, 21-29, 145-299), so a new key's
 * code must be checked against every existing one.
 */
public enum PreferenceKey {

    /**
     * Returned by fromCode for any unknown code, so callers get a STRING-typed key rather than
     * null.
     */
    NONE(0, ValueType.STRING),

    /**
     * Dev/TEST keys
     */
    STRING_TEST(1, ValueType.STRING),
    INT_TEST(2, ValueType.INT),
    BOOLEAN_TEST(3, ValueType.BOOLEAN),
    FLOAT_TEST(4, ValueType.FLOAT),

    BOOLEAN_GDPR_FORGET_ME(5, ValueType.BOOLEAN),
    STRING_SECRETKEY(6, ValueType.STRING),
    BOOLEAN_LOCATION_PERMISSION_GRANTED(7, ValueType.BOOLEAN),

    /**
     * Common
     */
    STRING_REQUEST_DATETIME(50, ValueType.STRING),
    STRING_ADID(10, ValueType.STRING),
    STRING_UUID(11, ValueType.STRING),
    STRING_IDFV(12, ValueType.STRING),
    BOOLEAN_AD_ID_OPT_OUT(13, ValueType.BOOLEAN),
    STRING_DEVICE_ID(14, ValueType.STRING),

    STRING_REGISTRATION_ID(15, ValueType.STRING),
    BOOLEAN_IS_PUSH_ENABLE(16, ValueType.BOOLEAN),
    BOOLEAN_IS_PUSH_ENABLE_OS(17, ValueType.BOOLEAN),
    STRING_IGAW_ID(18, ValueType.STRING),
    STRING_IDFA(19, ValueType.STRING),

    STRING_GAID(20, ValueType.STRING),

    /**
     * Device Info
     */
    STRING_OS(30, ValueType.STRING),
    STRING_MODEL(31, ValueType.STRING),
    STRING_VENDOR(32, ValueType.STRING),
    STRING_RESOLUTION(33, ValueType.STRING),
    BOOLEAN_IS_PORTRAIT(34, ValueType.BOOLEAN),
    STRING_PLATFORM(35, ValueType.STRING),
    STRING_NETWORK(36, ValueType.STRING),
    STRING_CARRIER(37, ValueType.STRING),
    STRING_LANGUAGE(38, ValueType.STRING),
    STRING_COUNTRY(39, ValueType.STRING),

    /**
     * Both are INT, so ActionItem.asInt works for them while asLong throws DataValueException.
     */
    INT_TIME_ZONE_OFFSET(40, ValueType.INT),
    INT_DEVICE_TIME_TYPE(41, ValueType.INT),
    BOOLEAN_IS_WIFI_ONLY(42, ValueType.BOOLEAN),

    /**
     * The two keys of this pair have different types; the BOOLEAN one has no typed accessor in
     * ActionItem, which offers only asInt, asLong and asString.
     */
    INT_BATT_L(43, ValueType.INT),
    BOOLEAN_BATT_C(44, ValueType.BOOLEAN),


    /**
     * Options
     */
    STRING_PACKAGE_NAME(51, ValueType.STRING),
    STRING_APPKEY(52, ValueType.STRING),
    STRING_API_VERSION(53, ValueType.STRING),
    STRING_SDK_VERSION(54, ValueType.STRING),
    STRING_INSTALLER(55, ValueType.STRING),
    STRING_APP_VERSION(56, ValueType.STRING),
    STRING_BUILD_ID(57, ValueType.STRING),


    /**
     * Last Id
     */
    STRING_LAST_FIRSTOPEN_ID(60, ValueType.STRING),
    STRING_LAST_DEEPLINK_ID(61, ValueType.STRING),
    STRING_LAST_OPEN_ID(62, ValueType.STRING),

    STRING_PREV_ID(63, ValueType.STRING),
    STRING_EVENT_DATETIME(64, ValueType.STRING),


    /**
     * Event parameters
     */
    STRING_GROUP(65, ValueType.STRING),
    STRING_EVENT_NAME(66, ValueType.STRING),
    STRING_PARAM(67, ValueType.STRING),

    INT_SESSION_INTERVAL(68, ValueType.INT),
    INT_SESSION_LENGTH(69, ValueType.INT),

    STRING_LOG_ID(70, ValueType.STRING),
    STRING_SESSION_ID(71, ValueType.STRING),

    /**
     * Location Data
     */
    DOUBLE_LOCATION_LAT(72,ValueType.DOUBLE),
    DOUBLE_LOCATION_LNG(73,ValueType.DOUBLE),
    STRING_LOCATION_LWID(74,ValueType.STRING),

    STRING_USER_SNAPSHOT_ID(75, ValueType.STRING),
    STRING_USER_PROPERTIES(76, ValueType.STRING),

    BOOLEAN_IS_END_SESSION_SENT_LAST(77, ValueType.BOOLEAN),

    STRING_LAST_CREATED_SESSION_ID(78, ValueType.STRING),
    STRING_LAST_END_SESSION_ID(79, ValueType.STRING),
    /**
     * Session timestamps are LONG and read through asLong; asInt on these keys throws even when
     * the stored number is small.
     */
    LONG_LAST_SESSION_CREATED_TIME(80, ValueType.LONG),
    LONG_LAST_SESSION_END_TIME(81, ValueType.LONG),

    /**
     * Separate from BOOLEAN_GDPR_FORGET_ME at code 5, with its own code and type, so the two are
     * stored and looked up independently.
     */
    LONG_GDPR_FORGETME(82, ValueType.LONG),
    LONG_GDPR_FORGETME_SERVER_SYNC(83, ValueType.LONG),

    /**
     * S3 Config
     */
    STRING_S3_CONFIG_BLOCKED_EVTLIST(84, ValueType.STRING),
    LONG_S3_CONFIG_APP_SCAN_PERIOD(85, ValueType.LONG),
    LONG_S3_CONFIG_APP_SCAN_STOP(86, ValueType.LONG),
    LONG_S3_CONFIG_PROPERTY_KEY_MAX(87, ValueType.LONG),
    LONG_S3_CONFIG_SELVEDEX_PAUSE(88, ValueType.LONG),
    LONG_S3_CONFIG_SELVEDEX_ALL_STOP(89, ValueType.LONG),

    LONG_NEXT_APP_SCAN_TIME(90, ValueType.LONG),
    STRING_SEND_DAILY_FIRST_OPEN_EVT(91, ValueType.STRING),
    STRING_DAILY_FIRST_OPEN_PREV_DATE(92, ValueType.STRING),
    STRING_ABX_NOTIFICATION_ID(93, ValueType.STRING),
    LONG_APP_SCAN_ON_OFF_USER(94, ValueType.LONG),
    STRING_USER_PROFILE(95, ValueType.STRING),
    LONG_POP_UP_STOP_FLAG(96, ValueType.LONG),

    STRING_PUSH_DB_SMALL_ICON_NAME(97, ValueType.STRING),
    STRING_PUSH_DB_LARGE_ICON_NAME(98, ValueType.STRING),
    /**
     * Every numeric push setting in codes 99 to 112 is LONG, not INT, so all of them are read with
     * asLong.
     */
    LONG_PUSH_DB_ARGB(99, ValueType.LONG),
    LONG_PUSH_DB_PRIORITY(100, ValueType.LONG),
    LONG_PUSH_DB_VISIBILITY(101, ValueType.LONG),
    LONG_PUSH_DB_USE_STACKING(102, ValueType.LONG),
    LONG_PUSH_DB_USE_TITLE_FOR_STACKING(103, ValueType.LONG),
    STRING_PUSH_DB_STACKING_CONTENT_TITLE(104, ValueType.STRING),
    STRING_PUSH_DB_STACKING_CONTENT_TEXT(105, ValueType.STRING),
    STRING_PUSH_DB_STACKING_BIG_CONTENT_TITLE(106, ValueType.STRING),
    STRING_PUSH_DB_STACKING_BIG_CONTENT_SUMMARY_TEXT(107, ValueType.STRING),
    STRING_PUSH_DB_NOTIFICATION_CHANNEL_NAME(108, ValueType.STRING),
    STRING_PUSH_DB_NOTIFICATION_CHANNEL_DESCRIPTION(109, ValueType.STRING),
    LONG_PUSH_DB_NOTIFICATION_CHANNEL_LIGHT(110, ValueType.LONG),
    LONG_PUSH_DB_NOTIFICATION_CHANNEL_VIBRATE(111, ValueType.LONG),
    LONG_PUSH_DB_IMPORTANCE(112, ValueType.LONG),

    /**
     * PushList
     */
    INT_PUSH_LIST_EVENT_ID_FIELD(113, ValueType.INT),
    LONG_PUSH_LIST_TIME_FIELD(114, ValueType.LONG),
    STRING_PUSH_LIST_TITLE_FIELD(115, ValueType.STRING),
    STRING_PUSH_LIST_CONTENT_FIELD(116, ValueType.STRING),
    INT_PUSH_LIST_STACKED_FIELD(117, ValueType.INT),

    STRING_PUSH_ENABLE(118, ValueType.STRING),

    STRING_UNSENT_EVENTPACKAGES(119, ValueType.STRING),


    STRING_S3_CONFIG_SK_IP_PORT(120, ValueType.STRING),
    INT_S3_CONFIG_SK_PING_VERSION(121, ValueType.INT),
    INT_S3_CONFIG_SK_PING_PERIOD_SECOND(122, ValueType.INT),
    BOOLEAN_IS_SDK_STOPPED(123, ValueType.BOOLEAN),
    BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC(124, ValueType.BOOLEAN),

    STRING_INIT_RESTART_EVENT_DATETIME(125, ValueType.STRING),

    BOOLEAN_IS_MIGRATED(126, ValueType.BOOLEAN),
    STRING_LAST_ABX_TID(127, ValueType.STRING),

    STRING_V1_UNSENT_EVENTS(128, ValueType.STRING),

    STRING_S3_CONFIG_EVENT_SAMPLING_DATA(129, ValueType.STRING),

    LONG_SESSION_ORDER_NO(130, ValueType.LONG),
    LONG_EVENT_ORDER_NO(131, ValueType.LONG),
    LONG_S3_CONFIG_TV_ATTRIBUTION_ACTIVE(132, ValueType.LONG),
    STRING_DFN_ID(133, ValueType.STRING),

    STRING_REMOTE_CONFIG_UPDATE_DATE(134, ValueType.STRING),
    /**
     * Declared before code 135 but numbered 144, the highest code below the in-app block.
     * Declaration order therefore differs from code order, which affects ordinal and values()
     * position but not fromCode.
     */
    BOOLEAN_IS_DO_NOT_DISTURB_ENABLE(144, ValueType.BOOLEAN),
    STRING_DO_NOT_DISTURB_TIME_RANGE(135, ValueType.STRING),
    LONG_MARKET_INSTALL_BTN_CLICKED(136, ValueType.LONG),
    LONG_APP_INSTALL_START(137, ValueType.LONG),
    INT_APP_INSTALL_COMPLETED(138, ValueType.INT),
    STRING_REFERRER(139, ValueType.STRING),
    INT_APP_FIRST_OPEN(140, ValueType.INT),
    STRING_CLICK_ADKEY(141, ValueType.STRING),
    BOOLEAN_IS_INSTALL_REFERRER_COMPLETED(142, ValueType.BOOLEAN),
    LONG_S3_CONFIG_TV_ATTRIBUTION_WITHOUT_SUPPORT_LIBRARY_ACTIVE(143, ValueType.LONG),

    /**
    ** InAppMessage
     */
    STRING_IN_APP_MESSAGE_CHECKSUM(300, ValueType.STRING),
    INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY(301, ValueType.INT),
    LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME(302, ValueType.LONG),
    LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE(303, ValueType.LONG),
    STRING_IN_APP_MESSAGE_TOKEN(304, ValueType.STRING),
    INT_IN_APP_MESSAGE_FETCH_MODE_VALUE(305, ValueType.INT);



    /**
     * ActionItem.getJson serializes this number rather than the enum name, so changing a code
     * changes what is written and what fromCode resolves.
     */
    public final int code;
    /**
     * ActionItem copies this at construction, and its accessors compare against it before parsing.
     */
    public final ValueType type;

    PreferenceKey(int code, ValueType type) {
        this.code = code;
        this.type = type;
    }

    // Returns the first key with the given code, or NONE if there is none
    public static PreferenceKey fromCode(int code) {
        // values() returns a new array on each call and the scan is linear. fromCode(144) walks
        // past every key declared before BOOLEAN_IS_DO_NOT_DISTURB_ENABLE, while fromCode(9)
        // checks all keys without a match.
        PreferenceKey[] values = PreferenceKey.values();
        for (int i = 0; i < values.length; i++) {
            if (values[i].code == code) return values[i];
        }
        return NONE;
    }


    /**
     * Returns the same value as the public type field; ActionItem's constructor reads the type
     * through this method.
     */
    public ValueType getType() {
        return type;
    }
}
