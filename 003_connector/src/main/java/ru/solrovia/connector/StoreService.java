/*
 * Connects the game server to a remote store backend: it turns store payloads from clients into
 * backend requests, then sends each result back to the requesting player. Backend calls run
 * asynchronously, and every callback that touches players or the world goes through runOnServer,
 * so it executes on the server thread. Delivery runs as a loop. tick claims one order per player
 * at most every 200 ticks, deliver grants items and runs commands, and complete reports the
 * outcome with retries. A local journal file records each delivery step, so recoverJournal can
 * report unfinished deliveries at the next start. All state is static and shared across players:
 * the server reference set by onServerStarted and cleared by onServerStopping, per-player poll
 * times, and in-flight flags.
 */
package ru.solrovia.connector;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforgespi.language.IModFileInfo;

import org.slf4j.Logger;

/**
 * Static-only service; every field is class-level and shared by all players and all backend
 * callback threads.
 */
public final class StoreService {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Game ticks between delivery claim polls for one player; at the standard 20 ticks per second
	 * this is one claim every 10 seconds.
	 */
	private static final long DELIVERY_POLL_TICKS = 200L;
	/**
	 * Wait before each completion attempt, indexed by attempt number. Index 0 is never used as a
	 * delay because the first attempt runs immediately, so retries wait 1, 3, 7 and 15 seconds,
	 * for at most five attempts in total.
	 */
	private static final long[] COMPLETION_RETRY_DELAYS_SECONDS = {0L, 1L, 3L, 7L, 15L};
	/**
	 * Journal size in bytes (1024 × 1024) passed to the journal as its compaction threshold.
	 */
	private static final long JOURNAL_COMPACT_AFTER_BYTES = 1_048_576L;

	/**
	 * Game time at which each player's next claim may be sent; a value of 0 (or a missing entry)
	 * means poll on the next tick.
	 */
	private static final Map<UUID, Long> NEXT_DELIVERY_POLL = new ConcurrentHashMap<>();
	/**
	 * One flag per player, set while a claim request and its delivery handling are outstanding.
	 */
	private static final Map<UUID, AtomicBoolean> DELIVERY_IN_FLIGHT = new ConcurrentHashMap<>();
	/**
	 * Parsed language files keyed "namespace:locale"; failed or missing lookups are cached as
	 * empty objects, so each pair is loaded once.
	 */
	private static final Map<String, JsonObject> LANGUAGES = new ConcurrentHashMap<>();
	/**
	 * Held while a capability request is outstanding, so overlapping refreshes are skipped rather
	 * than queued.
	 */
	private static final AtomicBoolean CAPABILITY_IN_FLIGHT = new AtomicBoolean();
	/**
	 * Append-only delivery journal in the game directory; the compaction threshold is handed over
	 * at construction.
	 */
	private static final StoreDeliveryJournal DELIVERY_JOURNAL = new StoreDeliveryJournal(
			FMLPaths.GAMEDIR.get().resolve("solrovia-store-delivery-journal.jsonl"),
			JOURNAL_COMPACT_AFTER_BYTES
	);
	/**
	 * Volatile because backend callback threads read it (runOnServer, completeAttempt retries)
	 * while server lifecycle events write it.
	 */
	private static volatile MinecraftServer server;

	private StoreService() {
	}

	/**
	 * The server is stored first, because journal recovery sends completions whose retry logic
	 * checks this field before scheduling another attempt.
	 */
	public static void onServerStarted(MinecraftServer started) {
		server = started;
		recoverJournal();
		refreshCapability();
	}

	/**
	 * Returns without a request when there is no server, no server id or token, or a refresh
	 * already in flight. compareAndSet sits last in the condition, so the flag is only taken once
	 * the other checks have passed.
	 */
	public static void refreshCapability() {
		MinecraftServer active = server;
		if (active == null || ConnectorTelemetry.serverId().isBlank()
				|| ConnectorTelemetry.serverToken().isBlank()
				|| !CAPABILITY_IN_FLIGHT.compareAndSet(false, true)) {
			return;
		}
		JsonObject body = serverBody();
		body.addProperty("version", 1);
		SolroviaApiClient.serverPost("/connector/store/capability", body, ConnectorTelemetry.serverToken())
				.whenComplete((result, throwable) -> {
					try {
						if (throwable != null) {
							LOGGER.warn("Could not refresh SOLROVIA Store capability", throwable);
						} else if (!result.success()) {
							LOGGER.warn("Could not refresh SOLROVIA Store capability: {}", result.errorCode());
						}
					} finally {
						CAPABILITY_IN_FLIGHT.set(false);
					}
				});
	}

	/**
	 * Clearing server makes runOnServer drop late backend callbacks and stops completion retries
	 * from being scheduled.
	 */
	public static void onServerStopping() {
		NEXT_DELIVERY_POLL.clear();
		DELIVERY_IN_FLIGHT.clear();
		CAPABILITY_IN_FLIGHT.set(false);
		server = null;
	}

	/**
	 * A poll time of 0 makes the player's first tick after becoming ready send a delivery claim at
	 * once.
	 */
	public static void onPlayerReady(UUID playerId) {
		NEXT_DELIVERY_POLL.put(playerId, 0L);
	}

	public static void onPlayerLogout(UUID playerId) {
		NEXT_DELIVERY_POLL.remove(playerId);
		DELIVERY_IN_FLIGHT.remove(playerId);
	}

	/**
	 * The client can only show store responses if it registered the channel for the response
	 * payload type; send relies on this check too.
	 */
	public static boolean clientSupportsStore(ServerPlayer player) {
		return NetworkRegistry.hasChannel(player.connection, StorePayloads.Response.TYPE.id());
	}

	public static void openCatalog(ServerPlayer player) {
		if (!clientSupportsStore(player)) {
			player.displayClientMessage(Component.literal("SOLROVIA Store • Обновите клиент в GML Launcher.").withStyle(ChatFormatting.RED), false);
			return;
		}
		loadCatalog(player, "catalog");
	}

	/**
	 * An operator whose client lacks the store channel falls through to openCatalog, which then
	 * shows the update-client message instead of the admin view.
	 */
	public static void openAdmin(ServerPlayer player) {
		if (!player.hasPermissions(4)) {
			player.displayClientMessage(Component.literal("SOLROVIA Store • Требуется OP 4.").withStyle(ChatFormatting.RED), false);
			return;
		}
		if (!clientSupportsStore(player)) {
			openCatalog(player);
			return;
		}
		loadManagedCatalog(player, "admin", null);
	}

	/**
	 * Builds a product draft from the held item's default stack (new ItemStack of the same item),
	 * so the held stack's own name and components are ignored. The English title falls back to the
	 * hover name, and the Russian title falls back to the English one. The draft goes through
	 * loadManagedCatalog, which can swap it for an existing product of that item.
	 */
	public static void openItemPreview(ServerPlayer player, long priceMcoin) {
		if (!player.hasPermissions(4)) {
			openAdmin(player);
			return;
		}
		ItemStack stack = player.getMainHandItem();
		if (stack.isEmpty()) {
			send(player, "preview", false, "Возьмите предмет в основную руку.", new JsonObject());
			return;
		}
		ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		ItemStack standard = new ItemStack(stack.getItem());
		String translationKey = standard.getDescriptionId();
		String titleEn = translation(id.getNamespace(), "en_us", translationKey);
		if (titleEn.isBlank()) {
			titleEn = standard.getHoverName().getString();
		}
		String titleRu = translation(id.getNamespace(), "ru_ru", translationKey);
		if (titleRu.isBlank()) {
			titleRu = titleEn;
		}
		String rarity = standard.getRarity().getSerializedName();
		// Clamps the default stack size to 1..64, e.g. ender pearls give 16, a sword gives 1, and
		// anything above 64 gives 64.
		int suggestedQuantity = Math.max(1, Math.min(64, standard.getMaxStackSize()));
		String descriptionEn = translatedDescription(id.getNamespace(), "en_us", translationKey);
		String descriptionRu = translatedDescription(id.getNamespace(), "ru_ru", translationKey);
		String detailsEn = "Stack: " + suggestedQuantity + " • Rarity: " + rarity;
		String detailsRu = "Стек: " + suggestedQuantity + " • Редкость: " + rarityRU(rarity);

		JsonObject preview = new JsonObject();
		preview.addProperty("kind", "item");
		preview.addProperty("itemId", id.toString());
		preview.addProperty("priceMcoin", priceMcoin);
		preview.addProperty("maxQuantity", suggestedQuantity);
		preview.addProperty("titleRu", titleRu);
		preview.addProperty("titleEn", titleEn);
		preview.addProperty("descriptionRu", joinDescription(descriptionRu, detailsRu));
		preview.addProperty("descriptionEn", joinDescription(descriptionEn, detailsEn));
		preview.addProperty("sourceModId", id.getNamespace());
		preview.addProperty("sourceModName", modName(id.getNamespace()));
		JsonObject metadata = new JsonObject();
		metadata.addProperty("registryId", id.toString());
		metadata.addProperty("translationKey", translationKey);
		metadata.addProperty("standardStackSize", suggestedQuantity);
		metadata.addProperty("rarity", rarity);
		preview.add("metadata", metadata);
		loadManagedCatalog(player, "preview", preview);
	}

