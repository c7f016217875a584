/*
 * Stores in-app message campaigns from a server JSON response in a local SQLite database, and
 * picks the campaign to show for an event. insertApiResponse refills the InAppMessage, Triggers
 * and AvailableTime tables. It keeps each campaign's counters in CurrentFrequency across
 * refreshes, records image URLs per orientation and removes campaigns that are no longer in the
 * response. The lookup methods rank matching triggers by priority and then by last update, and
 * return a campaign that passes the time-window and frequency checks, built by getInAppMessage
 * with its stored images. Those checks also write: they reset day-off markers and delete expired
 * or capped campaigns.
 */
package io.selvedex.sdk.ui.inappmessage;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Pair;

import io.selvedex.sdk.engine.LocalStorage;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.DfnIAMTrigger;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.Trigger;
import io.selvedex.sdk.keys.ActionItem;
import io.selvedex.sdk.keys.PreferenceKey;
import io.selvedex.sdk.repository.PreferenceStore;
import io.selvedex.sdk.util.ByteUtils;
import io.selvedex.sdk.utils.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data access object over InAppMessageDatabase. Each method gets a database handle from dbHelper
 * when it runs instead of keeping one open between calls.
 */
public class InAppMessageDao {
    /**
     * Created by the constructor. Every query and write in this class goes through it.
     */
    public InAppMessageDatabase dbHelper;
    /**
     * Receives the checksum, expiry minutes and response time written by insertApiResponse, and
     * the reset values written by deleteAll.
     */
    public PreferenceStore prefs;
    /**
     * Used to reach the app-private "imageDir" directory, where image files are read and deleted.
     */
    public Context context;

    /**
     * Builds a new database helper from the given context, so each DAO instance has its own
     * helper.
     */
    public InAppMessageDao(Context context, PreferenceStore prefs) {
        this.dbHelper = new InAppMessageDatabase(context);
        this.prefs = prefs;
        this.context = context;
    }

