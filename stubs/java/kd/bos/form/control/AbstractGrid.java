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

        /** The user's grid filters: the stand-in grid has none. */
        public String getEntryFilter() {
            return null;
        }

        public Object getColumnQFilter() {
            return null;
        }
    }
}
