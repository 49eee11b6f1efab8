/*
 * Holds one contact's display name and its typed data rows (phones, e-mails, addresses and more),
 * each list created on demand by the add methods through the shared add helper. Each instance
 * takes its id from the static nextId counter when built, so ids follow creation order. The
 * display name drives three behaviours: the cached pinyin that compareTo and getKey use to sort
 * and group, merge, which folds a same-named contact's new phones and e-mails into another, and
 * equals with hashCode, which pair the name with the set of phone numbers.
 */
package com.dorvino.neptu.model;

import com.dorvino.neptu.util.PinyinConverter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * One contact with its data rows, as read from the contacts provider and stored on the device. The
 * lists stay null until a row of their kind is added. Contacts sort by the pinyin of their display
 * name and are grouped under KEYS; two contacts are equal when they have the same display name and
 * the same phone numbers.
 */
public class ContactModel extends PimModel implements Comparable<ContactModel> {
    /**
     * The same array object as CloudItem.KEYS, not a copy, so contacts and cloud items group under
     * identical keys; getKey uses entry 0 as the catch-all key.
     */
    public static final String[] KEYS = CloudItem.KEYS;
    // Next scan id; the scan resets it before it builds any contact.
    public static int nextId = 0;

    /**
     * Set only by the constructor that takes a name; the no-argument constructor leaves it null,
     * which gives an empty pinyin and the catch-all key.
     */
    private String displayName;
    private int starred;
    private Name name;
    private String note;
    /**
     * This and the other row lists stay null until the first add of their kind, so readers must
     * check for null rather than for empty.
     */
    private List<Phone> phones;
    private List<Email> emails;
    private List<Address> addresses;
    private List<Nickname> nicknames;
    private List<Im> ims;
    private List<Organization> organizations;
    private List<Relation> relations;
    private List<Event> events;
    private List<Website> websites;
    private List<SipAddress> sipAddresses;
    private long sourcePhoneID;
    private boolean selected;
    // Set on the first contact of each KEYS group by the sort.
    private boolean index;
    /**
     * Pinyin of displayName, computed on first use by getPinyin and reused afterwards; displayName
     * has no setter, so the cached value cannot fall out of step with it.
     */
    private String pinyin;

    public ContactModel() {
        // nextId++ hands out the current counter and then raises it, so three contacts built after
        // a reset to 0 get ids 0, 1 and 2.
        super(nextId++);
    }

