package ru.solrovia.staffmonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds the network payload records for the staff monitor screens. Every list count and every
 * string is bounded on both write and read.
 */
public final class StaffPayloads {
	/**
	 * Encoders use these caps to truncate and decoders use them to reject larger counts, so
	 * changing one changes both directions at once.
	 */
	private static final int MAX_STAFF_IN_PACKET = 200;
	private static final int MAX_COMMANDS_IN_PACKET = 250;
	private static final int MAX_PRIVATE_MESSAGES_IN_PACKET = 250;
	private static final int MAX_COMMAND_COUNTS = 100;
	private static final int MAX_REPUTATION_PLAYERS = 1_000;
	private static final int MAX_REPUTATION_HISTORY = 250;
	private static final int MAX_ONLINE_POINTS = 96;
	private static final int MAX_NAME_LENGTH = 32;
	private static final int MAX_GROUP_LENGTH = 80;
	private static final int MAX_PREFIX_LENGTH = 160;
	private static final int MAX_COMMAND_BASE_LENGTH = 64;
	private static final int MAX_COMMAND_TEXT_LENGTH = 512;
	private static final int MAX_RECIPIENT_LENGTH = 80;
	private static final int MAX_PRIVATE_MESSAGE_LENGTH = 512;
	private static final int MAX_REASON_LENGTH = 240;
	private static final int MAX_SOURCE_LENGTH = 80;

	private StaffPayloads() {
	}

