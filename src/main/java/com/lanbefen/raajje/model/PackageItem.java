/*
 * Holds one package, gift card or plan for display, every field as a string. Some getters are
 * second names over the same fields: getMessage returns the name and getPrice returns the amount,
 * so setPrice and setAmount overwrite each other. Type, subtitle, image and background have
 * setters only.
 */
package com.lanbefen.raajje.model;

/**
 * A package, gift card or Medianet plan shown by PackageAdapter. The name is what the card shows as
 * its message, and a price is the amount it costs.
 */
public class PackageItem {

    private String name;
    private String amount;
    private String details;
    private String code;
    private String tag;
    private String selected;
    private String type;
    private String id;
    private String subtitle;
    private String image;
    private String background;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A second name for getName: both read the name field.
     */
    public String getMessage() {
        return name;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getPrice() {
        return amount;
    }

    /**
     * Writes the amount field, so it replaces whatever setAmount stored, and the reverse.
     */
    public void setPrice(String price) {
        this.amount = price;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setBackground(String background) {
        this.background = background;
    }
}
