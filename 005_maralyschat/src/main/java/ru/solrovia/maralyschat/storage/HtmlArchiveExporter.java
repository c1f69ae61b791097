/*
 * Builds a standalone HTML archive of chat messages, warnings, mutes and the staff audit log, and
 * writes it into an exports folder under the world directory. The export method requests the four
 * data sets from the database service and waits for all of them. Then write turns each list into
 * table rows and substitutes them into HTML_TEMPLATE. The template's inline script filters the
 * message rows in the browser, using the data attributes and cell order that write produces, and
 * can download the visible rows as CSV.
 */
package ru.solrovia.maralyschat.storage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import ru.solrovia.maralyschat.moderation.MuteEntry;
import ru.solrovia.maralyschat.moderation.WarningEntry;

/** Produces a standalone offline HTML archive of stored message history. */
public final class HtmlArchiveExporter {
    /**
     * Compact timestamp used in the export file name, in the server's default zone, with no colons
     * so it is valid as a file name; two exports in the same second get the same name.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneId.systemDefault());
    /**
     * Format for every date cell in all three tables, so times show in the server's zone rather
     * than the viewer's.
     */
    private static final DateTimeFormatter ROW_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss").withZone(ZoneId.systemDefault());

    private HtmlArchiveExporter() {
    }

    /**
     * Overload for callers with no query of their own; it passes MessageQuery.simple("", "") as
     * the filter.
     */
    public static CompletableFuture<Path> export(MinecraftServer server) { return export(server, MessageQuery.simple("", "")); }
    public static CompletableFuture<Path> export(MinecraftServer server, MessageQuery filter) {
        // Output goes to <world root>/maralyschat/exports, created in write if missing.
        Path directory = server.getWorldPath(LevelResource.ROOT).resolve("maralyschat").resolve("exports");
        CompletableFuture<List<ArchiveRow>> messagesFuture = DatabaseService.INSTANCE.queryAllMessages(filter);
        CompletableFuture<List<WarningEntry>> warningsFuture = DatabaseService.INSTANCE.loadWarnings();
        CompletableFuture<List<MuteEntry>> mutesFuture = DatabaseService.INSTANCE.loadMutes();
        // Only rows() of the returned page is used; the other fields of the page are ignored.
        CompletableFuture<AuditPage> auditFuture = DatabaseService.INSTANCE.queryAudit(0, 100000, "");
        // allOf completes only after all four futures do, so the join calls inside thenApply
        // return at once. If any query fails, write is skipped and the returned future fails; an
        // IOException in write also fails it, wrapped in IllegalStateException.
        return CompletableFuture.allOf(messagesFuture, warningsFuture, mutesFuture, auditFuture)
                .thenApply(ignored -> write(directory, messagesFuture.join(), warningsFuture.join(), mutesFuture.join(), auditFuture.join().rows()));
    }