    /**
     * Applies one server response. An "unchanged" status or the no-campaign checksum only
     * refreshes the three preference values. Otherwise the message, trigger and time-window tables
     * are emptied and refilled from "in_app_messages", while CurrentFrequency and Image rows carry
     * over; campaigns missing from the response are then removed everywhere. A JSONException from
     * a required key escapes after earlier rows are already written, and the preferences are then
     * left unchanged.
     */
    public void insertApiResponse(String response) throws JSONException{
        boolean isUnchanged;
        // Gets every campaign_id read from the response, including ids of messages skipped for bad
        // dates and empty ids. The cleanup at the end deletes any stored campaign that is not in
        // this list.
        List<String> campaignIds = new ArrayList<>();
        JSONObject rootObject = new JSONObject(response);
        JSONObject data = rootObject.getJSONObject("data");
        isUnchanged = "unchanged".equals(data.optString("status"));
        String inAppMessageChecksum = data.optString("checksum");

        // In both short-path cases the stored tables stay as they are; only the preferences below
        // change.
        if(isUnchanged || "__no_active_campaign__".equals(inAppMessageChecksum)){
            if(isUnchanged){
                AbxLog.d("insertApiResponse2Table: inAppMessage Campaign unchanged", true);
            }
            else {
                AbxLog.d("insertApiResponse2Table: No Active Campaign", true);
            }
            // Same three preference writes as after a full update. The checksum, expiry minutes
            // and response time therefore stay current even when nothing else is stored.
            prefs.put(new ActionItem(PreferenceKey.STRING_IN_APP_MESSAGE_CHECKSUM, inAppMessageChecksum, 5, InAppMessageDao.class.getName(), true));
            prefs.put(new ActionItem(PreferenceKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, data.optInt("minutes_to_expiry"), 5, InAppMessageDao.class.getName(), true));
            prefs.put(new ActionItem(PreferenceKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, System.currentTimeMillis(), 5, InAppMessageDao.class.getName(), true));
            return;
        }

        // A missing "in_app_messages" key yields an empty array. The three tables are cleared and
        // nothing is inserted, and the final cleanup then deletes every campaign because
        // campaignIds stays empty.
        JSONArray jsonArray = LocalStorage.callOrElse(() -> data.getJSONArray("in_app_messages"), JSONArray::new);

        // Only these three tables are wiped. CurrentFrequency and Image are handled per campaign
        // below, so display counts and existing image rows survive each refresh.
        deleteAllInAppMessageTable();
        deleteAllTriggers();
        deleteAllAvailableTime();

        // insert in_app_messages
        for(int i = 0; i < jsonArray.length(); i++){
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            // A missing "contents", "frequency_cap", "triggers" or "available_time" falls back to
            // empty JSON, so the later opt reads return their defaults instead of throwing.
            JSONObject contents = LocalStorage.callOrElse(() -> jsonObject.getJSONObject("contents"), JSONObject::new);
            JSONObject frequencyCap = LocalStorage.callOrElse(() -> jsonObject.getJSONObject("frequency_cap"), JSONObject::new);
            JSONArray triggers = LocalStorage.callOrElse(() -> jsonObject.getJSONArray("triggers"), JSONArray::new);
            JSONArray availableTime = LocalStorage.callOrElse(() -> jsonObject.getJSONArray("available_time"), JSONArray::new);
            // Stays null when ext_config is absent, and the ExtConfig column is then stored as
            // null.
            JSONObject extConfig = jsonObject.optJSONObject("ext_config");

            // The results are checked below against 0 and -1; this method treats those values as a
            // failed parse.
            long startDateTimeLong = ByteUtils.parseStartDateTime(jsonObject.optString("start_datetime"));
            long endDateTimeLong = ByteUtils.parseEndDateTime(jsonObject.optString("end_datetime"));
            long lastUpdatedDateTimeLong;
            String lastUpdatedDateTime = jsonObject.optString("last_updated_datetime");
            // A new formatter is made for each message. The parsed time is stored as
            // LastUpdatedTime, and the lookups use it to order triggers of equal priority, newer
            // first.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'", Locale.US);
            try {
                Date date = dateFormat.parse(lastUpdatedDateTime);
                if(date != null){
                    lastUpdatedDateTimeLong = date.getTime();
                }else{
                    lastUpdatedDateTimeLong = 0;
                }
            } catch (ParseException e) {
                lastUpdatedDateTimeLong = 0;
                AbxLog.w("getLastUpdatedDateTimeLong: parse Error" , true);
            }
            campaignIds.add(jsonObject.optString("campaign_id"));
            // A message with any of the three times unusable is skipped entirely. Its id was
            // already added above, so its CurrentFrequency row and images are not removed by the
            // final cleanup.
            if(startDateTimeLong == 0 || endDateTimeLong == -1 || lastUpdatedDateTimeLong == 0){
                AbxLog.d("insertApiResponse2Table: DateTime Parse Error" , true);
                continue;
            }

            // An empty campaign_id stores nothing for this message.
            if(!jsonObject.optString("campaign_id").equals("")){
                String campaignId = jsonObject.optString("campaign_id");
                // Searches the JSON text of page_orientation for the word. ["portrait"] gives
                // portrait 1 and landscape 0, and a missing array gives 0 for both. These flags
                // decide which orientation getInAppMessage can return.
                int portraitAvailable = (LocalStorage.runSafely(() -> jsonObject.getJSONArray("page_orientation"))
                        .map(JSONArray::toString)
                        .map(pageOrientation -> pageOrientation.contains("portrait")))
                        .orElse(false) ? 1 : 0;
                int landscapeAvailable = (LocalStorage.runSafely(() -> jsonObject.getJSONArray("page_orientation"))
                        .map(JSONArray::toString)
                        .map(pageOrientation -> pageOrientation.contains("landscape")))
                        .orElse(false) ? 1 : 0;
                // Nested objects and arrays are stored as their JSON text, and getInAppMessage
                // passes them back unchanged.
                String externalAttr = (jsonObject.optJSONObject("ext_attr") == null) ? null : jsonObject.getJSONObject("ext_attr").toString();
                // optInt returns 0 when timezone_offset is absent. The Global branch of
                // isCampaignIdTimeAvailable then uses plain UTC.
                Integer timezoneOffset = jsonObject.optInt("timezone_offset");
                String timezoneType = jsonObject.optString("timezone_type");
                String type = jsonObject.optString("type");
                String layout = jsonObject.optString("layout");
                // When bg_style exists, getString throws if bg_color or overlay_color is missing,
                // and that ends the whole update. The close-button fields use optString and become
                // "" instead.
                String bgStyleBgColor = (contents.optJSONObject("bg_style") == null) ? null : contents.getJSONObject("bg_style").getString("bg_color");
                String bgStyleOverlayColor = (contents.optJSONObject("bg_style") == null) ? null : contents.getJSONObject("bg_style").getString("overlay_color");
                String contentsText = (contents.optJSONObject("text") == null) ? null : contents.getJSONObject("text").toString();
                String contentsButtons = (contents.optJSONArray("buttons") == null) ? null : contents.getJSONArray("buttons").toString();
                String defaultCloseButtonColor = (contents.optJSONObject("default_close_button") == null) ? null : contents.getJSONObject("default_close_button").optString("color");
                String defaultCloseButtonBgColor = (contents.optJSONObject("default_close_button") == null) ? null : contents.getJSONObject("default_close_button").optString("bg_color");
                String stickyBannerOption = (contents.optJSONObject("sticky_banner_option") == null) ? null : contents.getJSONObject("sticky_banner_option").toString();
                String scrollableImageOption = (contents.optJSONObject("scrollable_image_option") == null) ? null : contents.getJSONObject("scrollable_image_option").toString();

                // A missing cap reads as 0, and isCampaignIdFrequencyAvailable treats 0 as no
                // limit for the per-session, per-user and per-period caps.
                int frequencyCapPerSession = frequencyCap.optInt("per_session");
                int frequencyCapPerUser = frequencyCap.optInt("per_user");
                // Both period values are 0 when per_period is absent. When it is present, getInt
                // throws if either key is missing.
                int frequencyPeriodInMinutes = (frequencyCap.optJSONObject("per_period") == null) ? 0 : frequencyCap.getJSONObject("per_period").getInt("period_in_minutes");
                int frequencyPerPeriod = (frequencyCap.optJSONObject("per_period") == null) ? 0 : frequencyCap.getJSONObject("per_period").getInt("per_period");

                String extConfigString = (extConfig == null) ? null : extConfig.toString();

                //insert inAppMessage
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // Create a new map of values, where column names are the keys
                ContentValues values = new ContentValues();
                values.put("CampaignId", campaignId);
                values.put("PortraitAvailable", portraitAvailable);
                values.put("LandscapeAvailable", landscapeAvailable);
                values.put("ExternalAttr", externalAttr);
                values.put("TimezoneOffset", timezoneOffset);
                values.put("TimezoneType", timezoneType);
                values.put("Type", type);
                values.put("Layout", layout);
                values.put("BgStyleBgColor", bgStyleBgColor);
                values.put("BgStyleOverlayColor", bgStyleOverlayColor);
                values.put("ContentsText", contentsText);
                values.put("ContentsButtons", contentsButtons);
                values.put("DefaultCloseButtonColor", defaultCloseButtonColor);
                values.put("DefaultCloseButtonBgColor", defaultCloseButtonBgColor);
                values.put("StickyBannerOption", stickyBannerOption);
                values.put("ScrollableImageOption", scrollableImageOption);
                values.put("FrequencyCapPerSession", frequencyCapPerSession);
                values.put("FrequencyCapPerUser", frequencyCapPerUser);
                values.put("FrequencyCapForPeriodInMinutes", frequencyPeriodInMinutes);
                values.put("FrequencyCapForPeriodPerPeriod", frequencyPerPeriod);
                values.put("StartDateTime", startDateTimeLong);
                values.put("EndDateTime", endDateTimeLong);
                values.put("LastUpdatedTime", lastUpdatedDateTimeLong);
                // A new row starts with no day-off marker. isCampaignIdTimeAvailable compares
                // UnavailableDay with the current weekday and UnavailableTime with the clock.
                values.put("UnavailableDay", "");
                values.put("UnavailableTime", 0);
                values.put("ExtConfig", extConfigString);

                // Insert the new row, returning the primary key value of the new row
                long newRowId = db.insertWithOnConflict("InAppMessage", null, values, SQLiteDatabase.CONFLICT_REPLACE);

                // insertWithOnConflict returns -1 on failure. The failure is only logged, and the
                // triggers, time windows and images below are still written for this campaign.
                if(newRowId == -1){
                    AbxLog.d("Insert to InAppMessageTable fail", true);
                }else{
                    AbxLog.d("Insert Success, newRowId in InAppMessageTable : " + newRowId, true);
                }

                //insert Triggers
                for(int j = 0; j < triggers.length(); j++){
                    // Each trigger becomes one Triggers row. evt_properties is kept as raw text
                    // ("" when absent) and is later passed to Trigger for matching in
                    // getInAppMessageByEventName.
                    JSONObject trigger = triggers.getJSONObject(j);
                    String evt = trigger.optString("evt");
                    String triggerType = trigger.optString("type");
                    int priority = trigger.optInt("priority");
                    String evt_properties = trigger.optString("evt_properties");

                    SQLiteDatabase triggersDb = dbHelper.getWritableDatabase();
                    // Create a new map of values, where column names are the keys
                    ContentValues triggersValues = new ContentValues();

                    triggersValues.put("CampaignId", campaignId);
                    triggersValues.put("Type", triggerType);
                    triggersValues.put("EventName", evt);
                    triggersValues.put("Priority", priority);
                    triggersValues.put("evt_properties", evt_properties);

                    // Insert the new row, returning the primary key value of the new row
                    long triggersNewRowId = triggersDb.insertWithOnConflict("Triggers", null, triggersValues, SQLiteDatabase.CONFLICT_REPLACE);

                    if(triggersNewRowId == -1){
                        AbxLog.d("Insert to TriggersTable fail", true);
                    }else{
                        AbxLog.d("Insert Success, newRowId in TriggersTable : " + triggersNewRowId, true);
                    }
                }

                //insert availableTime
                if(availableTime.length() == 0){
                    insertAvailableTime(campaignId, "all", 0, 0);
                } else{
                    // Each day of a unit becomes its own row. Example:
                    // {"days":["Mon","Tue"],"start_min":540,"end_min":1080} yields two rows, each
                    // open from 09:00 to 18:00 inclusive, counted in minutes from midnight.
                    for(int j = 0; j < availableTime.length(); j++){
                        JSONObject unitAvailableTime = availableTime.getJSONObject(j);
                        JSONArray days = unitAvailableTime.getJSONArray("days");
                        for(int k = 0; k < days.length(); k++){
                            String day = days.getString(k);
                            int startMin = unitAvailableTime.getInt("start_min");
                            int endMin = unitAvailableTime.getInt("end_min");

                            insertAvailableTime(campaignId, day, startMin, endMin);
                        }
                    }
                }

                //insert currentFrequencyCap
                String campaignIdForFrequency = jsonObject.getString("campaign_id");
                // The counter row is created only for a campaign seen for the first time. An
                // existing row keeps its per-session, per-user and period counts across refreshes.
                SQLiteDatabase dbRead = dbHelper.getReadableDatabase();
                String isCurrentFrequencyExistQuery = "SELECT * FROM CurrentFrequency WHERE CampaignId = ?";
                AbxLog.d("isCurrentFrequencyExistQuery: " + isCurrentFrequencyExistQuery , true);
                Cursor cursorCurrentFrequency = dbRead.rawQuery(isCurrentFrequencyExistQuery, new String[]{campaignIdForFrequency});
                boolean isInserted = false;
                try {
                    if(cursorCurrentFrequency.moveToNext()){
                        isInserted = true;
                    }
                } finally {
                    CommonUtils.close(cursorCurrentFrequency);
                }
                if(!isInserted){

                    // Every counter starts at zero, including the period start time. With a start
                    // of 0, the first period check finds the window already elapsed.
                    insertCurrentFrequency(campaignId, 0, 0, 0, 0);
                }

                //insert Image
                if(portraitAvailable != 0 && contents.optJSONObject("image") != null){
                    // getString throws if the image has no URL for an orientation the message
                    // lists in page_orientation.
                    String url = contents.getJSONObject("image").getJSONObject("url").getString("portrait");
                    // getImageUrl returns "" when no Image row exists, so a campaign seen for the
                    // first time always gets a row here. An unchanged URL keeps the existing row
                    // and its file.
                    String oldUrl = getImageUrl(jsonObject.getString("campaign_id"), "portrait");

                    if(!oldUrl.equals(url)){
                        // A changed URL removes the old file and row first. The new row then gets
                        // the placeholder path "no_image", which getImageInfo reads as no bitmap
                        // and deleteImageFile skips.
                        deleteImageWithOrientation(jsonObject.getString("campaign_id"), "portrait");
                        String clickAction = (contents.getJSONObject("image").optJSONObject("click_action") == null) ? null : contents.getJSONObject("image").getJSONObject("click_action").toString();
                        insertImage(campaignId, "portrait", url, "no_image", clickAction , false);
                    }
                }
                // Same steps as for the portrait image, using the landscape URL.
                if(landscapeAvailable != 0 && contents.optJSONObject("image") != null){
                    String url = contents.getJSONObject("image").getJSONObject("url").getString("landscape");
                    String oldUrl = getImageUrl(jsonObject.getString("campaign_id"), "landscape");

                    if(!oldUrl.equals(url)){
                        deleteImageWithOrientation(jsonObject.getString("campaign_id"), "landscape");
                        String clickAction = (contents.getJSONObject("image").optJSONObject("click_action") == null) ? null : contents.getJSONObject("image").getJSONObject("click_action").toString();
                        insertImage(campaignId, "landscape", url, "no_image", clickAction, false);
                    }
                }
            }
        }
        // Written only after every message has been processed. An exception above leaves the
        // previous checksum and expiry in place.
        prefs.put(new ActionItem(PreferenceKey.STRING_IN_APP_MESSAGE_CHECKSUM, inAppMessageChecksum, 5, InAppMessageDao.class.getName(), true));
        prefs.put(new ActionItem(PreferenceKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, data.optInt("minutes_to_expiry"), 5, InAppMessageDao.class.getName(), true));
        prefs.put(new ActionItem(PreferenceKey.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, System.currentTimeMillis(), 5, InAppMessageDao.class.getName(), true));

        //deleteOutDatedCampaignId
        SQLiteDatabase dbRead = dbHelper.getReadableDatabase();
        // CurrentFrequency holds one row per stored campaign that has not been deleted, so it
        // serves as the list compared with this response.
        String getCampaignIds = "SELECT CampaignId FROM CurrentFrequency";
        Cursor cursor = dbRead.rawQuery(getCampaignIds, null);
        try {
            while(cursor.moveToNext()){
                String campaignId = cursor.getString(cursor.getColumnIndex("CampaignId"));
                // Example: stored ids A and B, response ids B and C. After the loop
                // CurrentFrequency holds A, B and C, and only A is deleted, from all five tables
                // together with its image files.
                if(!campaignIds.contains(campaignId)){
                    deleteCampaign(campaignId);
                }
            }
        } finally {
            CommonUtils.close(cursor);
        }
    }

