// Stand-in for the platform's sheet handler: receives the rows of a sheet one by one.
package kd.bos.impt;

import java.util.Map;

public abstract class SheetHandler {

    private int rowCount;

    public abstract void handleRow(ParsedRow row);

    /** The number of rows of the sheet being read, known before the first row is handed over. */
    public int getRowCount() {
        return rowCount;
    }

    void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public static class ParsedRow {

        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        /** The 0-based row number in the sheet. */
        public int getRowNum() {
            return rowNum;
        }

        /** The non-blank cells by 0-based column index, as displayed text. */
        public Map<Integer, String> getData() {
            return data;
        }

        public boolean isEmpty() {
            return data.isEmpty();
        }
    }
}
