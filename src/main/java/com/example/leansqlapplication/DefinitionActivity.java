/*
 * Shows a word and its definition, taken from the "word" and "definition" intent extras, in two
 * text views. A missing extra comes back as null, which the TextView shows as empty text.
 */
package com.example.leansqlapplication;

import android.os.Bundle;
import android.widget.TextView;

public class DefinitionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_definition);


        TextView wordText = findViewById(R.id.word_text);
        TextView definitionText = findViewById(R.id.definition_text);


        String word = getIntent().getStringExtra("word");
        String definition = getIntent().getStringExtra("definition");


        wordText.setText(word);
        definitionText.setText(definition);
    }
}
