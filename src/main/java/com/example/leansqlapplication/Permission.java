package com.example.leansqlapplication;

/**
 * Перечисление возможных разрешений для взаимодействия с базой данных.
 * Эти разрешения могут быть использованы для проверки действий пользователей.
 */
public enum Permission {
    /**
     * Permission kinds for database actions.
     */
    READ,
    WRITE,
    DELETE,
    MANAGE_USERS
}