    /**
     * Goes through this() so the id still comes from nextId.
     */
    public ContactModel(Integer contactId, String displayName) {
        this();
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getStarred() {
        return starred;
    }

    public void setStarred(int starred) {
        this.starred = starred;
    }

    public Name getName() {
        return name;
    }

    public void setName(Name name) {
        this.name = name;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Returns the live list, or null when no phone was added; changes made to it change this
     * contact.
     */
    public List<Phone> getPhones() {
        return phones;
    }

    public List<Email> getEmails() {
        return emails;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    public List<Nickname> getNicknames() {
        return nicknames;
    }

    public List<Im> getIms() {
        return ims;
    }

    public List<Organization> getOrganizations() {
        return organizations;
    }

    public List<Relation> getRelations() {
        return relations;
    }

    public List<Event> getEvents() {
        return events;
    }

    public List<Website> getWebsites() {
        return websites;
    }

    public List<SipAddress> getSipAddresses() {
        return sipAddresses;
    }

    public long getSourcePhoneID() {
        return sourcePhoneID;
    }

    public void setSourcePhoneID(long sourcePhoneID) {
        this.sourcePhoneID = sourcePhoneID;
    }

    @JsonIgnore
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setIndex(boolean index) {
        this.index = index;
    }

    /**
     * Builds the Phone here because Phone has no setters; the enclosing class may write a nested
     * class's private fields.
     */
    public void addPhone(int type, String number, String normalizedNumber) {
        Phone phone = new Phone();
        phone.type = type;
        phone.number = number;
        phone.normalizedNumber = normalizedNumber;
        // The list is reassigned because add creates it on the first call.
        phones = add(phones, phone);
    }

    public void addEmail(int type, String displayName, String address) {
        Email email = new Email();
        email.type = type;
        email.displayName = displayName;
        email.address = address;
        emails = add(emails, email);
    }

    /**
     * Takes a caller-built Address as is; the list keeps that same object.
     */
    public void addAddress(Address address) {
        addresses = add(addresses, address);
    }

    public void addNickname(int type, String name) {
        Nickname nickname = new Nickname();
        nickname.type = type;
        nickname.name = name;
        nicknames = add(nicknames, nickname);
    }

    public void addIm(int type, String protocol, String customProtocol, String data) {
        Im im = new Im();
        im.type = type;
        im.protocol = protocol;
        im.customProtocol = customProtocol;
        im.data = data;
        ims = add(ims, im);
    }

    public void addOrganization(Organization organization) {
        organizations = add(organizations, organization);
    }

    public void addRelation(int type, String name) {
        Relation relation = new Relation();
        relation.type = type;
        relation.name = name;
        relations = add(relations, relation);
    }

    public void addEvent(int type, String startDate) {
        Event event = new Event();
        event.type = type;
        event.startDate = startDate;
        events = add(events, event);
    }

    public void addWebsite(int type, String url) {
        Website website = new Website();
        website.type = type;
        website.url = url;
        websites = add(websites, website);
    }

    public void addSipAddress(int type, String sipAddress) {
        SipAddress sip = new SipAddress();
        sip.type = type;
        sip.sipAddress = sipAddress;
        sipAddresses = add(sipAddresses, sip);
    }

    /**
     * Creates the list when it is null and appends; callers must store the returned list, since a
     * null input yields a new one. Duplicates are kept.
     */
    private static <T> List<T> add(List<T> list, T item) {
        if (list == null) list = new ArrayList<T>();
        list.add(item);
        return list;
    }

    /**
     * The KEYS letter the display name's pinyin starts with, "#" for anything else.
     */
    @JsonIgnore
    public String getKey() {
        // An empty pinyin becomes '#', which then fails the A to Z test below like any other
        // non-letter.
        char first = getPinyin().isEmpty() ? '#' : getPinyin().charAt(0);
        // Only uppercase A to Z become their own key; a pinyin starting with 'a', '1' or '#' maps
        // to KEYS[0]. For example, a contact built with no name has pinyin "", so first is '#' and
        // the key is KEYS[0].
        return first >= 'A' && first <= 'Z' ? String.valueOf(first) : KEYS[0];
    }

    private String getPinyin() {
        // A null displayName caches "" so later calls and comparisons never pass null to
        // PinyinConverter.
        if (pinyin == null) pinyin = displayName == null ? "" : PinyinConverter.toPinyin(displayName);
        return pinyin;
    }

    @Override
    public int compareTo(ContactModel another) {
        // Compares the cached pinyin strings case-sensitively; two contacts with different names
        // but the same pinyin compare as 0 although equals calls them different.
        return getPinyin().compareTo(another.getPinyin());
    }

    /**
     * When other is the same person (same display name), copies the phones and e-mails that other
     * lacks into it and returns true; this contact is then redundant.
     */
    public boolean merge(ContactModel other) {
        // Returns false when this contact has no name or the names differ, leaving other
        // untouched; other must not be null when this contact has a name.
        if (displayName == null || !displayName.equals(other.displayName)) return false;
        // Starts from other's own numbers so only numbers new to other are copied; the set grows
        // as numbers are copied, so a number listed twice here is copied once.
        Set<String> numbers = other.numbers();
        if (phones != null) {
            for (Phone phone : phones) {
                // Example: this has 111 and 222, other has 222; 111 enters the set and goes onto
                // other's list, 222 is already in the set and is skipped. The copied Phone object
                // is then shared by both contacts.
                if (numbers.add(phone.number)) other.phones = add(other.phones, phone);
            }
        }
        if (emails != null) {
            for (Email email : emails) {
                boolean found = false;
                if (other.emails != null) {
                    // E-mails match on address alone, ignoring type and display name. The scan
                    // also sees e-mails appended in earlier rounds, so an address repeated here is
                    // copied once.
                    for (Email e : other.emails) found |= Objects.equals(e.address, email.address);
                }
                if (!found) other.emails = add(other.emails, email);
            }
        }
        // Returns true whenever the names match, even if nothing was copied.
        return true;
    }

    /**
     * Collects the phone numbers as a set, so order and repeats do not matter; a contact with no
     * phones gives an empty set.
     */
    private Set<String> numbers() {
        Set<String> numbers = new HashSet<String>();
        if (phones != null) {
            for (Phone phone : phones) numbers.add(phone.number);
        }
        return numbers;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ContactModel)) return false;
        ContactModel other = (ContactModel) o;
        // Phone type and normalized number are ignored: under the same name, a contact with
        // numbers 111 and 111 equals one with just 111.
        return Objects.equals(displayName, other.displayName) && numbers().equals(other.numbers());
    }

    @Override
    public int hashCode() {
        // Hashes only the name, which equal contacts always share, so the hash stays consistent
        // with equals.
        return Objects.hashCode(displayName);
    }

    /**
     * Structured name parts, built by the caller through setters and attached with setName.
     */
    public static class Name {
        private String displayName;
        private String givenName;
        private String familyName;
        private String middleName;
        private String prefix;
        private String suffix;
        private String phoneticGivenName;
        private String phoneticFamilyName;
        private String phoneticMiddleName;
        private String fullNameStyle;

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getGivenName() {
            return givenName;
        }

        public void setGivenName(String givenName) {
            this.givenName = givenName;
        }

        public String getFamilyName() {
            return familyName;
        }

        public void setFamilyName(String familyName) {
            this.familyName = familyName;
        }

        public String getMiddleName() {
            return middleName;
        }

        public void setMiddleName(String middleName) {
            this.middleName = middleName;
        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public String getSuffix() {
            return suffix;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }

        public String getPhoneticGivenName() {
            return phoneticGivenName;
        }

        public void setPhoneticGivenName(String phoneticGivenName) {
            this.phoneticGivenName = phoneticGivenName;
        }

        public String getPhoneticFamilyName() {
            return phoneticFamilyName;
        }

        public void setPhoneticFamilyName(String phoneticFamilyName) {
            this.phoneticFamilyName = phoneticFamilyName;
        }

        public String getPhoneticMiddleName() {
            return phoneticMiddleName;
        }

        public void setPhoneticMiddleName(String phoneticMiddleName) {
            this.phoneticMiddleName = phoneticMiddleName;
        }

        public String getFullNameStyle() {
            return fullNameStyle;
        }

        public void setFullNameStyle(String fullNameStyle) {
            this.fullNameStyle = fullNameStyle;
        }
    }

    /**
     * Filled only by addPhone, since it exposes no setters; merge and equals use only number.
     */
    public static class Phone {
        private int type;
        private String number;
        private String normalizedNumber;

        public int getType() {
            return type;
        }

        public String getNumber() {
            return number;
        }

        public String getNormalizedNumber() {
            return normalizedNumber;
        }
    }

    /**
     * Filled only by addEmail; merge matches e-mails on address.
     */
    public static class Email {
        private int type;
        private String displayName;
        private String address;

        public int getType() {
            return type;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getAddress() {
            return address;
        }
    }

    /**
     * Built by the caller through setters and passed to addAddress.
     */
    public static class Address {
        private int type;
        private String formattedAddress;
        private String street;
        private String region;
        private String city;
        private String country;
        private String postcode;
        private String pobox;
        private String neighborhood;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getFormattedAddress() {
            return formattedAddress;
        }

        public void setFormattedAddress(String formattedAddress) {
            this.formattedAddress = formattedAddress;
        }

        public String getStreet() {
            return street;
        }

        public void setStreet(String street) {
            this.street = street;
        }

        public String getRegion() {
            return region;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getPostcode() {
            return postcode;
        }

        public void setPostcode(String postcode) {
            this.postcode = postcode;
        }

        public String getPobox() {
            return pobox;
        }

        public void setPobox(String pobox) {
            this.pobox = pobox;
        }

        public String getNeighborhood() {
            return neighborhood;
        }

        public void setNeighborhood(String neighborhood) {
            this.neighborhood = neighborhood;
        }
    }

    /**
     * Filled only by addNickname.
     */
    public static class Nickname {
        private int type;
        private String name;

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Filled only by addIm, which stores protocol and customProtocol as given.
     */
    public static class Im {
        private int type;
        private String protocol;
        private String customProtocol;
        private String data;

        public int getType() {
            return type;
        }

        public String getProtocol() {
            return protocol;
        }

        public String getCustomProtocol() {
            return customProtocol;
        }

        public String getData() {
            return data;
        }
    }

    /**
     * Built by the caller through setters and passed to addOrganization.
     */
    public static class Organization {
        private int type;
        private String company;
        private String title;
        private String department;
        private String jobDescription;
        private String officeLocation;
        private String symbol;
        private String phoneticName;
        private String phoneticNameStyle;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getCompany() {
            return company;
        }

        public void setCompany(String company) {
            this.company = company;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDepartment() {
            return department;
        }

        public void setDepartment(String department) {
            this.department = department;
        }

        public String getJobDescription() {
            return jobDescription;
        }

        public void setJobDescription(String jobDescription) {
            this.jobDescription = jobDescription;
        }

        public String getOfficeLocation() {
            return officeLocation;
        }

        public void setOfficeLocation(String officeLocation) {
            this.officeLocation = officeLocation;
        }

        public String getSymbol() {
            return symbol;
        }

        public void setSymbol(String symbol) {
            this.symbol = symbol;
        }

        public String getPhoneticName() {
            return phoneticName;
        }

        public String getPhoneticNameStyle() {
            return phoneticNameStyle;
        }

        public void setPhoneticName(String phoneticName) {
            this.phoneticName = phoneticName;
        }

        public void setPhoneticNameStyle(String phoneticNameStyle) {
            this.phoneticNameStyle = phoneticNameStyle;
        }
    }

    /**
     * Filled only by addRelation.
     */
    public static class Relation {
        private int type;
        private String name;

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Filled only by addEvent; startDate is kept as the given string and not parsed.
     */
    public static class Event {
        private int type;
        private String startDate;

        public int getType() {
            return type;
        }

        public String getStartDate() {
            return startDate;
        }
    }

    /**
     * Filled only by addWebsite.
     */
    public static class Website {
        private int type;
        private String url;

        public int getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Filled only by addSipAddress.
     */
    public static class SipAddress {
        private int type;
        private String sipAddress;

        public int getType() {
            return type;
        }

        public String getSipAddress() {
            return sipAddress;
        }
    }

    /**
     * A bare display name and phone number pair with setters, separate from the contact's own row
     * lists.
     */
    public static class Person {
        private String displayName;
        private String phoneNumber;

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }
    }
}