	/**
	 * Entry point for every client store payload. A player without a session gets an error
	 * whatever the action. A blank JSON string becomes an empty request. Parse errors, and JSON
	 * that is not an object (getAsJsonObject throws), are answered with an error under the same
	 * action. Admin checks are done inside the individual handlers, not here.
	 */
	public static void handleRequest(ServerPlayer player, StorePayloads.Request payload) {
		// Every store action requires a SOLROVIA ID session.
		if (ConnectorTelemetry.sessionId(player.getUUID()) == null) {
			send(player, payload.action(), false, "Сначала войдите через SOLROVIA ID.", new JsonObject());
			return;
		}
		JsonObject request;
		try {
			request = payload.json().isBlank() ? new JsonObject() : JsonParser.parseString(payload.json()).getAsJsonObject();
		} catch (RuntimeException exception) {
			send(player, payload.action(), false, "Некорректный запрос магазина.", new JsonObject());
			return;
		}
		switch (payload.action()) {
			// With discoveryVersion 1 or higher the catalog comes from the discovery endpoint, and
			// the client's requestId is echoed so it can match the reply.
			case "catalog" -> loadCatalog(
					player,
					"catalog",
					null,
					string(request, "requestId"),
					intValue(request, "discoveryVersion") >= 1
			);
			case "discover" -> discover(player, request);
			case "recommendations" -> recommendations(player, request);
			case "orders" -> loadOrders(player);
			case "operations" -> loadOperations(player);
			case "checkout" -> checkout(player, request);
			case "analytics" -> analytics(player, request);
			case "publish" -> publish(player, request);
			case "category" -> saveCategory(player, request);
			case "showcase" -> saveShowcase(player, request);
			case "experiment" -> saveExperiment(player, request);
			case "merchandising" -> saveMerchandising(player, request);
			case "discovery" -> saveDiscovery(player, request);
			case "slo_policy" -> saveSLOPolicy(player, request);
			case "archive" -> archive(player, request);
			case "restore" -> restore(player, request);
			case "cancel" -> cancel(player, request);
			case "resolve" -> {
				try {
					// UUID.fromString throws IllegalArgumentException for a missing (empty) or
					// malformed orderId, which the catch below turns into an error reply.
					resolve(player, UUID.fromString(string(request, "orderId")), string(request, "resolution"));
				} catch (IllegalArgumentException exception) {
					send(player, "resolve", false, "Некорректный ID заказа.", new JsonObject());
				}
			}
			default -> send(player, payload.action(), false, "Неизвестное действие магазина.", new JsonObject());
		}
	}

	/**
	 * Plain catalog load: no preview, no request id, public catalog path.
	 */
	private static void loadCatalog(ServerPlayer player, String action) {
		loadCatalog(player, action, null, "", false);
	}

	private static void loadCatalog(ServerPlayer player, String action, JsonObject preview) {
		loadCatalog(player, action, preview, "", false);
	}

	/**
	 * Starts the catalog request and the eligibility request together and merges their results,
	 * then replies on the server thread. The reply always carries the cached balance (0 when no
	 * snapshot exists) and the server id. The discovery request id is echoed on both success and
	 * failure.
	 */
	private static void loadCatalog(
			ServerPlayer player,
			String action,
			JsonObject preview,
			String discoveryRequestId,
			boolean useDiscoveryCatalog
	) {
		String encodedServerId = URLEncoder.encode(ConnectorTelemetry.serverId(), StandardCharsets.UTF_8);
		CompletableFuture<SolroviaApiClient.ApiResult<JsonObject>> catalogRequest = useDiscoveryCatalog
				? loadDiscoveryCatalog(encodedServerId, ConnectorTelemetry.serverId())
				: loadPublicCatalog(encodedServerId);
		// Eligibility is optional: a slow check must not block the catalog.
		CompletableFuture<SolroviaApiClient.ApiResult<JsonObject>> eligibilityRequest = loadPrivilegeEligibility(player)
				.completeOnTimeout(
						SolroviaApiClient.ApiResult.failure(
								"privilege_eligibility_timeout",
								"Проверка постоянных привилегий временно задержалась."
						),
						2500,
						TimeUnit.MILLISECONDS
				);
		// Eligibility is attached only when both calls succeeded and it holds an eligibility
		// object. A failed eligibility check, including the 2.5-second timeout substitute, just
		// leaves the field out; a failed catalog fails the whole reply.
		catalogRequest.thenCombine(eligibilityRequest, (catalog, eligibility) -> {
					if (catalog.success() && eligibility.success() && eligibility.value().has("eligibility")
							&& eligibility.value().get("eligibility").isJsonObject()) {
						catalog.value().add(
								"privilegeEligibility",
								eligibility.value().getAsJsonObject("eligibility").deepCopy()
						);
					}
					return catalog;
				})
				.thenAccept(result -> runOnServer(() -> {
					if (!result.success()) {
						JsonObject body = new JsonObject();
						if (discoveryRequestId != null && !discoveryRequestId.isBlank()) {
							body.addProperty("requestId", discoveryRequestId);
						}
						send(player, action, false, result.message(), body);
						return;
					}
					JsonObject body = result.value();
					if (discoveryRequestId != null && !discoveryRequestId.isBlank()) {
						body.addProperty("requestId", discoveryRequestId);
					}
					if (preview != null) {
						body.add("preview", preview);
					}
					// Balance comes from the locally cached snapshot, not from the backend catalog
					// response.
					ConnectorTelemetry.DisplaySnapshot snapshot = ConnectorTelemetry.displaySnapshot(player.getUUID());
					body.addProperty("balanceMcoin", snapshot == null ? 0L : snapshot.balanceMcoin());
					body.addProperty("serverId", ConnectorTelemetry.serverId());
					send(player, action, true, "", body);
				}));
	}

	/**
	 * Returns a completed failure without any backend call when the player has no session.
	 * permanentGroups is sent only when the group lookup worked, so the backend can tell "could
	 * not read groups" (field absent) from "no permanent groups" (empty array).
	 */
	private static CompletableFuture<SolroviaApiClient.ApiResult<JsonObject>> loadPrivilegeEligibility(
			ServerPlayer player
	) {
		UUID sessionId = ConnectorTelemetry.sessionId(player.getUUID());
		if (sessionId == null) {
			return CompletableFuture.completedFuture(
					SolroviaApiClient.ApiResult.failure("player_session_invalid", "Сначала войдите через SOLROVIA ID.")
			);
		}
		JsonObject body = serverBody();
		body.addProperty("sessionId", sessionId.toString());
		PermanentGroupSnapshot membership = permanentGroupSnapshot(player);
		if (membership.available()) {
			JsonArray groups = new JsonArray();
			for (String group : membership.groups()) {
				groups.add(group);
			}
			body.add("permanentGroups", groups);
		}
		return SolroviaApiClient.serverPost(
				"/connector/store/privilege-eligibility",
				body,
				ConnectorTelemetry.serverToken()
		);
	}

	/**
	 * Two calls in sequence. A one-product catalog page supplies the catalog-wide metadata, then a
	 * discovery query with default filters (featured sort, Russian locale, first 100 results)
	 * supplies the products. copyDiscoveryResponse overwrites the listed keys of the metadata body
	 * with the discovery values. A failure at either step is returned as is.
	 */
	private static CompletableFuture<SolroviaApiClient.ApiResult<JsonObject>> loadDiscoveryCatalog(
			String encodedServerId,
			String serverId
	) {
		return SolroviaApiClient
				.get("/content/store/catalog?serverId=" + encodedServerId + "&limit=1&offset=0")
				.thenCompose(metadataResult -> {
					if (!metadataResult.success()) {
						return CompletableFuture.completedFuture(metadataResult);
					}
					JsonObject discoveryBody = new JsonObject();
					discoveryBody.addProperty("serverId", serverId);
					discoveryBody.addProperty("query", "");
					discoveryBody.addProperty("category", "");
					discoveryBody.addProperty("mod", "");
					discoveryBody.add("showcaseId", JsonNull.INSTANCE);
					discoveryBody.addProperty("sort", "featured");
					discoveryBody.addProperty("locale", "ru");
					discoveryBody.addProperty("limit", 100);
					discoveryBody.addProperty("offset", 0);
					return SolroviaApiClient
							.publicPost("/content/store/discovery", discoveryBody)
							.thenApply(discoveryResult -> {
								if (!discoveryResult.success()) {
									return discoveryResult;
								}
								JsonObject body = metadataResult.value();
								copyDiscoveryResponse(body, discoveryResult.value());
								body.addProperty("discoveryVersion", 1);
								return SolroviaApiClient.ApiResult.<JsonObject>success(body);
							});
				});
	}