    private static Path write(Path directory, List<ArchiveRow> rows, List<WarningEntry> warnings, List<MuteEntry> mutes, List<AuditEntry> audit) {
        try {
            Files.createDirectories(directory);
            Path file = directory.resolve("solrovia-chat-" + FILE_TIME.format(Instant.now()) + ".html");
            // Starting capacity guesses about 240 characters per row with a floor of 1024; above
            // roughly 8.9 million rows the int product overflows to a negative value and Math.max
            // picks 1024, after which the builder simply grows.
            StringBuilder messageRows = new StringBuilder(Math.max(1024, rows.size() * 240));
            for (ArchiveRow row : rows) {
                String player = safe(row.playerName());
                // The name and UUID go into data-player in lower case, so the script's player
                // filter and text search also match a typed UUID.
                String playerSearch = (player + " " + safe(row.playerId())).toLowerCase(Locale.ROOT);
                String clanSearch = (safe(row.clanName()) + " " + safe(row.clanTag()) + " " + safe(row.clanId())).toLowerCase(Locale.ROOT);
                String status = row.deleted() ? "Удалено" : "Доставлено";
                // The reason is appended only for deleted rows with a non-blank reason, giving for
                // example "Удалено: spam"; otherwise the status is the bare word.
                if (row.deleted() && !safe(row.deletionReason()).isBlank()) status += ": " + safe(row.deletionReason());
                // Trimmed and upper-cased so that data-channel equals the select option values
                // compared with === in the script; ADMIN has no option, so those rows appear only
                // under all channels.
                String normalizedChannel = safe(row.channel()).trim().toUpperCase(Locale.ROOT);
                // Cell order matters: the script reads the message from cells[3] and the CSV from
                // cells 0 to 4, leaving out the details cell. data-deleted renders as "true" or
                // "false" to match the status select values, and data-time holds raw epoch
                // milliseconds.
                messageRows.append("<tr data-channel=\"").append(escape(normalizedChannel))
                        .append("\" data-time=\"").append(row.sentAt())
                        .append("\" data-player=\"").append(escape(playerSearch))
                        .append("\" data-clan=\"").append(escape(clanSearch))
                        .append("\" data-deleted=\"").append(row.deleted())
                        .append("\">")
                        .append(cell(ROW_TIME.format(Instant.ofEpochMilli(row.sentAt())), "time"))
                        .append(cell(player, "player"))
                        .append(cell(channelTitle(row.channel()), "channel"))
                        .append(cell(row.text(), "message"))
                        .append(cell(status, row.deleted() ? "status danger" : "status"))
                        .append("<td class=\"details\"><details><summary>Подробнее</summary><div>")
                        .append(detail("UUID", row.playerId()))
                        .append(detail("Роль", row.roleName()))
                        .append(detail("Клан", row.clanTag()))
                        .append(detail("Идентификатор сообщения", row.id()))
                        .append("</div></details></td></tr>");
            }
            // Warnings come first, then mutes, in one table; players appear only as UUID strings.
            StringBuilder moderationRows = new StringBuilder();
            for (WarningEntry value : warnings) {
                // A warning counts as active while removedAt is null.
                moderationRows.append("<tr>").append(cell("Предупреждение", "event"))
                        .append(cell(value.playerId().toString(), "player")).append(cell(value.reason(), "message"))
                        .append(cell(ROW_TIME.format(Instant.ofEpochMilli(value.createdAt())), "time"))
                        .append(cell(value.removedAt() == null ? "Активно" : "Снято", "status")).append("</tr>");
            }
            // The label reuses channelTitle on the scope name, so known scopes are shown
            // localized.
            for (MuteEntry value : mutes) {
                moderationRows.append("<tr>").append(cell("Мут — " + channelTitle(value.scope().name()), "event"))
                        .append(cell(value.playerId().toString(), "player")).append(cell(value.reason(), "message"))
                        .append(cell(ROW_TIME.format(Instant.ofEpochMilli(value.createdAt())), "time"))
                        .append(cell(value.revokedAt() == null ? "Активно / истёк" : "Снято", "status")).append("</tr>");
            }
            StringBuilder auditRows = new StringBuilder();
            // Audit rows keep the order in which the database service returned them.
            for (AuditEntry value : audit) {
                auditRows.append("<tr>").append(cell(ROW_TIME.format(Instant.ofEpochMilli(value.createdAt())), "time"))
                        .append(cell(value.actorName(), "player")).append(cell(actionTitle(value.action()), "message"))
                        .append(cell(value.target(), "message")).append(cell(value.reason(), "message"))
                        .append(cell(resultTitle(value.result()), "status")).append("</tr>");
            }
            // The moderation count is warnings plus mutes. Message rows are inserted last, so a
            // chat message containing a placeholder token stays as typed, while text inserted
            // earlier is still scanned by the later replace calls.
            String html = HTML_TEMPLATE
                    .replace("__MESSAGE_COUNT__", Integer.toString(rows.size()))
                    .replace("__MODERATION_COUNT__", Integer.toString(warnings.size() + mutes.size()))
                    .replace("__MODERATION_ROWS__", moderationRows.toString())
                    .replace("__AUDIT_COUNT__", Integer.toString(audit.size()))
                    .replace("__AUDIT_ROWS__", auditRows.toString())
                    .replace("__MESSAGE_ROWS__", messageRows.toString());
            // The file is written as UTF-8 to match the meta charset. With default options an
            // existing file of the same name is truncated and overwritten.
            Files.writeString(file, html, StandardCharsets.UTF_8);
            return file;
        } catch (IOException exception) { throw new IllegalStateException("Could not export Solrovia Chat HTML archive", exception); }
    }

