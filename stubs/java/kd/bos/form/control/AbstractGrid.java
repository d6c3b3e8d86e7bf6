// Stand-in for the host platform's grid control (kd.bos), written from this repo's callers.
package kd.bos.form.control;

import kd.bos.form.container.Container;

/** Grid base owning the grid state (paging, focus, selection). */
public abstract class AbstractGrid extends Container {
    private final GridState entryState = new GridState();

    public GridState getEntryState() {
        return entryState;
    }

    public static class GridState {
        private int currentPageIndex = 1;
        private int pageRows = 20;
        private int focusRow;
        private int[] selectedRows = new int[0];
        private String entryFilter;
        private Object columnQFilter;

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }

        public int getPageRows() {
            return pageRows;
        }

        public void setPageRows(int pageRows) {
            this.pageRows = pageRows;
        }

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows == null ? new int[0] : selectedRows.clone();
        }

        public String getEntryFilter() {
            return entryFilter;
        }

        public void setEntryFilter(String entryFilter) {
            this.entryFilter = entryFilter;
        }

        public Object getColumnQFilter() {
            return columnQFilter;
        }

        public void setColumnQFilter(Object columnQFilter) {
            this.columnQFilter = columnQFilter;
        }
    }
}
