package com.beardedhen.formhatcher.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.Map;

/**
 * An error report that ErrorLogEmailService mails to support. The payload holds the report's
 * parameters, one "KEY: value" block per entry.
 */
@DatabaseTable(tableName = "ErrorLog")
public class ErrorLog {

    /**
     * The id is generated on insert and stays null until the log is stored.
     */
    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField
    private Date timestamp;
    @DatabaseField(dataType = DataType.LONG_STRING)
    private String payload;

    /**
     * ORMLite builds rows read back through this no-argument constructor.
     */
    public ErrorLog() {
    }

    /**
     * Timestamped now; null or empty params give an empty payload.
     */
    public ErrorLog(Map<String, String> params) {
        timestamp = new Date();
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Entries follow the map's iteration order. A null value is written as "null".
                builder.append(param.getKey()).append(": ").append(param.getValue()).append("\n");
            }
        }
        payload = builder.toString();
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getPayload() {
        return payload;
    }
}
