package com.example.leansqlapplication;

/**
 * Роль пользователя; AuthUtils хранит её по имени (name()).
 */
public enum Role {
    /**
     * Stored and parsed by name, so renaming a constant breaks saved roles and server replies.
     */
    ROLE_USER,
    ROLE_ADMIN
}
