/*
 * Shows open-answer questions in a RecyclerView. Each row has the question, an input field and a
 * check button. Binding resets the row to an empty, editable state. Checking compares the
 * normalized input with the expected answer, shows feedback and then locks the row. The adapter
 * keeps no result, so rebinding a row clears both the input and the verdict.
 */
package com.example.leansqlapplication;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class OpenQuestionAdapter extends RecyclerView.Adapter<OpenQuestionAdapter.ViewHolder> {
    private final List<OpenQuestion> questions;

    public OpenQuestionAdapter(List<OpenQuestion> questions) {
        this.questions = questions;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_open_question, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(questions.get(position));
    }

    @Override
    public int getItemCount() {
        return questions.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtQuestion;
        private final EditText editAnswer;
        private final Button btnCheck;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            txtQuestion = itemView.findViewById(R.id.txtQuestion);
            editAnswer = itemView.findViewById(R.id.editAnswer);
            btnCheck = itemView.findViewById(R.id.btnCheck);
        }

        public void bind(OpenQuestion q) {
            txtQuestion.setText(q.question);
            // Every field is reset because holders are recycled, which stops the previous
            // question's text, color or disabled state from carrying over.
            editAnswer.setText("");
            editAnswer.setEnabled(true);
            editAnswer.setBackgroundColor(Color.TRANSPARENT);
            btnCheck.setEnabled(true);
            TextView txtFeedback = itemView.findViewById(R.id.txtFeedback);
            txtFeedback.setText("");
            txtFeedback.setVisibility(View.GONE);

            btnCheck.setOnClickListener(v -> {
                // Both strings are trimmed, lowercased and stripped of all whitespace. For
                // example, " Select *  From t " becomes "select*fromt" and matches "SELECT * FROM
                // t", and "selectid" would also match "select id".
                String userAnswer = editAnswer.getText().toString().trim().toLowerCase().replaceAll("\\s+", "");
                String correct = q.correctAnswer.trim().toLowerCase().replaceAll("\\s+", "");
                if (userAnswer.equals(correct)) {
                    // Only a correct answer tints the field, and a wrong one leaves it
                    // transparent.
                    editAnswer.setBackgroundColor(Color.parseColor("#C8E6C9")); // зелёный
                    txtFeedback.setText("Верно!");
                    txtFeedback.setTextColor(Color.parseColor("#388E3C"));
                } else {
                    // The feedback shows correctAnswer as written, not the normalized form.
                    txtFeedback.setText("Неверно. Правильный ответ: " + q.correctAnswer);
                    txtFeedback.setTextColor(Color.parseColor("#D32F2F"));
                }
                txtFeedback.setVisibility(View.VISIBLE);
                // Disabling both views blocks a second check until the row is bound again.
                editAnswer.setEnabled(false);
                btnCheck.setEnabled(false);
            });
        }
    }
}
