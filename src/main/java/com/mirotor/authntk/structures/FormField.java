/*
 * Holds one form field's definition (key, type, label, required flag) and the user's entered
 * value, which reads as an empty string until it is set.
 */
package com.mirotor.authntk.structures;

public class FormField {
    public String key;
    public String type;
    public String label;
    public boolean required;

    private String value;

    public String getValue() {
        return value != null ? value : "";
    }

    public void setValue(String value) {
        this.value = value;
    }
}
