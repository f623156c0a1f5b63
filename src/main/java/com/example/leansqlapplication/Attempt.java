/*
 * Mutable holder for one answer attempt, filled from server JSON.
 */
package com.example.leansqlapplication;

public class Attempt {
    public String email;
    public int lesson;
    public int question;
    public String query;
    public boolean correct;
    public String time;
}
