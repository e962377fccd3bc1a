// Stand-in for the platform's import logger of one file: row counters and the messages per row.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {

    private final String url;
    private volatile int rowIndex;
    private volatile int lastRowIndex;
    private volatile int total;
    private final Map<Integer, List<String>> logs = new TreeMap<>();

    public ImportLogger(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getLastRowIndex() {
        return lastRowIndex;
    }

    public void setLastRowIndex(int lastRowIndex) {
        this.lastRowIndex = lastRowIndex;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /** Records a message against a row of the sheet. */
    public synchronized ImportLogger log(Integer rowNum, String message) {
        logs.computeIfAbsent(rowNum, key -> new ArrayList<>()).add(message);
        return this;
    }

    public synchronized Map<Integer, List<String>> getLogs() {
        return new TreeMap<>(logs);
    }
}
