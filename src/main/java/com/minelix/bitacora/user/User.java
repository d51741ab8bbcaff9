/*
 * One account's fields, built from server JSON, from a database row or locally. The password is
 * kept as "salt_hexdigest": setPassword creates it with a fresh UUID salt and SHA-1 over salt plus
 * password. validatePassword splits the value at the first underscore and compares a recomputed
 * digest. fromJSON yields users without a digest.
 */
package com.minelix.bitacora.user;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class User
{
    /**
     * Codes held in subscriptionStatus; fromJSON defaults to NONE when the field is absent.
     */
    public static final int SUBSCRIPTION_STATUS_NONE = 0;
    public static final int SUBSCRIPTION_STATUS_GOOD = 1;
    public static final int SUBSCRIPTION_STATUS_BROKEN = 2;
    public static final int SUBSCRIPTION_STATUS_WILL_BREAK = 3;

    private long id;
    private String name;
    private String email;
    private String passwordDigest;
    private int emailConfirmed;
    private int subscriptionStatus;
    private String defaultLocale;

    /**
     * Leaves passwordDigest null; fromJSON uses this form.
     */
    public User( long id, String name, String email, int emailConfirmed,
                 int subscriptionStatus, String defaultLocale )
    {
        this( id, name, email, null, emailConfirmed, subscriptionStatus, defaultLocale );
    }

    public User( long id, String name, String email, String passwordDigest, int emailConfirmed,
                 int subscriptionStatus, String defaultLocale )
    {
        this.id = id;
        this.name = name;
        this.email = email;
        this.passwordDigest = passwordDigest;
        this.emailConfirmed = emailConfirmed;
        this.subscriptionStatus = subscriptionStatus;
        this.defaultLocale = defaultLocale;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        // A UUID string has hyphens but no underscore, so the first underscore of the stored value
        // always separates salt from digest; each call draws a new salt, so the same password
        // stored twice gives different values.
        String salt = UUID.randomUUID().toString();
        String tmp = salt + password;
        String digest = SHA1Utils.sha1Hash(tmp);
        this.passwordDigest = salt + "_" + digest;
    }

    public boolean validatePassword( String password )
    {
        // A user saved by the sync has no digest, so no password matches it.
        if ( passwordDigest == null )
            return false;
        // Requires an underscore in the stored value, as setPassword's format provides; without
        // one indexOf returns -1 and substring throws.
        String salt = passwordDigest.substring( 0, passwordDigest.indexOf( "_" ));
        String digest = passwordDigest.substring( passwordDigest.indexOf( "_" ) + 1 );
        String tmp = salt + password;
        String newDigest = SHA1Utils.sha1Hash( tmp );
        // The null check covers a hashing failure, for which sha1Hash returns null.
        return newDigest != null && newDigest.equals( digest );
    }

    public void setSubscriptionStatus( int subscriptionStatus ){
        this.subscriptionStatus = subscriptionStatus;
    }

    public void setDefaultLocale( String locale )
    {
        this.defaultLocale = locale;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPasswordDigest() {
        return passwordDigest;
    }

    public int getEmailConfirmed() {
        return emailConfirmed;
    }

    public int getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public String getDefaultLocale(){
        return this.defaultLocale;
    }

    /**
     * id, name and email are required and getLong/getString throw JSONException if missing; the
     * other fields fall back to 0, NONE, and optString's empty string.
     */
    public static User fromJSON( JSONObject json ) throws JSONException{
        long id = json.getLong( "id" );
        String name = json.getString( "name" );
        String email = json.getString( "email" );
        int emailConfirmed = json.optInt( "email_confirmed", 0 );
        int subscriptionStatus = json.optInt( "subscription_status", User.SUBSCRIPTION_STATUS_NONE );
        String defaultLocale = json.optString( "default_locale" );

        return new User( id, name, email, emailConfirmed, subscriptionStatus, defaultLocale );
    }

    @Override
    public String toString()
    {
        // The password digest is left out of the text.
        return "User with id:" + id + ", name:" + name + ", email:"+ email + ", confirmed:" +
                emailConfirmed + ", subscribed:" + subscriptionStatus + ", default_locale:" + defaultLocale;
    }
}