	/**
	 * Rejects a request unless requestId is 1–64 letters, digits or hyphens, the trimmed query is
	 * at most 120 code points (so an emoji counts once), limit is 1..100 and offset is 0 or more.
	 * A rejected request still echoes a non-blank requestId, so the client can clear the matching
	 * pending search.
	 */
	private static void discover(ServerPlayer player, JsonObject request) {
		String requestId = string(request, "requestId");
		String query = string(request, "query").trim();
		int limit = intValue(request, "limit");
		int offset = intValue(request, "offset");
		if (!requestId.matches("^[a-zA-Z0-9-]{1,64}$")
				|| query.codePointCount(0, query.length()) > 120
				|| limit < 1 || limit > 100
				|| offset < 0) {
			JsonObject body = new JsonObject();
			if (!requestId.isBlank()) {
				body.addProperty("requestId", requestId);
			}
			send(player, "discover", false, "Некорректный запрос поиска.", body);
			return;
		}
		JsonObject body = new JsonObject();
		body.addProperty("serverId", ConnectorTelemetry.serverId());
		body.addProperty("query", query);
		// Optional filters are forwarded only when present and not JSON null; missing ones are
		// left to backend defaults.
		copy(body, request, "category", "mod", "showcaseId", "sort", "locale");
		body.addProperty("limit", limit);
		body.addProperty("offset", offset);
		SolroviaApiClient
				.publicPost("/content/store/discovery", body)
				.thenAccept(result -> runOnServer(() -> {
					// A failed search still replies with a body that carries requestId, so the
					// client can match the error.
					JsonObject response = result.success() ? result.value() : new JsonObject();
					response.addProperty("requestId", requestId);
					send(player, "discover", result.success(), result.message(), response);
				}));
	}

	/**
	 * Deep-copies only the listed keys that exist in the source, so the merged catalog shares no
	 * JSON nodes with the discovery response.
	 */
	private static void copyDiscoveryResponse(JsonObject target, JsonObject source) {
		for (String key : List.of(
				"products", "facets", "suggestions", "total", "limit", "offset", "hasMore", "nextOffset"
		)) {
			if (source.has(key)) {
				target.add(key, source.get(key).deepCopy());
			}
		}
	}

	/**
	 * productId must be 36 characters of hex digits and hyphens (UUID shape) before it is put into
	 * the request path; the backend is asked for 8 recommendations.
	 */
	private static void recommendations(ServerPlayer player, JsonObject request) {
		String productId = string(request, "productId");
		String requestId = string(request, "requestId");
		if (!productId.matches("^[0-9a-fA-F-]{36}$") || !requestId.matches("^[a-zA-Z0-9-]{1,64}$")) {
			send(player, "recommendations", false, "Некорректный запрос рекомендаций.", new JsonObject());
			return;
		}
		String encodedServerId = URLEncoder.encode(ConnectorTelemetry.serverId(), StandardCharsets.UTF_8);
		SolroviaApiClient
				.get("/content/store/products/" + productId
						+ "/recommendations?serverId=" + encodedServerId + "&limit=8")
				.thenAccept(result -> runOnServer(() -> {
					JsonObject body = result.success() ? result.value() : new JsonObject();
					body.addProperty("requestId", requestId);
					body.addProperty("productId", productId);
					send(player, "recommendations", result.success(), result.message(), body);
				}));
	}

	/**
	 * Seeds the aggregate with empty arrays, so the client receives all four sections even when
	 * the first page lacks some.
	 */
	private static CompletableFuture<SolroviaApiClient.ApiResult<JsonObject>> loadPublicCatalog(
			String encodedServerId
	) {
		JsonObject aggregate = new JsonObject();
		aggregate.add("products", new JsonArray());
		aggregate.add("categories", new JsonArray());
		aggregate.add("showcases", new JsonArray());
		aggregate.add("experiments", new JsonArray());
		return loadPublicCatalogPage(encodedServerId, 0, aggregate);
	}

	/**
	 * Fetches pages of 100 recursively, appending products into the shared aggregate. For example,
	 * pages of 100, 100 and 37 products, with hasMore true, true and false, are requested at
	 * offsets 0, 100 and 200. The result holds 237 products with nextOffset 237.
	 */
	private static CompletableFuture<SolroviaApiClient.ApiResult<JsonObject>> loadPublicCatalogPage(
			String encodedServerId,
			int offset,
			JsonObject aggregate
	) {
		return SolroviaApiClient.get(
				"/content/store/catalog?serverId=" + encodedServerId
						+ "&limit=100&offset=" + offset
		).thenCompose(result -> {
			if (!result.success()) {
				return CompletableFuture.completedFuture(result);
			}
			JsonObject page = result.value();
			JsonArray pageProducts = page.has("products") && page.get("products").isJsonArray()
					? page.getAsJsonArray("products")
					: new JsonArray();
			JsonArray products = aggregate.getAsJsonArray("products");
			for (JsonElement product : pageProducts) {
				products.add(product.deepCopy());
			}
			// Catalog-wide sections are taken from the first page only.
			if (offset == 0 && page.has("categories") && page.get("categories").isJsonArray()) {
				aggregate.add("categories", page.getAsJsonArray("categories").deepCopy());
			}
			if (offset == 0 && page.has("showcases") && page.get("showcases").isJsonArray()) {
				aggregate.add("showcases", page.getAsJsonArray("showcases").deepCopy());
			}
			if (offset == 0 && page.has("experiments") && page.get("experiments").isJsonArray()) {
				aggregate.add("experiments", page.getAsJsonArray("experiments").deepCopy());
			}
			if (offset == 0 && page.has("checkoutAvailable")) {
				aggregate.add("checkoutAvailable", page.get("checkoutAvailable").deepCopy());
			}
			// A page without hasMore counts as the last page.
			boolean hasMore = page.has("hasMore") && page.get("hasMore").getAsBoolean();
			if (!hasMore) {
				aggregate.addProperty("hasMore", false);
				aggregate.addProperty("nextOffset", products.size());
				return CompletableFuture.completedFuture(SolroviaApiClient.ApiResult.success(aggregate));
			}
			// Without a server-supplied nextOffset, the next page starts right after this page's
			// products.
			int nextOffset = page.has("nextOffset")
					? page.get("nextOffset").getAsInt()
					: offset + pageProducts.size();
			// Guards against endless recursion: an empty page, an offset that does not advance, or
			// 10,000 accumulated products (100 full pages) fails the load instead of fetching
			// more.
			if (pageProducts.isEmpty() || nextOffset <= offset || products.size() >= 10_000) {
				return CompletableFuture.completedFuture(SolroviaApiClient.ApiResult.failure(
						"catalog_pagination_invalid",
						"Каталог магазина вернул некорректную следующую страницу."
				));
			}
			return loadPublicCatalogPage(encodedServerId, nextOffset, aggregate);
		});
	}

	/**
	 * Lists the player's own orders using their session; no admin check is needed.
	 */
	private static void loadOrders(ServerPlayer player) {
		JsonObject body = playerBody(player);
		SolroviaApiClient.serverPost("/connector/store/orders/player", body, ConnectorTelemetry.serverToken())
				.thenAccept(result -> runOnServer(() -> send(player, "orders", result.success(), result.message(),
						result.success() ? result.value() : new JsonObject())));
	}

	private static void loadOperations(ServerPlayer player) {
		if (!requireAdmin(player, "operations")) {
			return;
		}
		SolroviaApiClient.serverPost("/connector/store/operations", actorBody(player), ConnectorTelemetry.serverToken())
				.thenAccept(result -> runOnServer(() -> send(player, "operations", result.success(), result.message(),
						result.success() ? result.value() : new JsonObject())));
	}

	/**
	 * Loads the admin view of the catalog with the actor's session and op level. It is also called
	 * after each successful admin save, to refresh the client.
	 */
	private static void loadManagedCatalog(ServerPlayer player, String action, JsonObject preview) {
		JsonObject body = actorBody(player);
		SolroviaApiClient.serverPost("/connector/store/catalog/manage", body, ConnectorTelemetry.serverToken())
				.thenAccept(result -> runOnServer(() -> {
					if (!result.success()) {
						send(player, action, false, result.message(), new JsonObject());
						return;
					}
					JsonObject response = result.value();
					if (preview != null) {
						// Prefer an existing active product for the same item, keeping the requested price and quantity.
						JsonObject resolvedPreview = preview;
						if (response.has("products") && response.get("products").isJsonArray()) {
							// The first non-archived item product with the same itemId replaces
							// the draft. Only the price and quantity the admin typed are carried
							// over onto the copy.
							for (JsonElement element : response.getAsJsonArray("products")) {
								JsonObject product = element.getAsJsonObject();
								if ("item".equals(string(product, "kind"))
										&& string(preview, "itemId").equals(string(product, "itemId"))
										&& !"archived".equals(string(product, "status"))) {
									resolvedPreview = product.deepCopy();
									resolvedPreview.addProperty("priceMcoin", longValue(preview, "priceMcoin"));
									resolvedPreview.addProperty("maxQuantity", intValue(preview, "maxQuantity"));
									break;
								}
							}
						}
						response.add("preview", resolvedPreview);
					}
					ConnectorTelemetry.DisplaySnapshot snapshot = ConnectorTelemetry.displaySnapshot(player.getUUID());
					response.addProperty("balanceMcoin", snapshot == null ? 0L : snapshot.balanceMcoin());
					send(player, action, true, "", response);
				}));
	}

