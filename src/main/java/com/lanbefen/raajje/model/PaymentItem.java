/*
 * Holds one credited payment as strings: amount, message, details, reference, status, date, time
 * and sender. Each value is stored by a setPayment… setter and read back by the getter of the
 * plain field name, so setPaymentState pairs with getStatus and setPaymentReferenceFull with
 * getReference.
 */
package com.lanbefen.raajje.model;

/**
 * A payment credited to the account, as PaymentHistoryFragment fills it and PaymentAdapter and
 * ActivityMain.showPaymentDetails show it.
 */
public class PaymentItem {

    private String amount;
    private String message;
    private String details;
    private String reference;
    private String status;
    private String date;
    private String time;
    private String from;

    public String getAmount() {
        return amount;
    }

    public void setPaymentAmount(String amount) {
        this.amount = amount;
    }

    public String getMessage() {
        return message;
    }

    public void setPaymentMessage(String message) {
        this.message = message;
    }

    public String getDetails() {
        return details;
    }

    public void setPaymentMessageDetails(String details) {
        this.details = details;
    }

    public String getReference() {
        return reference;
    }

    /**
     * Stores the whole reference string; getReference returns it unchanged.
     */
    public void setPaymentReferenceFull(String reference) {
        this.reference = reference;
    }

    public String getStatus() {
        return status;
    }

    /**
     * The status keeps the code it is given as a string; nothing here maps it to a label.
     */
    public void setPaymentState(String status) {
        this.status = status;
    }

    public String getDate() {
        return date;
    }

    public void setPaymentDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setPaymentTime(String time) {
        this.time = time;
    }

    public String getFrom() {
        return from;
    }

    public void setPaymentFrom(String from) {
        this.from = from;
    }
}
