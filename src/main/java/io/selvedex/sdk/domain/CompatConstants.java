/*
 * Shared string keys and names for event tracking and push notifications. Keys with the "abx:"
 * prefix name parameters or properties. The unprefixed EVENT_ values are event names. The PUSH_
 * values are payload property names, style names and intent action strings. The class holds only
 * constants and has no behaviour.
 */
package io.selvedex.sdk.domain;

public class CompatConstants {
    /**
     * User identity keys: the current id, the previous id and a flag marking that the id changed.
     */
    public static final String USER_ID = "abx:user_id";
    public static final String PREV_USER_ID = "abx:prev_user_id";
    public static final String IS_USER_ID_CHANGED = "abx:is_user_id_changed";

    /**
     * Commerce parameter keys for sales, the item list and the fields of each item.
     */
    public static final String ABX_SALES = "abx:sales";
    public static final String ABX_ITEMS = "abx:items";
    public static final String ABX_ITEM_ID = "abx:item_id";
    public static final String ABX_QUANTITY = "abx:quantity";
    public static final String ABX_ORDER_ID = "abx:order_id";
    public static final String ABX_PRICE = "abx:price";
    public static final String ABX_PAYMENT_METHOD = "abx:payment_method";
    public static final String ABX_CURRENCY = "abx:currency";

    //Product Group
    public static final String ABX_PRODUCT_ID = "abx:product_id";
    public static final String ABX_PRODUCT_NAME = "abx:product_name";
    public static final String ABX_CATEGORY = "abx:category";
    public static final String ABX_KEYWORD = "abx:keyword";
    public static final String ABX_ORDER_SALES = "abx:order_sales";
    public static final String ABX_DELIVERY_CHARGE = "abx:delivery_charge";
    public static final String ABX_DISCOUNT = "abx:discount";
    public static final String ABX_PENALTY_CHARGE = "abx:penalty_charge";

    //App update Group
    public static final String ABX_APP_CURR_VER = "abx:curr_ver";
    /**
     * The app update keys hold the current and previous app versions, paired with EVENT_APP_UPDATE
     * below.
     */
    public static final String ABX_APP_PREV_VER = "abx:prev_ver";

    //Gaming Group
    public static final String ABX_GAME_STAGE_NAME = "abx:stage";
    public static final String ABX_GAME_IS_SKIP = "abx:is_skip";
    public static final String ABX_GAME_LEVEL = "abx:level";

    //Friend Group
    public static final String ABX_INVITE_CHANNEL = "abx:invite_channel";
    public static final String ABX_SIGN_CHANNEL = "abx:sign_channel";
    public static final String ABX_SHARING_CHANNEL = "abx:sharing_channel";

    //Event Group
    public static final String EVENT_CART_VIEW= "cart_view";
    /**
     * Predefined event names in plain snake_case without the "abx:" prefix, so they never clash
     * with the parameter keys above.
     */
    public static final String EVENT_LOGIN = "login";
    public static final String EVENT_LOGOUT = "logout";
    public static final String EVENT_VIEW_HOME = "view_home";
    public static final String EVENT_CATEGORY_VIEW = "category_view";
    public static final String EVENT_LIST_VIEW = "list_view";
    public static final String EVENT_PRODUCT_VIEW = "product_view";
    public static final String EVENT_SEARCH = "search";
    public static final String EVENT_ADD_TO_CART = "add_to_cart";
    public static final String EVENT_ADD_TO_WISHLIST = "add_to_wishlist";
    public static final String EVENT_REVIEW_ORDER = "review_order";
    public static final String EVENT_PAYMENTINFO_ADDED = "paymentinfo_added";
    public static final String EVENT_PURCHASE = "purchase";
    public static final String EVENT_USE_CREDIT = "use_credit";
    public static final String EVENT_INVITE = "invite";
    public static final String EVENT_SIGN_UP = "sign_up";
    public static final String EVENT_SHARE = "share";
    public static final String EVENT_USER_PROPERTY_CHANGED = "user_property_changed";
    public static final String EVENT_REFUND = "refund";

