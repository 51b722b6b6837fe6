/*
 * A plain holder for a device table value and its create_at time.
 */
package com.solvevia.kingidsdk.entities;

public class Device {
    public String value;
    public long createAt;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getCreateAt() {
        return createAt;
    }

    public void setCreateAt(long createAt) {
        this.createAt = createAt;
    }
}
