package com.lanbefen.raajje.model;

/**
 * A recharge, package or purchase of the account, as TransactionsFragment fills it and
 * TransactionAdapter shows it.
 */
public class TransactionItem {

    private String message;
    private String details;
    private String amount;
    private String status;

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

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
