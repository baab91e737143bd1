/*
 * Gson model of the player verification reply: an error code, a success flag, account and owner
 * details, a creation time and an auth code. getErrorStrId turns the error code into a string
 * resource for display. The other members only store and return values.
 */
package com.pririvex.anysign.anysignjs.retrofit.DTO;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.pririvex.anysign.anysignjs.R;

public class InitResult {
    @SerializedName("error_code")
    @Expose
    private int error_code;
    @SerializedName("success")
    @Expose
    private boolean success;
    @SerializedName("username")
    @Expose
    private String username;
    @SerializedName("email")
    @Expose
    private String email;
    /**
     * Kept as an int, exactly as the reply sends it.
     */
    @SerializedName("created_at")
    @Expose
    private int created_at;
    @SerializedName("firstname")
    @Expose
    private String firstname;
    @SerializedName("lastname")
    @Expose
    private String lastname;
    @SerializedName("middlename")
    @Expose
    private String middlename;
    /**
     * False unless the reply sets it.
     */
    @SerializedName("has_owner_data")
    @Expose
    private boolean has_owner_data = false;
    @SerializedName("auth_code")
    @Expose
    private String auth_code;

    public int getError_code() {
        return error_code;
    }

    public void setError_code(int error_code) {
        this.error_code = error_code;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getCreated_at() {
        return created_at;
    }

    public void setCreated_at(int created_at) {
        this.created_at = created_at;
    }

    /**
     * Codes 1 to 5 each map to their own message. Any other value, including 0 and negatives, maps
     * to the unknown-error string: 3 gives scene not found, 7 gives unknown. The success flag is
     * not consulted.
     */
    public int getErrorStrId(){
        switch (getError_code()){
            case 1:
                return R.string.initialization_error_player_not_found;
            case 2:
                return R.string.initialization_error_player_no_group;
            case 3:
                return R.string.initialization_error_scene_not_found;
            case 4:
                return R.string.initialization_error_player_disabled;
            case 5:
                return R.string.initialization_error_player_no_auth;
            default:
                return R.string.initialization_error_unknown;
        }
    }

    public boolean getHas_owner_data() {
        return has_owner_data;
    }

    public void setHas_owner_data(boolean has_owner_data) {
        this.has_owner_data = has_owner_data;
    }

    public String getAuth_code() {
        return auth_code;
    }

    public void setAuth_code(String auth_code) {
        this.auth_code = auth_code;
    }
}
