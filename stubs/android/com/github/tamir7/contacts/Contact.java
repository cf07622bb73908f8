/* Part of the tamir7 Contacts stand-in (see Contacts). */
package com.github.tamir7.contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only a name, phones and emails; the library's Contact has more fields.
 */
public final class Contact {
    private final String displayName;
    final List<PhoneNumber> phoneNumbers = new ArrayList<>();
    final List<Email> emails = new ArrayList<>();

    Contact(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public List<Email> getEmails() {
        return emails;
    }
}
