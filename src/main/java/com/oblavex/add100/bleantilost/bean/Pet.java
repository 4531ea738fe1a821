/*
 * Plain ORMLite entity: each annotated field is a column of table pet, and the DAO fills and reads
 * rows through these getters and setters. A new Pet starts with sex -1 and bindStatue "0" unless
 * the caller changes them before saving.
 */
package com.oblavex.add100.bleantilost.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A pet; column names must match the raw SQL and query strings in PetDao.
 */
@DatabaseTable(tableName = "pet")
public class Pet {

    /**
     * Set by the database on insert, so a Pet that was never saved still reports 0 from getId.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String name;

    /**
     * Kept as text, so whatever the caller passes is stored as given and not parsed.
     */
    @DatabaseField
    private String age;

    /**
     * 0 female, 1 male, -1 until chosen.
     */
    @DatabaseField
    private int sex = -1;

    @DatabaseField
    private String imagePath;

    /**
     * Holds the breed's id as an int, while PetVarify keeps its id as a String, so comparing the
     * two needs a conversion.
     */
    @DatabaseField
    private int petVarifyId;

    /**
     * "0" unbound, "1" bound to a tag.
     */
    @DatabaseField
    private String bindStatue = "0";

    @DatabaseField
    private String bindDeviceMac;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getPetVarifyId() {
        return petVarifyId;
    }

    public void setPetVarifyId(int petVarifyId) {
        this.petVarifyId = petVarifyId;
    }

    public String getBindStatue() {
        return bindStatue;
    }

    public void setBindStatue(String bindStatue) {
        this.bindStatue = bindStatue;
    }
}
