/*
 * Immutable value holding a lesson's numeric id, title and whether it is open to the user, all set
 * once in the constructor.
 */
package com.example.leansqlapplication;

public class Lesson {
    private final int id;
    private final String title;
    private final boolean unlocked;  // Статус доступности урока

    public Lesson(int id, String title, boolean unlocked) {
        this.id = id;
        this.title = title;
        this.unlocked = unlocked;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isUnlocked() {
        return unlocked;
    }
}
