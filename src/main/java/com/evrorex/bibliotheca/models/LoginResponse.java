/*
 * Read-only sign-in reply: every field has a getter and none has a setter, so the values come from
 * outside the class. Field and getter names keep the snake_case keys as they stand, so a
 * reflective name-based reader would fill each field from the key of the same name.
 */
package com.evrorex.bibliotheca.models;

/**
 * The answer to a library card sign-in: status "1" signed in, "0" refused (message says why).
 */
public class LoginResponse {

    /**
     * Stored as a string, so a signed-in check must be "1".equals(getStatus()) rather than a
     * numeric comparison. It is null if the reply lacks the key.
     */
    private String status;
    private String message;
    private String user_id;
    private String uuid;
    private String name;
    private String email;
    private String country_code;
    private String store_id;
    private String age_rating;
    private String token;
    private String lib_id;
    private String lib_name;
    private String lib_usr_id;
    private String bar_code;
    /**
     * All fields, this one included, are plain strings that stay null when the reply leaves them
     * out. Any yes/no meaning has to be decided by the caller.
     */
    private String is_new_user;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getCountry_code() {
        return country_code;
    }

    public String getStore_id() {
        return store_id;
    }

    public String getAge_rating() {
        return age_rating;
    }

    public String getToken() {
        return token;
    }

    public String getLib_id() {
        return lib_id;
    }

    public String getLib_name() {
        return lib_name;
    }

    public String getLib_usr_id() {
        return lib_usr_id;
    }

    public String getBar_code() {
        return bar_code;
    }

    public String getIs_new_user() {
        return is_new_user;
    }
}