	/**
	 * The client may send an idempotency key; without one a fresh random key is made for this
	 * request. Permanent groups are attached the same way as for the eligibility check.
	 */
	private static void checkout(ServerPlayer player, JsonObject request) {
		JsonArray lines = request.has("lines") && request.get("lines").isJsonArray()
				? request.getAsJsonArray("lines")
				: new JsonArray();
		JsonObject body = playerBody(player);
		body.addProperty("idempotencyKey", request.has("idempotencyKey")
				? request.get("idempotencyKey").getAsString() : UUID.randomUUID().toString());
		body.addProperty("analyticsSessionId", request.has("analyticsSessionId")
				? request.get("analyticsSessionId").getAsString()
				: "");
		body.add("lines", lines);
		PermanentGroupSnapshot group = permanentGroupSnapshot(player);
		if (group.available()) {
			JsonArray permanentGroups = new JsonArray();
			for (String value : group.groups()) {
				permanentGroups.add(value);
			}
			body.add("permanentGroups", permanentGroups);
		}
		SolroviaApiClient.serverPost("/connector/store/orders", body, ConnectorTelemetry.serverToken())
				.thenAccept(result -> runOnServer(() -> {
					if (!result.success()) {
						JsonObject response = new JsonObject();
						response.addProperty("errorCode", result.errorCode());
						send(player, "checkout", false, result.message(), response);
						return;
					}
					// The success reply is expected to carry an order object with its total.
					JsonObject order = result.value().getAsJsonObject("order");
					long total = longValue(order, "totalMcoin");
					ConnectorTelemetry.DisplaySnapshot snapshot = ConnectorTelemetry.displaySnapshot(player.getUUID());
					// Lowers the cached balance right away so the UI reflects the purchase,
					// flooring at zero; e.g. 500 − 120 = 380, and 100 − 150 = 0.
					if (snapshot != null) {
						ConnectorTelemetry.updateBalance(
								player.getUUID(),
								Math.max(0L, snapshot.balanceMcoin() - total)
						);
					}
					send(player, "checkout", true, "Покупка оплачена. Проверяем доставку…", result.value());
					// Resets the poll time so the paid order is claimed on the player's next tick
					// rather than up to 200 ticks later.
					NEXT_DELIVERY_POLL.put(player.getUUID(), 0L);
				}));
	}

	/**
	 * Fire-and-forget. Malformed batches are dropped silently, no reply is sent to the client, and
	 * failures are only logged at debug level. No game state is touched, so the callback stays off
	 * the server thread.
	 */
	private static void analytics(ServerPlayer player, JsonObject request) {
		if (!request.has("analyticsSessionId")
				|| !request.has("events")
				|| !request.get("events").isJsonArray()) {
			return;
		}
		JsonObject body = playerBody(player);
		body.addProperty("analyticsSessionId", string(request, "analyticsSessionId"));
		// Consent is true only for a primitive value that reads as true; a missing consent field
		// sends false.
		body.addProperty(
				"consent",
				request.has("consent") && request.get("consent").isJsonPrimitive()
						&& request.get("consent").getAsBoolean()
		);
		body.add("events", request.getAsJsonArray("events").deepCopy());
		SolroviaApiClient.serverPost("/connector/store/analytics/events", body, ConnectorTelemetry.serverToken())
				.thenAccept(result -> {
					if (!result.success()) {
						LOGGER.debug("Could not record opt-in store analytics: {}", result.errorCode());
					}
				});
	}

	/**
	 * Saves a category. active defaults to true when the client omits it or sends null.
	 */
	private static void saveCategory(ServerPlayer player, JsonObject request) {
		if (!requireAdmin(player, "category")) {
			return;
		}
		JsonObject body = actorBody(player);
		copy(body, request, "id", "slug", "nameRu", "nameEn", "position", "active");
		if (!body.has("active")) {
			body.addProperty("active", true);
		}
		SolroviaApiClient.serverPost("/connector/store/categories", body, ConnectorTelemetry.serverToken())
				.thenAccept(result -> runOnServer(() -> {
					send(player, "category", result.success(),
							result.success() ? "Категория сохранена." : result.message(),
							result.success() ? result.value() : new JsonObject());
					if (result.success()) {
						loadManagedCatalog(player, "admin", null);
					}
				}));
	}

	/**
	 * Publishing runs in two steps: upload the icon, then save the product with the returned asset
	 * id. A missing fulfillment is derived from kind and payload. The icon's item id is itemId, or
	 * else metadata.iconItemId.
	 */
	private static void publish(ServerPlayer player, JsonObject request) {
		if (!requireAdmin(player, "publish")) {
			return;
		}
		JsonObject body = actorBody(player);
		copy(body, request, "productId", "categoryId", "kind", "itemId", "priceMcoin", "maxQuantity", "titleRu",
				"titleEn", "descriptionRu", "descriptionEn", "sourceModId", "sourceModName", "metadata",
				"fulfillment", "payload", "iconItemId", "iconPngBase64");
		if (!body.has("metadata")) {
			body.add("metadata", new JsonObject());
		}
		if (!body.has("fulfillment")) {
			body.add("fulfillment", fulfillment(body));
		}
		String iconItemId = string(body, "itemId");
		if (iconItemId.isBlank() && body.has("metadata") && body.get("metadata").isJsonObject()) {
			iconItemId = string(body.getAsJsonObject("metadata"), "iconItemId");
		}
		// The icon is uploaded separately first; the product only references the resulting asset.
		String iconBase64 = string(body, "iconPngBase64");
		// The raw PNG is stripped from the product body; only the asset id is sent with the
		// product.
		body.remove("iconPngBase64");
		if (iconBase64.isBlank()) {
			iconBase64 = iconBase64(iconItemId);
		}
		if (iconBase64.isBlank()) {
			send(
					player,
					"publish",
					false,
					"Не удалось подготовить иконку 256×256. Выберите предмет-иконку и повторите.",
					new JsonObject()
			);
			return;
		}
		JsonObject assetBody = actorBody(player);
		assetBody.addProperty("pngBase64", iconBase64);
		SolroviaApiClient.serverPost("/connector/store/assets", assetBody, ConnectorTelemetry.serverToken())
				.thenAccept(result -> runOnServer(() -> {
					// A blank asset id counts as a rejected upload; the backend's message is shown
					// when present, otherwise a fixed fallback.
					String assetId = StoreValues.uploadedStoreAssetID(result);
					if (assetId.isBlank()) {
						String message = result == null
								|| result.message() == null
								|| result.message().isBlank()
								? "Иконка товара не прошла проверку. Публикация отменена."
								: result.message();
						send(player, "publish", false, message, new JsonObject());
						return;
					}
					// The body captured above is completed here, on the server thread, before the
					// product save.
					body.addProperty("iconAssetId", assetId);
					saveProduct(player, body);
				}));
	}

	/**
	 * Saves a showcase with its product list and schedule fields, then refreshes the admin catalog
	 * on success.
	 */
	private static void saveShowcase(ServerPlayer player, JsonObject request) {
		if (!requireAdmin(player, "showcase")) {
			return;
		}
		JsonObject body = actorBody(player);
		copy(body, request, "id", "slug", "titleRu", "titleEn", "descriptionRu", "descriptionEn",
				"layout", "position", "active", "startsAt", "endsAt", "productIds");
		SolroviaApiClient.serverPost("/connector/store/showcases", body, ConnectorTelemetry.serverToken())
				.thenAccept(result -> runOnServer(() -> {
					send(player, "showcase", result.success(),
							result.success() ? "Витрина сохранена и синхронизирована с сайтом." : result.message(),
							result.success() ? result.value() : new JsonObject());
					if (result.success()) {
						loadManagedCatalog(player, "admin", null);
					}
				}));
	}

	/**
	 * Saves an experiment with its traffic split and schedule fields, then refreshes the admin
	 * catalog on success.
	 */
	private static void saveExperiment(ServerPlayer player, JsonObject request) {
		if (!requireAdmin(player, "experiment")) {
			return;
		}
		JsonObject body = actorBody(player);
		copy(
				body,
				request,
				"id",
				"key",
				"kind",
				"nameRu",
				"nameEn",
				"hypothesisRu",
				"hypothesisEn",
				"status",
				"trafficPercent",
				"treatmentPercent",
				"startsAt",
				"endsAt"
		);
		SolroviaApiClient.serverPost("/connector/store/experiments", body, ConnectorTelemetry.serverToken())
				.thenAccept(result -> runOnServer(() -> {
					send(
							player,
							"experiment",
							result.success(),
							result.success()
									? "Эксперимент сохранён и записан в аудит."
									: result.message(),
							result.success() ? result.value() : new JsonObject()
					);
					if (result.success()) {
						loadManagedCatalog(player, "admin", null);
					}
				}));
	}

	/**
	 * Replaces a product's merchandising settings with a PUT. A missing or non-object
	 * merchandising field is sent as an empty object.
	 */
	private static void saveMerchandising(ServerPlayer player, JsonObject request) {
		if (!requireAdmin(player, "merchandising")) {
			return;
		}
		String productId = string(request, "productId");
		if (!productId.matches("^[0-9a-fA-F-]{36}$")) {
			send(player, "merchandising", false, "Некорректный ID товара.", new JsonObject());
			return;
		}
		JsonObject body = actorBody(player);
		JsonObject merchandising = request.has("merchandising")
				&& request.get("merchandising").isJsonObject()
				? request.getAsJsonObject("merchandising").deepCopy()
				: new JsonObject();
		body.add("merchandising", merchandising);
		SolroviaApiClient
				.serverPut(
						"/connector/store/products/" + productId + "/merchandising",
						body,
						ConnectorTelemetry.serverToken()
				)
				.thenAccept(result -> runOnServer(() -> {
					send(
							player,
							"merchandising",
							result.success(),
							result.success()
									? "Публикация товара обновлена."
									: result.message(),
							result.success() ? result.value() : new JsonObject()
					);
					if (result.success()) {
						loadManagedCatalog(player, "admin", null);
					}
				}));
	}

