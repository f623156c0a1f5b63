/*
 * Checks that OpenQuestionAdapter resets a recycled row: after an answer is typed and checked for
 * question 0, binding the same ViewHolder to question 1 must leave the answer field empty and
 * editable again.
 */
package com.example.leansqlapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class OpenQuestionAdapterTest extends AppTestBase {

    @Test
    public void recycledRowDropsTheAnswerTypedForTheLastQuestion() {
        OpenQuestionAdapter adapter = new OpenQuestionAdapter(List.of(
                new OpenQuestion("Выберите все строки", "SELECT * FROM t"),
                new OpenQuestion("Посчитайте строки", "SELECT COUNT(*) FROM t")));
        OpenQuestionAdapter.ViewHolder row =
                adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        EditText answer = row.itemView.findViewById(R.id.editAnswer);

        adapter.onBindViewHolder(row, 0);
        answer.setText("SELECT * FROM t");
        row.itemView.findViewById(R.id.btnCheck).performClick();
        // Binding the same holder to another position is what RecyclerView does when it recycles a
        // row.
        adapter.onBindViewHolder(row, 1);

        assertEquals("", answer.getText().toString());
        // Being enabled again shows that binding undoes whatever the check click left on the
        // field.
        assertTrue(answer.isEnabled());
    }
}
