/*
 * Sets up the SQLite database that holds in-app message data, with five tables described by
 * TableSchema objects that supply their CREATE and DROP statements. The Android open-helper
 * callbacks run those statements. onCreate builds all five tables. onDowngrade drops all five and
 * rebuilds them, so every stored row is lost. onUpgrade drops and recreates only the message and
 * trigger tables, so the availability, frequency and image tables keep their rows and their
 * existing columns. Because every create uses IF NOT EXISTS and every drop uses IF EXISTS, each
 * statement can run whether or not its table is already there.
 */
package io.selvedex.sdk.ui.inappmessage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.component.AbxLog;

public class InAppMessageDatabase extends SQLiteOpenHelper {
	/**
	 * Moving this number above the installed version makes SQLiteOpenHelper call onUpgrade, and
	 * moving it below makes it call onDowngrade, so every schema change needs a new value here.
	 */
	static final int DATABASE_VERSION = 3;
	public InAppMessageDatabase(Context context) {
		super(context, "InAppMessage.db", null, DATABASE_VERSION);
	}

	/**
	 * These initializers run right after the super constructor returns, and that constructor does
	 * not open the database, so all five schemas are set before any callback can use them.
	 */
	public final TableSchema messageTable = new InAppMessageTable();
	public final TableSchema triggerTable = new TriggerTable();
	public final TableSchema availableTimeTable = new AvailableTimeTable();
	public final TableSchema frequencyTable = new FrequencyTable();
	public final TableSchema imageTable = new ImageTable();

	@Override
	public void onCreate(SQLiteDatabase database) {
		// The tables have no foreign keys between them, so the order of creation does not matter.
		database.execSQL(messageTable.createSql());
		database.execSQL(triggerTable.createSql());
		database.execSQL(availableTimeTable.createSql());
		database.execSQL(frequencyTable.createSql());
		database.execSQL(imageTable.createSql());
		AbxLog.d("InAppMessage Database onCreate", true);
	}

	@Override
	public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		AbxLog.d("InAppMessage Database onDowngrade", true);
		// A failure in any statement is logged and not rethrown, so the open goes on with whatever
		// tables are still in place at that point.
		try {
			database.execSQL(messageTable.dropSql());
			database.execSQL(triggerTable.dropSql());
			database.execSQL(availableTimeTable.dropSql());
			database.execSQL(frequencyTable.dropSql());
			database.execSQL(imageTable.dropSql());
			onCreate(database);
			database.setVersion(DATABASE_VERSION);
		} catch (Exception exception) {
			AbxLog.e("InAppMessage Database onDowngrade failed!", exception, true);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Only these two tables are rebuilt, with their rows discarded. Column changes to
		// AvailableTime, CurrentFrequency or Image do not reach databases that already exist,
		// because their create statements are skipped when the table is present.
		try {
			database.execSQL(messageTable.dropSql());
			database.execSQL(messageTable.createSql());

			database.execSQL(triggerTable.dropSql());
			database.execSQL(triggerTable.createSql());
			AbxLog.d("InAppMessage Database onUpgrade", true);
		} catch (Exception exception) {
			AbxLog.e("InAppMessage Database onUpgrade failed!", true);
		}
	}

	/**
	 * Each implementation describes one table. createSql is safe to repeat because of IF NOT
	 * EXISTS, and dropSql is safe to repeat because of IF EXISTS.
	 */
	public interface TableSchema {
		String createSql();
		String dropSql();
	}

	public static class InAppMessageTable implements TableSchema{
		public String createSql() {
			// CampaignId is UNIQUE, so under SQLite's default conflict rule a second row with the
			// same campaign id is rejected, and each campaign keeps one message row.
			return "CREATE TABLE IF NOT EXISTS InAppMessage ("
					+ "CampaignId TEXT UNIQUE,"
					+ "PortraitAvailable INT,"
					+ "LandscapeAvailable INT,"
					+ "ExternalAttr TEXT,"
					+ "TimezoneOffset INT,"

					+ "TimezoneType TEXT,"
					+ "Type TEXT,"
					+ "Layout TEXT,"

					+ "html TEXT,"

					+ "BgStyleBgColor TEXT,"
					+ "BgStyleOverlayColor TEXT,"

					+ "ContentsText TEXT,"

					+ "ContentsButtons TEXT,"

					+ "DefaultCloseButtonColor TEXT,"
					+ "DefaultCloseButtonBgColor TEXT,"

					+ "StickyBannerOption TEXT,"

					+ "ScrollableImageOption TEXT,"

					+ "FrequencyCapPerSession INT,"
					+ "FrequencyCapPerUser INT,"
					+ "FrequencyCapForPeriodInMinutes INT,"
					+ "FrequencyCapForPeriodPerPeriod INT,"

					+ "StartDateTime INT,"
					+ "EndDateTime INT,"

					+ "LastUpdatedTime INT,"
					+ "UnavailableDay TEXT,"
					+ "UnavailableTime INT,"
					+ "ExtConfig TEXT" + ")";
		}

		public String dropSql() {
			return "DROP TABLE IF EXISTS InAppMessage";
		}
	}

	public static class TriggerTable implements TableSchema {

		public String createSql() {
			// This table has no unique key, so one campaign can hold several trigger rows, for
			// example one per event name.
			return "CREATE TABLE IF NOT EXISTS Triggers ("
					+ "CampaignId TEXT,"
					+ "Type TEXT,"
					+ "EventName TEXT," +
					" Priority INT, evt_properties TEXT"
					+ ")";
		}

		public String dropSql() {
			return "DROP TABLE IF EXISTS Triggers";
		}
	}

	/**
	 * Holds availability windows, with a Day text value and start and end values per row; a
	 * campaign can have many rows.
	 */
	public static class AvailableTimeTable implements TableSchema {
		public static final String TABLE_NAME = "AvailableTime";

		public String createSql() {
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME +" ("
					+ "CampaignId TEXT,"
					+ "Day TEXT,"
					+ "StartMin INT,"
					+ "EndMin INT"
					+ ")";
		}
		public String dropSql() {
			return "DROP TABLE IF EXISTS "+TABLE_NAME;
		}
	}

	public static class FrequencyTable implements TableSchema {
		public static final String TABLE_NAME = "CurrentFrequency";

		public String createSql() {
			// The UNIQUE CampaignId keeps one counter row per campaign, which holds both the
			// session and user caps and the state of the current period group.
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
					+ "CampaignId TEXT UNIQUE,"
					+ "CurrentFrequencyCapPerSession INT,"
					+ "CurrentFrequencyCapPerUser INT," +
					" FrequencyLastGroupStartTime INT," +
					" FrequencyLastGroupCount INT"
					+ ")";
		}
		public String dropSql() {
			return "DROP TABLE IF EXISTS " + TABLE_NAME;
		}
	}

	public static class ImageTable implements TableSchema {
		public static final String TABLE_NAME = "Image";
		public String createSql() {
			// Rows are told apart only by CampaignId together with Orientation, and neither column
			// is constrained, so nothing stops duplicate image rows for the same pair.
			return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
					+ "CampaignId TEXT,"
					+ "Orientation TEXT,"
					+ "Url TEXT,"

					+ "ImagePathString TEXT," +
					"ClickAction TEXT," +
					"IsFirstShow INT"
					+ ")";
		}
		public String dropSql() {
			return "DROP TABLE IF EXISTS " + TABLE_NAME;
		}
	}
}
