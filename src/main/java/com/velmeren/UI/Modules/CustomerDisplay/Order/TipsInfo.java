/*
 * Carries the tippable and payment totals together with the current tip settings and their parsed
 * tip levels, and supplies Gson adapters for the settings and the levels. The constructor reads
 * the settings once and parses their tipLevels string through TipsLevelsAdapter.parse. That parse
 * yields an empty list for blank or malformed input, so the levels come back as a list, never
 * null, from that path.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.DBTipSettings;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class TipsInfo implements Serializable {
	private final double mTippableTotal;
	private final double mPaymentTotal;
	private final DBTipSettings mTipSettings;
	private final ArrayList<DBTip.Level> mTipLevels;

	public TipsInfo(double tippableTotal, double paymentTotal) {
		mTippableTotal = tippableTotal;
		mPaymentTotal = paymentTotal;
		mTipSettings = DBTipSettings.currentTipSettings();
		// currentTipSettings must not return null here, since its tipLevels is read immediately.
		mTipLevels = TipsLevelsAdapter.parse(mTipSettings.tipLevels);
	}

	public double getTippableTotal() {
		return mTippableTotal;
	}

	public double getPaymentTotal() {
		return mPaymentTotal;
	}

	public ArrayList<DBTip.Level> getTipLevels() {
		// Returns the stored list itself, not a copy. A fresh empty list stands in only when the
		// field is null.
		return mTipLevels == null ? new ArrayList<DBTip.Level>() : mTipLevels;
	}

	/** Writes the tip settings' own values only, not the stored row behind them. */
	public static class TipsSettingsAdapter implements JsonSerializer<DBTipSettings>, JsonDeserializer<DBTipSettings> {
		@Override
		public JsonElement serialize(DBTipSettings settings, Type type, JsonSerializationContext context) {
			JsonObject json = new JsonObject();
			json.addProperty("allowTipOnlyTransaction", settings.allowTipOnlyTransaction);
			json.addProperty("maxAllowedTipPercentage", settings.maxAllowedTipPercentage);
			json.addProperty("tipLevels", settings.tipLevels);
			return json;
		}

		@Override
		public DBTipSettings deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
			JsonObject json = element.getAsJsonObject();
			DBTipSettings settings = new DBTipSettings();
			// A missing flag reads as false.
			settings.allowTipOnlyTransaction = json.has("allowTipOnlyTransaction") && json.get("allowTipOnlyTransaction").getAsBoolean();
			JsonElement maxPercentage = json.get("maxAllowedTipPercentage");
			// An absent key and a JSON null both map to null rather than zero.
			settings.maxAllowedTipPercentage = maxPercentage == null || maxPercentage.isJsonNull() ? null : maxPercentage.getAsDouble();
			JsonElement tipLevels = json.get("tipLevels");
			settings.tipLevels = tipLevels == null || tipLevels.isJsonNull() ? null : tipLevels.getAsString();
			return settings;
		}
	}

	/** Tip levels as a JSON array of {isPercentage, value}, the form the tip settings keep them in. */
	public static class TipsLevelsAdapter implements JsonSerializer<ArrayList<DBTip.Level>>, JsonDeserializer<ArrayList<DBTip.Level>> {
		@Override
		public JsonElement serialize(ArrayList<DBTip.Level> levels, Type type, JsonSerializationContext context) {
			JsonArray array = new JsonArray();
			// A null list throws here, and an empty one gives []. Example: one 15 percent level
			// becomes an array holding one object with isPercentage true and value 15.0.
			for (DBTip.Level level : levels) {
				JsonObject json = new JsonObject();
				json.addProperty("isPercentage", level.isPercentage);
				json.addProperty("value", level.value);
				array.add(json);
			}
			return array;
		}

		@Override
		public ArrayList<DBTip.Level> deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
			ArrayList<DBTip.Level> levels = new ArrayList<>();
			// Anything other than an array, including a JSON null or an object, gives an empty
			// list instead of an error.
			if (element == null || !element.isJsonArray()) {
				return levels;
			}
			for (JsonElement item : element.getAsJsonArray()) {
				// Each array element must be an object; a bare number throws
				// IllegalStateException. Missing keys default to false and 0.0.
				JsonObject json = item.getAsJsonObject();
				DBTip.Level level = new DBTip.Level();
				level.isPercentage = json.has("isPercentage") && json.get("isPercentage").getAsBoolean();
				level.value = json.has("value") ? json.get("value").getAsDouble() : 0.0;
				levels.add(level);
			}
			return levels;
		}

		/**
		 * Turns the settings' stored string into levels. Blank text gives an empty list. Any
		 * RuntimeException from parsing or from the reads above is also turned into an empty list,
		 * so callers never get null. For example, an array holding one object with only a value of
		 * 5 yields one level with isPercentage false and value 5.0.
		 */
		static ArrayList<DBTip.Level> parse(String levelsJson) {
			if (TextUtils.isEmpty(levelsJson)) {
				return new ArrayList<>();
			}
			try {
				// Passing a null type and context works because deserialize uses neither.
				return new TipsLevelsAdapter().deserialize(JsonParser.parseString(levelsJson), null, null);
			} catch (RuntimeException e) {
				return new ArrayList<>();
			}
		}
	}
}