	/**
	 * Same flow as saveMerchandising, for a product's discovery settings.
	 */
	private static void saveDiscovery(ServerPlayer player, JsonObject request) {
		if (!requireAdmin(player, "discovery")) {
			return;
		}
		String productId = string(request, "productId");
		if (!productId.matches("^[0-9a-fA-F-]{36}$")) {
			send(player, "discovery", false, "Некорректный ID товара.", new JsonObject());
			return;
		}
		JsonObject body = actorBody(player);
		JsonObject discovery = request.has("discovery")
				&& request.get("discovery").isJsonObject()
				? request.getAsJsonObject("discovery").deepCopy()
				: new JsonObject();
		body.add("discovery", discovery);
		SolroviaApiClient
				.serverPut(
						"/connector/store/products/" + productId + "/discovery",
						body,
						ConnectorTelemetry.serverToken()
				)
				.thenAccept(result -> runOnServer(() -> {
					send(
							player,
							"discovery",
							result.success(),
							result.success()
									? "Поиск и рекомендации товара обновлены."
									: result.message(),
							result.success() ? result.value() : new JsonObject()
					);
					if (result.success()) {
						loadManagedCatalog(player, "admin", null);
					}
				}));
	}

	/**
	 * Saves the policy, then reloads the operations view rather than the catalog, since that is
	 * where the policy is shown.
	 */
	private static void saveSLOPolicy(ServerPlayer player, JsonObject request) {
		if (!requireAdmin(player, "slo_policy")) {
			return;
		}
		JsonObject body = actorBody(player);
		JsonObject policy = request.has("policy") && request.get("policy").isJsonObject()
				? request.getAsJsonObject("policy").deepCopy()
				: new JsonObject();
		body.add("policy", policy);
		SolroviaApiClient.serverPut("/connector/store/slo-policy", body, ConnectorTelemetry.serverToken())
				.thenAccept(result -> runOnServer(() -> {
					send(
							player,
							"slo_policy",
							result.success(),
							result.success()
									? "Пороговые значения SLO сохранены в аудит."
									: result.message(),
							result.success() ? result.value() : new JsonObject()
					);
					if (result.success()) {
						loadOperations(player);
					}
				}));
	}

	/**
	 * Final step of publish. The reply goes out under the "publish" action so the client pairs it
	 * with the original request.
	 */
	private static void saveProduct(ServerPlayer player, JsonObject body) {
		SolroviaApiClient.serverPost("/connector/store/products", body, ConnectorTelemetry.serverToken())
				.thenAccept(result -> runOnServer(() -> {
					send(player, "publish", result.success(),
							result.success() ? "Товар опубликован в игре и на shop-site.example/store." : result.message(),
							result.success() ? result.value() : new JsonObject());
					if (result.success()) {
						loadManagedCatalog(player, "admin", null);
					}
				}));
	}

	/**
	 * Builds a fulfillment spec from the admin's payload: "id*count,..." for bundles,
	 * "group;duration" for privileges and ";;"-separated commands.
	 */
	private static JsonObject fulfillment(JsonObject request) {
		// Worked examples. Bundle payload "minecraft:stone*32, minecraft:dirt" gives stone ×32 and
		// dirt ×1. Privilege payload "vip;…" gives group vip, and StoreValues.parseDuration reads
		// the text after the first ';'; without a ';' the duration is 7 days, 604,800 seconds.
		// Command payload "a;;b" gives two commands. Kinds without a payload, and unknown kinds,
		// give an empty object.
		JsonObject fulfillment = new JsonObject();
		String kind = string(request, "kind");
		if ("item".equals(kind)) {
			fulfillment.addProperty("itemId", string(request, "itemId"));
		} else if (request.has("payload")) {
			String payload = string(request, "payload");
			if ("bundle".equals(kind)) {
				JsonArray items = new JsonArray();
				for (String line : payload.split(",")) {
					// The split limit is 2, so only the first '*' separates; "x*2*3" keeps "2*3"
					// as the count text, which fails to parse and falls back to 1.
					String[] pair = line.trim().split("\\*", 2);
					JsonObject item = new JsonObject();
					item.addProperty("itemId", pair[0].trim());
					item.addProperty("count", pair.length == 2 ? parseInt(pair[1], 1) : 1);
					items.add(item);
				}
				fulfillment.add("items", items);
			} else if ("privilege".equals(kind)) {
				String[] pair = payload.split(";", 2);
				fulfillment.addProperty("group", pair[0].trim());
				fulfillment.addProperty("durationSeconds",
						pair.length == 2 ? StoreValues.parseDuration(pair[1]) : Duration.ofDays(7).toSeconds());
			} else if ("command".equals(kind)) {
				JsonArray commands = new JsonArray();
				for (String command : payload.split(";;")) {
					if (!command.isBlank()) {
						commands.add(command.trim());
					}
				}
				fulfillment.add("commands", commands);
			}
		}
		return fulfillment;
	}

	/**
	 * Hides a product through a DELETE call; on failure the reply body carries the backend error
	 * code.
	 */
	private static void archive(ServerPlayer player, JsonObject request) {
		if (!requireAdmin(player, "archive")) {
			return;
		}
		String productId = string(request, "productId");
		if (!productId.matches("^[0-9a-fA-F-]{36}$")) {
			send(player, "archive", false, "Некорректный ID товара.", new JsonObject());
			return;
		}
		JsonObject body = actorBody(player);
		SolroviaApiClient.serverDelete("/connector/store/products/" + productId, body, ConnectorTelemetry.serverToken())
				.thenAccept(result -> runOnServer(() -> {
					JsonObject response = new JsonObject();
					if (!result.success()) response.addProperty("errorCode", result.errorCode());
					send(player, "archive", result.success(), result.success() ? "Товар скрыт из каталога." : result.message(), response);
					if (result.success()) {
						loadManagedCatalog(player, "admin", null);
					}
				}));
	}

	/**
	 * Restores a product's last revision; on failure the error code is sent back, as in archive.
	 */
	private static void restore(ServerPlayer player, JsonObject request) {
		if (!requireAdmin(player, "restore")) {
			return;
		}
		String productId = string(request, "productId");
		if (!productId.matches("^[0-9a-fA-F-]{36}$")) {
			send(player, "restore", false, "Некорректный ID товара.", new JsonObject());
			return;
		}
		SolroviaApiClient
				.serverPost(
						"/connector/store/products/" + productId + "/restore",
						actorBody(player),
						ConnectorTelemetry.serverToken()
				)
				.thenAccept(result -> runOnServer(() -> {
					JsonObject response = new JsonObject();
					if (!result.success()) response.addProperty("errorCode", result.errorCode());
					send(
							player,
							"restore",
							result.success(),
							result.success()
									? "Последняя ревизия товара восстановлена."
									: result.message(),
							response
					);
					if (result.success()) {
						loadManagedCatalog(player, "admin", null);
					}
				}));
	}

	/**
	 * Cancels one of the player's own orders without an admin check, then reloads their order list
	 * on success.
	 */
	private static void cancel(ServerPlayer player, JsonObject request) {
		String orderId = string(request, "orderId");
		if (!orderId.matches("^[0-9a-fA-F-]{36}$")) {
			send(player, "cancel", false, "Некорректный номер заказа.", new JsonObject());
			return;
		}
		JsonObject body = playerBody(player);
		SolroviaApiClient.serverPost("/connector/store/orders/" + orderId + "/cancel", body, ConnectorTelemetry.serverToken())
				.thenAccept(result -> runOnServer(() -> {
					send(player, "cancel", result.success(),
							result.success() ? "Заказ отменён, MCoins возвращены." : result.message(),
							result.success() ? result.value() : new JsonObject());
					if (result.success()) {
						loadOrders(player);
					}
				}));
	}

	/**
	 * Public, so it can be called outside the payload path; it checks admin rights itself. The
	 * outcome is shown in chat rather than as a store payload. thenRun then reloads the operations
	 * view once the chat step has finished normally.
	 */
	public static void resolve(ServerPlayer player, UUID orderId, String resolution) {
		if (!requireAdmin(player, "resolve")) {
			return;
		}
		JsonObject body = actorBody(player);
		body.addProperty("resolution", resolution);
		SolroviaApiClient.serverPost("/connector/store/orders/" + orderId + "/resolve", body,
				ConnectorTelemetry.serverToken())
				.thenAccept(result -> runOnServer(() -> player.displayClientMessage(Component.literal(result.success()
						? "SOLROVIA Store • Заказ обработан."
						: "SOLROVIA Store • " + result.message())
						.withStyle(result.success() ? ChatFormatting.GREEN : ChatFormatting.RED), false)))
				.thenRun(() -> runOnServer(() -> loadOperations(player)));
	}

