package store;

import app.model.HistoryItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The per-package row counts last loaded from T_HISTORY, which the widget draws.
 */
public final class ItemStore {

    private static final ItemStore instance = new ItemStore();

    private volatile List<HistoryItem> items = new ArrayList<>();

    public static ItemStore getInstance() {
        return instance;
    }

    public List<HistoryItem> getItems() {
        return items;
    }

    /**
     * A null list, as HistoryRepository gives for an empty table, is stored as an empty one.
     */
    public void setItems(List<HistoryItem> items) {
        this.items = items == null ? new ArrayList<>() : items;
    }
}
