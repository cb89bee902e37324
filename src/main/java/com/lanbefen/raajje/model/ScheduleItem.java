package com.lanbefen.raajje.model;

/**
 * A scheduled recharge or package; repeat is "1" for a repeating task, else it runs once.
 */
public class ScheduleItem {

    private String message;
    private String details;
    private String repeat;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getRepeat() {
        return repeat;
    }

    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }
}
