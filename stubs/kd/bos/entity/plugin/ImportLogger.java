// Stand-in of the host platform: the log of a batch import; the caller reads the failed rows.
package kd.bos.entity.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportLogger {

    private final Map<Integer, String> failures = new LinkedHashMap<>();
    private int row;
    private String message;

    public ImportLogger log(int row, String message) {
        this.row = row;
        this.message = message;
        return this;
    }

    public ImportLogger fail() {
        failures.put(row, message);
        return this;
    }

    public Map<Integer, String> getFailures() {
        return failures;
    }
}
