/*
 * Wraps a list of contacts as one contacts property; the empty constructor leaves the list null
 * until setContacts is called.
 */
package com.dorvino.neptu.model;

import java.util.List;

public class ContactJsonWrapper {
    private List<ContactModel> contacts;

    public ContactJsonWrapper() {

    }

    public ContactJsonWrapper(List<ContactModel> contacts) {
        this.contacts = contacts;
    }

    public List<ContactModel> getContacts() {
        return this.contacts;
    }

    public void setContacts(List<ContactModel> contacts) {
        this.contacts = contacts;
    }

}
