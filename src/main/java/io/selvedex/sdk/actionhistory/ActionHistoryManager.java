/*
 * Copies action records from a JSON array into the local action-history table through
 * ActionHistoryDbHelper, marking each one as server-synced, and can later clear all synced rows.
 * Failures are returned as an ActionHistoryError Result instead of being thrown.
 */
package io.selvedex.sdk.actionhistory;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import io.selvedex.sdk.engine.MaybeValue;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;
import io.selvedex.sdk.repository.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionHistoryManager {

	public ActionHistoryDbHelper dbHelper;

	public Context context;
	public ActionHistoryManager(Context context, PreferenceStore store) {
		this.context = context;
		this.dbHelper = new ActionHistoryDbHelper(context);
	}

	// 액션 히스토리 저장
	public Result<Empty> insertActionHistories(JSONArray actionHistoryArray) {
		Result<Empty> result = Success.empty();
		// Each element is inserted on its own. One failing element does not stop the rest or roll
		// back earlier inserts; it only turns the final result into the error.
		for (int i = 0; i < actionHistoryArray.length(); i++) {
			try {
				JSONObject actionObject = actionHistoryArray.getJSONObject(i);

				// Missing keys fall back to optString's empty string and to 0 or false. Absent or
				// non-object contents is stored as an empty string. Every record is stored with
				// IsServerSynced set to true.
				dbHelper.insertActionHistory(actionObject.optString("id"),
						actionObject.optString("type"),
						MaybeValue.of(actionObject.optJSONObject("contents"))
								.map(JSONObject::toString)
								.orElseGet(() -> ""),
						actionObject.optLong("timestamp"),
						actionObject.optString("campaign_id"),
						actionObject.optInt("campaign_revision_no"),
						actionObject.optString("step_id"),
						actionObject.optString("cycle_time"),
						actionObject.optString("action_group"),
						true,
						actionObject.optBoolean("is_read")
				);
			} catch (Exception e) {
				result = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
			}
		}

		return result;
	}

	public Result<Empty> clearSyncedActionHistory() {
		try {
			SQLiteDatabase sqlite = dbHelper.getWritableDatabase();
			// Deletes every synced row whatever its timestamp, unlike the helper's per-record
			// deleteActionHistory.
			String selection = "IsServerSynced = 1";

			int deletedRowCount = sqlite.delete(ActionHistoryDbHelper.TABLE_NAME, selection, null);

			AbxLog.d("clearSyncedActionHistoryInLocalDB: Deleted row count = " + deletedRowCount, true);
			return Success.empty();
		} catch (Exception e) {
			return ActionHistoryError.SQLITE_QUERY_ERROR.getError();
		}
	}
}