	/**
	 * Runs for one player; it returns unless the player has a session and the scheduled poll time
	 * has come. The next poll time is set before the in-flight check, so a player whose claim is
	 * still pending also waits another 200 ticks; e.g. at game time 1,000 the next attempt is at
	 * 1,200.
	 */
	public static void tick(ServerPlayer player) {
		UUID sessionId = ConnectorTelemetry.sessionId(player.getUUID());
		if (sessionId == null) {
			return;
		}
		long now = player.serverLevel().getGameTime();
		if (now < NEXT_DELIVERY_POLL.getOrDefault(player.getUUID(), 0L)) {
			return;
		}
		NEXT_DELIVERY_POLL.put(player.getUUID(), now + DELIVERY_POLL_TICKS);
		// At most one claim request per player at a time.
		AtomicBoolean activeRequest = DELIVERY_IN_FLIGHT.computeIfAbsent(player.getUUID(), ignored -> new AtomicBoolean());
		if (!activeRequest.compareAndSet(false, true)) {
			return;
		}
		JsonObject body = playerBody(player);
		body.addProperty("worker", "minecraft:" + ConnectorTelemetry.serverId());
		// The worker id names this server to the backend's claim.
		SolroviaApiClient.serverPost("/connector/store/deliveries/claim", body, ConnectorTelemetry.serverToken())
				.thenAccept(result -> runOnServer(() -> {
					try {
						if (result.success() && result.value().has("order")) {
							deliver(player, result.value().getAsJsonObject("order"));
						}
					} finally {
						activeRequest.set(false);
					}
				}));
	}

	/**
	 * Everything is validated before anything is granted: plan building and command parsing errors
	 * report "refund". An offline player or an inventory that is too full reports
	 * "awaiting_inventory". After the "started" journal entry, any failure reports
	 * "manual_review", since items or commands may already have been applied. This includes a
	 * failed journal write, which happens before anything is granted.
	 */
	private static void deliver(ServerPlayer player, JsonObject order) {
		UUID orderId = UUID.fromString(string(order, "id"));
		UUID claimToken = UUID.fromString(string(order, "claimToken"));
		JsonArray lines = order.getAsJsonArray("lines");
		DeliveryPlan plan;
		List<String> resolvedCommands;
		try {
			plan = buildDeliveryPlan(player, lines);
			resolvedCommands = resolveCommands(player, orderId, plan.commands());
		} catch (RuntimeException exception) {
			complete(orderId, claimToken, "refund", "invalid fulfillment: " + exception.getMessage());
			return;
		}
		// A player who left before the claim arrived is reported as awaiting_inventory, so
		// nothing is granted to a saved, removed player object.
		if (player.isRemoved()) {
			complete(orderId, claimToken, "awaiting_inventory", "player is offline");
			return;
		}
		if (!canFit(player, plan.items())) {
			complete(orderId, claimToken, "awaiting_inventory", "inventory is full");
			return;
		}
		try {
			// Written before granting, so a crash during delivery leaves a journal entry that
			// recoverJournal reports at the next start.
			journal(orderId, claimToken, "started");
			for (ItemStack stack : plan.items()) {
				// Copies keep the planned stacks intact. A refused add after canFit passed means
				// the inventory changed, which is treated as a partial delivery.
				if (!player.getInventory().add(stack.copy())) {
					throw new IllegalStateException("inventory changed during delivery");
				}
			}
			for (int index = 0; index < resolvedCommands.size(); index++) {
				performDeliveryCommand(resolvedCommands.get(index), index);
			}
			journal(orderId, claimToken, "delivered");
			complete(orderId, claimToken, "delivered", "");
			player.displayClientMessage(Component.literal("SOLROVIA Store • Заказ доставлен.").withStyle(ChatFormatting.GREEN), false);
		} catch (RuntimeException | IOException exception) {
			LOGGER.error("SOLROVIA Store delivery {} requires review", orderId, exception);
			complete(orderId, claimToken, "manual_review", exception.getMessage());
		}
	}

	/**
	 * Expands every order line into item stacks and console commands. Any invalid line throws,
	 * which deliver turns into a refund. Only item and bundle quantities multiply; privilege and
	 * command lines add their commands once per line whatever the quantity.
	 */
	private static DeliveryPlan buildDeliveryPlan(
			ServerPlayer player,
			JsonArray lines
	) {
		List<ItemStack> items = new ArrayList<>();
		List<String> commands = new ArrayList<>();
		for (JsonElement element : lines) {
			JsonObject line = element.getAsJsonObject();
			int quantity = Math.max(1, intValue(line, "quantity"));
			JsonObject fulfillment = line.getAsJsonObject("fulfillment");
			switch (string(line, "kind")) {
				case "item" -> addItem(items, string(fulfillment, "itemId"), quantity);
				case "bundle" -> {
					for (JsonElement itemElement : fulfillment.getAsJsonArray("items")) {
						JsonObject item = itemElement.getAsJsonObject();
						// multiplyExact throws ArithmeticException on int overflow instead of
						// wrapping; e.g. quantity 3 × count 16 gives 48 items.
						addItem(items, string(item, "itemId"), Math.multiplyExact(quantity, intValue(item, "count")));
					}
				}
				case "privilege" -> {
					String group = string(fulfillment, "group");
					long seconds = longValue(fulfillment, "durationSeconds");
					// Group names are 1–64 characters of letters, digits, '_', '.' or '-'.
					// Durations run from 60 seconds to 365 days (31,536,000 seconds).
					if (!group.matches("^[A-Za-z0-9_.-]{1,64}$") || seconds < 60
							|| seconds > Duration.ofDays(365).toSeconds()) {
						throw new IllegalArgumentException("invalid LuckPerms privilege");
					}
					// Buying a temporary copy of a group the player already holds permanently is
					// refused, and so refunded.
					if (hasPermanentGroup(player, group)) {
						throw new IllegalArgumentException("player already has permanent group " + group);
					}
					commands.add("lp user {player} parent addtemp " + group + " " + seconds + "s accumulate");
				}
				case "command" -> {
					JsonArray configuredCommands = fulfillment.getAsJsonArray("commands");
					if (configuredCommands == null || configuredCommands.isEmpty()) {
						throw new IllegalArgumentException("empty command product");
					}
					for (JsonElement commandElement : configuredCommands) {
						String command = commandElement.getAsString().trim();
						if (command.length() > 500) {
							throw new IllegalArgumentException("command is too long");
						}
						commands.add(command);
					}
				}
				default -> throw new IllegalArgumentException("unknown product kind");
			}
		}
		return new DeliveryPlan(items, commands);
	}

	/**
	 * Any id that fails to parse or resolves to air is rejected, as is any quantity outside
	 * 1..4,096. The quantity is then split into stacks of the item's default maximum; e.g. 100
	 * ender pearls (max 16) become six stacks of 16 and one of 4.
	 */
	private static void addItem(List<ItemStack> items, String itemId, int quantity) {
		ResourceLocation id = ResourceLocation.tryParse(itemId);
		Item item = id == null ? Items.AIR : BuiltInRegistries.ITEM.get(id);
		if (item == Items.AIR || quantity < 1 || quantity > 4_096) {
			throw new IllegalArgumentException("unknown item " + itemId);
		}
		int remaining = quantity;
		while (remaining > 0) {
			int stackSize = Math.min(remaining, item.getDefaultMaxStackSize());
			items.add(new ItemStack(item, stackSize));
			remaining -= stackSize;
		}
	}

	/** Substitutes placeholders and validates every command before anything is delivered. */
	private static List<String> resolveCommands(ServerPlayer player, UUID orderId, List<String> commands) {
		// Each command gets its placeholders filled with quantity 1 and is parsed against a fresh
		// console command source. validateParseResults throws on unknown commands or leftover
		// input. Wrapping that as IllegalArgumentException lets deliver classify it as a refund
		// before anything is granted.
		List<String> resolved = new ArrayList<>(commands.size());
		for (String command : commands) {
			String actualCommand = placeholders(command, player, orderId, 1);
			ParseResults<CommandSourceStack> parsed = server.getCommands().getDispatcher()
					.parse(actualCommand, server.createCommandSourceStack());
			try {
				Commands.validateParseResults(parsed);
			} catch (CommandSyntaxException exception) {
				throw new IllegalArgumentException("invalid delivery command", exception);
			}
			resolved.add(actualCommand);
		}
		return resolved;
	}

	private static void performDeliveryCommand(String command, int index) {
		// The callback may be invoked several times; the command counts as successful only if it
		// was invoked at least once and never reported failure. The index in the message is
		// 1-based for the log.
		AtomicBoolean callbackInvoked = new AtomicBoolean();
		AtomicBoolean callbackSucceeded = new AtomicBoolean(true);
		CommandSourceStack source = server.createCommandSourceStack().withCallback((success, result) -> {
			callbackInvoked.set(true);
			if (!success) {
				callbackSucceeded.set(false);
			}
		});
		server.getCommands().performPrefixedCommand(source, command);
		if (!callbackInvoked.get() || !callbackSucceeded.get()) {
			throw new IllegalStateException("delivery command " + (index + 1) + " did not succeed");
		}
	}

