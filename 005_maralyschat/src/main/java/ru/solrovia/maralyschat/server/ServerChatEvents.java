/*
 * Takes over chat handling on a NeoForge server by listening to server, player and chat events. On
 * server start it clears the staff, moderation, channel, chat and AI state, starts the database,
 * and launches six asynchronous restores whose combined future is kept in servicesReady. Logins
 * wait on that future before the player joins the chat manager. Vanilla chat is cancelled and
 * rerouted through ServerChatManager. Death and advancement announcements are resent as
 * SystemEventPayload packets, and vanilla message commands are blocked for players under a global
 * mute.
 */
package ru.solrovia.maralyschat.server;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import ru.solrovia.maralyschat.SolroviaChat;
import ru.solrovia.maralyschat.api.ChannelRegistry;
import ru.solrovia.maralyschat.chat.ChatChannel;
import ru.solrovia.maralyschat.config.ServerConfig;
import ru.solrovia.maralyschat.moderation.ModerationService;
import ru.solrovia.maralyschat.network.ChatPayloads;
import ru.solrovia.maralyschat.network.SystemEventKind;
import ru.solrovia.maralyschat.security.Permission;
import ru.solrovia.maralyschat.security.StaffService;
import ru.solrovia.maralyschat.storage.DatabaseService;

public final class ServerChatEvents {
    /**
     * Starts already completed, so a login handled before any server start proceeds at once; each
     * server start replaces it with the combined restore future. It is volatile so a future
     * written on one thread is visible to readers on another.
     */
    private static volatile CompletableFuture<Void> servicesReady = CompletableFuture.completedFuture(null);

    private ServerChatEvents() {
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        if (ServerConfig.upgradeAdvertisingContent()) {
            SolroviaChat.LOGGER.info(
                    "Updated advertising content to revision {} in the existing server config",
                    ServerConfig.ADVERTISING_CONTENT_REVISION
            );
        }

        // Clearing comes before the restores below refill these same singletons, so restored
        // records are not layered over state left from an earlier start in the same process.
        StaffService.INSTANCE.reset();
        StaffService.INSTANCE.loadAdditionalAdmins(event.getServer().getServerDirectory());
        ModerationService.INSTANCE.reset();
        SolroviaToxicityGuard.clear();
        ChannelSettingsService.INSTANCE.reset();
        ServerChatManager.INSTANCE.reset();
        ClientChatStateBridge.reset();
        AiChatService.resetSessionCaches();
        AdvertisingService.INSTANCE.reset();
        dashboardRefreshTicks = 0;

        // The database is started before the load calls below, which read from it.
        DatabaseService.INSTANCE.start(event.getServer());
        AiChatService.initializePersistentMemory();

        ChannelRegistry.INSTANCE.register(AiChannelProvider.INSTANCE);

        // Each load is independent, and each thenAccept feeds its rows into one service singleton
        // as the rows arrive.
        CompletableFuture<Void> staff = DatabaseService.INSTANCE.loadStaff()
                .thenAccept(profiles -> profiles.forEach(StaffService.INSTANCE::restore));
        CompletableFuture<Void> disabled = DatabaseService.INSTANCE.loadDisabledStaff()
                .thenAccept(values -> values.forEach(StaffService.INSTANCE::restoreDisabled));
        CompletableFuture<Void> warnings = DatabaseService.INSTANCE.loadWarnings()
                .thenAccept(values -> values.forEach(ModerationService.INSTANCE::restoreWarning));
        CompletableFuture<Void> mutes = DatabaseService.INSTANCE.loadMutes()
                .thenAccept(values -> values.forEach(ModerationService.INSTANCE::restoreMute));
        CompletableFuture<Void> policies = DatabaseService.INSTANCE.loadChannelPolicies()
                .thenAccept(values -> values.forEach(ChannelSettingsService.INSTANCE::restore));
        CompletableFuture<Void> general = DatabaseService.INSTANCE.loadGeneralSettings()
                .thenAccept(settings -> settings.ifPresent(ChannelSettingsService.INSTANCE::restoreGeneral));
        // Completes only when all six restores finish; if any of them fails, it completes
        // exceptionally.
        servicesReady = CompletableFuture.allOf(staff, disabled, warnings, mutes, policies, general);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Only session-level state is cleared and the database closed; staff, moderation and
        // channel settings are cleared on the next start instead.
        ServerChatManager.INSTANCE.reset();
        ClientChatStateBridge.reset();
        AiChatService.resetSessionCaches();
        DatabaseService.INSTANCE.close();
    }


