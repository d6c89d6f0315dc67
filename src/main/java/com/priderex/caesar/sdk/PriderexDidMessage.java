package com.priderex.caesar.sdk;

/**
 * The outcome handed to a PriderexDidCallback: a status (0 on success) and a message.
 */
public class PriderexDidMessage {
    /**
     * Defaults to 0, the success status, so a failure must set its own status.
     */
    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