    /**
     * Returns true when the campaign may be shown under its frequency caps. The query yields a row
     * only if the campaign is in both CurrentFrequency and InAppMessage and its session count is
     * below the cap, or the cap is 0. The per-user and per-period caps are then checked. Each
     * outcome leaves through a thrown exception whose message is logged, and isValid decides the
     * return value.
     */
    public boolean isCampaignIdFrequencyAvailable(String campaignId){
        boolean isValid = false;
        SQLiteDatabase dbRead = dbHelper.getReadableDatabase();
        String currentFrequencyCapAvailableQuery = "SELECT FrequencyLastGroupCount, FrequencyLastGroupStartTime, CurrentFrequencyCapPerSession, CurrentFrequencyCapPerUser, "
                + "FrequencyCapForPeriodInMinutes, FrequencyCapForPeriodPerPeriod, FrequencyCapPerUser, CurrentFrequencyCapPerUser"
                + " FROM CurrentFrequency JOIN InAppMessage ON CurrentFrequency.CampaignId = InAppMessage.CampaignId"
                + " WHERE CurrentFrequency.CampaignId = ? "
                + " AND (CurrentFrequency.CurrentFrequencyCapPerSession  < InAppMessage.FrequencyCapPerSession OR InAppMessage.FrequencyCapPerSession = 0 )";

        AbxLog.d("isCampaignIdFrequencyAvailableQuery: " + currentFrequencyCapAvailableQuery, true);

        Cursor cursor = dbRead.rawQuery(currentFrequencyCapAvailableQuery, new String[]{String.valueOf(campaignId)});
        try {
            if (!cursor.moveToNext()) {
                // The finally block still closes the cursor on this early return. No rows are
                // deleted in this case.
                return false;
            }
            long lastGroupStartTime = cursor.getLong(cursor.getColumnIndex("FrequencyLastGroupStartTime"));
            int lastGroupCount = cursor.getInt(cursor.getColumnIndex("FrequencyLastGroupCount"));
            int currentFrequencyPerSession = cursor.getInt(cursor.getColumnIndex("CurrentFrequencyCapPerSession"));
            int currentFrequencyPerUser = cursor.getInt(cursor.getColumnIndex("CurrentFrequencyCapPerUser"));
            int frequencyPerUser = cursor.getInt(cursor.getColumnIndex("CurrentFrequencyCapPerUser"));
            int frequencyPeriodInMinutes = cursor.getInt(cursor.getColumnIndex("FrequencyCapForPeriodInMinutes"));
            int frequencyPerPeriod = cursor.getInt(cursor.getColumnIndex("FrequencyCapForPeriodPerPeriod"));
            int frequencyCapPerUser = cursor.getInt(cursor.getColumnIndex("FrequencyCapPerUser"));

            // One clock reading is used for the whole period check.
            long currentTimeMillis = System.currentTimeMillis();

            // A per-user cap of 0 means unlimited. Reaching a non-zero cap removes the campaign's
            // message, time windows, triggers and images, but keeps its CurrentFrequency row, and
            // the campaign is not available.
            if(frequencyCapPerUser != 0 && currentFrequencyPerUser >= frequencyCapPerUser ){
                AbxLog.d("isCampaignIdFrequencyAvailable: frequency perUser is invalid", true);

                deleteInAppMessage(campaignId);
                deleteAvailableTime(campaignId);
                deleteTriggers(campaignId);
                deleteImages(campaignId);
                return false;
            }

            // frequencyCap Period
            if(frequencyPerPeriod != 0) {
                // The period window starts at FrequencyLastGroupStartTime. Example: 60 minutes
                // with 3 per period, started at T with count 3. At T+30 minutes the count blocks
                // the campaign; at T+61 minutes the window has passed and the campaign is
                // available whatever the count.
                if ((lastGroupStartTime + frequencyPeriodInMinutes * 60 * 1000L) < currentTimeMillis) {
                    isValid = true;
                    // isValid is set before the throw, so the catch block only logs this message
                    // and the method still returns true.
                    throw new Exception("isCampaignIdFrequencyAvailable: frequency is valid");
                } else if (lastGroupCount >= frequencyPerPeriod) {
                    throw new Exception("isCampaignIdFrequencyAvailable: frequency period is invalid");
                }
            }

            // Reached when no period cap is set, or when the current window still has room.
            isValid = true;
            throw new Exception("isCampaignIdFrequencyAvailable: frequency is valid");
        } catch (Exception e) {
            AbxLog.w(e.toString() , true);
        } finally {
            CommonUtils.close(cursor);
        }


        return isValid;
    }

