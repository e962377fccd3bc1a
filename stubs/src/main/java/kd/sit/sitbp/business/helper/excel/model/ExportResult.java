// Stand-in for the shared tax library's export result: the rows written and the messages of write
// problems; one instance may be shared by several threads.
package kd.sit.sitbp.business.helper.excel.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class ExportResult {

    private final int total;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final AtomicLong dealNum = new AtomicLong();

    /** total: the number of rows expected, 0 when not known. */
    public ExportResult(int total) {
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public void addMessage(String message) {
        if (message != null && !message.isEmpty()) {
            messages.add(message);
        }
    }

    /** The messages joined with ";", cut to maxLength; empty when there are none. */
    public String generateMessage(int maxLength) {
        String text;
        synchronized (messages) {
            text = String.join(";", messages);
        }
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public long dealNum() {
        return dealNum.get();
    }

    public void addDealNum(long count) {
        dealNum.addAndGet(count);
    }
}
