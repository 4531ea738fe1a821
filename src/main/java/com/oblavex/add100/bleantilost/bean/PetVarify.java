/*
 * Plain holder for one breed row. Its seven fields match, in order, the seven columns of the pet
 * table that PetVarifyDBHelp creates, with name and character each in an _en and a _cn form.
 */
package com.oblavex.add100.bleantilost.bean;

import java.io.Serializable;

/**
 * A breed from the breed database (PetVarifyDBHelp); Serializable so it can travel in an Intent.
 */
public class PetVarify implements Serializable {
    /**
     * Kept as a String, although the breed table declares id as an integer primary key.
     */
    private String id;
    private String name_en;
    private String name_cn;
    private String character_en;
    private String character_cn;
    private String avatar;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName_en() {
        return name_en;
    }

    public void setName_en(String name_en) {
        this.name_en = name_en;
    }

    public String getName_cn() {
        return name_cn;
    }

    public void setName_cn(String name_cn) {
        this.name_cn = name_cn;
    }

    public String getCharacter_en() {
        return character_en;
    }

    public void setCharacter_en(String character_en) {
        this.character_en = character_en;
    }

    public String getCharacter_cn() {
        return character_cn;
    }

    public void setCharacter_cn(String character_cn) {
        this.character_cn = character_cn;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * type has a setter but no getter, so it can be filled but not read back through this class.
     */
    public void setType(String type) {
        this.type = type;
    }
}
