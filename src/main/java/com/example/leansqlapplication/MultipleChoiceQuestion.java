package com.example.leansqlapplication;

import java.util.List;

/**
 * Вопрос с выбором одного ответа; correctIndex — номер верного варианта, начиная с 0.
 */
public class MultipleChoiceQuestion {
    public String question;
    public List<String> options;
    /**
     * Nothing here checks it against the size of options.
     */
    public int correctIndex;

    public MultipleChoiceQuestion(String question, List<String> options, int correctIndex) {
        this.question = question;
        this.options = options;
        this.correctIndex = correctIndex;
    }
}