    /**
     * Lifecycle and gaming event names. Their parameters use the app update and gaming keys
     * declared above.
     */
    public static final String EVENT_APP_UPDATE = "app_update";
    public static final String EVENT_GAME_LEVEL_ACHIEVED = "level_achieved";
    public static final String EVENT_GAME_TUTORIAL_COMPLETED = "tutorial_completed";
    public static final String EVENT_GAME_STAGE_CLEARED = "stage_cleared";
    public static final String EVENT_GAME_CHARACTER_CREATED = "character_created";

    /**
     * notification
     */

    public static final String ABX_DEFAULT_NOTIFICATION_CHANNEL_DESCRIPTION = "Default Channel Notification";
    /**
     * The channel name is an identifier-style string, while the description constant above is
     * human-readable text. Both are plain values, and nothing in this class registers a channel.
     */
    public static final String ABX_DEFAULT_NOTIFICATION_CHANNEL_NAME = "selvedex_notification_v2_channel";

    /**
     * Plain integer limits on key length and product list size. Nothing in this class applies
     * them.
     */
    public static final int MAX_KEY_LENGTH = 50;
    public static final int MAX_PRODUCT_LIST_LENGTH = 100;

    /**
     * Property names read from a push payload to set priority, visibility, colour, style, icons
     * and the app name.
     */
    public static final String PUSH_TEXT_PROPERTIES = "bigPushProperties";
    public static final String PUSH_PICTURE_PROPERTIES = "bigPictureProperties";
    public static final String PUSH_PROP_PRIORITY = "priority";
    public static final String PUSH_PROP_VISIBILITY = "visibility";
    public static final String PUSH_PROP_ARGB = "argb";
    public static final String PUSH_PROP_STYLE = "style";
    public static final String PUSH_PROP_SMALL_ICON = "smallIcon";
    public static final String PUSH_PROP_LARGE_ICON = "large_icon";
    public static final String PUSH_PROP_APP_NAME = "appName";
    public static final String PUSH_USER_INPUT_ALWAYS_IS_SHOWN = "alwaysIsShown";

    /**
     * The two recognised values for the PUSH_PROP_STYLE property.
     */
    public static final String PUSH_STYLE_BIG_TEXT = "BIG_TEXT_STYLE";
    public static final String PUSH_STYLE_BIG_PICTURE = "BIG_PICTURE_STYLE";

    /**
     * Intent actions for incoming cloud messages. The first is the long-standing Google messaging
     * receive action and the second is the Firebase messaging one. Filters must match them
     * exactly.
     */
    public static final String PUSH_REMOTE_MESSAGE_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String PUSH_REMOTE_MESSAGE_RECEIVE_FROM_FIREBASE_MESSAGING_SERVICE = "com.google.android.fcm.intent.RECEIVE";

    /**
     * Payload keys for one or two action buttons, or for a collection of buttons.
     */
    public static final String PUSH_REMOTE_KEY_PUSH_BUTTON1 = "button1";
    public static final String PUSH_REMOTE_KEY_PUSH_BUTTON2 = "button2";
    public static final String PUSH_REMOTE_KEY_PUSH_BUTTONS = "buttons";

    /**
     * These broadcast actions use their own package prefix, not io.selvedex. Receivers and filters
     * match the full string.
     */
    public static final String PUSH_LOCAL_MESSAGE_RECEIVE = "com.igaworks.v2.core.pushServiceImplement.CLIENT_PUSH_RECEIVE";
    public static final String PUSH_BUTTON_CLICKED = "com.igaworks.v2.core.pushServiceImplement.PUSH_BUTTON_CLICKED";
    public static final String REMOTE_PUSH_OPEN_CLICKED = "com.igaworks.v2.core.pushServiceImplement.REMOTE_PUSH_OPEN_CLICKED";
    public static final String LOCAL_PUSH_OPEN_CLICKED = "com.igaworks.v2.core.pushServiceImplement.LOCAL_PUSH_OPEN_CLICKED";
    /**
     * Key under which remote push data is carried.
     */
    public static final String PUSH_REMOTE_DATA = "remote_push_data";
    /**
     * This notification channel id shares the prefix of the broadcast actions above but is not
     * itself an action.
     */
    public static final String PUSH_NOTIFICATION_CHANNEL_ID = "com.igaworks.v2.core.pushservice";

}
