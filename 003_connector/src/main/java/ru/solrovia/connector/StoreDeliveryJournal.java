package ru.solrovia.connector;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Append-only JSON-lines journal of store deliveries: one line per state an order reaches. The last
 * line of an order is its current state.
 */
final class StoreDeliveryJournal {
	private final Path file;
	private final long compactAfterBytes;

	StoreDeliveryJournal(Path file, long compactAfterBytes) {
		this.file = file;
		this.compactAfterBytes = compactAfterBytes;
	}

	synchronized void append(UUID orderId, UUID claimToken, String state) throws IOException {
		Files.writeString(file, line(orderId, new JournalState(claimToken, state)), StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.SYNC);
	}

	/** The last entry of every order. A missing file gives an empty map. */
	synchronized Map<UUID, JournalState> latest() throws IOException {
		Map<UUID, JournalState> latest = new LinkedHashMap<>();
		if (!Files.exists(file)) {
			return latest;
		}
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			try {
				JsonObject entry = JsonParser.parseString(line).getAsJsonObject();
				latest.put(UUID.fromString(entry.get("orderId").getAsString()), new JournalState(
						UUID.fromString(entry.get("claimToken").getAsString()), entry.get("state").getAsString()));
			} catch (RuntimeException torn) {
				// A blank line or one cut off by a crash mid-write is skipped.
			}
		}
		return latest;
	}

	/** Past the size limit, rewrites the file with only the latest entry of each unresolved order. */
	synchronized void compactIfNeeded() throws IOException {
		if (!Files.exists(file) || Files.size(file) <= compactAfterBytes) {
			return;
		}
		StringBuilder kept = new StringBuilder();
		latest().forEach((orderId, state) -> {
			if (state.unresolved()) {
				kept.append(line(orderId, state));
			}
		});
		Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
		Files.writeString(temporary, kept, StandardCharsets.UTF_8);
		Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private static String line(UUID orderId, JournalState state) {
		JsonObject entry = new JsonObject();
		entry.addProperty("orderId", orderId.toString());
		entry.addProperty("claimToken", state.claimToken().toString());
		entry.addProperty("state", state.state());
		return entry + "\n";
	}

	/** States: started, delivered, completion_pending:&lt;outcome&gt; and completed:&lt;outcome&gt;. */
	record JournalState(UUID claimToken, String state) {
		/** Only a confirmed completion resolves an order. */
		boolean unresolved() {
			return !state.startsWith("completed:");
		}
	}
}