    /**
     * Returns true when the campaign's date range, day-off marker and weekly time windows all
     * allow display now. Clearing the day-off marker and deleting a campaign past its end date are
     * side effects of the check. Any failure, including a missing row or an unknown timezone type,
     * is thrown, logged and returns false.
     */
    public boolean isCampaignIdTimeAvailable(String campaignId){
        boolean isValid = false;
        Cursor cursor = null;
        SQLiteDatabase dbRead = dbHelper.getReadableDatabase();
        String searchDateTimeQuery = "SELECT TimezoneOffset, TimezoneType, StartDateTime, EndDateTime, UnavailableDay, UnavailableTime"
                + " FROM InAppMessage WHERE CampaignId = ?";
        cursor = dbRead.rawQuery(searchDateTimeQuery, new String[]{String.valueOf(campaignId)});
        long currentTimeMillis = System.currentTimeMillis();
        String currentDay;
        String currentMin;

        try{
            if(!cursor.moveToNext()){
                throw new Exception("isCampaignIdTimeAvailable: campaignId dateTime inAvailable");
            }

            long startDateTime = cursor.getLong(cursor.getColumnIndex("StartDateTime"));
            long endDateTime = cursor.getLong(cursor.getColumnIndex("EndDateTime"));
            String timezoneType = cursor.getString(cursor.getColumnIndex("TimezoneType"));
            int timezoneOffset = cursor.getInt(cursor.getColumnIndex("TimezoneOffset"));
            String unAvailableDay = cursor.getString(cursor.getColumnIndex("UnavailableDay"));
            long unavailableTime = cursor.getLong(cursor.getColumnIndex("UnavailableTime"));

            // "Global" uses UTC shifted by TimezoneOffset hours, and "Local" uses the device's
            // default time zone. A null type throws in equals and also ends as false.
            if(timezoneType.equals("Global")){
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat dateFormatDay = new SimpleDateFormat("EE", Locale.ENGLISH);
                dateFormatDay.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Formats the current instant, shifted by the offset, in UTC as a three-letter
                // English weekday. Example: offset 9 at Sunday 16:30 UTC gives Monday 01:30, so
                // "Mon", which matches the minutes computed below.
                currentDay = dateFormatDay.format(System.currentTimeMillis() + (timezoneOffset * 3600 * 1000));
                // This is minutes since midnight in the campaign's zone, wrapped to one day; a day is
                // added first so a negative offset stays positive. With offset 9 at 16:30 UTC:
                // (30 + (16 + 9) * 60 + 1440) % 1440 = 90, which is 01:30 the next day; with
                // offset -5 at 02:30 UTC: (30 + (2 - 5) * 60 + 1440) % 1440 = 1290, 21:30.
                currentMin = Integer.toString((cal.get(Calendar.MINUTE) + (cal.get(Calendar.HOUR_OF_DAY)+timezoneOffset)*60 + 1440)%1440);
            }
            else if(timezoneType.equals("Local")){
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat dateFormatDay = new SimpleDateFormat("EE", Locale.ENGLISH);
                currentDay = dateFormatDay.format(System.currentTimeMillis());
                // Minutes since local midnight, from 0 to 1439; 14:05 gives 845.
                currentMin = Integer.toString(calendar.get(Calendar.MINUTE) + calendar.get(Calendar.HOUR_OF_DAY) * 60);
            }
            else{
                // Any other timezone type makes the campaign unavailable.
                throw new Exception("isCampaignIdTimeAvailable: invalid timezoneOffset: "+ timezoneOffset);
            }

            //day off
            if(currentDay.equals(unAvailableDay)){
                // 172800000 ms is 48 hours. A marker blocks the campaign while the weekday equals
                // UnavailableDay and less than 48 hours have passed since UnavailableTime. The
                // comparison uses the "EE" form, so a marker has to be stored as "Thu", not
                // "Thur".
                if(unavailableTime + 172800000 > currentTimeMillis){
                    throw new Exception("isCampaignIdTimeAvailable: one day close ");
                }
            }
            // Runs once the marker no longer blocks the campaign. It writes an empty marker on
            // every such check, even when none was set.
            updateUnavailableTime(campaignId, "", 0);

            //period
            if(currentTimeMillis < startDateTime){
                // A campaign that has not started yet stays stored and is only reported as
                // unavailable.
                throw new Exception("isCampaignIdTimeAvailable: currentTimeMillis is earlier than startDateTime");
            }
            // EndDateTime 0 means no end. Past the end, the campaign is removed from every table
            // along with its image files, so later checks find no row.
            if(endDateTime < currentTimeMillis && endDateTime != 0){
                deleteCampaign(campaignId);
                throw new Exception("isCampaignIdTimeAvailable: currentTimeMillis over endDateTime");
            }

            // AvailableTime rows spell Thursday as "Thur". The "EE" value is changed only after
            // the day-off check has used it.
            if(currentDay.equals("Thu")) currentDay = "Thur";

            AbxLog.d("currentDay: " + currentDay + ", currentMin: " + currentMin, true);

            // Matches a row for this weekday whose minute range contains currentMin, both ends
            // inclusive, or any "all" row for the campaign. Example: currentMin 90 on "Mon"
            // matches a Mon row 0..120 but not a row 120..600. Day and minute are joined into the
            // text, while the id is bound.
            String searchAvailableTimeTableQuery = "SELECT * FROM AvailableTime WHERE AvailableTime.CampaignId = ?"
                + " " + " AND (AvailableTime.Day = '" + currentDay + "'"
                + " AND AvailableTime.StartMin <= " + currentMin
                + " AND AvailableTime.EndMin >= " + currentMin + " OR AvailableTime.Day = 'all')";

            Cursor availableTimeCursor = dbRead.rawQuery(searchAvailableTimeTableQuery, new String[]{String.valueOf(campaignId)});
            try {
                if(availableTimeCursor.moveToNext()){
                    isValid = true;
                }
            } finally {
                CommonUtils.close(availableTimeCursor);
            }
        } catch (Exception e) {
            AbxLog.w(e.toString(), true);
        } finally {
            CommonUtils.close(cursor);
        }
        return isValid;
    }

