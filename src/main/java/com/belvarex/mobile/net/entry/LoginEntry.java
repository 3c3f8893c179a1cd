package com.belvarex.mobile.net.entry;

public class LoginEntry {
    public String Username;
    public String Password;
}
