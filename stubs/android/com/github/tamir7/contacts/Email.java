/* Part of the tamir7 Contacts stand-in (see Contacts). */
package com.github.tamir7.contacts;

public final class Email {
    private final String address;

    Email(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