    /**
     * Sets the day-off marker for one campaign. isCampaignIdTimeAvailable reads it and resets it
     * to "" and 0. Nothing changes if the campaign has no InAppMessage row.
     */
    public void updateUnavailableTime(String campaignId, String unavailableDay, long unavailableTime){
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // New values for the unavailable day and time columns
        ContentValues values = new ContentValues();
        values.put("UnavailableDay", unavailableDay);
        values.put("UnavailableTime", unavailableTime);

        // Which row to update, based on the campaign id
        String selection = "CampaignId= ? ";
        String[] selectionArgs = { campaignId };

        db.update(
                "InAppMessage",
                values,
                selection,
                selectionArgs);
    }

    /**
     * Clears all in-app message data: image files, all five tables, and the stored expiry and
     * checksum. The stored last response time is left as it is.
     */
    public void deleteAll(){
        Queue<String> imageList;
        // Any failure while reading the Image table is taken to mean the database is already gone,
        // and nothing else is deleted.
        try{
            imageList = getAllImagePaths();
        }catch(Exception e){
            AbxLog.e(new Exception("InAppMessage DB is already deleted"), true);
            return;
        }
        try {
            while(!imageList.isEmpty()){
                String path = imageList.poll();
                // Null or empty paths are skipped. "no_image" placeholders are passed on, and
                // deleteImageFile ignores them.
                if(!TextUtils.isEmpty(path)){
                    deleteImageFile(context, path);
                }
            }
            // Files are deleted before the rows, because the rows are the only record of the file
            // paths.
            SQLiteDatabase dbImage = dbHelper.getWritableDatabase();
            int deletedRows = dbImage.delete("Image", null, null);
            AbxLog.d("deleteAllImageTable: Deleted row count = " + deletedRows, true);

            deleteAllInAppMessageTable();
            deleteAllTriggers();
            deleteAllAvailableTime();

            SQLiteDatabase dbCurrentFrequency = dbHelper.getWritableDatabase();
            int deletedFrequencyRows = dbCurrentFrequency.delete("CurrentFrequency", null, null);
            AbxLog.d("deleteAllCurrentFrequencyCapTable: Deleted row count = " + deletedFrequencyRows, true);

            // Expiry 0 and a null checksum replace the values that insertApiResponse wrote.
            prefs.put(new ActionItem(PreferenceKey.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, 0, 5, InAppMessageDao.class.getName(), true));
            prefs.put(new ActionItem(PreferenceKey.STRING_IN_APP_MESSAGE_CHECKSUM, null, 5, InAppMessageDao.class.getName(), true));

        }catch(Exception e){
            AbxLog.e(e, true);
        }
    }

    /**
     * Empties the message table only; triggers, time windows, counters and images are kept.
     */
    public void deleteAllInAppMessageTable(){
        SQLiteDatabase dbInAppMessage = dbHelper.getWritableDatabase();
        int deletedRows = dbInAppMessage.delete("InAppMessage", null, null);
        AbxLog.d("deleteAllInAppMessageTable: Deleted row count = " + deletedRows, true);
    }

    /**
     * Removes one campaign's message row. It runs alongside the other per-campaign deletes when a
     * per-user cap is reached, and inside deleteCampaign.
     */
    public void deleteInAppMessage(String campaignId){
        SQLiteDatabase dbInAppMessage = dbHelper.getWritableDatabase();
        String deleteQuery = "CampaignId= ?";
        int deletedRows = dbInAppMessage.delete("InAppMessage", deleteQuery, new String[]{String.valueOf(campaignId)});
        AbxLog.d("deleteInAppMessageTable: Deleted row count = " + deletedRows, true);
    }

    /**
     * Removes every trigger row of one campaign.
     */
    public void deleteTriggers(String campaignId){
        SQLiteDatabase dbTrigger = dbHelper.getWritableDatabase();
        String deleteQuery = "CampaignId= ?";
        int triggersDeletedRows = dbTrigger.delete("Triggers", deleteQuery, new String[]{String.valueOf(campaignId)});
        AbxLog.d("deleteTriggersTable: Deleted row count = " + triggersDeletedRows, true);
    }

    /**
     * Returns the campaign's triggers as type, event name and priority, without evt_properties.
     * Every exception is swallowed, so the list is empty both when there are no triggers and when
     * the query fails.
     */
    public List<DfnIAMTrigger> getTriggers(String campaignId){
        List<DfnIAMTrigger> triggers = new ArrayList<>();
        SQLiteDatabase dbRead = dbHelper.getReadableDatabase();
        String getSelectedEventPropertiesQuery = "SELECT Triggers.Type, Triggers.EventName, Triggers.Priority FROM Triggers"
                + " WHERE Triggers.CampaignId = ?";
        AbxLog.d("getTriggers query:" + getSelectedEventPropertiesQuery, true);
        try{
            try (Cursor cursor = dbRead.rawQuery(getSelectedEventPropertiesQuery, new String[]{String.valueOf(campaignId)})) {
                while(cursor.moveToNext()){
                    String type = cursor.getString(cursor.getColumnIndex("Type"));
                    String eventName = CommonUtils.convertNullStringToNull(cursor.getString(cursor.getColumnIndex("EventName")));
                    int priority = cursor.getInt(cursor.getColumnIndex("Priority"));

                    DfnIAMTrigger trigger = new DfnIAMTrigger(type, eventName, priority);
                    triggers.add(trigger);
                }
            }
        }catch (Exception e) {
            //do nothing
        }

        return triggers;
    }

    /**
     * Deletes the files for both orientations, then every Image row of the campaign. getImagePath
     * returns null for a missing orientation; deleteImageFile then fails inside its own try and
     * returns false, so the row delete still runs.
     */
    public void deleteImages(String campaignId){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String imagePathStringPortrait = getImagePath(campaignId, "portrait");
        String imagePathStringLandscape = getImagePath(campaignId, "landscape");
        deleteImageFile(context, imagePathStringPortrait);
        deleteImageFile(context, imagePathStringLandscape);

        String deleteQuery = "CampaignId= ?";
        int deletedRows = db.delete("Image", deleteQuery, new String[]{String.valueOf(campaignId)});
        AbxLog.d("deleteImageTable: Deleted row count = " + deletedRows, true);
    }

    /**
     * Empties the Triggers table for all campaigns.
     */
    public void deleteAllTriggers(){
        SQLiteDatabase dbTrigger = dbHelper.getWritableDatabase();
        int deletedRows = dbTrigger.delete("Triggers", null, null);
        AbxLog.d("deleteAllTriggersTable: Deleted row count = " + deletedRows, true);
    }

    /**
     * Returns the file path column of every Image row, placeholders included.
     * ConcurrentLinkedQueue rejects null elements, so a row with a null path makes add throw, and
     * deleteAll treats that as a missing database.
     */
    public Queue<String> getAllImagePaths(){
        SQLiteDatabase dbImage = dbHelper.getReadableDatabase();
        String[] projection = {
                "ImagePathString"
        };

        // Execute the query
        Cursor cursor = dbImage.query(
                "Image", // The table to query
                projection,
                null,   // The columns for the WHERE clause
                null,               // The values for the WHERE clause
                null,               // Don't group the rows
                null,               // Don't filter by row groups
                null               // The sort order
        );

        Queue<String> imagePathList = new ConcurrentLinkedQueue<>();
        while(cursor.moveToNext()){
            String imagePath = cursor.getString(cursor.getColumnIndex("ImagePathString"));
            imagePathList.add(imagePath);
        }
        CommonUtils.close(cursor);

        return imagePathList;
    }