	/** Simulates inserting the delivery into copies of the main inventory slots. */
	private static boolean canFit(ServerPlayer player, List<ItemStack> deliveries) {
		// Works on copies of the main inventory list, so the player's inventory is untouched. Each
		// delivery first tops up matching stacks and then takes empty slots. The simulated slots
		// carry over between deliveries, so several stacks compete for the same space. Example: a
		// slot with 60 dirt takes 4 of a 64-dirt delivery, and the remaining 60 need an empty
		// slot.
		List<ItemStack> slots = player.getInventory().items.stream().map(ItemStack::copy).toList();
		List<ItemStack> simulation = new ArrayList<>(slots);
		for (ItemStack delivery : deliveries) {
			int remaining = delivery.getCount();
			for (ItemStack slot : simulation) {
				if (slot.isEmpty() || !ItemStack.isSameItemSameComponents(slot, delivery)) {
					continue;
				}
				int added = Math.min(slot.getMaxStackSize() - slot.getCount(), remaining);
				slot.grow(added);
				remaining -= added;
			}
			for (int index = 0; index < simulation.size() && remaining > 0; index++) {
				if (!simulation.get(index).isEmpty()) {
					continue;
				}
				int added = Math.min(delivery.getMaxStackSize(), remaining);
				simulation.set(index, delivery.copyWithCount(added));
				remaining -= added;
			}
			if (remaining > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The pending outcome is journaled before the first backend attempt, so a restart before
	 * confirmation still knows what to report. A failed write is only logged, and completion goes
	 * ahead.
	 */
	private static void complete(UUID orderId, UUID claimToken, String outcome, String error) {
		try {
			journal(orderId, claimToken, "completion_pending:" + outcome);
		} catch (IOException exception) {
			LOGGER.error("Could not persist pending completion for store order {}", orderId, exception);
		}
		completeAttempt(orderId, claimToken, outcome, error, 0);
	}

	/**
	 * Runs on backend callback and delayed-executor threads, not the server thread. A retryable
	 * failure on attempt 0 waits 1 s for attempt 1, and so on up to attempt 4 after 15 s. If
	 * attempt 4 fails, nextAttempt is 5, which is not below 5, so it gives up and logs "after 5
	 * attempt(s)". Non-retryable failures give up at once, and no retries are scheduled once the
	 * server reference is gone.
	 */
	private static void completeAttempt(
			UUID orderId,
			UUID claimToken,
			String outcome,
			String error,
			int attempt
	) {
		JsonObject body = serverBody();
		body.addProperty("claimToken", claimToken.toString());
		body.addProperty("outcome", outcome);
		body.addProperty("error", error == null ? "" : error);
		SolroviaApiClient
				.serverPost(
						"/connector/store/deliveries/" + orderId + "/complete",
						body,
						ConnectorTelemetry.serverToken()
				)
				.thenAccept(result -> {
					if (!result.success()) {
						int nextAttempt = attempt + 1;
						if (result.retryableFailure()
								&& nextAttempt < COMPLETION_RETRY_DELAYS_SECONDS.length
								&& server != null) {
							long delaySeconds = COMPLETION_RETRY_DELAYS_SECONDS[nextAttempt];
							LOGGER.warn(
									"Transient completion failure for store order {} ({} / HTTP {}), retrying in {}s",
									orderId,
									result.errorCode(),
									result.statusCode(),
									delaySeconds
							);
							CompletableFuture
									.delayedExecutor(delaySeconds, TimeUnit.SECONDS)
									.execute(() -> completeAttempt(
											orderId,
											claimToken,
											outcome,
											error,
											nextAttempt
									));
							return;
						}
						// Giving up writes no "completed" entry, so the journal's latest state for
						// this order remains completion_pending.
						LOGGER.error(
								"Could not complete store order {} after {} attempt(s): {} / HTTP {}",
								orderId,
								attempt + 1,
								result.errorCode(),
								result.statusCode()
						);
						return;
					}
					try {
						journal(orderId, claimToken, "completed:" + outcome);
					} catch (IOException exception) {
						LOGGER.error("Could not confirm store journal for {}", orderId, exception);
					}
				});
	}

	/**
	 * Reads the latest journal state per order and re-sends a completion for each entry the
	 * journal marks unresolved. The outcome is derived from the recorded state. Runs from
	 * onServerStarted after the server reference is set.
	 */
	private static void recoverJournal() {
		Map<UUID, StoreDeliveryJournal.JournalState> pending;
		try {
			pending = DELIVERY_JOURNAL.latest();
		} catch (IOException exception) {
			LOGGER.error("Could not recover SOLROVIA Store delivery journal", exception);
			return;
		}
		for (Map.Entry<UUID, StoreDeliveryJournal.JournalState> entry : pending.entrySet()) {
			StoreDeliveryJournal.JournalState state = entry.getValue();
			if (!state.unresolved()) {
				continue;
			}
			String outcome = StoreValues.recoveryOutcome(state.state());
			LOGGER.warn(
					"Recovering unresolved SOLROVIA Store delivery {} with outcome {}",
					entry.getKey(),
					outcome
			);
			complete(entry.getKey(), state.claimToken(), outcome, "recovered from unresolved local delivery journal after server restart");
		}
	}

	/**
	 * A failed append is thrown to the caller, because delivery safety depends on it. A failed
	 * compaction only logs a warning, since the appended entry is already stored.
	 */
	private static void journal(UUID orderId, UUID claimToken, String state) throws IOException {
		DELIVERY_JOURNAL.append(orderId, claimToken, state);
		try {
			DELIVERY_JOURNAL.compactIfNeeded();
		} catch (IOException exception) {
			LOGGER.warn("Could not compact SOLROVIA Store delivery journal", exception);
		}
	}

	private static String placeholders(String command, ServerPlayer player, UUID orderId, int quantity) {
		// Literal replacement of every occurrence of each token; e.g. "give {player}
		// minecraft:diamond" for a player named PlayerOne becomes "give PlayerOne
		// minecraft:diamond".
		return command
				.replace("{player}", player.getGameProfile().getName())
				.replace("{uuid}", player.getUUID().toString())
				.replace("{quantity}", Integer.toString(quantity))
				.replace("{order_id}", orderId.toString());
	}

	private static String translation(String namespace, String locale, String key) {
		// Returns the trimmed string value, or "" when the key is missing or not a JSON string.
		JsonObject bundle = language(namespace, locale);
		if (bundle.has(key) && bundle.get(key).isJsonPrimitive() && bundle.getAsJsonPrimitive(key).isString()) {
			return bundle.get(key).getAsString().trim();
		}
		return "";
	}

	private static String translatedDescription(String namespace, String locale, String translationKey) {
		// First tries the keys key.description, key.desc and key.tooltip in that order. Failing
		// those, it joins with spaces up to three non-blank values whose keys start with the
		// translation key plus '.' and contain "description" or "tooltip", taken in the file's key
		// order.
		JsonObject bundle = language(namespace, locale);
		for (String suffix : List.of(".description", ".desc", ".tooltip")) {
			String value = translation(namespace, locale, translationKey + suffix);
			if (!value.isBlank()) {
				return value;
			}
		}
		List<String> fragments = new ArrayList<>();
		for (Map.Entry<String, JsonElement> entry : bundle.entrySet()) {
			String key = entry.getKey();
			if (key.startsWith(translationKey + ".")
					&& (key.contains("description") || key.contains("tooltip"))
					&& entry.getValue().isJsonPrimitive()
					&& entry.getValue().getAsJsonPrimitive().isString()) {
				String value = entry.getValue().getAsString().trim();
				if (!value.isBlank()) {
					fragments.add(value);
				}
				if (fragments.size() == 3) {
					break;
				}
			}
		}
		return String.join(" ", fragments);
	}

	/** Loads a language file from the classpath, falling back to the owning mod's file. */
	private static JsonObject language(String namespace, String locale) {
		// Tries the classpath resource first, then the owning mod file found by namespace. Parse
		// or read errors are logged at debug level and yield an empty object, which is cached like
		// any other result.
		String cacheKey = namespace + ":" + locale;
		return LANGUAGES.computeIfAbsent(cacheKey, ignored -> {
			String resource = "assets/" + namespace + "/lang/" + locale + ".json";
			try (InputStream stream = StoreService.class.getClassLoader().getResourceAsStream(resource)) {
				if (stream != null) {
					return JsonParser
							.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
							.getAsJsonObject();
				}
			} catch (RuntimeException | IOException exception) {
				LOGGER.debug("Could not read language resource {}", resource, exception);
			}
			try {
				IModFileInfo modFile = ModList.get().getModFileById(namespace);
				if (modFile == null) {
					return new JsonObject();
				}
				java.nio.file.Path path = modFile.getFile().findResource(
						"assets", namespace, "lang", locale + ".json"
				);
				if (!Files.isRegularFile(path)) {
					return new JsonObject();
				}
				try (InputStream stream = Files.newInputStream(path)) {
					return JsonParser
							.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
							.getAsJsonObject();
				}
			} catch (RuntimeException | IOException exception) {
				LOGGER.debug("Could not read language resource {}", resource, exception);
				return new JsonObject();
			}
		});
	}

	private static String rarityRU(String rarity) {
		// Maps the serialized rarity to Russian text; "common" and any unrecognised value fall to
		// the default.
		return switch (rarity) {
			case "uncommon" -> "необычная";
			case "rare" -> "редкая";
			case "epic" -> "эпическая";
			default -> "обычная";
		};
	}

	private static String joinDescription(String base, String details) {
		// With no description the details line stands alone, e.g. "Stack: 64 • Rarity: common";
		// otherwise the two are joined with " • ".
		return base.isBlank() ? details : base + " • " + details;
	}

	/** Renders the item texture as a 256×256 PNG; returns "" if unavailable or larger than 512 KiB. */
	private static String iconBase64(String itemId) {
		// Looks for assets/<namespace>/textures/item/<path>.png on the classpath, then in the mod
		// file. Nearest-neighbour scaling keeps pixel art sharp; a 16×16 texture becomes 16×16
		// blocks of 256×256. Any read, decode or encode error yields "", as does PNG output over
		// 524,288 bytes.
		ResourceLocation id = ResourceLocation.tryParse(itemId);
		if (id == null) {
			return "";
		}
		try {
			String resource = "assets/" + id.getNamespace()
					+ "/textures/item/" + id.getPath() + ".png";
			BufferedImage image = null;
			try (InputStream packed = StoreService.class.getClassLoader()
					.getResourceAsStream(resource)) {
				if (packed != null) {
					image = ImageIO.read(packed);
				}
			}
			if (image == null) {
				IModFileInfo modFile = ModList.get().getModFileById(id.getNamespace());
				if (modFile == null) {
					return "";
				}
				java.nio.file.Path modded = modFile.getFile().findResource(
						"assets", id.getNamespace(), "textures", "item", id.getPath() + ".png"
				);
				if (!Files.isRegularFile(modded)) {
					return "";
				}
				try (InputStream stream = Files.newInputStream(modded)) {
					image = ImageIO.read(stream);
				}
			}
			if (image == null) {
				return "";
			}
			BufferedImage prepared = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = prepared.createGraphics();
			graphics.setRenderingHint(
					RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
			);
			graphics.drawImage(image, 0, 0, 256, 256, null);
			graphics.dispose();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			ImageIO.write(prepared, "png", output);
			if (output.size() > 512 * 1024) {
				return "";
			}
			return Base64.getEncoder().encodeToString(output.toByteArray());
		} catch (RuntimeException | IOException exception) {
			LOGGER.debug("Could not extract store icon for {}", itemId, exception);
			return "";
		}
	}

	private static String modName(String modId) {
		// Uses the display name of the first mod in the file, and falls back to the raw mod id
		// when there is no file or it declares no mods.
		IModFileInfo modFile = ModList.get().getModFileById(modId);
		if (modFile == null || modFile.getMods().isEmpty()) {
			return modId;
		}
		return modFile.getMods().getFirst().getDisplayName();
	}

	private static boolean hasPermanentGroup(ServerPlayer player, String groupName) {
		// The name is lowercased because the snapshot stores lowercase names in a Set.copyOf
		// result, which compares exactly and drops the TreeSet's case-insensitive ordering.
		PermanentGroupSnapshot snapshot = permanentGroupSnapshot(player);
		return snapshot.available()
				&& snapshot.groups().contains(groupName.toLowerCase(Locale.ROOT));
	}

	/** Reads the player's non-expiring LuckPerms groups via reflection, since LuckPerms is optional. */
	static PermanentGroupSnapshot permanentGroupSnapshot(ServerPlayer player) {
		// Goes through LuckPermsProvider.get, then getUserManager, then getUser for the player's
		// UUID; a player not loaded there gives "unavailable". Only true, non-expiring nodes keyed
		// "group.<name>" are kept, with names of 1–64 characters from [a-z0-9_.-]; e.g.
		// "group.vip" yields "vip". Exceptions from the invoked methods arrive wrapped as
		// InvocationTargetException and are handled by the second catch.
		Set<String> permanentGroups = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		try {
			Class<?> providerClass = Class.forName("net.luckperms.api.LuckPermsProvider");
			Object api = providerClass.getMethod("get").invoke(null);
			Object userManager = api.getClass().getMethod("getUserManager").invoke(api);
			Object user = userManager.getClass().getMethod("getUser", UUID.class).invoke(userManager, player.getUUID());
			if (user == null) {
				return PermanentGroupSnapshot.unavailable();
			}
			Object nodes = user.getClass().getMethod("getNodes").invoke(user);
			if (!(nodes instanceof Iterable<?> iterable)) {
				return PermanentGroupSnapshot.unavailable();
			}
			for (Object node : iterable) {
				String key = String.valueOf(node.getClass().getMethod("getKey").invoke(node))
						.toLowerCase(Locale.ROOT);
				boolean value = (boolean) node.getClass().getMethod("getValue").invoke(node);
				boolean temporary = (boolean) node.getClass().getMethod("hasExpiry").invoke(node);
				if (!value || temporary || !key.startsWith("group.") || key.length() <= "group.".length()) {
					continue;
				}
				String group = key.substring("group.".length());
				if (group.matches("^[a-z0-9_.-]{1,64}$")) {
					permanentGroups.add(group);
				}
			}
			return new PermanentGroupSnapshot(true, Set.copyOf(permanentGroups));
		} catch (ClassNotFoundException ignored) {
			return PermanentGroupSnapshot.unavailable();
		} catch (ReflectiveOperationException exception) {
			LOGGER.warn("Could not inspect LuckPerms membership", exception);
			return PermanentGroupSnapshot.unavailable();
		}
	}

	/**
	 * available=false means membership could not be read, which callers treat differently from an
	 * available but empty group set. The unavailable instance is shared.
	 */
	record PermanentGroupSnapshot(boolean available, Set<String> groups) {
		private static final PermanentGroupSnapshot UNAVAILABLE =
				new PermanentGroupSnapshot(false, Set.of());

		static PermanentGroupSnapshot unavailable() {
			return UNAVAILABLE;
		}
	}

	private static boolean requireAdmin(ServerPlayer player, String action) {
		// Operator level 4 is required. The refusal is sent under the caller's action name so the
		// client shows it on the right screen.
		if (player.hasPermissions(4)) {
			return true;
		}
		send(player, action, false, "Для управления магазином требуется OP 4.", new JsonObject());
		return false;
	}

	private static void send(ServerPlayer player, String action, boolean success, String message, JsonObject body) {
		// Players who have left, or whose client lacks the store channel, are skipped silently;
		// null message and body become "" and "{}".
		if (player.isRemoved() || !clientSupportsStore(player)) {
			return;
		}
		PacketDistributor.sendToPlayer(
				player,
				new StorePayloads.Response(
						action,
						success,
						message == null ? "" : message,
						body == null ? "{}" : body.toString()
				)
		);
	}

	/**
	 * Every backend body starts with the server id.
	 */
	private static JsonObject serverBody() {
		JsonObject body = new JsonObject();
		body.addProperty("serverId", ConnectorTelemetry.serverId());
		return body;
	}

	private static JsonObject playerBody(ServerPlayer player) {
		JsonObject body = serverBody();
		UUID sessionId = ConnectorTelemetry.sessionId(player.getUUID());
		// An empty string stands for "no session" rather than a missing field.
		body.addProperty("sessionId", sessionId == null ? "" : sessionId.toString());
		return body;
	}

	private static JsonObject actorBody(ServerPlayer player) {
		JsonObject body = serverBody();
		UUID sessionId = ConnectorTelemetry.sessionId(player.getUUID());
		body.addProperty("actorSessionId", sessionId == null ? "" : sessionId.toString());
		// Only level 4 or 0 is reported, never the player's exact operator level.
		body.addProperty("actorOpLevel", player.hasPermissions(4) ? 4 : 0);
		return body;
	}

	private static void copy(JsonObject target, JsonObject source, String... names) {
		for (String name : names) {
			// Absent keys and JSON nulls are skipped, so the backend sees omitted fields rather
			// than explicit nulls.
			if (source.has(name) && !source.get(name).isJsonNull()) {
				target.add(name, source.get(name).deepCopy());
			}
		}
	}

	private static String string(JsonObject object, String name) {
		// Returns "" for a null object, a missing key, or an object, array or null value. A number
		// comes back in its text form.
		return object != null && object.has(name) && object.get(name).isJsonPrimitive()
				? object.get(name).getAsString() : "";
	}

	private static int intValue(JsonObject object, String name) {
		// Missing keys give 0, but a present value that is not numeric throws rather than
		// defaulting.
		return object != null && object.has(name) ? object.get(name).getAsInt() : 0;
	}

	private static long longValue(JsonObject object, String name) {
		return object != null && object.has(name) ? object.get(name).getAsLong() : 0L;
	}

	private static int parseInt(String value, int fallback) {
		// Trims before parsing, so " 32" reads as 32; unparseable text returns the fallback.
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException exception) {
			return fallback;
		}
	}

	private static void runOnServer(Runnable task) {
		// Queues the task on the server thread; once the server has stopped, the task is dropped
		// without running.
		MinecraftServer active = server;
		if (active != null) {
			active.execute(task);
		}
	}

	/**
	 * Delivery work for one claimed order: item stacks to insert and commands with unfilled
	 * placeholders.
	 */
	private record DeliveryPlan(List<ItemStack> items, List<String> commands) {
	}
}
