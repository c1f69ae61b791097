/*
 * Registers the mod's chat, staff, AI-setting, advertising and moderation slash commands with the
 * server's Brigadier dispatcher, and implements every handler those commands run. register builds
 * the command tree once. Its requires() predicates hide nodes from sources that fail them: isOp
 * checks permission level 2, and has checks a StaffService permission. Handlers read their
 * arguments, call shared singletons such as ServerChatManager, StaffService, ModerationService,
 * AiChatService and AdvertisingService, and report back to the caller. Moderation handlers change
 * state through ModerationService first, then persist the returned entries with DatabaseService,
 * and end by writing an audit record.
 */
package ru.solrovia.maralyschat.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import ru.solrovia.maralyschat.config.ServerConfig;
import ru.solrovia.maralyschat.moderation.DurationParser;
import ru.solrovia.maralyschat.moderation.ModerationService;
import ru.solrovia.maralyschat.moderation.MuteEntry;
import ru.solrovia.maralyschat.moderation.MuteScope;
import ru.solrovia.maralyschat.moderation.WarningEntry;
import ru.solrovia.maralyschat.network.ChatPayloads;
import ru.solrovia.maralyschat.security.Permission;
import ru.solrovia.maralyschat.security.StaffService;
import ru.solrovia.maralyschat.storage.AuditEntry;
import ru.solrovia.maralyschat.storage.DatabaseService;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class ChatCommands {
    private ChatCommands() {
    }

    /**
     * Call this with the dispatcher during command registration. The admin-message command name is
     * read from ServerConfig at this point and baked into the tree as a literal, so a later config
     * change does not rename the registered command. Each handler's int return is the Brigadier
     * result: 0 for a refused or failed action, otherwise 1 or a count.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The root predicate admits only sources whose entity is a ServerPlayer, so the console
        // and command blocks cannot reach any subcommand. Children add isOp or has(...) on top.
        // Bare /adminchat and /adminchat panel both run openAdminPanel, but the bare form carries
        // no OPEN_PANEL predicate. "api" takes a greedy string, so everything after it, spaces
        // included, becomes the key. "model" takes a single word with catalog suggestions.
        dispatcher.register(Commands.literal("adminchat")
                .requires(source -> source.getEntity() instanceof ServerPlayer)
                .then(Commands.literal("api")
                        .requires(ChatCommands::isOp)
                        .then(Commands.argument("key", StringArgumentType.greedyString())
                                .executes(ChatCommands::setApiKey)))
                .then(Commands.literal("model")
                        .requires(ChatCommands::isOp)
                        .executes(ChatCommands::showAiModel)
                        .then(Commands.argument("name", StringArgumentType.word())
                                .suggests(ChatCommands::suggestAiModels)
                                .executes(ChatCommands::setAiModel)))
                .then(Commands.literal("aimem")
                        .requires(ChatCommands::isOp)
                        .executes(ChatCommands::openAiMemory)
                        .then(Commands.literal("add")
                                .then(Commands.argument("text", StringArgumentType.greedyString())
                                        .executes(ChatCommands::addAiMemory)))
                        .then(Commands.literal("show")
                                .executes(ChatCommands::showAiMemory))
                        .then(Commands.literal("clear")
                                .executes(ChatCommands::clearAiMemory)))
                .then(Commands.literal("panel")
                        .requires(source -> has(source, Permission.OPEN_PANEL))
                        .executes(ChatCommands::openAdminPanel))
                .executes(ChatCommands::openAdminPanel)
                .then(Commands.literal("add")
                        .requires(ChatCommands::isOp)
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(ChatCommands::addAdmin)))
                .then(Commands.literal("del")
                        .requires(ChatCommands::isOp)
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(ChatCommands::delAdmin)))
        );

        // Op-only model-catalog command. The bare form lists the catalog, and the word argument
        // switches the model. It shares suggestAiModels with /adminchat model, so both offer the
        // same ids.
        dispatcher.register(Commands.literal("changedeepseek")
                .requires(ChatCommands::isOp)
                .executes(ChatCommands::showDeepSeekCatalog)
                .then(Commands.argument("model", StringArgumentType.word())
                        .suggests(ChatCommands::suggestAiModels)
                        .executes(ChatCommands::changeDeepSeekModel)));


        // Op-only advertising controls. The bare form reports status, "sendnow" pushes one round
        // immediately, and "restart" resets the timer.
        dispatcher.register(Commands.literal("maralysads")
                .requires(ChatCommands::isOp)
                .executes(ChatCommands::advertisingStatus)
                .then(Commands.literal("sendnow")
                        .executes(ChatCommands::sendAdvertisementNow))
                .then(Commands.literal("restart")
                        .executes(ChatCommands::restartAdvertisingTimer)));

        // Only the full three-literal path is executable. There is no predicate, so any source can
        // parse it, but the handler calls getPlayerOrException, so a non-player source gets a
        // command exception.
        dispatcher.register(Commands.literal("help")
                .then(Commands.literal("solrovia")
                        .then(Commands.literal("chat")
                                .executes(ChatCommands::showPublicChatHelp))));

        // This node has no requires() predicate, so every player can see it. Both the enabled flag
        // and the ADMIN_CHAT permission are checked only when it runs.
        dispatcher.register(Commands.literal(ServerConfig.ADMIN_MESSAGE_COMMAND.get())
                .then(Commands.argument("message", StringArgumentType.greedyString())
                        .executes(context -> {
                            // The player is resolved before the enabled check, so a non-player
                            // source fails with an exception even while the command is disabled.
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            // When disabled, the command returns 0 and sends no message to the
                            // caller.
                            if (!ServerConfig.ADMIN_MESSAGE_COMMAND_ENABLED.getAsBoolean()) {
                                return 0;
                            }
                            // Because nothing hides this command, the permission check happens
                            // here and the refusal is explained to the player.
                            if (!StaffService.INSTANCE.has(player, Permission.ADMIN_CHAT)) {
                                player.sendSystemMessage(Component.literal("[!] У тебя нет доступа к админ-чату."));
                                return 0;
                            }
                            ServerChatManager.INSTANCE.sendAdminChat(player, StringArgumentType.getString(context, "message"));
                            return 1;
                        })));

        // The enabled check comes before the player is resolved, so while disabled even a
        // non-player source just gets 0. No permission check is done in this handler.
        dispatcher.register(Commands.literal("cn")
                .then(Commands.argument("message", StringArgumentType.greedyString())
                        .executes(context -> {
                            if (!ServerConfig.CLAN_COMMAND_ENABLED.getAsBoolean()) {
                                return 0;
                            }
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            ServerChatManager.INSTANCE.sendClanChat(player, StringArgumentType.getString(context, "message"));
                            return 1;
                        })));

        // Hidden from anyone without ADMIN_CHAT. The bare form toggles the caller's admin channel,
        // and the form with a message sends that one message to admin chat.
        dispatcher.register(Commands.literal("ac")
                .requires(source -> has(source, Permission.ADMIN_CHAT))
                .executes(context -> {
                    ServerChatManager.INSTANCE.toggleAdminChannel(context.getSource().getPlayerOrException());
                    return 1;
                })
                .then(Commands.argument("message", StringArgumentType.greedyString())
                        .executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            ServerChatManager.INSTANCE.sendAdminChat(player, StringArgumentType.getString(context, "message"));
                            return 1;
                        })));

        // Duration and reason are both required. EntityArgument.player() must resolve to exactly
        // one online player, so only online players can be targeted.
        dispatcher.register(Commands.literal("mute")
                .requires(source -> has(source, Permission.MUTES))
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("duration", StringArgumentType.word())
                                .then(Commands.argument("reason", StringArgumentType.greedyString())
                                        .executes(ChatCommands::mute)))));

        // Revokes every active mute of the target at once, not a single chosen mute.
        dispatcher.register(Commands.literal("unmute")
                .requires(source -> has(source, Permission.MUTES))
                .then(Commands.argument("player", EntityArgument.player())
                        .executes(ChatCommands::unmute)));

        // The reason is a greedy string, so the rest of the line is the reason.
        dispatcher.register(Commands.literal("warn")
                .requires(source -> has(source, Permission.WARNINGS))
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("reason", StringArgumentType.greedyString())
                                .executes(ChatCommands::warn))));

        // The bare form has no predicate, so any player can list their own active warnings. The
        // "remove" and "player" branches both require WARNINGS. The id is parsed by word(), which
        // accepts hyphens, so a full UUID fits in one word.
        dispatcher.register(Commands.literal("pred")
                .executes(context -> showWarnings(context.getSource(), context.getSource().getPlayerOrException()))
                .then(Commands.literal("remove")
                        .requires(source -> has(source, Permission.WARNINGS))
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(ChatCommands::removeWarning))))
                .then(Commands.argument("player", EntityArgument.player())
                        .requires(source -> has(source, Permission.WARNINGS))
                        .executes(context -> showWarnings(context.getSource(), EntityArgument.getPlayer(context, "player")))));
    }

    /**
     * The permission is checked again here because bare /adminchat reaches this handler without
     * the OPEN_PANEL predicate. On success the client first gets the open-panel payload, carrying
     * the permission mask from StaffService, and then the current settings from AdminDataService.
     */
    private static int openAdminPanel(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        if (!StaffService.INSTANCE.has(player, Permission.OPEN_PANEL)) {
            player.sendSystemMessage(Component.translatable("notice.maralyschat.no_permission"));
            return 0;
        }
        PacketDistributor.sendToPlayer(player, new ChatPayloads.OpenAdminPanelPayload(StaffService.INSTANCE.clientPermissionMask(player)));
        AdminDataService.sendSettings(player);
        return 1;
    }

    /**
     * The status string comes from AdvertisingService. Passing false to sendSuccess means the
     * feedback is not broadcast to other ops.
     */
    private static int advertisingStatus(CommandContext<CommandSourceStack> context) {
        context.getSource().sendSuccess(
                () -> Component.literal("Solrovia advertising: " + AdvertisingService.INSTANCE.status()),
                false
        );
        return 1;
    }

    /**
     * sendNow reports whether anything went out. The feedback text and the 1/0 result both follow
     * that boolean.
     */
    private static int sendAdvertisementNow(CommandContext<CommandSourceStack> context) {
        var server = context.getSource().getServer();
        boolean sent = AdvertisingService.INSTANCE.sendNow(server);
        context.getSource().sendSuccess(
                () -> Component.literal(sent
                        ? "Advertising preview sent to configured channels."
                        : "Advertising was not sent: no online players, messages, or channels."),
                false
        );
        return sent ? 1 : 0;
    }

    /**
     * Only the timer is reset here. The feedback is shown to the caller alone.
     */
    private static int restartAdvertisingTimer(CommandContext<CommandSourceStack> context) {
        AdvertisingService.INSTANCE.restartTimer();
        context.getSource().sendSuccess(
                () -> Component.literal("Advertising timer restarted; live config will be read on the next tick."),
                false
        );
        return 1;
    }

    /**
     * Sends each fixed help line as its own system message, each carrying the brandedLine prefix.
     * The result is always 1.
     */
    private static int showPublicChatHelp(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        String[] lines = new String[]{
                "Чат проекта и каналы связи",
                "Нажми T, чтобы открыть чат.",
                "GLOBAL — сообщение видят все игроки.",
                "LOCAL — сообщение видят игроки рядом.",
                "AI — напиши в глобальном: @solroviaAI ваш вопрос",
                "Если AI не отвечает, проверь упоминание и дождись прошлого ответа.",
                "Если сообщение не видно, проверь выбранный канал и права.",
                "Длинный ответ AI может прийти несколькими сообщениями."
        };
        for (String line : lines) {
            player.sendSystemMessage(brandedLine(line));
        }
        return 1;
    }

    private static int legacyPublicHelp(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        String[] lines = new String[]{
                "Быстрый старт",
                "Открой чат клавишей T. Вкладки выбирают GLOBAL, LOCAL и Solrovia AI.",
                "Нажми Tab после @solroviaAI или выбери вкладку Solrovia AI.",
                "Стрелки переключают канал, когда поле ввода пустое.",
                "Если ответа AI нет, проверь канал и дождись завершения прошлого ответа.",
                "Если сообщение не видно, проверь выбранную вкладку и права.",
                "Длинный ответ AI может прийти несколькими сообщениями."
        };
        for (String line : lines) {
            player.sendSystemMessage(brandedLine(line));
        }
        return 1;
    }

    /**
     * Builds a three-part line: a bold tag in a fixed RGB color, a dark-gray separator, and the
     * text in white. The parts are appended as siblings of an unstyled empty root, so the tag's
     * bold and color do not carry over to the separator or the text.
     */
    private static Component brandedLine(String text) {
        return Component.empty()
                .append(Component.literal("SOLROVIA")
                        .withStyle(Style.EMPTY
                                .withColor(TextColor.fromRgb(0xFF5A0A))
                                .withBold(true)))
                .append(Component.literal("  •  ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(text).withStyle(ChatFormatting.WHITE));
    }

    /**
     * The key is trimmed before the length rule. For example, "  abc  " becomes "abc", whose
     * length of 3 is under 16, so the player gets the invalid notice and the result is 0. On
     * success the key goes into AiChatService first, for immediate use, then into ServerConfig,
     * which is saved to disk, and finally every player's channel state is refreshed.
     */
    private static int setApiKey(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        String key = StringArgumentType.getString(context, "key").trim();
        if (key.length() < 16) {
            player.sendSystemMessage(Component.translatable("notice.maralyschat.ai_api_invalid"));
            return 0;
        }
        AiChatService.INSTANCE.setApiKey(key);
        ServerConfig.AI_API_KEY.set(key);
        ServerConfig.SPEC.save();
        ServerChatManager.INSTANCE.refreshAllChannels();
        player.sendSystemMessage(Component.translatable("notice.maralyschat.ai_api_saved"));
        return 1;
    }

    /**
     * Reports the current model together with the configured AI_MAX_TOKENS value, to the caller
     * only.
     */
    private static int showAiModel(CommandContext<CommandSourceStack> context) {
        context.getSource().sendSuccess(
                () -> Component.literal("Текущая AI-модель: " + AiChatService.currentModel()
                        + ", лимит: " + ServerConfig.AI_MAX_TOKENS.get()),
                false
        );
        return 1;
    }

    /**
     * setModel returns false for a name it rejects, and nothing else changes in that case. On
     * success the settings are resent so the caller's panel shows the new model.
     */
    private static int setAiModel(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        if (!AiChatService.setModel(StringArgumentType.getString(context, "name"))) {
            player.sendSystemMessage(Component.translatable("notice.maralyschat.ai_model_invalid"));
            return 0;
        }
        AdminDataService.sendSettings(player);
        player.sendSystemMessage(Component.translatable("notice.maralyschat.ai_model_saved"));
        return 1;
    }

    /**
     * Adds one suggestion per catalog option, using its id as the completion and its tooltip as
     * the hover text, and returns the built future.
     */
    private static CompletableFuture<Suggestions> suggestAiModels(
            CommandContext<CommandSourceStack> context,
            SuggestionsBuilder builder) {
        for (AiModelCatalog.ModelOption option : AiModelCatalog.options()) {
            builder.suggest(option.id(), Component.literal(option.tooltip()));
        }
        return builder.buildFuture();
    }

    /**
     * Sends two header lines, then one line per catalog option showing its id, intelligence and
     * pricing. The result is the option count, so a catalog of 3 options returns 3.
     */
    private static int showDeepSeekCatalog(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        player.sendSystemMessage(brandedLine("Текущая DeepSeek-модель: " + AiChatService.currentModel()));
        player.sendSystemMessage(brandedLine("Выбери модель клавишей Tab:"));
        for (AiModelCatalog.ModelOption option : AiModelCatalog.options()) {
            MutableComponent line = Component.empty()
                    .append(Component.literal(option.id())
                            .withStyle(Style.EMPTY
                                    .withColor(TextColor.fromRgb(0xFF5A0A))
                                    .withBold(true)))
                    .append(Component.literal(" • " + option.intelligence() + " • " + option.pricing())
                            .withStyle(ChatFormatting.WHITE));
            player.sendSystemMessage(line);
        }
        return AiModelCatalog.options().size();
    }

    /**
     * The typed name must first match a catalog entry. Then setModel is given the catalog's own id
     * rather than the raw input. A missing entry and a rejected setModel produce the same message
     * and a result of 0.
     */
    private static int changeDeepSeekModel(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        String requested = StringArgumentType.getString(context, "model");
        AiModelCatalog.ModelOption option = AiModelCatalog.find(requested).orElse(null);
        if (option == null || !AiChatService.setModel(option.id())) {
            player.sendSystemMessage(Component.literal(
                    "Неизвестная DeepSeek-модель. Нажми Tab после /changedeepseek."));
            return 0;
        }
        AdminDataService.sendSettings(player);
        player.sendSystemMessage(brandedLine("Модель сменена на " + option.id() + ". "
                + option.intelligence() + ". " + option.pricing() + "."));
        return 1;
    }

    /**
     * Requires permission level 2 on a player entity. Non-player sources, the console included,
     * always get false.
     */
    private static boolean isOp(CommandSourceStack source) {
        return source.getEntity() instanceof ServerPlayer player && player.hasPermissions(2);
    }

    /**
     * Delegates the memory display to AdminActionService for the calling player.
     */
    private static int openAiMemory(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        AdminActionService.sendAiMemory(context.getSource().getPlayerOrException());
        return 1;
    }

    /**
     * The greedy text argument is passed whole to AiChatService.remember, and a fixed confirmation
     * follows.
     */
    private static int addAiMemory(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        AiChatService.remember(player, StringArgumentType.getString(context, "text"));
        player.sendSystemMessage(Component.literal("AI memory saved."));
        return 1;
    }

    /**
     * Works from a snapshot list: a header with the count, then one line per entry. The result is
     * the count, so empty memory returns 0 even though nothing failed.
     */
    private static int showAiMemory(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        List<String> memory = AiChatService.memorySnapshot();
        player.sendSystemMessage(Component.literal("AI memory: " + memory.size()));
        for (String entry : memory) {
            player.sendSystemMessage(Component.literal("- " + entry));
        }
        return memory.size();
    }

    /**
     * Clears the AI memory through AiChatService and then confirms to the caller.
     */
    private static int clearAiMemory(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        AiChatService.clearMemory();
        player.sendSystemMessage(Component.literal("AI memory cleared."));
        return 1;
    }

    /**
     * The target is looked up by exact online name first, and otherwise in the server's profile
     * cache. This lets a player who has joined before be added while offline. An online target is
     * passed as the player object, an offline one by profile id and name. Only an online target
     * gets its chat session refreshed. Passing true to sendSuccess broadcasts the result to ops.
     */
    private static int addAdmin(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String name = StringArgumentType.getString(context, "player");
        ServerPlayer actor = context.getSource().getPlayerOrException();
        ServerPlayer target = actor.getServer().getPlayerList().getPlayerByName(name);
        GameProfile profile = target != null ? target.getGameProfile()
                : actor.getServer().getProfileCache().get(name).orElse(null);
        if (profile == null) {
            context.getSource().sendFailure(Component.literal("Игрок не найден в кэше сервера."));
            return 0;
        }
        // Any player on the server's op list is refused here, so this command never changes an
        // op's staff entry.
        if (actor.getServer().getPlayerList().getOps().get(profile) != null) {
            context.getSource().sendFailure(Component.literal("Игрок OP: его нельзя изменить."));
            return 0;
        }
        if (target != null) StaffService.INSTANCE.addAdditionalAdmin(target);
        else StaffService.INSTANCE.addAdditionalAdmin(profile.getId(), profile.getName());
        if (target != null) {
            ServerChatManager.INSTANCE.refreshSession(target);
        }
        context.getSource().sendSuccess(() -> Component.literal("Администратор добавлен: " + profile.getName()), true);
        return 1;
    }

    /**
     * Resolves and op-checks the target the same way addAdmin does. removeAdditionalAdmin reports
     * whether an entry was removed. An online target's session is refreshed either way. Both
     * outcomes go through sendSuccess with broadcast on, and only the 1 or 0 result tells them
     * apart.
     */
    private static int delAdmin(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        String name = StringArgumentType.getString(context, "player");
        ServerPlayer actor = context.getSource().getPlayerOrException();
        ServerPlayer target = actor.getServer().getPlayerList().getPlayerByName(name);
        GameProfile profile = target != null ? target.getGameProfile()
                : actor.getServer().getProfileCache().get(name).orElse(null);
        if (profile == null) {
            context.getSource().sendFailure(Component.literal("Игрок не найден в кэше сервера."));
            return 0;
        }
        if (actor.getServer().getPlayerList().getOps().get(profile) != null) {
            context.getSource().sendFailure(Component.literal("Игрок OP: его нельзя изменить."));
            return 0;
        }
        boolean removed = StaffService.INSTANCE.removeAdditionalAdmin(profile.getId());
        if (target != null) {
            ServerChatManager.INSTANCE.refreshSession(target);
        }
        context.getSource().sendSuccess(() -> Component.literal(removed
                ? "Администратор удалён: " + profile.getName()
                : "Игрок не найден в admins.json"), true);
        return removed ? 1 : 0;
    }

    /**
     * The duration must parse through DurationParser, and the trimmed reason must be non-empty;
     * either failure returns 0 before any state changes. The mute is created in ModerationService
     * with scope ALL and the current time, then saved. After that the target is told the reason,
     * ops are notified by broadcast, and an audit record is written.
     */
    private static int mute(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer actor = context.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        String durationText = StringArgumentType.getString(context, "duration");
        OptionalLong duration = DurationParser.parseMillis(durationText);
        if (duration.isEmpty()) {
            context.getSource().sendFailure(Component.translatable("command.maralyschat.invalid_duration"));
            return 0;
        }
        String reason = StringArgumentType.getString(context, "reason").trim();
        if (reason.isEmpty()) {
            context.getSource().sendFailure(Component.translatable("command.maralyschat.reason_required"));
            return 0;
        }
        MuteEntry mute = ModerationService.INSTANCE.mute(
                target.getUUID(),
                actor.getUUID(),
                MuteScope.ALL,
                duration.getAsLong(),
                reason,
                System.currentTimeMillis());
        DatabaseService.INSTANCE.saveMute(mute);
        target.sendSystemMessage(Component.translatable("command.maralyschat.muted_target", reason));
        context.getSource().sendSuccess(() -> Component.translatable(
                "command.maralyschat.muted", target.getGameProfile().getName()), true);
        // The audit stores the duration exactly as typed as the new value, not the parsed
        // milliseconds.
        audit(actor, "MUTE", target.getUUID().toString(), reason, "", durationText, "MINECRAFT");
        return 1;
    }

    /**
     * unmuteAll returns the mute entries it revoked, and each one is saved again. When it returns
     * none, the caller gets a failure and 0. Otherwise the result is the revoked count: two active
     * mutes give a return of 2 and an audit value of "revoked=2".
     */
    private static int unmute(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer actor = context.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        List<MuteEntry> revoked = ModerationService.INSTANCE.unmuteAll(
                target.getUUID(),
                actor.getUUID(),
                System.currentTimeMillis());
        if (revoked.isEmpty()) {
            context.getSource().sendFailure(Component.translatable(
                    "command.maralyschat.no_active_mute", target.getGameProfile().getName()));
            return 0;
        }
        revoked.forEach(DatabaseService.INSTANCE::saveMute);
        target.sendSystemMessage(Component.translatable("command.maralyschat.unmuted_target"));
        context.getSource().sendSuccess(() -> Component.translatable(
                "command.maralyschat.unmuted", target.getGameProfile().getName()), true);
        audit(actor, "UNMUTE", target.getUUID().toString(), "", "active", "revoked=" + revoked.size(), "MINECRAFT");
        return revoked.size();
    }

    /**
     * The warning result carries the new warning, an automatic mute that may be null, and the
     * target's active count. The new warning is always saved. When an automatic mute came with it,
     * the target's whole warning history is saved again, along with the mute. The message key for
     * the target is chosen by whether that mute exists, and the active count and reason fill the
     * message.
     */
    private static int warn(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer actor = context.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        String reason = StringArgumentType.getString(context, "reason").trim();
        if (reason.isEmpty()) {
            context.getSource().sendFailure(Component.translatable("command.maralyschat.reason_required"));
            return 0;
        }
        ModerationService.WarningResult result = ModerationService.INSTANCE.warn(
                target.getUUID(), actor.getUUID(), reason, System.currentTimeMillis());
        DatabaseService.INSTANCE.saveWarning(result.warning());
        if (result.automaticMute() != null) {
            ModerationService.INSTANCE.warningHistory(target.getUUID()).forEach(DatabaseService.INSTANCE::saveWarning);
            DatabaseService.INSTANCE.saveMute(result.automaticMute());
        }
        target.sendSystemMessage(Component.translatable(
                result.automaticMute() == null
                        ? "command.maralyschat.warned_target"
                        : "command.maralyschat.warned_target_auto_mute",
                result.activeCount(), reason));
        context.getSource().sendSuccess(() -> Component.translatable(
                "command.maralyschat.warned", target.getGameProfile().getName(), result.warning().id().toString()), true);
        audit(actor, "WARN", target.getUUID().toString(), reason, "", result.warning().id().toString(), "MINECRAFT");
        return 1;
    }

    /**
     * Lists the warnings ModerationService reports as active at the current time: a header with
     * the count, then one "#id — reason" line each. The result is the count, so a player with no
     * warnings gets 0.
     */
    private static int showWarnings(CommandSourceStack source, ServerPlayer target) {
        List<WarningEntry> warnings = ModerationService.INSTANCE.activeWarnings(target.getUUID(), System.currentTimeMillis());
        source.sendSuccess(() -> Component.translatable(
                "command.maralyschat.warnings_header", target.getGameProfile().getName(), warnings.size()), false);
        for (WarningEntry warning : warnings) {
            source.sendSuccess(() -> Component.literal("#" + warning.id() + " — " + warning.reason()), false);
        }
        return warnings.size();
    }

    /**
     * The id must parse as a UUID; a malformed value returns 0 before anything changes. When
     * ModerationService reports nothing removed, the caller gets a not-found failure and 0.
     */
    private static int removeWarning(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer actor = context.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(context, "player");
        UUID warningId;
        try {
            warningId = UUID.fromString(StringArgumentType.getString(context, "id"));
        } catch (IllegalArgumentException exception) {
            context.getSource().sendFailure(Component.translatable("command.maralyschat.invalid_warning_id"));
            return 0;
        }
        boolean removed = ModerationService.INSTANCE.removeWarning(
                target.getUUID(), warningId, actor.getUUID(), System.currentTimeMillis());
        if (!removed) {
            context.getSource().sendFailure(Component.translatable("command.maralyschat.warning_not_found"));
            return 0;
        }
        // After the removal, the entry is looked up by id in the target's history and saved if it
        // is still listed there. If it is absent, nothing is written.
        ModerationService.INSTANCE.warningHistory(target.getUUID()).stream()
                .filter(entry -> entry.id().equals(warningId))
                .findFirst()
                .ifPresent(DatabaseService.INSTANCE::saveWarning);
        context.getSource().sendSuccess(() -> Component.translatable(
                "command.maralyschat.warning_removed", warningId.toString()), true);
        audit(actor, "REMOVE_WARNING", target.getUUID().toString(), "", warningId.toString(), "removed", "MINECRAFT");
        return 1;
    }

    /**
     * Non-player sources always get false. Players are checked through StaffService.
     */
    private static boolean has(CommandSourceStack source, Permission permission) {
        return source.getEntity() instanceof ServerPlayer player
                && StaffService.INSTANCE.has(player, permission);
    }

    /**
     * Turns the target string into a typed audit target. A null target becomes an empty name. A
     * string that parses as a UUID makes the type PLAYER, and the name is replaced by the online
     * player's name when that player is online; otherwise the name stays as the UUID text. Any
     * other string is tried as an online player name. A match gives PLAYER with that player's id
     * and name, and no match leaves type SYSTEM with an empty id and the raw string as the name.
     * Every caller in this class passes a UUID string.
     */
    private static void audit(ServerPlayer actor, String action, String target, String reason,
            String oldValue, String newValue, String source) {
        UUID targetId = null;
        String targetName = target == null ? "" : target;
        String targetType = "SYSTEM";
        try {
            targetId = UUID.fromString(targetName);
            targetType = "PLAYER";
            ServerPlayer online = actor.getServer().getPlayerList().getPlayer(targetId);
            if (online != null) {
                targetName = online.getGameProfile().getName();
            }
        } catch (IllegalArgumentException ignored) {
            ServerPlayer online = actor.getServer().getPlayerList().getPlayerByName(targetName);
            if (online != null) {
                targetId = online.getUUID();
                targetName = online.getGameProfile().getName();
                targetType = "PLAYER";
            }
        }
        // The actor's role comes from StaffService.displayedRole. The status is always "SUCCESS",
        // and the fields with no value here are passed as empty strings.
        DatabaseService.INSTANCE.saveAudit(AuditEntry.createAction(
                actor.getUUID(),
                actor.getGameProfile().getName(),
                StaffService.INSTANCE.displayedRole(actor.getUUID()),
                action,
                targetType,
                targetId == null ? "" : targetId.toString(),
                targetName,
                reason,
                "",
                oldValue,
                newValue,
                "",
                "SUCCESS",
                source));
    }
}
