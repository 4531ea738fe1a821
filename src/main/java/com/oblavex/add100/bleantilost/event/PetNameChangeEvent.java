/*
 * Posted by PetActivity when a pet's name is saved: the pet's id and its new name.
 */
package com.oblavex.add100.bleantilost.event;

public class PetNameChangeEvent {
    private int petId;
    private String newName;

    public int getPetId() {
        return petId;
    }

    public void setPetId(int petId) {
        this.petId = petId;
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }
}
