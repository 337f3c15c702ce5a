/*
 * Maps one setting, a string key and its string value, to a table row through ORMLite annotations.
 * The empty constructor lets ORMLite create instances when it reads rows.
 */
package com.beardedhen.formhatcher.config;

import com.j256.ormlite.field.DatabaseField;

public class SettingRecord {
    
    /**
     * id = true makes the key the row's identifier, so each key is unique.
     */
    @DatabaseField(
            id = true
    )
    private String key;
    
    @DatabaseField
    private String value;
    
    public SettingRecord() {}
    
    public SettingRecord(String key, String value) {
        this.key = key;
        this.value = value;
    }
    
    public String getKey() {
        return key;
    }
    
    public void setKey(String key) {
        this.key = key;
    }
    
    public String getValue() {
        return value;
    }
    
    public void setValue(String value) {
        this.value = value;
    }
}
