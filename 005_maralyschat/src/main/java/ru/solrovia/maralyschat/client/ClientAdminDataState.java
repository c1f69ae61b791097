package ru.solrovia.maralyschat.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.solrovia.maralyschat.network.AdminLogRow;
import ru.solrovia.maralyschat.network.ChatPayloads;

/**
 * The admin pages the panel has received. Every page is kept by its view, so the dashboard and
 * the player details can read views other than the one shown. The current view, page, total and
 * rows change only when the page for the view last passed to expectView arrives; pages the server
 * pushes on its own, such as CHAT_STATS_TOTAL every 2 s, never replace it.
 */
public final class ClientAdminDataState {
    private static final Map<String, List<AdminLogRow>> pages = new HashMap<>();
    private static String expectedView = "";
    private static String view = "";
    private static int page;
    private static int totalRows;
    private static List<AdminLogRow> rows = List.of();

    private ClientAdminDataState() {
    }

    public static synchronized void accept(ChatPayloads.AdminPagePayload payload) {
        pages.put(payload.view(), List.copyOf(payload.rows()));
        if (payload.view().equals(expectedView)) {
            view = payload.view();
            page = payload.page();
            totalRows = payload.totalRows();
            rows = List.copyOf(payload.rows());
        }
    }

    /** The page number is not checked: the latest page of the view becomes current. */
    public static synchronized void expectView(String requestedView, int requestedPage) {
        expectedView = requestedView == null ? "" : requestedView;
    }

    /**
     * Side views requested beside the current one. Their cached rows are dropped, so rows of an
     * earlier request, for example another player's, are not shown while the new ones load.
     */
    public static synchronized void expectViews(String... views) {
        for (String side : views) {
            pages.remove(side);
        }
    }

    /** "" until the first expected page arrives. */
    public static synchronized String view() {
        return view;
    }

    public static synchronized int page() {
        return page;
    }

    public static synchronized int totalRows() {
        return totalRows;
    }

    public static synchronized List<AdminLogRow> rows() {
        return rows;
    }

    /** The last page received for the view, or an empty list. */
    public static synchronized List<AdminLogRow> rows(String requestedView) {
        return pages.getOrDefault(requestedView, List.of());
    }

    public static synchronized void clear() {
        pages.clear();
        expectedView = "";
        view = "";
        page = 0;
        totalRows = 0;
        rows = List.of();
    }
}