    /**
     * Counts server ticks since the last dashboard push; it is zeroed on server start and after
     * each push.
     */
    private static int dashboardRefreshTicks;

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Advertising advances on every tick, before the throttle check below.
        AdvertisingService.INSTANCE.tick(event.getServer());
        // The pre-increment lets the push run on the 40th tick: the counter reaches 40, passes the
        // check and is zeroed, giving one push per 40 ticks (two seconds at the usual 20 ticks per
        // second).
        if (++dashboardRefreshTicks < 40) return;
        dashboardRefreshTicks = 0;
        for (var player : event.getServer().getPlayerList().getPlayers()) {
            // Only players holding OPEN_PANEL receive the stats.
            if (StaffService.INSTANCE.has(player, Permission.OPEN_PANEL)) {
                AdminDataService.pushChatStats(player);
            }
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        ChatCommands.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The join work goes through OnlinePlayerRef.execute rather than the raw player,
            // because whenComplete may fire later, on whichever thread completed the restores.
            OnlinePlayerRef playerRef = OnlinePlayerRef.of(player);
            servicesReady.whenComplete((ignored, error) -> {
                // A failed restore is only logged; the player still joins the chat with whatever
                // state did restore.
                if (error != null) {
                    SolroviaChat.LOGGER.error("Chat services failed to restore before player join", error);
                }
                playerRef.execute(connected -> {
                    ServerChatManager.INSTANCE.playerJoined(connected);
                    AiChatService.loadPlayerMemory(connected);
                });
            });
        }
    }

    /**
     * LOWEST priority makes this cleanup run after the other handlers of the logout event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ServerChatManager.INSTANCE.playerLeft(player);
            ClientChatStateBridge.clearPlayer(player.getUUID());
            AiChatService.unloadPlayer(player.getUUID());
            SolroviaToxicityGuard.reset(player);

            CuriosLeakMitigation.releaseLogout(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onClone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer replacement) {
            // Curios repair is done before the chat manager is told about the replacement player.
            CuriosLeakMitigation.repairClone(replacement);

            ServerChatManager.INSTANCE.playerCloned(replacement);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerDeath(LivingDeathEvent event) {
        // Nothing is sent for non-players, or when the showDeathMessages game rule is off.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.level().getGameRules().getBoolean(GameRules.RULE_SHOWDEATHMESSAGES)) return;

        Component message = player.getCombatTracker().getDeathMessage();
        // It counts as a kill when either the direct source entity or the credited killer is a
        // player, so a player who falls after being hit by another player is reported as KILL;
        // otherwise it is DEATH.
        boolean kill = event.getSource().getEntity() instanceof ServerPlayer
                || player.getKillCredit() instanceof ServerPlayer;
        SystemEventKind kind = kill ? SystemEventKind.KILL : SystemEventKind.DEATH;

        // The dead player's team is read once, and each online player is tested against that
        // team's death-message visibility.
        var deceasedTeam = player.getTeam();
        player.getServer().getPlayerList().getPlayers().forEach(other -> {
            if (deathMessageVisibleTo(deceasedTeam, other)) {
                PacketDistributor.sendToPlayer(other, new ChatPayloads.SystemEventPayload(kind, message));
            }
        });
    }

    @SubscribeEvent
    public static void onAdvancement(AdvancementEvent.AdvancementEarnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.level().getGameRules().getBoolean(GameRules.RULE_ANNOUNCE_ADVANCEMENTS)) return;

        AdvancementHolder advancement = event.getAdvancement();
        advancement.value().display().ifPresent(display -> {
            if (!display.shouldAnnounceChat()) return;

            // One announcement component is built and sent to every online player, with no team
            // filtering, unlike deaths.
            Component message = display.getType().createAnnouncement(advancement, player);
            player.getServer().getPlayerList().getPlayers().forEach(other -> PacketDistributor.sendToPlayer(
                    other,
                    new ChatPayloads.SystemEventPayload(SystemEventKind.ADVANCEMENT, message)
            ));
        });
    }

    @SubscribeEvent
    public static void onVanillaChat(ServerChatEvent event) {
        // Cancelling stops the vanilla broadcast. The raw text is then routed directly when
        // already on the server thread, or queued onto it otherwise.
        event.setCanceled(true);
        ServerPlayer player = event.getPlayer();
        Runnable route = () -> ServerChatManager.INSTANCE.handleVanillaChatFallback(player, event.getRawText());
        if (player.getServer().isSameThread()) route.run();
        else player.getServer().execute(route);
    }

    @SubscribeEvent
    public static void onCommand(CommandEvent event) {
        // Only commands run by a player entity are checked; console and command-block commands
        // pass through.
        if (!(event.getParseResults().getContext().getSource().getEntity() instanceof ServerPlayer player)) return;

        // The first word becomes the root: "/Tell x hi" trims, drops the slash and lowercases to
        // "tell", and a bare "me" yields "me".
        String raw = event.getParseResults().getReader().getString().trim();
        String command = raw.startsWith("/") ? raw.substring(1) : raw;
        int space = command.indexOf(' ');
        String root = (space < 0 ? command : command.substring(0, space)).toLowerCase(Locale.ROOT);
        if (!isMutedVanillaMessageCommand(root)) return;

        long now = System.currentTimeMillis();
        // Only a mute on the GLOBAL channel blocks these commands; unmuted players and other
        // commands are left untouched.
        ModerationService.INSTANCE.activeMute(player.getUUID(), ChatChannel.GLOBAL, now).ifPresent(mute -> {
            event.setCanceled(true);
            // Remaining time is rounded up to whole seconds with a floor of 1: 1500 ms left gives
            // 2, and an expiry already reached gives 1.
            String remaining = mute.permanent()
                    ? "навсегда"
                    : Math.max(1L, (long) Math.ceil((mute.expiresAt() - now) / 1_000.0)) + " сек";
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                    "Доступ к чату ограничен. Осталось: " + remaining + ". Причина: " + mute.reason()
            ));
        });
    }

    /**
     * Matches the bare and the minecraft:-prefixed roots of the vanilla message commands; any
     * other namespace does not match.
     */
    private static boolean isMutedVanillaMessageCommand(String root) {
        return switch (root) {
            case "msg", "tell", "w", "whisper", "me", "say",
                    "minecraft:msg", "minecraft:tell", "minecraft:w", "minecraft:whisper",
                    "minecraft:me", "minecraft:say" -> true;
            default -> false;
        };
    }

    private static boolean deathMessageVisibleTo(
            net.minecraft.world.scores.Team deceasedTeam,
            ServerPlayer recipient
    ) {
        // A player with no team, or a team set to ALWAYS, is announced to everyone; NEVER hides
        // the message from all players.
        if (deceasedTeam == null
                || deceasedTeam.getDeathMessageVisibility() == net.minecraft.world.scores.Team.Visibility.ALWAYS) {
            return true;
        }
        if (deceasedTeam.getDeathMessageVisibility() == net.minecraft.world.scores.Team.Visibility.NEVER) {
            return false;
        }
        // Compares by reference, so it only holds when both players report the same Team object.
        boolean sameTeam = recipient.getTeam() == deceasedTeam;
        // Only the two HIDE cases reach this switch; the ALWAYS and NEVER arms, already handled
        // above, keep it exhaustive.
        return switch (deceasedTeam.getDeathMessageVisibility()) {
            case HIDE_FOR_OTHER_TEAMS -> sameTeam;
            case HIDE_FOR_OWN_TEAM -> !sameTeam;
            case ALWAYS, NEVER -> true;
        };
    }
}
