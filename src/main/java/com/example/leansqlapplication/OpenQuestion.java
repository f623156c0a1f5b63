package com.example.leansqlapplication;

/**
 * Holds one open question's text and the expected answer used to check it.
 */
public class OpenQuestion {
    public String question;
    public String correctAnswer;

    public OpenQuestion(String question, String correctAnswer) {
        this.question = question;
        this.correctAnswer = correctAnswer;
    }
}
