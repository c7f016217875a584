/*
 * Models one in-app message campaign and builds it in two ways. fromJSON parses the
 * data.in_app_messages array of a server response through the constructor that takes JSON objects.
 * The second constructor rebuilds an instance from string-encoded parts and parses each part back
 * into JSON. Both constructors substitute default colors for certain missing values. Button,
 * sticky-banner and scrollable-image details stay as raw JSON and are read on demand by getters
 * that return null or a fallback color instead of throwing. Bitmaps, image URLs, download flags
 * and the image click action are the only non-final state and can be replaced through setters
 * after construction.
 */
package io.selvedex.sdk.domain.model;

import android.graphics.Bitmap;

import io.selvedex.sdk.engine.LocalStorage;
import io.selvedex.sdk.engine.MaybeValue;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.util.ByteUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DfnInAppMessage {
  public final String campaignId;
  public final String type;
  public final String layout;
  public final String bgColor;
  public final String overlayColor;
  public final String titleText;
  public final String titleTextColor;
  public final String bodyText;
  public final String bodyTextColor;
  public final String textAlign;
  public final String defaultCloseButtonColor;
  public final String defaultCloseButtonBgColor;
  public final JSONObject stickyBannerClickOption;
  public final JSONObject scrollableImageOption;
  public final int numberOfButtons;
  public final JSONArray buttonArray;
  /**
   * Fallback colors returned by the button color getters when a button lacks the key or the index
   * cannot be read.
   */
  public final String blackColor = "#000000";
  public final String whiteColor = "#FFFFFF";
  /**
   * The image fields below are not final, so they can change after construction. The bitmaps are
   * never set by the JSON constructor, and the download flags start as null there.
   */
  public Bitmap portraitImage;
  public String portraitImageURL;
  /**
   * A nullable Boolean, so it has three states: null for unknown, plus true and false.
   */
  public Boolean isPortraitImageDownloaded;
  public Bitmap landscapeImage;
  public String landscapeImageURL;
  public Boolean isLandscapeImageDownloaded;
  public JSONObject imageClickAction;
  /**
   * Epoch-style long values produced by ByteUtils from the server's start_datetime and
   * end_datetime strings in fromJSON, or passed in directly by the second constructor.
   */
  public final long startDateTime;
  public final long endDateTime;
  public final JSONObject extAttr;
  public final DfnGrowthEventParam growthEventParam;
  /**
   * Never null when built by fromJSON, which passes an empty list if the message has no "triggers"
   * array.
   */
  public final List<DfnIAMTrigger> triggers;

  /**
   * Takes parsed JSON parts. fromJSON may pass null for bgColor, overlayColor and both
   * close-button colors, and these are replaced by defaults here.
   */
  public DfnInAppMessage(String campaignId,
                         String type,
                         String layout,
                         String bgColor,
                         String overlayColor,
                         String titleText,
                         String titleTextColor,
                         String bodyText,
                         String bodyTextColor,
                         String textAlign,
                         String defaultCloseButtonColor,
                         String defaultCloseButtonBgColor,
                         JSONObject stickyBannerClickOption,
                         JSONObject scrollableImageOption,
                         int numberOfButtons,
                         JSONArray buttonArray,
                         String portraitImageURL,
                         String landscapeImageURL,
                         JSONObject imageClickAction,
                         long startDateTime,
                         long endDateTime,
                         JSONObject extAttr,
                         DfnGrowthEventParam growthEventParam,
                         List<DfnIAMTrigger> triggers) {
    this.campaignId = campaignId;
    this.type = type;
    this.layout = layout;

    // The check covers both Java null and the literal text "null", which optString can return for
    // an explicit JSON null. For example, a message with no bg_style arrives as null and is stored
    // as "#FFFFFF".
    this.bgColor = bgColor == null || bgColor.equals("null") ? "#FFFFFF" : bgColor;
    this.overlayColor = overlayColor == null || overlayColor.equals("null") ? "#EEEEEEEE" : overlayColor;
    this.titleText = titleText;
    this.titleTextColor = titleTextColor;
    this.bodyText = bodyText;
    this.bodyTextColor = bodyTextColor;
    this.textAlign = textAlign;

    // This constructor never leaves the close-button colors null: text color falls back to white
    // and background to black.
    this.defaultCloseButtonColor = defaultCloseButtonColor == null || defaultCloseButtonColor.equals("null") ? "#FFFFFF" : defaultCloseButtonColor;
    this.defaultCloseButtonBgColor = defaultCloseButtonBgColor == null || defaultCloseButtonBgColor.equals("null") ? "#000000" : defaultCloseButtonBgColor;
    this.stickyBannerClickOption = stickyBannerClickOption;
    this.scrollableImageOption = scrollableImageOption;
    this.numberOfButtons = numberOfButtons;
    this.buttonArray = buttonArray;

    this.portraitImageURL = portraitImageURL;
    this.landscapeImageURL = landscapeImageURL;
    this.imageClickAction = imageClickAction;
    this.startDateTime = startDateTime;
    this.endDateTime = endDateTime;
    this.extAttr = extAttr;
    this.growthEventParam = growthEventParam;
    this.triggers = triggers;
  }

  /**
   * Returns every message parsed before the first exception. If the third element of
   * in_app_messages throws (for example, a trigger entry that is not an object), the first two are
   * still returned. A response without data.in_app_messages, or one that is not JSON at all, gives
   * an empty list.
   */
  public static List<DfnInAppMessage> fromJSON(String response) {
    List<DfnInAppMessage> in_app_messages = new ArrayList<>();
    JSONArray messages;

    try {
      JSONObject jsonObject = new JSONObject(response);
      messages = jsonObject.getJSONObject("data").getJSONArray("in_app_messages");
      for (int i = 0; i < messages.length(); i++) {
        JSONObject message = messages.getJSONObject(i);
        JSONObject contents = message.optJSONObject("contents");
        // If "contents" is missing, every nested part derived from it becomes null, and the
        // constructor call below then uses its defaults.
        JSONObject image = contents == null ? null : contents.optJSONObject("image");
        JSONObject image_click_action = image == null ? null :image.optJSONObject("click_action");
        JSONObject image_url = image == null ? null : image.optJSONObject("url");

        JSONObject bg_style = contents == null ? null : contents.optJSONObject("bg_style");
        JSONObject text_style = contents == null ? null : contents.optJSONObject("text");
        JSONArray buttons = contents == null ? null : contents.optJSONArray("buttons");

        JSONObject closeButtonStyle = contents == null ? null : contents.optJSONObject("default_close_button");
        JSONObject stickyBannerClickOption = contents == null ? null : contents.optJSONObject("sticky_banner_option");
        JSONObject scrollableImageOption = contents == null ? null : contents.optJSONObject("scrollable_image_option");
        // ext_config is turned back into text so DfnGrowthEventParam.fromJSON can parse it from a
        // string.
        JSONObject extConfig = message.optJSONObject("ext_config");

        JSONArray triggersArray = message.optJSONArray("triggers");
        List<DfnIAMTrigger> triggers = new ArrayList<>();
        if (triggersArray != null) {
          for (int j = 0; j < triggersArray.length(); j++) {
            JSONObject trigger = triggersArray.getJSONObject(j);
            // optString gives "" and optInt gives 0 when a key is absent, so an incomplete trigger
            // is kept with empty values rather than skipped.
            triggers.add(new DfnIAMTrigger(trigger.optString("type"),
                    trigger.optString("evt"),
                    trigger.optInt("priority")));
          }
        }

        // Text fields get their defaults here ("" for text, "#000000" for colors, "center" for
        // alignment). Background and close-button colors are passed as null when their parent
        // object is missing and receive their defaults in the constructor. numberOfButtons is
        // always the length of the buttons array, or 0 without one.
        in_app_messages.add(new DfnInAppMessage(message.optString("campaign_id"),
                message.optString("type"),
                message.optString("layout"),
                bg_style == null ? null : bg_style.optString("bg_color", "#FFFFFF"),
                bg_style == null ? null : bg_style.optString("overlay_color", "#EEEEEEEE"),
                text_style == null ? "" : text_style.optString("title"),
                text_style == null ? "#000000" : text_style.optString("title_color", "#000000"),
                text_style == null ? "" : text_style.optString("body"),
                text_style == null ? "#000000" : text_style.optString("body_color", "#000000"),
                text_style == null ? "center" : text_style.optString("align", "center"),
                closeButtonStyle == null ? null : closeButtonStyle.optString("color"),
                closeButtonStyle == null ? null : closeButtonStyle.optString("bg_color"),
                stickyBannerClickOption,
                scrollableImageOption,
                buttons == null ? 0 : buttons.length(),
                buttons,
                image_url == null ? null : image_url.optString("portrait"),
                image_url == null ? null : image_url.optString("landscape"),
                image_click_action,
                ByteUtils.parseStartDateTime(message.optString("start_datetime")),
                ByteUtils.parseEndDateTime(message.optString("end_datetime")),
                message.optJSONObject("ext_attr"),
                extConfig == null ? null : DfnGrowthEventParam.fromJSON(extConfig.toString()),
                triggers
        ));
      }
    } catch (Exception e) {
      // Catches any exception, so a single malformed message stops parsing for the rest of the
      // list instead of reaching the caller.
      AbxLog.e(e, true);
    }
    // This list is never null. It holds only the messages completed before any failure.
    return in_app_messages;
  }

  /**
   * Each button helper reads the same buttonArray element. An out-of-range index makes
   * JSONArray.getJSONObject throw JSONException, which the public getters turn into null or a
   * fallback.
   */
  private JSONObject getButtonObjectForActionArg(int index) throws JSONException {
    return buttonArray.getJSONObject(index);
  }

  private JSONObject getButtonObjectForActionId(int index) throws JSONException {
    return buttonArray.getJSONObject(index);
  }

  private JSONObject getButtonObjectForId(int index) throws JSONException {
    return buttonArray.getJSONObject(index);
  }

  private JSONObject getButtonObjectForText(int index) throws JSONException {
    return buttonArray.getJSONObject(index);
  }

  private JSONObject getButtonObjectForTextColor(int index) throws JSONException {
    return buttonArray.getJSONObject(index);
  }

  public String getBgColor() {
    return bgColor;
  }

  public String getBodyText() {
    return bodyText;
  }

  public String getBodyTextColor() {
    return bodyTextColor;
  }

  /**
   * Returns null when the index is out of range, the button has no "click_action" object, or
   * "action_arg" is missing; the JSON exception is absorbed by LocalStorage.runSafely.
   */
  public String getButtonActionArgument(final int index) {
    MaybeValue<String> optional = LocalStorage.runSafely(() -> getButtonObjectForActionArg(index))
        .mapCatching((JSONObject obj) -> obj.getJSONObject("click_action"))
        .mapCatching((JSONObject obj) -> obj.getString("action_arg"));
    return optional.orElse(null);
  }

  /**
   * Follows the same chain as getButtonActionArgument but reads "action_id", so the result is null
   * under the same conditions.
   */
  public String getButtonActionID(final int index) {
    MaybeValue<String> optional = LocalStorage.runSafely(() -> getButtonObjectForActionId(index))
        .mapCatching((JSONObject obj) -> obj.getJSONObject("click_action"))
        .mapCatching((JSONObject obj) -> obj.getString("action_id"));
    return optional.orElse(null);
  }

  private JSONObject getButtonObjectForActionType(int index) throws JSONException {
    return buttonArray.getJSONObject(index);
  }

  /**
   * Same chain again, returning the "action_type" of the button's click_action or null.
   */
  public String getButtonActionType(final int index) {
    MaybeValue<String> optional = LocalStorage.runSafely(() -> getButtonObjectForActionType(index))
        .mapCatching((JSONObject obj) -> obj.getJSONObject("click_action"))
        .mapCatching((JSONObject obj) -> obj.getString("action_type"));
    return optional.orElse(null);
  }

  private JSONObject getButtonObjectForBgColor(int index) throws JSONException {
    return buttonArray.getJSONObject(index);
  }

  /**
   * Unlike the text getters, this returns a color rather than null. A button without "bg_color",
   * or an invalid index, gives whiteColor.
   */
  public String getButtonBackgroundColor(final int index) {
    MaybeValue<String> optional = LocalStorage.runSafely(() -> getButtonObjectForBgColor(index))
        .mapCatching((JSONObject obj) -> obj.getString("bg_color"));
    return optional.isPresent() ? optional.value : whiteColor;
  }

  private JSONObject getButtonObjectForBorderColor(int index) throws JSONException {
    return buttonArray.getJSONObject(index);
  }

  /**
   * A missing "border_color" or an invalid index gives blackColor.
   */
  public String getButtonBoarderColor(final int index) {
    MaybeValue<String> optional = LocalStorage.runSafely(() -> getButtonObjectForBorderColor(index))
        .mapCatching((JSONObject obj) -> obj.getString("border_color"));
    return optional.isPresent() ? optional.value : blackColor;
  }

  /**
   * getString throws on a missing "button_id", so this returns null for buttons without an id.
   */
  public String getButtonId(final int index) {
    MaybeValue<String> optional = LocalStorage.runSafely(() -> getButtonObjectForId(index))
        .mapCatching((JSONObject obj) -> obj.getString("button_id"));
    return optional.orElse(null);
  }

  /**
   * Returns null when the button has no "text" key or the index is invalid.
   */
  public String getButtonText(final int index) {
    MaybeValue<String> optional = LocalStorage.runSafely(() -> getButtonObjectForText(index))
        .mapCatching((JSONObject obj) -> obj.getString("text"));
    return optional.orElse(null);
  }

  /**
   * Falls back to blackColor when "text_color" is absent.
   */
  public String getButtonTextColor(final int index) {
    MaybeValue<String> optional = LocalStorage.runSafely(() -> getButtonObjectForTextColor(index))
        .mapCatching((JSONObject obj) -> obj.getString("text_color"));
    return optional.isPresent() ? optional.value : blackColor;
  }

  public String getCampaignId() {
    return campaignId;
  }

  public String getDefaultCloseButtonBgColor() {
    return defaultCloseButtonBgColor;
  }

  public String getDefaultCloseButtonColor() {
    return defaultCloseButtonColor;
  }

  /**
   * Null means there is no click action object at all. optString returns "" when the object exists
   * but lacks "action_arg", so callers can tell the two cases apart.
   */
  public String getImageClickActionArg() {
    try {
      return imageClickAction.optString("action_arg");
    } catch (NullPointerException e) {
      return null;
    }
  }

  /**
   * Same pattern as getImageClickActionArg: null without an object, "" when "action_id" is
   * missing.
   */
  public String getImageClickActionId() {
    try {
      return imageClickAction.optString("action_id");
    } catch (NullPointerException e) {
      return null;
    }
  }

  /**
   * Returns null without a click action object, or "" when "action_type" is absent.
   */
  public String getImageClickActionType() {
    try {
      return imageClickAction.optString("action_type");
    } catch (NullPointerException e) {
      return null;
    }
  }

  public Bitmap getLandScapeImage() {
    return landscapeImage;
  }

  public String getLandscapeImageURL() {
    return landscapeImageURL;
  }

  public String getLayout() {
    return layout;
  }

  public int getNumberOfButtons() {
    return numberOfButtons;
  }

  public String getOverlayColor() {
    return overlayColor;
  }

  public Bitmap getPortraitImage() {
    return portraitImage;
  }

  public String getPortraitImageURL() {
    return portraitImageURL;
  }

  /**
   * getString throws JSONException when "align" is missing, so getScrollableImageOptionAlign
   * yields null for that case.
   */
  private String readScrollableImageAlign() throws JSONException {
    return scrollableImageOption.getString("align");
  }

  public String getScrollableImageOptionAlign() {
    MaybeValue<String> optional = LocalStorage.runSafely(this::readScrollableImageAlign);
    return optional.orElse(null);
  }

  /**
   * Catches JSONException for a missing click_action or action_id, and NullPointerException when
   * the sticky banner option itself is null. Both give null.
   */
  public String getStickBannerClickActionActionID() {
    try {
      return stickyBannerClickOption.getJSONObject("click_action").getString("action_id");
    } catch (JSONException | NullPointerException e) {
      return null;
    }
  }

  private JSONObject getStickyBannerClickActionObject() throws JSONException {
    return stickyBannerClickOption.getJSONObject("click_action");
  }

  /**
   * Reads click_action and then "action_type". A failure at either step leaves the value empty,
   * giving null.
   */
  public String getStickBannerClickActionActionType() {
    MaybeValue<String> optional = LocalStorage.runSafely(this::getStickyBannerClickActionObject)
        .mapCatching((JSONObject obj) -> obj.getString("action_type"));
    return optional.orElse(null);
  }

  private JSONObject getStickyBannerActionArgObject() throws JSONException {
    return stickyBannerClickOption.getJSONObject("click_action");
  }

  /**
   * Reads click_action and then "action_arg", and returns null when either lookup fails.
   */
  public String getStickBannerClickOptionActionArg() {
    MaybeValue<String> optional = LocalStorage.runSafely(this::getStickyBannerActionArgObject)
        .mapCatching((JSONObject obj) -> obj.getString("action_arg"));
    return optional.orElse(null);
  }

  /**
   * optString does not throw on a missing key. A sticky option without "align" therefore gives ""
   * rather than the null produced by the scrollable-image align getter.
   */
  private String readStickyBannerAlign() throws RuntimeException {
    return stickyBannerClickOption.optString("align");
  }

  public String getStickyBannerAlign() {
    MaybeValue<String> optional = LocalStorage.runSafely(this::readStickyBannerAlign);
    return optional.orElse(null);
  }

  public String getTextAlign() {
    return textAlign;
  }

  public String getTitleText() {
    return titleText;
  }

  public String getTitleTextColor() {
    return titleTextColor;
  }

  public String getType() {
    return type;
  }

  public boolean getsIsLandscapeImageDownloaded() {
    if (isLandscapeImageDownloaded == null || isLandscapeImageDownloaded) {
      return false;
    }
    return true;
  }

  public boolean getsIsPortraitImageDownloaded() {
    if (isPortraitImageDownloaded == null || isPortraitImageDownloaded) {
      return false;
    }
    return true;
  }

  /**
   * Checks the background color first, then the text color. Either passing CommonUtils.notNull is
   * enough to report a close button.
   */
  public boolean hasCloseButton() {
    if (CommonUtils.notNull(defaultCloseButtonBgColor)) {
      return true;
    }
    if (CommonUtils.notNull(defaultCloseButtonColor)) {
      return true;
    }
    return false;
  }

  /**
   * Replaces the click action used by the getImageClickAction getters. Text that fails to parse as
   * a JSON object clears it to null, and those getters then return null.
   */
  public void setImageClickAction(String imageClickAction) {
    try {
      this.imageClickAction = new JSONObject(imageClickAction);
    } catch (JSONException e) {
      this.imageClickAction = null;
    }
  }

  /**
   * Accepts null, which keeps the flag in its unknown state.
   */
  public void setIsLandscapeImageDownloaded(Boolean landscapeImageDownloaded) {
    isLandscapeImageDownloaded = landscapeImageDownloaded;
  }

  public void setIsPortraitImageDownloaded(Boolean portraitImageDownloaded) {
    isPortraitImageDownloaded = portraitImageDownloaded;
  }

  /**
   * Also callable after construction, because the JSON constructor never sets a bitmap.
   */
  public void setLandscapeImage(Bitmap landscapeImage) {
    this.landscapeImage = landscapeImage;
  }

  public void setLandscapeImageURL(String landscapeImageURL) {
    this.landscapeImageURL = landscapeImageURL;
  }

  public void setPortraitImage(Bitmap portraitImage) {
    this.portraitImage = portraitImage;
  }

  public void setPortraitImageURL(String portraitImageURL) {
    this.portraitImageURL = portraitImageURL;
  }

  @Override
  public String toString() {
    // Includes the constant fallback colors, and prints the bitmaps and JSON parts through their
    // own toString.
    return "DfnInAppMessage{" +
            "campaignId='" + campaignId + '\'' +
            ", type='" + type + '\'' +
            ", layout='" + layout + '\'' +
            ", bgColor='" + bgColor + '\'' +
            ", overlayColor='" + overlayColor + '\'' +
            ", titleText='" + titleText + '\'' +
            ", titleTextColor='" + titleTextColor + '\'' +
            ", bodyText='" + bodyText + '\'' +
            ", bodyTextColor='" + bodyTextColor + '\'' +
            ", textAlign='" + textAlign + '\'' +
            ", defaultCloseButtonColor='" + defaultCloseButtonColor + '\'' +
            ", defaultCloseButtonBgColor='" + defaultCloseButtonBgColor + '\'' +
            ", stickyBannerClickOption=" + stickyBannerClickOption +
            ", scrollableImageOption=" + scrollableImageOption +
            ", numberOfButtons=" + numberOfButtons +
            ", buttonArray=" + buttonArray +
            ", blackColor='" + blackColor + '\'' +
            ", whiteColor='" + whiteColor + '\'' +
            ", portraitImage=" + portraitImage +
            ", portraitImageURL='" + portraitImageURL + '\'' +
            ", isPortraitImageDownloaded=" + isPortraitImageDownloaded +
            ", landscapeImage=" + landscapeImage +
            ", landscapeImageURL='" + landscapeImageURL + '\'' +
            ", isLandscapeImageDownloaded=" + isLandscapeImageDownloaded +
            ", imageClickAction=" + imageClickAction +
            ", startDateTime=" + startDateTime +
            ", endDateTime=" + endDateTime +
            ", extAttr=" + extAttr +
            ", growthEventParam=" + growthEventParam +
            ", triggers=" + triggers +
            '}';
  }

  /**
   * Rebuilds a message from string-encoded parts: text, buttons, options, ext_attr and the growth
   * event parameter arrive as JSON text and are parsed here. Bitmaps and download flags are taken
   * as given.
   */
  public DfnInAppMessage(String campaignId,
                         String type,
                         String layout,
                         Bitmap portraitImage,
                         String portraitImageURL,
                         Boolean isPortraitImageDownloaded,
                         Bitmap landscapeImage,
                         String landscapeImageURL,
                         Boolean isLandscapeImageDownloaded,
                         String imageClickAction,
                         String bgColor,
                         String overlayColor,
                         String textObject,
                         String buttons,
                         String defaultCloseButtonColor,
                         String defaultCloseButtonBgColor,
                         String stickyBannerClickOption,
                         String scrollableImageOption,
                         long startDateTime,
                         long endDateTime,
                         String extAttr,
                         String growthEventParam,
                         List<DfnIAMTrigger> triggers) {

    this.campaignId = campaignId;
    this.type = type;
    this.layout = layout;
    this.portraitImage = portraitImage;
    this.portraitImageURL = portraitImageURL;
    this.isPortraitImageDownloaded = isPortraitImageDownloaded;
    this.landscapeImage = landscapeImage;
    this.landscapeImageURL = landscapeImageURL;
    this.isLandscapeImageDownloaded = isLandscapeImageDownloaded;

    // Only the literal text "null" is replaced. A Java null stays null, unlike in the other
    // constructor. For example, bgColor "null" becomes "#FFFFFF", while bgColor null remains null.
    this.bgColor = "null".equals(bgColor) ? "#FFFFFF" : bgColor;
    this.overlayColor = "null".equals(overlayColor) ? "#EEEEEEEE" : overlayColor;
    this.defaultCloseButtonColor = "null".equals(defaultCloseButtonColor) ? "#FFFFFF" : defaultCloseButtonColor;
    this.defaultCloseButtonBgColor = "null".equals(defaultCloseButtonBgColor) ? "#000000" : defaultCloseButtonBgColor;

    // Local defaults stand in for the final fields. These values are kept whenever the matching
    // input is null.
    JSONArray buttonArray = null;
    int numberOfButtons = 0;
    JSONObject stickyBannerClickOptionParsed = null;
    JSONObject scrollableImageOptionParsed = null;
    JSONObject extAttrParsed = null;
    JSONObject imageClickActionParsed = null;
    String titleText = "";
    String titleTextColor = "#000000";
    String bodyText = "";
    String bodyTextColor = "#000000";
    String textAlign = Alignment.CENTER.getValue();
    DfnGrowthEventParam growthEventParamParsed = null;

    try {
      // Parts are parsed in a fixed order, but any JSONException resets them all in the catch. For
      // example, a malformed buttons string also discards a sticky banner option that had already
      // parsed.
      stickyBannerClickOptionParsed = stickyBannerClickOption != null ? new JSONObject(stickyBannerClickOption) : null;
      scrollableImageOptionParsed = scrollableImageOption != null ? new JSONObject(scrollableImageOption) : null;
      extAttrParsed = extAttr != null ? new JSONObject(extAttr) : null;
      growthEventParamParsed = growthEventParam != null ? DfnGrowthEventParam.fromJSON(growthEventParam) : null;
      buttonArray = buttons != null ? new JSONArray(buttons) : null;
      numberOfButtons = buttonArray == null ? 0 : buttonArray.length();

      // A malformed textObject throws before any text is read, so all five text fields keep their
      // defaults.
      JSONObject textJSONObject = textObject == null ? null : new JSONObject(textObject);
      // The text is read with optString and no fallback. A stored text object without
      // "title_color" therefore gives "" here, whereas fromJSON would give "#000000".
      if (textObject != null) {
        titleText = textJSONObject.optString("title");
        titleTextColor = textJSONObject.optString("title_color");
        bodyText = textJSONObject.optString("body");
        bodyTextColor = textJSONObject.optString("body_color");
        textAlign = textJSONObject.optString("align");
      }

      // Parsed last, so if only this string is malformed, the text values from textObject survive
      // while the buttons and options are reset in the catch.
      if (imageClickAction != null) {
        imageClickActionParsed = new JSONObject(imageClickAction);
      }
    } catch (JSONException e) {
      // Any malformed stored JSON resets the parsed parts to empty values; text values already read are kept.
      buttonArray = new JSONArray();
      numberOfButtons = 0;
      stickyBannerClickOptionParsed = new JSONObject();
      scrollableImageOptionParsed = new JSONObject();
      imageClickActionParsed = new JSONObject();
      extAttrParsed = new JSONObject();
      // Unlike the other parts, the growth event parameter becomes null rather than an empty
      // object after a failure.
      growthEventParamParsed = null;
    }
    // Final fields are assigned once, after the try block, because Java does not allow a final
    // field to be assigned in both a try block and its catch.
    this.numberOfButtons = numberOfButtons;
    this.buttonArray = buttonArray;
    this.stickyBannerClickOption = stickyBannerClickOptionParsed;
    this.titleText = titleText;
    this.titleTextColor = titleTextColor;
    this.bodyText = bodyText;
    this.bodyTextColor = bodyTextColor;
    this.textAlign = textAlign;
    this.imageClickAction = imageClickActionParsed;
    this.scrollableImageOption = scrollableImageOptionParsed;
    this.startDateTime = startDateTime;
    this.endDateTime = endDateTime;
    this.extAttr = extAttrParsed;
    this.growthEventParam = growthEventParamParsed;

    this.triggers = triggers;
  }
}
