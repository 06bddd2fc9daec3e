/*
 * Outcome of a sign-up request in one of two forms: an error form holding only a flag and a
 * message, or a success form with a message, email and confirmation code.
 */
package com.meldelin.models;

public class SignUpData {
    private boolean error;

    private String message;
    private String email;
    private String confirmationCode;

    /**
     * email and confirmationCode stay null here, so read them only when isError is false.
     */
    public SignUpData(boolean error, String message) {
        this.error = error;
        this.message = message;
    }

    public SignUpData(String message, String email, String confirmationCode) {
        this.message = message;
        this.email = email;
        this.confirmationCode = confirmationCode;
        this.error = false;
    }

    public boolean isError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public String getEmail() {
        return email;
    }

    public String getConfirmationCode() {
        return confirmationCode;
    }
}