	/**
	 * Every payload id shares this namespace, so each path must be unique among the payloads and
	 * valid for a ResourceLocation (lowercase letters, digits, _ - . /), or fromNamespaceAndPath
	 * throws.
	 */
	private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
		return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("solrovia_staff_monitor", path));
	}

	public record StaffSummary(UUID playerId, String name, String group, String prefix, long playtimeDayMillis,
							   long playtimeWeekMillis, long playtimeMonthMillis, int weeklyCommandCount,
							   boolean online, long lastSeen) {
		private static void encode(RegistryFriendlyByteBuf buffer, StaffSummary staff) {
			buffer.writeUUID(staff.playerId);
			buffer.writeUtf(staff.name, MAX_NAME_LENGTH);
			buffer.writeUtf(staff.group, MAX_GROUP_LENGTH);
			buffer.writeUtf(staff.prefix, MAX_PREFIX_LENGTH);
			// VarLong keeps small non-negative durations to a few bytes, while a negative value
			// costs ten. lastSeen below is a fixed eight-byte long.
			buffer.writeVarLong(staff.playtimeDayMillis);
			buffer.writeVarLong(staff.playtimeWeekMillis);
			buffer.writeVarLong(staff.playtimeMonthMillis);
			buffer.writeVarInt(staff.weeklyCommandCount);
			buffer.writeBoolean(staff.online);
			buffer.writeLong(staff.lastSeen);
		}

		/**
		 * Reads fields in exactly the order encode writes them. The pair is the wire format, so
		 * adding, removing or reordering a field means changing both.
		 */
		private static StaffSummary decode(RegistryFriendlyByteBuf buffer) {
			return new StaffSummary(buffer.readUUID(), buffer.readUtf(MAX_NAME_LENGTH),
					buffer.readUtf(MAX_GROUP_LENGTH), buffer.readUtf(MAX_PREFIX_LENGTH), buffer.readVarLong(),
					buffer.readVarLong(), buffer.readVarLong(), buffer.readVarInt(), buffer.readBoolean(),
					buffer.readLong());
		}

		static StaffSummary from(StaffDataStore.StaffSnapshot snapshot) {
			// weeklyCommandCount is the size of the whole weekly list, not of the at most 250
			// entries StaffDetails sends, so it can exceed the list the receiver gets.
			return new StaffSummary(snapshot.playerId(), clamp(snapshot.name(), MAX_NAME_LENGTH),
					clamp(snapshot.group(), MAX_GROUP_LENGTH), clamp(snapshot.prefix(), MAX_PREFIX_LENGTH),
					snapshot.playtimeDayMillis(), snapshot.playtimeWeekMillis(), snapshot.playtimeMonthMillis(),
					snapshot.weeklyCommands().size(), snapshot.online(), snapshot.lastSeen());
		}
	}

	public record CommandEntry(long time, String base, String text) {
		private static void encode(RegistryFriendlyByteBuf buffer, CommandEntry command) {
			buffer.writeLong(command.time);
			buffer.writeUtf(command.base, MAX_COMMAND_BASE_LENGTH);
			buffer.writeUtf(command.text, MAX_COMMAND_TEXT_LENGTH);
		}

		private static CommandEntry decode(RegistryFriendlyByteBuf buffer) {
			return new CommandEntry(buffer.readLong(), buffer.readUtf(MAX_COMMAND_BASE_LENGTH),
					buffer.readUtf(MAX_COMMAND_TEXT_LENGTH));
		}

		private static CommandEntry from(StaffDataStore.CommandView command) {
			return new CommandEntry(command.time(), clamp(command.base(), MAX_COMMAND_BASE_LENGTH),
					clamp(command.text(), MAX_COMMAND_TEXT_LENGTH));
		}
	}

	public record PrivateMessageEntry(long time, boolean incoming, String counterpart, String message) {
		private static void encode(RegistryFriendlyByteBuf buffer, PrivateMessageEntry privateMessage) {
			buffer.writeLong(privateMessage.time);
			buffer.writeBoolean(privateMessage.incoming);
			buffer.writeUtf(privateMessage.counterpart, MAX_RECIPIENT_LENGTH);
			buffer.writeUtf(privateMessage.message, MAX_PRIVATE_MESSAGE_LENGTH);
		}

		private static PrivateMessageEntry decode(RegistryFriendlyByteBuf buffer) {
			return new PrivateMessageEntry(buffer.readLong(), buffer.readBoolean(),
					buffer.readUtf(MAX_RECIPIENT_LENGTH), buffer.readUtf(MAX_PRIVATE_MESSAGE_LENGTH));
		}

		private static PrivateMessageEntry from(StaffDataStore.PrivateMessageView privateMessage) {
			return new PrivateMessageEntry(privateMessage.time(), privateMessage.incoming(),
					clamp(privateMessage.counterpart(), MAX_RECIPIENT_LENGTH),
					clamp(privateMessage.message(), MAX_PRIVATE_MESSAGE_LENGTH));
		}
	}

	public record StaffDetails(StaffSummary summary, List<CommandEntry> weeklyCommands,
							   List<PrivateMessageEntry> weeklyPrivateMessages,
							   Map<String, Long> weeklyCommandCounts) {
		/**
		 * List.copyOf makes the lists immutable and throws on a null list or a null element. The
		 * map is copied through LinkedHashMap so that encode's truncation follows the passed map's
		 * iteration order.
		 */
		public StaffDetails {
			weeklyCommands = List.copyOf(weeklyCommands);
			weeklyPrivateMessages = List.copyOf(weeklyPrivateMessages);
			weeklyCommandCounts = Collections.unmodifiableMap(new LinkedHashMap<>(weeklyCommandCounts));
		}

		private static void encode(RegistryFriendlyByteBuf buffer, StaffDetails details) {
			StaffSummary.encode(buffer, details.summary);
			int commandCount = Math.min(details.weeklyCommands.size(), MAX_COMMANDS_IN_PACKET);
			buffer.writeVarInt(commandCount);
			for (int index = 0; index < commandCount; index++) {
				CommandEntry.encode(buffer, details.weeklyCommands.get(index));
			}

			int privateMessageCount = Math.min(details.weeklyPrivateMessages.size(),
					MAX_PRIVATE_MESSAGES_IN_PACKET);
			buffer.writeVarInt(privateMessageCount);
			for (int index = 0; index < privateMessageCount; index++) {
				PrivateMessageEntry.encode(buffer, details.weeklyPrivateMessages.get(index));
			}

			int countSize = Math.min(details.weeklyCommandCounts.size(), MAX_COMMAND_COUNTS);
			buffer.writeVarInt(countSize);
			int written = 0;
			// Walks the map in its own order and breaks once countSize entries are out, so exactly
			// the number written just above follows it. With 150 entries and a cap of 100, entries
			// 1 to 100 are written and the 101st hits the break.
			for (Map.Entry<String, Long> entry : details.weeklyCommandCounts.entrySet()) {
				if (written++ >= countSize) {
					break;
				}
				buffer.writeUtf(entry.getKey(), MAX_COMMAND_BASE_LENGTH);
				buffer.writeVarLong(entry.getValue());
			}
		}

		private static StaffDetails decode(RegistryFriendlyByteBuf buffer) {
			StaffSummary summary = StaffSummary.decode(buffer);
			int commandCount = readBoundedCount(buffer, MAX_COMMANDS_IN_PACKET, "command");
			List<CommandEntry> commands = new ArrayList<>(commandCount);
			for (int index = 0; index < commandCount; index++) {
				commands.add(CommandEntry.decode(buffer));
			}

			int privateMessageCount = readBoundedCount(buffer, MAX_PRIVATE_MESSAGES_IN_PACKET, "private message");
			List<PrivateMessageEntry> privateMessages = new ArrayList<>(privateMessageCount);
			for (int index = 0; index < privateMessageCount; index++) {
				privateMessages.add(PrivateMessageEntry.decode(buffer));
			}

			int countSize = readBoundedCount(buffer, MAX_COMMAND_COUNTS, "command count");
			// A repeated key on the wire overwrites the earlier one, so the map can hold fewer
			// than countSize entries.
			Map<String, Long> counts = new LinkedHashMap<>();
			for (int index = 0; index < countSize; index++) {
				counts.put(buffer.readUtf(MAX_COMMAND_BASE_LENGTH), buffer.readVarLong());
			}
			return new StaffDetails(summary, commands, privateMessages, counts);
		}

		static StaffDetails from(StaffDataStore.StaffSnapshot snapshot) {
			// Each list and the map are cut to their packet caps here, so encode's Math.min only
			// matters for records built some other way. The counts are collected into a
			// LinkedHashMap to keep source order; HashMap::putAll works as the combiner because
			// LinkedHashMap extends HashMap. Keys are clamped after the limit is applied, so two
			// bases sharing their first 64 chars merge into one entry holding the later value, and
			// the map can end up with fewer than 100 entries.
			return new StaffDetails(StaffSummary.from(snapshot), snapshot.weeklyCommands().stream()
					.limit(MAX_COMMANDS_IN_PACKET).map(CommandEntry::from).toList(),
					snapshot.weeklyPrivateMessages().stream().limit(MAX_PRIVATE_MESSAGES_IN_PACKET)
							.map(PrivateMessageEntry::from).toList(),
					snapshot.weeklyCommandCounts().entrySet().stream().limit(MAX_COMMAND_COUNTS)
							.collect(LinkedHashMap::new, (map, entry) -> map.put(
											clamp(entry.getKey(), MAX_COMMAND_BASE_LENGTH), entry.getValue()),
									HashMap::putAll));
		}
	}

	public record ReputationSummary(UUID playerId, String name, long reputation, boolean online, long lastSeen) {
		private static void encode(RegistryFriendlyByteBuf buffer, ReputationSummary summary) {
			buffer.writeUUID(summary.playerId);
			buffer.writeUtf(summary.name, MAX_NAME_LENGTH);
			buffer.writeLong(summary.reputation);
			buffer.writeBoolean(summary.online);
			buffer.writeLong(summary.lastSeen);
		}

		private static ReputationSummary decode(RegistryFriendlyByteBuf buffer) {
			return new ReputationSummary(buffer.readUUID(), buffer.readUtf(MAX_NAME_LENGTH), buffer.readLong(),
					buffer.readBoolean(), buffer.readLong());
		}

		static ReputationSummary from(ReputationStore.ReputationSummary summary) {
			return new ReputationSummary(summary.playerId(), clamp(summary.name(), MAX_NAME_LENGTH),
					summary.reputation(), summary.online(), summary.lastSeen());
		}
	}

	public record ReputationHistoryEntry(long time, UUID actorId, String actorName, int amount, String reason,
										 String source) {
		private static void encode(RegistryFriendlyByteBuf buffer, ReputationHistoryEntry entry) {
			buffer.writeLong(entry.time);
			buffer.writeUUID(entry.actorId);
			buffer.writeUtf(entry.actorName, MAX_NAME_LENGTH);
			// amount is a fixed four-byte signed int, so negative adjustments cost the same as
			// positive ones.
			buffer.writeInt(entry.amount);
			buffer.writeUtf(entry.reason, MAX_REASON_LENGTH);
			buffer.writeUtf(entry.source, MAX_SOURCE_LENGTH);
		}

		private static ReputationHistoryEntry decode(RegistryFriendlyByteBuf buffer) {
			return new ReputationHistoryEntry(buffer.readLong(), buffer.readUUID(), buffer.readUtf(MAX_NAME_LENGTH),
					buffer.readInt(), buffer.readUtf(MAX_REASON_LENGTH), buffer.readUtf(MAX_SOURCE_LENGTH));
		}

		private static ReputationHistoryEntry from(ReputationStore.HistoryView entry) {
			return new ReputationHistoryEntry(entry.time(), entry.actorId(), clamp(entry.actorName(), MAX_NAME_LENGTH),
					entry.amount(), clamp(entry.reason(), MAX_REASON_LENGTH), clamp(entry.source(), MAX_SOURCE_LENGTH));
		}
	}

	public record ReputationDetails(ReputationSummary summary, List<ReputationHistoryEntry> history) {
		public ReputationDetails {
			history = List.copyOf(history);
		}

		private static void encode(RegistryFriendlyByteBuf buffer, ReputationDetails details) {
			ReputationSummary.encode(buffer, details.summary);
			int count = Math.min(details.history.size(), MAX_REPUTATION_HISTORY);
			buffer.writeVarInt(count);
			for (int index = 0; index < count; index++) {
				ReputationHistoryEntry.encode(buffer, details.history.get(index));
			}
		}

		private static ReputationDetails decode(RegistryFriendlyByteBuf buffer) {
			ReputationSummary summary = ReputationSummary.decode(buffer);
			int count = readBoundedCount(buffer, MAX_REPUTATION_HISTORY, "reputation history");
			List<ReputationHistoryEntry> history = new ArrayList<>(count);
			for (int index = 0; index < count; index++) {
				history.add(ReputationHistoryEntry.decode(buffer));
			}
			return new ReputationDetails(summary, history);
		}

		static ReputationDetails from(ReputationStore.ReputationDetails details) {
			return new ReputationDetails(ReputationSummary.from(details.summary()),
					details.history().stream().limit(MAX_REPUTATION_HISTORY).map(ReputationHistoryEntry::from)
							.toList());
		}
	}

	/**
	 * At most 200 summaries are written and the rest are dropped on send; the decoder rejects any
	 * count above 200.
	 */
	public record OpenStaffMenuPayload(List<StaffSummary> staff) implements CustomPacketPayload {
		public static final Type<OpenStaffMenuPayload> TYPE =
				StaffPayloads.type("open_staff_menu");
		public static final StreamCodec<RegistryFriendlyByteBuf, OpenStaffMenuPayload> STREAM_CODEC =
				StreamCodec.of((buffer, payload) -> {
					int count = Math.min(payload.staff.size(), MAX_STAFF_IN_PACKET);
					buffer.writeVarInt(count);
					for (int index = 0; index < count; index++) {
						StaffSummary.encode(buffer, payload.staff.get(index));
					}
				}, buffer -> {
					int count = readBoundedCount(buffer, MAX_STAFF_IN_PACKET, "staff");
					List<StaffSummary> staff = new ArrayList<>(count);
					for (int index = 0; index < count; index++) {
						staff.add(StaffSummary.decode(buffer));
					}
					return new OpenStaffMenuPayload(staff);
				});

		public OpenStaffMenuPayload {
			staff = List.copyOf(staff);
		}

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	public record RequestStaffMenuPayload() implements CustomPacketPayload {
		/**
		 * INSTANCE must stay above STREAM_CODEC: static fields initialize in text order, and
		 * StreamCodec.unit would otherwise capture null.
		 */
		public static final RequestStaffMenuPayload INSTANCE = new RequestStaffMenuPayload();
		public static final Type<RequestStaffMenuPayload> TYPE =
				StaffPayloads.type("request_staff_menu");
		/**
		 * A unit codec writes no bytes and decodes to INSTANCE, so the packet carries only its
		 * type id.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, RequestStaffMenuPayload> STREAM_CODEC =
				StreamCodec.unit(INSTANCE);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	public record OnlinePoint(long time, double average) {
		private static void encode(RegistryFriendlyByteBuf buffer, OnlinePoint point) {
			buffer.writeLong(point.time);
			buffer.writeDouble(point.average);
		}

		private static OnlinePoint decode(RegistryFriendlyByteBuf buffer) {
			return new OnlinePoint(buffer.readLong(), buffer.readDouble());
		}

		private static OnlinePoint from(StaffDataStore.OnlinePoint point) {
			return new OnlinePoint(point.time(), point.average());
		}
	}

	public record OnlineStats(int period, long from, long to, int minimum, int maximum, double average,
							  List<OnlinePoint> points) {
		public OnlineStats {
			points = List.copyOf(points);
		}

		private static void encode(RegistryFriendlyByteBuf buffer, OnlineStats stats) {
			buffer.writeVarInt(stats.period);
			buffer.writeLong(stats.from);
			buffer.writeLong(stats.to);
			// minimum and maximum are VarInts. They round-trip whatever their sign, though a
			// negative value takes five bytes.
			buffer.writeVarInt(stats.minimum);
			buffer.writeVarInt(stats.maximum);
			buffer.writeDouble(stats.average);
			int count = Math.min(stats.points.size(), MAX_ONLINE_POINTS);
			buffer.writeVarInt(count);
			for (int index = 0; index < count; index++) {
				OnlinePoint.encode(buffer, stats.points.get(index));
			}
		}

		private static OnlineStats decode(RegistryFriendlyByteBuf buffer) {
			int period = buffer.readVarInt();
			long from = buffer.readLong();
			long to = buffer.readLong();
			int minimum = buffer.readVarInt();
			int maximum = buffer.readVarInt();
			double average = buffer.readDouble();
			int count = readBoundedCount(buffer, MAX_ONLINE_POINTS, "online points");
			List<OnlinePoint> points = new ArrayList<>(count);
			for (int index = 0; index < count; index++) {
				points.add(OnlinePoint.decode(buffer));
			}
			return new OnlineStats(period, from, to, minimum, maximum, average, points);
		}

		static OnlineStats from(int period, StaffDataStore.OnlineStats stats) {
			// Points are not limited here; encode sends only the first 96 and the decoder rejects
			// a larger count.
			return new OnlineStats(period, stats.from(), stats.to(), stats.minimum(), stats.maximum(),
					stats.average(), stats.points().stream().map(OnlinePoint::from).toList());
		}
	}

	public record RequestOnlineStatsPayload(int period) implements CustomPacketPayload {
		public static final Type<RequestOnlineStatsPayload> TYPE =
				StaffPayloads.type("request_online_stats");
		public static final StreamCodec<RegistryFriendlyByteBuf, RequestOnlineStatsPayload> STREAM_CODEC =
				StreamCodec.of((buffer, payload) -> buffer.writeVarInt(payload.period),
						buffer -> new RequestOnlineStatsPayload(buffer.readVarInt()));

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	public record OpenOnlineStatsPayload(OnlineStats stats) implements CustomPacketPayload {
		public static final Type<OpenOnlineStatsPayload> TYPE =
				StaffPayloads.type("open_online_stats");
		public static final StreamCodec<RegistryFriendlyByteBuf, OpenOnlineStatsPayload> STREAM_CODEC =
				StreamCodec.of((buffer, payload) -> OnlineStats.encode(buffer, payload.stats),
						buffer -> new OpenOnlineStatsPayload(OnlineStats.decode(buffer)));

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	public record RequestStaffDetailsPayload(UUID playerId) implements CustomPacketPayload {
		public static final Type<RequestStaffDetailsPayload> TYPE =
				StaffPayloads.type("request_staff_details");
		public static final StreamCodec<RegistryFriendlyByteBuf, RequestStaffDetailsPayload> STREAM_CODEC =
				StreamCodec.of((buffer, payload) -> buffer.writeUUID(payload.playerId),
						buffer -> new RequestStaffDetailsPayload(buffer.readUUID()));

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	public record OpenStaffDetailsPayload(StaffDetails staff) implements CustomPacketPayload {
		public static final Type<OpenStaffDetailsPayload> TYPE =
				StaffPayloads.type("open_staff_details");
		public static final StreamCodec<RegistryFriendlyByteBuf, OpenStaffDetailsPayload> STREAM_CODEC =
				StreamCodec.of((buffer, payload) -> StaffDetails.encode(buffer, payload.staff),
						buffer -> new OpenStaffDetailsPayload(StaffDetails.decode(buffer)));

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/**
	 * The list cap here is 1,000 players. Each entry is a UUID, a name of up to 32 chars, two
	 * longs and a boolean.
	 */
	public record OpenReputationListPayload(List<ReputationSummary> players) implements CustomPacketPayload {
		public static final Type<OpenReputationListPayload> TYPE =
				StaffPayloads.type("open_reputation_list");
		public static final StreamCodec<RegistryFriendlyByteBuf, OpenReputationListPayload> STREAM_CODEC =
				StreamCodec.of((buffer, payload) -> {
					int count = Math.min(payload.players.size(), MAX_REPUTATION_PLAYERS);
					buffer.writeVarInt(count);
					for (int index = 0; index < count; index++) {
						ReputationSummary.encode(buffer, payload.players.get(index));
					}
				}, buffer -> {
					int count = readBoundedCount(buffer, MAX_REPUTATION_PLAYERS, "reputation players");
					List<ReputationSummary> players = new ArrayList<>(count);
					for (int index = 0; index < count; index++) {
						players.add(ReputationSummary.decode(buffer));
					}
					return new OpenReputationListPayload(players);
				});

		public OpenReputationListPayload {
			players = List.copyOf(players);
		}

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	public record RequestReputationListPayload() implements CustomPacketPayload {
		/**
		 * Declared before STREAM_CODEC for the same static-initialization order reason.
		 */
		public static final RequestReputationListPayload INSTANCE = new RequestReputationListPayload();
		public static final Type<RequestReputationListPayload> TYPE =
				StaffPayloads.type("request_reputation_list");
		public static final StreamCodec<RegistryFriendlyByteBuf, RequestReputationListPayload> STREAM_CODEC =
				StreamCodec.unit(INSTANCE);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	public record RequestReputationDetailsPayload(UUID playerId) implements CustomPacketPayload {
		public static final Type<RequestReputationDetailsPayload> TYPE =
				StaffPayloads.type("request_reputation_details");
		public static final StreamCodec<RegistryFriendlyByteBuf, RequestReputationDetailsPayload> STREAM_CODEC =
				StreamCodec.of((buffer, payload) -> buffer.writeUUID(payload.playerId),
						buffer -> new RequestReputationDetailsPayload(buffer.readUUID()));

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	public record OpenReputationDetailsPayload(ReputationDetails details) implements CustomPacketPayload {
		public static final Type<OpenReputationDetailsPayload> TYPE =
				StaffPayloads.type("open_reputation_details");
		public static final StreamCodec<RegistryFriendlyByteBuf, OpenReputationDetailsPayload> STREAM_CODEC =
				StreamCodec.of((buffer, payload) -> ReputationDetails.encode(buffer, payload.details),
						buffer -> new OpenReputationDetailsPayload(ReputationDetails.decode(buffer)));

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/**
	 * The codec bounds only the reason, to 240 chars on read. amount arrives as any signed int, so
	 * any range on it must be applied where the payload is handled.
	 */
	public record AdjustReputationPayload(UUID playerId, int amount, String reason) implements CustomPacketPayload {
		public static final Type<AdjustReputationPayload> TYPE =
				StaffPayloads.type("adjust_reputation");
		public static final StreamCodec<RegistryFriendlyByteBuf, AdjustReputationPayload> STREAM_CODEC =
				StreamCodec.of((buffer, payload) -> {
					buffer.writeUUID(payload.playerId);
					buffer.writeInt(payload.amount);
					buffer.writeUtf(payload.reason, MAX_REASON_LENGTH);
				}, buffer -> new AdjustReputationPayload(buffer.readUUID(), buffer.readInt(),
						buffer.readUtf(MAX_REASON_LENGTH)));

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return TYPE;
		}
	}

	/**
	 * Checks the count before any list is sized from it. A negative count would fail inside the
	 * ArrayList constructor, and a huge one would reserve room for entries that never arrive; both
	 * become one IllegalArgumentException. Every encoder caps with Math.min against the same
	 * maximum, so well-formed output always passes.
	 */
	private static int readBoundedCount(RegistryFriendlyByteBuf buffer, int maximum, String label) {
		int count = buffer.readVarInt();
		if (count < 0 || count > maximum) {
			throw new IllegalArgumentException("Invalid " + label + " count: " + count);
		}
		return count;
	}

	/**
	 * Turns null and empty into "" and cuts longer text to maximumLength chars, so the writeUtf
	 * call with the same limit accepts it. A 40-char name clamped to 32 keeps its first 32 chars.
	 * Only values passing through a from() method are clamped; records built directly must already
	 * fit their limits.
	 */
	private static String clamp(String value, int maximumLength) {
		if (value == null || value.isEmpty()) {
			return "";
		}
		return value.length() <= maximumLength ? value : value.substring(0, maximumLength);
	}
}