    /**
     * Writes one weekly window row. startMin and endMin are minutes from midnight, compared
     * inclusively by isCampaignIdTimeAvailable, and "all" with 0 and 0 marks an always-open
     * campaign. A conflicting row is replaced under the table's constraints.
     */
    public void insertAvailableTime(String campaignId, String day, int startMin, int endMin){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Create a new map of values, where column names are the keys
        ContentValues availableTimeValues = new ContentValues();
        availableTimeValues.put("CampaignId", campaignId);
        availableTimeValues.put("Day", day);
        availableTimeValues.put("StartMin", startMin);
        availableTimeValues.put("EndMin", endMin);

        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insertWithOnConflict("AvailableTime", null, availableTimeValues, SQLiteDatabase.CONFLICT_REPLACE);

        if(newRowId == -1){
            AbxLog.d("insert to AvailableTimeTable fail", true);
        }else{
            AbxLog.d("Insert Success, newRowId in AvailableTimeTable : " + newRowId, true);
        }
    }

    /**
     * Returns the stored URL for one orientation, or "" when there is no row. insertApiResponse
     * compares this value with the new URL to decide whether to replace the image.
     */
    public String getImageUrl(String campaignId, String orientation){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = {
                "Url"
        };
        String selection = "CampaignId = ? AND Orientation = ? ";
        String[] selectionArgs = {campaignId, orientation};

        Cursor cursor = db.query(
                "Image",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );
        String url;
        if (cursor.moveToNext()){
            url = cursor.getString(cursor.getColumnIndex("Url"));
        }else{
            url = "";
        }
        CommonUtils.close(cursor);
        return url;
    }

    /**
     * Returns the stored file name, "no_image" for a placeholder, or null when no row exists.
     * deleteImageWithOrientation checks for null; deleteImages leaves that to deleteImageFile.
     */
    public String getImagePath(String campaignId, String orientation){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = {
                "ImagePathString"
        };
        String selection = "CampaignId = ? AND Orientation = ? ";
        String[] selectionArgs = {campaignId, orientation};

        Cursor cursor = db.query(
                "Image",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );
        String imagePathString = null;
        if (cursor.moveToNext()){
            imagePathString = cursor.getString(cursor.getColumnIndex("ImagePathString"));
        }
        CommonUtils.close(cursor);
        return imagePathString;
    }

