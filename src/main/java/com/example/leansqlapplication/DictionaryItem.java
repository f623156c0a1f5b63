/*
 * Immutable word-and-definition pair; the list shows only the word, and a tap passes the whole
 * item on.
 */
package com.example.leansqlapplication;

/**
 * Термин словаря и его определение.
 */
public class DictionaryItem {
    private final String word;
    private final String definition;

    public DictionaryItem(String word, String definition) {
        this.word = word;
        this.definition = definition;
    }

    public String getWord() {
        return word;
    }

    public String getDefinition() {
        return definition;
    }
}