    /**
     * Null values become empty cells, and all values are escaped; className is inserted as is.
     */
    private static String cell(String value, String className) {
        return "<td class=\"" + className + "\">" + escape(safe(value)) + "</td>";
    }
    private static String detail(String title, String value) {
        return "<div><b>" + escape(title) + ":</b> " + escape(safe(value)) + "</div>";
    }
    /**
     * Matching ignores case, so "clan" yields the clan title; unknown values come back unchanged
     * and null becomes empty.
     */
    private static String channelTitle(String value) {
        return switch (safe(value).toUpperCase(Locale.ROOT)) {
            case "GLOBAL" -> "Глобальный";
            case "LOCAL" -> "Локальный";
            case "CLAN" -> "Клановый";
            case "ADMIN" -> "Административный";
            default -> safe(value);
        };
    }
    /**
     * Unlike channelTitle and resultTitle, the match is case-sensitive, so "mute" falls through to
     * the raw value.
     */
    private static String actionTitle(String value) {
        return switch (safe(value)) {
            case "MUTE" -> "Выдан мут"; case "UNMUTE" -> "Снят мут"; case "WARN" -> "Выдано предупреждение";
            case "REMOVE_WARNING" -> "Снято предупреждение"; case "AUTO_MUTE_AFTER_WARNINGS" -> "Автоматический мут";
            case "SET_STAFF_ROLE" -> "Изменена роль администратора"; case "SET_STAFF_PERMISSIONS" -> "Изменены права администратора";
            case "SET_STAFF_DISABLED" -> "Изменён доступ администратора"; case "REMOVE_STAFF" -> "Удалён администратор";
            case "ADD_STAFF" -> "Добавлен администратор"; case "DELETE_MESSAGE" -> "Удалено сообщение";
            case "EXPORT_HTML" -> "Скачана история HTML"; case "SET_GENERAL_SETTINGS" -> "Изменены общие настройки";
            case "SET_CHANNEL_POLICY", "TOGGLE_CHANNEL" -> "Изменены настройки канала"; default -> safe(value);
        };
    }
    private static String resultTitle(String value) {
        // FAILED, FAILURE and ERROR all map to the same error label, in any letter case.
        return switch (safe(value).toUpperCase(Locale.ROOT)) { case "SUCCESS" -> "Успешно"; case "FAILED", "FAILURE", "ERROR" -> "Ошибка"; default -> safe(value); };
    }
    private static String safe(String value) { return value == null ? "" : value; }
    /**
     * The ampersand is replaced first so entities created by the later steps are not escaped
     * again: "<" becomes "&lt;", not "&amp;lt;". Both quote kinds are encoded, so the result can
     * sit inside double- or single-quoted attributes.
     */
    static String escape(String value) {
        return safe(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static final String HTML_TEMPLATE = """
<!doctype html>
<html lang="ru"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1">
<title>Solrovia Chat — полная история</title>
<style>
:root{color-scheme:dark;font-family:Inter,Segoe UI,Arial,sans-serif;background:#090c11;color:#e8edf5}
*{box-sizing:border-box}body{margin:0;background:#090c11;color:#e8edf5}
header{position:sticky;top:0;z-index:5;padding:20px 28px 16px;background:#0d121af5;border-bottom:1px solid #2a313c;box-shadow:0 8px 28px #0009}
h1{margin:0 0 5px;color:#ff8a2a;font-size:21px;letter-spacing:.09em}h2{margin:0 0 12px;color:#ff9c54;font-size:16px}
.subtitle{color:#9ca8b8;font-size:13px;margin-bottom:15px}.filters{display:grid;grid-template-columns:minmax(220px,2fr) minmax(150px,1fr) minmax(150px,1fr) auto auto;gap:8px;align-items:center}
input,select,button{min-height:36px;padding:8px 10px;border-radius:5px;border:1px solid #303947;background:#141a23;color:#e8edf5;font:inherit}input::placeholder{color:#778394}input:focus,select:focus{outline:1px solid #ff8a2a;border-color:#ff8a2a}button{cursor:pointer}button:hover{background:#21170f;border-color:#ff8a2a}
.summary{display:flex;flex-wrap:wrap;gap:10px;margin-top:12px;color:#9ca8b8;font-size:13px}.summary strong{color:#f1f4f8}.hint{margin-left:auto}
main{padding:20px 28px 50px}.table-wrap{overflow-x:auto;border:1px solid #242c37;border-radius:7px;background:#0d121acc}table{width:100%;border-collapse:collapse;table-layout:fixed;font-size:13px}th,td{text-align:left;padding:11px 10px;border-bottom:1px solid #202731;vertical-align:top;overflow-wrap:anywhere;word-break:break-word}th{color:#aeb7c4;background:#111822}tbody tr:hover{background:#151d28}.time{width:155px;white-space:nowrap;word-break:normal}.player{width:145px}.channel{width:115px;color:#ff9c54}.message{width:auto;white-space:pre-wrap}.status{width:145px}.details{width:145px}.details summary{color:#ff9c54;cursor:pointer}.details div{margin-top:8px;color:#aeb7c4;font-size:12px}.details div+div{margin-top:4px}.danger{color:#ff7777}.empty{padding:28px;text-align:center;color:#8c98a8}.hidden{display:none!important}.section{margin-top:28px}.section>summary{cursor:pointer;list-style:none;border:1px solid #2a313c;border-radius:6px;padding:12px 14px;color:#ff9c54;background:#0d121a}.section>summary::-webkit-details-marker{display:none}.section[open]>summary{border-radius:6px 6px 0 0}.section .table-wrap{border-radius:0 0 6px 6px;border-top:0}.copy-ok{color:#78d99b}
@media(max-width:800px){header,main{padding-left:14px;padding-right:14px}.filters{grid-template-columns:1fr 1fr}.filters input:first-child{grid-column:1/-1}.hint{margin-left:0}.time,.player,.channel,.status,.details{width:auto;white-space:normal}}
</style></head><body>
<header><h1>SOLROVIA CHAT — ПОЛНАЯ ИСТОРИЯ</h1>
<div class="subtitle">Архив сообщений за всё время. Файл работает автономно и не требует Minecraft или сервера.</div>
<div class="filters"><input id="q" placeholder="Поиск по нику и сообщению" aria-label="Поиск по нику и сообщению"><input id="player" placeholder="Фильтр по нику" aria-label="Фильтр по нику"><select id="channel" aria-label="Фильтр по каналу"><option value="">Все каналы</option><option value="GLOBAL">Глобальный</option><option value="LOCAL">Локальный</option><option value="CLAN">Клановый</option></select><select id="deleted" aria-label="Фильтр по статусу"><option value="">Все статусы</option><option value="false">Доставленные</option><option value="true">Удалённые</option></select><button id="csv" type="button">Скачать CSV</button></div>
<div class="summary"><span id="count"></span><span>Всего сообщений: <strong>__MESSAGE_COUNT__</strong></span><span class="hint">Двойная проверка не требуется — поиск работает прямо в браузере.</span></div></header>
<main><div id="empty" class="empty hidden">По заданным фильтрам ничего не найдено.</div><div class="table-wrap"><table id="messages"><thead><tr><th class="time">Дата и время</th><th class="player">Игрок</th><th class="channel">Канал</th><th>Сообщение</th><th class="status">Статус</th><th class="details">Дополнительно</th></tr></thead><tbody>
__MESSAGE_ROWS__
</tbody></table></div>
<details class="section"><summary>Муты и предупреждения (__MODERATION_COUNT__)</summary><div class="table-wrap"><table><thead><tr><th>Тип</th><th>Игрок</th><th>Причина</th><th>Дата</th><th>Статус</th></tr></thead><tbody>__MODERATION_ROWS__</tbody></table></div></details>
<details class="section"><summary>Журнал действий администрации (__AUDIT_COUNT__)</summary><div class="table-wrap"><table><thead><tr><th class="time">Дата и время</th><th class="player">Кто выполнил</th><th>Действие</th><th>Над кем / чем</th><th>Причина</th><th>Результат</th></tr></thead><tbody>__AUDIT_ROWS__</tbody></table></div></details>
</main><script>
const q=document.querySelector('#q'),player=document.querySelector('#player'),channel=document.querySelector('#channel'),deleted=document.querySelector('#deleted'),table=document.querySelector('#messages'),tbody=table.querySelector('tbody'),rows=[...tbody.rows],count=document.querySelector('#count'),empty=document.querySelector('#empty');
function apply(){const text=q.value.trim().toLocaleLowerCase(),name=player.value.trim().toLocaleLowerCase(),ch=channel.value.toLocaleUpperCase(),status=deleted.value;let shown=0;for(const row of rows){const matchText=!text||((row.dataset.player+' '+row.cells[3].innerText).toLocaleLowerCase().includes(text)),matchName=!name||row.dataset.player.includes(name),matchChannel=!ch||String(row.dataset.channel||'').trim().toLocaleUpperCase()===ch,matchStatus=!status||row.dataset.deleted===status;const visible=matchText&&matchName&&matchChannel&&matchStatus;row.classList.toggle('hidden',!visible);if(visible)shown++}count.textContent='Показано: '+shown;empty.classList.toggle('hidden',shown!==0);table.classList.toggle('hidden',shown===0)}
[q,player].forEach(e=>e.addEventListener('input',apply));[channel,deleted].forEach(e=>e.addEventListener('change',apply));apply();
document.querySelector('#csv').onclick=()=>{const visible=rows.filter(r=>!r.classList.contains('hidden'));const esc=v=>'"'+v.replaceAll('"','""')+'"';const data=[['Дата и время','Игрок','Канал','Сообщение','Статус'],...visible.map(r=>[r.cells[0].innerText,r.cells[1].innerText,r.cells[2].innerText,r.cells[3].innerText,r.cells[4].innerText])].map(r=>r.map(esc).join(';')).join('\\n');const a=document.createElement('a');a.href=URL.createObjectURL(new Blob(['\\ufeff'+data],{type:'text/csv;charset=utf-8'}));a.download='solrovia-chat-filtered.csv';a.click();setTimeout(()=>URL.revokeObjectURL(a.href),1000)};
</script></body></html>
""";
}
