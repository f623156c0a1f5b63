package com.example.leansqlapplication;

/**
 * The address of the one server behind every call of the app; each call appends its own path.
 */
public final class ServerConfig {
    /**
     * Must end with a slash: paths such as "login" are appended without a separator.
     */
    public static final String BASE_URL = "http://127.0.0.1:8765/";

    private ServerConfig() {}
}