    /**
     * Creates or replaces the counter row for one campaign. insertApiResponse calls it with zeros
     * only when no row exists, so a refresh does not reset existing counts.
     */
    public void insertCurrentFrequency(String campaignId, int currentFrequencyCapPerSession, int currentFrequencyCapPerUser, long groupStartTime, int groupCount){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("CampaignId", campaignId);
        values.put("CurrentFrequencyCapPerSession", currentFrequencyCapPerSession);
        values.put("CurrentFrequencyCapPerUser", currentFrequencyCapPerUser);
        values.put("FrequencyLastGroupStartTime", groupStartTime);
        values.put("FrequencyLastGroupCount", groupCount);

        long newRowId = db.insertWithOnConflict("CurrentFrequency", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        if(newRowId == -1){
            AbxLog.d("insert to CurrentFrequencyCapTable fail", true);
        }else{
            AbxLog.d("Insert Success, newRowId in CurrentFrequencyCapTable : " + newRowId, true);
        }
    }

    // Removes the campaign from every table and deletes its image files
    public void deleteCampaign(String campaignId){
        // The order of these deletes does not matter: deleteImages reads file paths from the Image
        // table itself, not from the rows removed first.
        deleteInAppMessage(campaignId);
        deleteAvailableTime(campaignId);
        deleteTriggers(campaignId);

        SQLiteDatabase dbFrequency = dbHelper.getWritableDatabase();
        String deleteFrequencyQuery = "CampaignId= ?";
        int deletedRowsFrequency = dbFrequency.delete("CurrentFrequency", deleteFrequencyQuery, new String[]{String.valueOf(campaignId)});
        AbxLog.d("deleteCurrentFrequencyCapTable: Deleted row count = " + deletedRowsFrequency, true);

        deleteImages(campaignId);
    }

    /**
     * Writes one image row, replacing a conflicting one. Calls are synchronized on this DAO so
     * they do not interleave; the other methods are not synchronized. isFirstDownload is stored as
     * 1 or 0 in IsFirstShow, which getImageInfo returns under "isDownLoaded".
     */
    public synchronized void insertImage(String campaignId, String orientation, String imageUrl, String imagePathString, String clickAction, boolean isFirstDownload){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("CampaignId", campaignId);
        values.put("Orientation", orientation);
        values.put("Url", imageUrl);
        values.put("ImagePathString", imagePathString);
        values.put("ClickAction", clickAction);
        values.put("IsFirstShow", isFirstDownload ? 1 : 0);

        long newRowId = db.insertWithOnConflict("Image", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if(newRowId == -1){
            AbxLog.d("insert to ImageTable fail", true);
        }else{
            AbxLog.d("Insert Success, newRowId in ImageTable : " + newRowId, true);
        }
    }

    /**
     * Finds the campaign for an event name among triggers of type 'inappevent', without looking at
     * event properties. Candidates are ranked by priority, then LastUpdatedTime, highest first.
     * The first candidate that passes the time check, has a message for the requested orientation
     * and passes the frequency check is returned; null if none does.
     */
    public DfnInAppMessage getInAppMessageByTriggerEvent(String eventName, boolean portrait){
        // Keyed by campaign id, so a campaign with several matching triggers keeps only the pair
        // from the last row read.
        HashMap campaignAndTime = new HashMap();
        SQLiteDatabase dbRead = dbHelper.getReadableDatabase();
        String getSelectedEventPropertiesQuery = "SELECT Triggers.CampaignId, Triggers.Priority, InAppMessage.LastUpdatedTime"
                + " FROM Triggers JOIN InAppMessage ON Triggers.CampaignId = InAppMessage.CampaignId"
                + " WHERE Triggers.EventName = ? AND Triggers.Type = 'inappevent'";
        AbxLog.d("getCampaignIdFromTriggerEventName query:" + getSelectedEventPropertiesQuery, true);
        Cursor cursor = dbRead.rawQuery(getSelectedEventPropertiesQuery, new String[]{String.valueOf(eventName)});
        while(cursor.moveToNext()){
            String currentCampaignId = cursor.getString(cursor.getColumnIndex("CampaignId"));
            long priority = cursor.getLong(cursor.getColumnIndex("Priority"));
            long lastUpdatedTime = cursor.getLong(cursor.getColumnIndex("LastUpdatedTime"));
            Pair priorityAndTime = new Pair(priority, lastUpdatedTime);
            // Priority is read with getLong, so both parts of the pair are Long, as
            // sortCampaignIds expects.
            campaignAndTime.put(currentCampaignId, priorityAndTime);
        }
        CommonUtils.close(cursor);

        // Example: A with priority 2, B with priority 5, and C with priority 5 updated later than
        // B sort as C, B, A.
        List<String> campaignIds = sortCampaignIds(campaignAndTime);

        for (String eachCampaignId : campaignIds) {
            // The checks run in this order, and two of them can delete data: the time check
            // removes expired campaigns, and the frequency check removes campaigns at their
            // per-user cap.
            if (!isCampaignIdTimeAvailable(eachCampaignId)) {
                continue;
            }
            // Returns null when the campaign's row does not have the requested orientation flag
            // set.
            DfnInAppMessage inAppMessage = getInAppMessage(eachCampaignId, portrait);
            if (inAppMessage == null) {
                AbxLog.d("getInAppMessageByCampaignId Fail, campaignId = " + eachCampaignId, true);
                continue;
            }

            if (!isCampaignIdFrequencyAvailable(eachCampaignId)) {
                continue;
            }
            AbxLog.d("getInAppMessageByCampaignId Success, campaignId = " + eachCampaignId, true);
            return inAppMessage;
        }
        AbxLog.d("getInAppMessageByCampaignId Fail, No Valid InAppMessage", true);
        return null;
    }

    public void deleteAvailableTime(String campaignId){
        SQLiteDatabase dbAvailableTime = dbHelper.getWritableDatabase();
        String deleteAvailableTimeQuery = "CampaignId= ?";
        int availableTimeDeletedRows = dbAvailableTime.delete("AvailableTime", deleteAvailableTimeQuery, new String[]{String.valueOf(campaignId)});
        AbxLog.d("deleteAvailableTimeTable: Deleted row count = " + availableTimeDeletedRows, true);
    }

    public void deleteAllAvailableTime(){
        SQLiteDatabase dbAvailableTime = dbHelper.getWritableDatabase();
        int availableTimeDeletedRows = dbAvailableTime.delete("AvailableTime", null, null);
        AbxLog.d("deleteAllAvailableTimeTable: Deleted row count = " + availableTimeDeletedRows, true);
    }

    public void deleteImageWithOrientation(String campaignId, String orientation){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String imagePathString = getImagePath(campaignId, orientation);
        if(imagePathString != null){
            boolean isInternalStorageDeleted = deleteImageFile(context, imagePathString);
            AbxLog.d("deleteImageTableWithOrientation: isInternalStorageDeleted" + isInternalStorageDeleted, true);
        }

        String deleteQuery = "CampaignId= ? "
                + " AND Orientation= ? ";
        int deletedRows = db.delete("Image", deleteQuery, new String[]{String.valueOf(campaignId), String.valueOf(orientation)});
        AbxLog.d("deleteImageTableWithOrientation: Deleted row count = " + deletedRows, true);

    }

    /**
     * Like getInAppMessageByTriggerEvent, but keeps only triggers whose stored evt_properties
     * match the event's properties, as decided by Trigger.matches. Returns null when no trigger
     * exists, when none matches, or when the first campaign that passes both checks has no message
     * for this orientation.
     */
    public DfnInAppMessage getInAppMessageByEventName(String eventName, JSONObject eventPropertiesMap, boolean portrait){
        DfnInAppMessage inAppMessage = null;
        HashMap triggerAndTime = new HashMap();
        SQLiteDatabase dbRead = dbHelper.getReadableDatabase();
        String getSelectedEventPropertiesQuery = "SELECT Triggers.CampaignId";
        getSelectedEventPropertiesQuery += ", Triggers.Type, Triggers.EventName, Triggers.Priority, Triggers.evt_properties, InAppMessage.LastUpdatedTime"
                + " FROM Triggers JOIN InAppMessage ON Triggers.CampaignId = InAppMessage.CampaignId"
                + " WHERE Triggers.EventName = ? AND Triggers.Type = 'inappevent'";

        AbxLog.d("getTriggersByEventName query:" + getSelectedEventPropertiesQuery, true);

        Cursor cursor = dbRead.rawQuery(getSelectedEventPropertiesQuery, new String[]{String.valueOf(eventName)});
        while(cursor.moveToNext()){
            String campaignId = cursor.getString(cursor.getColumnIndex("CampaignId"));
            String type = cursor.getString(cursor.getColumnIndex("Type"));
            String eventNameUnit = cursor.getString(cursor.getColumnIndex("EventName"));
            Integer priority = cursor.getInt(cursor.getColumnIndex("Priority"));
            String eventProperties = cursor.getString(cursor.getColumnIndex("evt_properties"));
            long lastUpdatedTime = cursor.getLong(cursor.getColumnIndex("LastUpdatedTime"));

            Trigger trigger = new Trigger(campaignId, type, eventNameUnit, priority, eventProperties, lastUpdatedTime);
            // Priority and LastUpdatedTime are read again as longs to build the sort key.
            Pair priorityAndTime = new Pair(cursor.getLong(cursor.getColumnIndex("Priority")), cursor.getLong(cursor.getColumnIndex("LastUpdatedTime")));
            triggerAndTime.put(trigger, priorityAndTime);
        }
        CommonUtils.close(cursor);

        // Sorted before filtering, so filteredTriggers keeps the priority order.
        ArrayList<Trigger> triggers = sortTriggers(triggerAndTime);
        //triggers가 존재하지 않으면 null
        if(CommonUtils.isNullOrEmpty(triggers)){
            return null;
        }

        //Trigger들의 조건과 event_properties를 비교하여 추가해줌
        ArrayList<Trigger> filteredTriggers = new ArrayList<>();
        for(Trigger item : triggers){
            if(item.matches(eventPropertiesMap)){
                filteredTriggers.add(item);
            }
        }

        if(CommonUtils.isNullOrEmpty(filteredTriggers)){
            return null;
        }

        // Unlike the other lookup, getInAppMessage runs only after both checks have passed.
        for(Trigger item : filteredTriggers){
            String currentCampaignId = item.campaignId;
            if(!isCampaignIdTimeAvailable(currentCampaignId)){
                continue;
            }
            if(!isCampaignIdFrequencyAvailable(currentCampaignId)){
                continue;
            }
            inAppMessage = getInAppMessage(currentCampaignId, portrait);
            // The loop stops at the first campaign that passes both checks, even if
            // getInAppMessage returned null for it, so later candidates are not tried.
            break;
        }
        return inAppMessage;
    }

    /**
     * Returns the image data for one orientation as a map with "imageBitmap", "imageURL",
     * "isDownLoaded" and "clickAction", or null when there is no Image row. The bitmap is null for
     * the "no_image" placeholder or when the file cannot be read or decoded.
     */
    public HashMap getImageInfo(String campaignId, String orientation){

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        HashMap imageInfo = new HashMap();

        String query = "SELECT ImagePathString, ClickAction, Url, IsFirstShow"
                + " FROM Image WHERE CampaignId = ? AND Orientation = ?";

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(campaignId), String.valueOf(orientation)});
        boolean isDownLoaded;
        Bitmap imageBitmap = null;

        if(cursor.moveToNext()){
            String imagePathString = cursor.getString(cursor.getColumnIndex("ImagePathString"));
            String clickAction = cursor.getString(cursor.getColumnIndex("ClickAction"));
            String imageURL = cursor.getString(cursor.getColumnIndex("Url"));
            isDownLoaded = cursor.getInt(cursor.getColumnIndex("IsFirstShow")) == 1;

            FileInputStream fis = null;
            //imagePathString이 "no_image"이면 imageBitmap은 null
            if(!"no_image".equals(imagePathString)){
                try {
                    ContextWrapper cw = new ContextWrapper(context);
                    // getDir creates the app-private "imageDir" directory if needed, and the
                    // stored path is resolved inside it.
                    File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                    File mypath = new File(directory, imagePathString);
                    fis = new FileInputStream(mypath);
                    imageBitmap = BitmapFactory.decodeStream(fis);
                } catch (Exception e) {
                    AbxLog.w(e.toString(), true);
                } finally {
                    CommonUtils.close(fis);
                }
            }
            // All four keys are set whenever a row exists, so the map is empty only when the query
            // found nothing.
            imageInfo.put("imageBitmap", imageBitmap);
            imageInfo.put("imageURL", imageURL);
            imageInfo.put("isDownLoaded", isDownLoaded);
            imageInfo.put("clickAction", clickAction);

        }
        CommonUtils.close(cursor);
        if(CommonUtils.isNullOrEmpty(imageInfo)){     //image가 db에 저장되어있지않음
            AbxLog.d("InAppMessage No image with campaignId = " + campaignId + ", orientation = " + orientation, true);
            return null;
        }
        return imageInfo;
    }

