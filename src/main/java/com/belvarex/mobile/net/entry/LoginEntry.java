package com.belvarex.mobile.net.entry;

/**
 * The credentials of a login request. An ItemEntry, because the login sequence hands every entry on as one.
 */
public class LoginEntry extends ItemEntry {
    public String Username;
    public String Password;
}
