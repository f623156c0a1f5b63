/*
 * Shows multiple-choice questions in a RecyclerView with up to four radio buttons per row and
 * keeps the chosen option index for each question in an array parallel to the list, where -1 means
 * unanswered. A click toggles the entry for that row and rebinds the row, so the checked state is
 * always redrawn from the array. getSelectedAnswers hands that same array to callers.
 */
package com.example.leansqlapplication;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MultipleChoiceAdapter extends RecyclerView.Adapter<MultipleChoiceAdapter.ViewHolder> {
    public final List<MultipleChoiceQuestion> questions;
    /**
     * The array is indexed by adapter position, and its length is fixed at the list size when the
     * adapter is built.
     */
    private int[] selectedAnswers;

    public MultipleChoiceAdapter(List<MultipleChoiceQuestion> questions) {
        this.questions = questions;
        selectedAnswers = new int[questions.size()];
        // -1 marks "no answer" because 0 is a valid index for the first option.
        for (int i = 0; i < selectedAnswers.length; i++) selectedAnswers[i] = -1;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_multiple_choice, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MultipleChoiceQuestion q = questions.get(position);
        holder.questionText.setText(q.question);
        // Показываем только нужное число вариантов
        for (int i = 0; i < holder.optionButtons.length; i++) {
            // Options beyond the fourth are never shown, and when there are fewer than four the
            // unused buttons are set to GONE.
            if (i < q.options.size()) {
                holder.optionButtons[i].setText(q.options.get(i));
                holder.optionButtons[i].setVisibility(View.VISIBLE);
            } else {
                holder.optionButtons[i].setVisibility(View.GONE);
            }
        }
        // Выделяем выбранный вариант
        for (int i = 0; i < holder.optionButtons.length; i++) {
            // Every button is set from the array because holders are recycled, so a check left
            // over from another question is cleared here.
            holder.optionButtons[i].setChecked(i == selectedAnswers[position]);
        }
        // Обработка выбора
        for (int i = 0; i < holder.optionButtons.length; i++) {
            int btnIndex = i;
            holder.optionButtons[i].setOnClickListener(v -> {
                // Tapping the selected option again clears it. For example, with 2 stored, tapping
                // 2 stores -1 and tapping 0 stores 0. The position captured at bind time decides
                // which array entry changes.
                if (selectedAnswers[position] == btnIndex) {
                    selectedAnswers[position] = -1; // снять выбор
                } else {
                    selectedAnswers[position] = btnIndex;
                }
                notifyItemChanged(position);
            });
        }
    }

    @Override
    public int getItemCount() { return questions.size(); }

    /**
     * This returns the adapter's own array, so later selections show up in it.
     */
    public int[] getSelectedAnswers() { return selectedAnswers; }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView questionText;
        public RadioButton[] optionButtons;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            questionText = itemView.findViewById(R.id.questionText);
            optionButtons = new RadioButton[] {
                    itemView.findViewById(R.id.option1),
                    itemView.findViewById(R.id.option2),
                    itemView.findViewById(R.id.option3),
                    itemView.findViewById(R.id.option4)
            };
        }
    }
}
