/*
 * Persistent user session record holding identity, type, role, login stale date, browser and today
 * dates, service token, last member-food sync time and account flags. isPersistent returns true
 * and every setter calls dirty() before assigning, so any change marks the object as modified. The
 * password is held as bytes from SimpleCrypto.encrypt, with the current Username passed to both
 * encrypt and decrypt, so the username should be set before the password. A plain value left in
 * the Password field is converted to the encrypted form the first time getPassword runs.
 */
package com.belvarex.mobile.state;

import com.dratanex.core.DirtyableCoreObject;
import com.dratanex.util.LogIt;
import com.belvarex.mobile.util.SimpleCrypto;

public class UserState extends DirtyableCoreObject {

    /**
     * Type of user a user can be, usually you will query the individual
     * is Registered, Subscriber, or Visitor methods
     */
    private String UserType;
    private String Username;
    /**
     * User's role
     */
    private String UserRole;
    /**
     * Zero until setUserID is called.
     */
    private long UserID = 0L;
    /**
     * Users password
     */
    private String Password;
    /**
     * Boxed so that no stale date can be represented as null.
     */
    private Long LoginStaleDate;


    private String browserDate;
    private String todayDate;

    /**
     * Read through getServiceToken, which turns null into the empty string.
     */
    private String ServiceToken;
    private long lastMemberFoodSync;
    private boolean hasLoggedInBefore;
    private boolean hasMonthlyPass;
    private boolean hasCoaching;

    /**
     * Store the encrypted password.
     */
    private byte[] passwordEncrypted;

    public UserState() {
    }


    @Override
    public boolean isPersistent() {
        return true;
    }



    public String getUserType() {
        return UserType;
    }

    public void setUserType(String userType) {
        dirty();
        UserType = userType;
    }



    public String getEscapedUsername() {
        // Doubles each single quote, so O'Neil becomes O''Neil, the escaping used inside
        // single-quoted SQL literals; a null username stays null.
        return Username != null ? Username.replace("'", "''") : null;
    }

    public String getUsername() {
        return Username;
    }

    public void setUsername(final String username) {
        dirty();
        Username = username;
    }

    public String getUserRole() {
        return UserRole;
    }

    public void setUserRole(String userRole) {
        dirty();
        UserRole = userRole;
    }

    public long getUserID() {
        return UserID;
    }

    public void setUserID(long userID) {
        dirty();
        UserID = userID;
    }

    public String getPassword() {
        // Stays null when no password is stored or when encryption or decryption throws; such
        // exceptions are only logged.
        String passwordDecrypted = null;
        try {
            // A plain Password is encrypted, cleared and the object marked dirty, so later calls
            // take only the encrypted path.
            if (Password != null) {
                dirty();
                passwordEncrypted = encryptPassword(Password);
                Password = null;
            }
            if (passwordEncrypted != null) {
                // Decryption uses the Username held now, the same value encryptPassword passes to
                // SimpleCrypto.
                passwordDecrypted = SimpleCrypto.decrypt(Username, passwordEncrypted);
            }
        } catch (Exception e) {
            LogIt.e(this, "Could not read password: " + e);
        }
        return passwordDecrypted;
    }

    private byte[] encryptPassword(String password) throws Exception {
        return SimpleCrypto.encrypt(Username, password);
    }

    public void setPassword(String password) {
        // The object is marked dirty even when encryption then throws; in that case the earlier
        // passwordEncrypted value is kept.
        dirty();
        try {
            passwordEncrypted = encryptPassword(password);
        } catch (Exception e) {
            LogIt.e(this, "Could not encrypt password: " + e);
        }
    }

    public Long getLoginStaleDate() {
        return LoginStaleDate;
    }

    public void setLoginStaleDate(Long loginStaleDate) {
        dirty();
        LoginStaleDate = loginStaleDate;
    }

    public String getBrowserDate() {
        return browserDate;
    }

    public void setBrowserDate(String browserDate) {
        dirty();
        this.browserDate = browserDate;
    }

    public String getTodayDate() {
        return todayDate;
    }

    public void setTodayDate(String todayDate) {
        dirty();
        this.todayDate = todayDate;
    }

    public boolean isVisitor() {
        // The three type checks compare exact strings, so a null or any other user type makes all
        // of them false.
        return "Visitor".equals(getUserType());
    }

    public boolean isRegistered() {
        return "Registered".equals(getUserType());
    }

    public boolean isSubscriber() {
        return "Subscriber".equals(getUserType());
    }

    public String getServiceToken() {
        // Never returns null: an unset token reads as the empty string.
        return ServiceToken != null ? ServiceToken : "";
    }

    public void setServiceToken(String serviceToken) {
        dirty();
        ServiceToken = serviceToken;
    }

    public long getLastMemberFoodSync() {
        return lastMemberFoodSync;
    }

    public void setLastMemberFoodSync(long lastMemberFoodSync) {
        dirty();
        this.lastMemberFoodSync = lastMemberFoodSync;
    }

    public boolean hasLoggedInBefore() {
        return hasLoggedInBefore;
    }

    public void setHasLoggedInBefore(boolean hasLoggedInBefore) {
        dirty();
        this.hasLoggedInBefore = hasLoggedInBefore;
    }

    public boolean hasMonthlyPass() {
        return hasMonthlyPass;
    }

    public void setHasMonthlyPass(boolean hasMonthlyPass) {
        dirty();
        this.hasMonthlyPass = hasMonthlyPass;
    }

    public boolean hasCoaching() {
        return hasCoaching;
    }

    public void setHasCoaching(boolean hasCoaching) {
        dirty();
        this.hasCoaching = hasCoaching;
    }

}
