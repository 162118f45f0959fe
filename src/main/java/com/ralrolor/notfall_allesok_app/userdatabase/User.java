/*
 * Holds one user's data in package-private fields that LocalDBHandler reads and writes directly.
 * Code outside the package goes through the accessors. The three helper arrays are parallel by
 * index: entry i holds a helper's nickname, its active flag and its slot on the server. Array
 * getters and setters copy, so arrays handed in or out are not shared with the caller.
 */
package com.ralrolor.notfall_allesok_app.userdatabase;

import com.ralrolor.notfall_allesok_app.Config;

/**
 * One person using the app, as stored in the local database: name, ID code, email, up to three
 * helpers (nickname, active flag 0/1, slot on the server) and the check times.
 */
public class User {

    int id;
    int saved = 0;
    String name;
    String idCode;
    /**
     * email starts as an empty string and the nicknames as empty strings, so a new user writes no
     * null into those columns.
     */
    String email = "";
    int numberContacts = 0;
    String[] nicknames = {"", "", ""};
    int[] checkedNicknames = {0, 0, 0};
    /**
     * The default slots 0, 1, 2 map helper i to server slot i until setAllContacts sets the order
     * the server gave.
     */
    int[] positionsInDb = {0, 1, 2};
    int fromTime = Config.DEFAULTFROM;
    int toTime = Config.DEFAULTTO;
    int numberCalls = 1;
    int random = 0;

    public User(String name, String idCode) {
        this.name = name;
        this.idCode = idCode;
    }

    public int getSaved() {
        return saved;
    }

    public void setSaved(int saved) {
        this.saved = saved;
    }

    public String getName() {
        return name;
    }

    public String getIdCode() {
        return idCode;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getNumberContacts() {
        return numberContacts;
    }

    // copies, since ContactInputDialog writes into the arrays it gets
    public String[] getNicknames() {
        return nicknames.clone();
    }

    public int getcheckedNickname(int i) {
        return checkedNicknames[i];
    }

    public int[] getcheckedNicknames() {
        return checkedNicknames.clone();
    }

    public int getPositionInDb(int i) {
        return positionsInDb[i];
    }

    public int getFromTime() {
        return fromTime;
    }

    public int getToTime() {
        return toTime;
    }

    public int getNumberCalls() {
        return numberCalls;
    }

    public int getRandom() {
        return random;
    }

    public void setAllContacts(int numberContacts, String[] nicknames, int[] checked, int[] positions) {
        // The count and all three arrays are replaced together, so the parallel arrays stay in
        // step with each other.
        this.numberContacts = numberContacts;
        this.nicknames = nicknames.clone();
        this.checkedNicknames = checked.clone();
        this.positionsInDb = positions.clone();
    }

    public void updateAllContacts(int[] checked) {
        // Only the active flags change, while nicknames, slots and the count stay as they were.
        this.checkedNicknames = checked.clone();
    }

    public void setAllTimes(int fromTime, int toTime, int numberCalls, int random) {
        this.fromTime = fromTime;
        this.toTime = toTime;
        this.numberCalls = numberCalls;
        this.random = random;
    }
}
