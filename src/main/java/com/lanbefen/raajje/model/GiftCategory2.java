package com.lanbefen.raajje.model;

/**
 * A gift card or game top-up category. Its name is the title, its image the picture, and its
 * first two tags the hints of the inputs an order asks for (an empty second tag: one input).
 */
public class GiftCategory2 {

    private String id;
    private String code;
    private String name;
    private String image;
    private String logo;
    private String tag1;
    private String tag2;
    private String tag3;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getFirstInputHint() {
        return tag1;
    }

    public void setTag1(String tag1) {
        this.tag1 = tag1;
    }

    public String getSecondInputHint() {
        return tag2;
    }

    public void setTag2(String tag2) {
        this.tag2 = tag2;
    }

    public void setTag3(String tag3) {
        this.tag3 = tag3;
    }
}