    /**
     * Builds a DfnInAppMessage from the campaign's row when the flag for the requested orientation
     * is 1, and returns null otherwise. Images for both orientations are attached whichever one is
     * requested, and an empty list is passed as the last constructor argument.
     */
    public DfnInAppMessage getInAppMessage(String campaignId, boolean portrait){
        DfnInAppMessage inAppMessage = null;
        //inAppMessage 조건
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = {
                "Type", "Layout", "BgStyleBgColor", "BgStyleOverlayColor", "ContentsText",
                "ContentsButtons", "DefaultCloseButtonColor", "DefaultCloseButtonBgColor", "StickyBannerOption",
                "ScrollableImageOption", "StartDateTime", "EndDateTime", "ExternalAttr", "ExtConfig"
        };
        String selection = portrait ? ("CampaignId = ? "
        + "AND PortraitAvailable = ? "
        ) :
                "CampaignId = ? "
                        + "AND LandscapeAvailable = ? ";
        // The value "1" matches the 1 that insertApiResponse stores for an available orientation.
        String[] selectionArgs = {campaignId, Integer.toString(1)};

        Cursor inAppMessageCursor = db.query(
                "InAppMessage",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );

        if(inAppMessageCursor.moveToNext()){
            HashMap imageInfoPortrait = null;
            HashMap imageInfoLandscape = null;

            imageInfoPortrait = getImageInfo(campaignId,"portrait");
            imageInfoLandscape = getImageInfo(campaignId, "landscape");
            // The click action comes from the portrait image only, so a campaign without a
            // portrait image row gets null.
            String clickAction = (imageInfoPortrait == null) ? null : (String) imageInfoPortrait.get("clickAction");

            inAppMessage = new DfnInAppMessage( //inAppMessage 객체 소환
                    campaignId,
                    inAppMessageCursor.getString(inAppMessageCursor.getColumnIndex("Type")),
                    inAppMessageCursor.getString(inAppMessageCursor.getColumnIndex("Layout")),
                    (imageInfoPortrait == null) ? null : (Bitmap) imageInfoPortrait.get("imageBitmap"),
                    (imageInfoPortrait == null) ? null : (String) imageInfoPortrait.get("imageURL"),
                    (imageInfoPortrait == null) ? null : (Boolean) imageInfoPortrait.get("isDownLoaded"),
                    (imageInfoLandscape == null) ? null : (Bitmap) imageInfoLandscape.get("imageBitmap"),
                    (imageInfoLandscape == null) ? null : (String) imageInfoLandscape.get("imageURL"),
                    (imageInfoLandscape == null) ? null : (Boolean) imageInfoLandscape.get("isDownLoaded"),
                    clickAction,
                    inAppMessageCursor.getString(inAppMessageCursor.getColumnIndex("BgStyleBgColor")),
                    inAppMessageCursor.getString(inAppMessageCursor.getColumnIndex("BgStyleOverlayColor")),
                    inAppMessageCursor.getString(inAppMessageCursor.getColumnIndex("ContentsText")),
                    inAppMessageCursor.getString(inAppMessageCursor.getColumnIndex("ContentsButtons")),
                    inAppMessageCursor.getString(inAppMessageCursor.getColumnIndex("DefaultCloseButtonColor")),
                    inAppMessageCursor.getString(inAppMessageCursor.getColumnIndex("DefaultCloseButtonBgColor")),
                    inAppMessageCursor.getString(inAppMessageCursor.getColumnIndex("StickyBannerOption")),
                inAppMessageCursor.getString(inAppMessageCursor.getColumnIndex("ScrollableImageOption")),
                    inAppMessageCursor.getLong(inAppMessageCursor.getColumnIndex("StartDateTime")),
                    inAppMessageCursor.getLong(inAppMessageCursor.getColumnIndex("EndDateTime")),
                    inAppMessageCursor.getString(inAppMessageCursor.getColumnIndex("ExternalAttr")),
                    inAppMessageCursor.getString(inAppMessageCursor.getColumnIndex("ExtConfig")),
                    new ArrayList<>()
            );
        }
        CommonUtils.close(inAppMessageCursor);
        return inAppMessage;
    }

    /**
     * Returns the triggers sorted by priority, highest first, then by last update time, newest
     * first. Example: pairs (5, 100), (5, 200) and (2, 300) sort as (5, 200), (5, 100), (2, 300).
     */
    public ArrayList<Trigger> sortTriggers(HashMap<Trigger, Pair<Long, Long>> map){
        List<Trigger> keys = new ArrayList<>(map.keySet());
        Collections.sort(keys, (k1, k2) -> {
            Pair<Long, Long> priorityAndTime1 = map.get(k1);
            Pair<Long, Long> priorityAndTime2 = map.get(k2);
            // A null pair is logged, and the first key is ordered after the second.
            if(priorityAndTime1 == null || priorityAndTime2 == null){
                AbxLog.e("sorMapByValue null value error", true);
                return 1;
            } else if(priorityAndTime1.first.equals(priorityAndTime2.first)){
                // For equal priorities the arguments are swapped, so the newer update time comes
                // first. equals compares the two Long values here.
                return Long.compare(priorityAndTime2.second, priorityAndTime1.second);
            }else{
                // The higher priority sorts first.
                return (priorityAndTime1.first < priorityAndTime2.first) ? 1 : -1;
            }
        });
        // The cast holds because keys was created as an ArrayList.
        return (ArrayList<Trigger>) keys;
    }

    /**
     * Same ordering as sortTriggers, applied to campaign ids.
     */
    public ArrayList<String> sortCampaignIds(HashMap<String, Pair<Long, Long>> map){
        List<String> keys = new ArrayList<>(map.keySet());
        Collections.sort(keys, (k1, k2) -> {
            Pair<Long, Long> priorityAndTime1 = map.get(k1);
            Pair<Long, Long> priorityAndTime2 = map.get(k2);
            if(priorityAndTime1 == null || priorityAndTime2 == null){
                AbxLog.e("sorMapByValue null value error", true);
                return 1;
            }else if(priorityAndTime1.first.equals(priorityAndTime2.first)){
                return Long.compare(priorityAndTime2.second, priorityAndTime1.second);
            }else{
                return (priorityAndTime1.first < priorityAndTime2.first) ? 1 : -1;
            }
        });
        return (ArrayList<String>) keys;
    }

    /**
     * Deletes one file from the app-private "imageDir" directory and returns whether it was
     * removed. It returns false without touching the disk for "no_image". It also returns false
     * when the file is missing or an exception is caught, for example on a null path.
     */
    public boolean deleteImageFile(Context context, String imagePathString){
        boolean isInternalStorageDeleted = false;
        if(!"no_image".equals(imagePathString)){
            try {
                ContextWrapper cw = new ContextWrapper(context);
                File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                File mypath = new File(directory, imagePathString);
                isInternalStorageDeleted = mypath.delete();
            } catch (Exception e){
                AbxLog.w(e, true);
            }
        }
        return isInternalStorageDeleted;
    }
}
