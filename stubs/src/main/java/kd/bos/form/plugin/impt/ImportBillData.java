// Stand-in for the platform's imported row: its row number in the sheet and its cells by column.
package kd.bos.form.plugin.impt;

import java.util.Map;

public class ImportBillData {

    private final int rowNum;
    private final Map<Integer, String> data;

    public ImportBillData(int rowNum, Map<Integer, String> data) {
        this.rowNum = rowNum;
        this.data = data;
    }

    public int getRowNum() {
        return rowNum;
    }

    public Map<Integer, String> getData() {
        return data;
    }
}
