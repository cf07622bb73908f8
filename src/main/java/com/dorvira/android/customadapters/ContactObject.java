/*
 * Plain holder for one address-book entry: a display name, an email or phone string, its kind in
 * nType and its invite state in nState.
 */
package com.dorvira.android.customadapters;

public class ContactObject {

    public String strEmailphone, strName;
    public int nType; // 1: email, 2: phone
    public int nState; // 0: nothing, 1: invited, 2: on Rap Chat

    public ContactObject(){
        strEmailphone = "";
        strName = "";
        nType = 0;
        nState = 0;
    }

    /**
     * nState is not assigned here, so it keeps the int default 0.
     */
    public ContactObject(String name, String emailphone, int type) {
        this.strName = name;
        this.strEmailphone = emailphone;
        this.nType = type;
    }

}
