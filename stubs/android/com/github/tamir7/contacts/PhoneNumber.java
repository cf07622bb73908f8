/* Part of the tamir7 Contacts stand-in (see Contacts). */
package com.github.tamir7.contacts;

public final class PhoneNumber {
    private final String number;

    PhoneNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
