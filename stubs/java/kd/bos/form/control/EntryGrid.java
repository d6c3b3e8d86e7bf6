// Stand-in for the host platform's entry grid control (kd.bos), written from this repo's callers.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.BindingContext;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;

/**
 * Entry grid: reads its rows from the model's entry (getModel().getEntryEntity(entryKey)), keeps selection and
 * paging in the grid state, the column editors in getItems(), and the column properties the plug-in set.
 */
public class EntryGrid extends AbstractGrid {
    private String entryKey;
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final Map<String, Map<String, Object>> columnProperties = new LinkedHashMap<>();

    public String getEntryKey() {
        return entryKey != null ? entryKey : getKey();
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setSplitPage(boolean splitPage) {
    }

    public int getPageRow() {
        return getEntryState().getPageRows();
    }

    public void setPageRows(int rows) {
        getEntryState().setPageRows(rows);
    }

    /** Called when a page is asked for; subclasses fill the entry themselves. */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return true;
    }

    /** The host's page turn (1-based page index). */
    public void fetchPage(int pageIndex) {
        if (onFetchPageData(pageIndex, getPageRow())) {
            getEntryState().setCurrentPageIndex(pageIndex);
        }
    }

    public void hyperLinkClick(String fieldName, int rowIndex) {
        getEntryState().setFocusRow(rowIndex);
    }

    public EntryData getEntryData() {
        IDataModel model = getModel();
        DynamicObjectCollection rows = model == null ? null : model.getEntryEntity(getEntryKey());
        return new EntryData(rows == null ? new DynamicObject[0] : rows.toArray(new DynamicObject[0]));
    }

    public int[] getSelectRows() {
        return getEntryState().getSelectedRows();
    }

    /** Selects rows from code (no selection event, as on the host). */
    public void selectRows(int[] rows, int focusRow) {
        getEntryState().setSelectedRows(rows);
        getEntryState().setFocusRow(focusRow);
    }

    /** The user's row selection: stores it and fires the select-rows listeners with old and new rows. */
    public void fireSelectRows(int[] rows, int focusRow) {
        List<Integer> oldRows = toList(getSelectRows());
        selectRows(rows, focusRow);
        SelectRowsEvent e = new SelectRowsEvent(this, toList(rows), oldRows);
        for (SelectRowsEventListener l : new ArrayList<>(selectRowsListeners)) {
            l.selectRowsChange(e);
        }
    }

    /** The user's click on a row: focuses it and fires the row-click listeners. */
    public void fireRowClick(int row) {
        getEntryState().setFocusRow(row);
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(e);
        }
    }

    private static List<Integer> toList(int[] rows) {
        List<Integer> list = new ArrayList<>();
        if (rows != null) {
            for (int r : rows) {
                list.add(r);
            }
        }
        return list;
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void setColumnProperty(String column, String property, Object value) {
        columnProperties.computeIfAbsent(column, k -> new LinkedHashMap<String, Object>()).put(property, value);
    }

    public Map<String, Map<String, Object>> getColumnProperties() {
        return columnProperties;
    }

    public void setFloatButtomData(Map<String, String> data) {
    }

    /** The column editors of this grid; when none were added, the view's edit controls of the entry's fields. */
    public List<Control> getControls() {
        IDataModel model = getModel();
        if (getItems().isEmpty() && model != null) {
            DynamicObjectCollection rows = model.getEntryEntity(getEntryKey());
            if (rows != null && rows.getDynamicObjectType() != null) {
                for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
                    Control c = "id".equals(p.getName()) || "seq".equals(p.getName()) ? null : getView().getControl(p.getName());
                    if (c != null && !(c instanceof AbstractGrid)) {
                        getItems().add(c);
                    }
                }
            }
        }
        return getItems();
    }

    public void bindData(BindingContext context) {
    }
}
