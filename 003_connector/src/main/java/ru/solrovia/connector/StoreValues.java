package ru.solrovia.connector;

import com.google.gson.JsonObject;

import java.util.Locale;

/** Small value rules of the store: the uploaded asset id, journal recovery and privilege durations. */
final class StoreValues {
	private StoreValues() {
	}

	/** The id from a POST /connector/store/assets answer, or "" when the upload failed or has none. */
	static String uploadedStoreAssetID(SolroviaApiClient.ApiResult<JsonObject> result) {
		if (result == null || !result.success() || !result.value().has("assetId")
				|| !result.value().get("assetId").isJsonPrimitive()) {
			return "";
		}
		return result.value().get("assetId").getAsString().trim();
	}

	/**
	 * The outcome to resend for an unresolved journal entry. After "started" items or commands may
	 * already have taken effect, so only an administrator can tell: manual_review.
	 */
	static String recoveryOutcome(String journalState) {
		if (journalState.startsWith("completion_pending:")) {
			return journalState.substring("completion_pending:".length());
		}
		return "delivered".equals(journalState) ? "delivered" : "manual_review";
	}

	/** Seconds for a duration such as "30d": digits and one of m, h, d, w. Anything else gives 0. */
	static long parseDuration(String text) {
		String value = text.trim().toLowerCase(Locale.ROOT);
		if (!value.matches("^[0-9]{1,9}[mhdw]$")) {
			return 0L;
		}
		long amount = Long.parseLong(value.substring(0, value.length() - 1));
		return amount * switch (value.charAt(value.length() - 1)) {
			case 'm' -> 60L;
			case 'h' -> 3_600L;
			case 'd' -> 86_400L;
			default -> 604_800L;
		};
	}
}
