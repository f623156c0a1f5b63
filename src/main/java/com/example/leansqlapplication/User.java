/*
 * Holds one user's account record as an immutable value: an email, a Base64 salt, Base64 hashes of
 * the password and security answer, and a role, all set once by the constructor and only read back
 * through getters.
 */
package com.example.leansqlapplication;

public class User {
    private final String email;
    private final String saltBase64;
    private final String passwordHashBase64;
    private final String securityAnswerHashBase64;

    private final Role role;

    /**
     * Stores each argument unchanged, with no null, empty or Base64 format check.
     */
    public User(String email, String saltBase64, String passwordHashBase64,
                String securityAnswerHashBase64, Role role) {
        this.email = email;
        this.saltBase64 = saltBase64;
        this.passwordHashBase64 = passwordHashBase64;
        this.securityAnswerHashBase64 = securityAnswerHashBase64;
        this.role = role;
    }

    public String getEmail() { return email; }

    public String getSaltBase64() { return saltBase64; }

    public String getPasswordHashBase64() { return passwordHashBase64; }

    public String getSecurityAnswerHashBase64() { return securityAnswerHashBase64; }

    public Role getRole() {
        return role;
    }
}
