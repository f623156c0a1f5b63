/*
 * Turns a list of attempts into a flat list in which an email header string comes before each run
 * of adjacent attempts with the same email. Headers and rows are drawn with two view types. Each
 * sort method reorders the shared list in place, flips its own direction flag so the next call
 * reverses the order, and rebuilds the flat list. Headers group only neighbouring entries, so
 * after sorting by lesson or time one email can get several headers.
 */
package com.example.leansqlapplication;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

// ---------- ADAPTER WITH SORTING AND HEADERS ---------------------------------
public class AttemptsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Holds String entries for headers and Attempt entries for rows; getItemViewType tells them
     * apart by type alone.
     */
    private final ArrayList<Object> items = new ArrayList<>(); // либо String (email), либо Attempt

    /**
     * The caller's own list, not a copy, so sorting here also reorders the list the activity
     * holds.
     */
    private final ArrayList<Attempt> attempts;

    /**
     * All three flags start true, so the first tap on any sort button sorts ascending and the
     * second sorts descending.
     */
    private boolean lessonAsc = true;
    private boolean timeAsc = true;
    private boolean emailAsc = true;

    public AttemptsAdapter(ArrayList<Attempt> attempts) {
        this.attempts = attempts;
        rebuildGroups();
    }

    // строим список: [email header] + attempts...
    private void rebuildGroups() {
        items.clear();
        String lastEmail = "";
        for (Attempt a : attempts) {
            // Example: attempts with emails a, a, b, a give items [a, A1, A2, b, B1, a, A3], with
            // a second "a" header because the runs are not adjacent.
            if (!a.email.equals(lastEmail)) {
                items.add(a.email); // header
                lastEmail = a.email;
            }
            items.add(a);
        }
        // The full notify is used because rebuilding can shift every position and change the
        // header count.
        notifyDataSetChanged();
    }

    public void sortByLesson() {
        if (lessonAsc) Collections.sort(attempts, (a, b) -> Integer.compare(a.lesson, b.lesson));
        else Collections.sort(attempts, (a, b) -> Integer.compare(b.lesson, a.lesson));
        lessonAsc = !lessonAsc;
        rebuildGroups();
    }

    public void sortByTime() {
        // Times are compared as the server's text, so the order is lexical on the ts string.
        if (timeAsc) Collections.sort(attempts, (a, b) -> a.time.compareTo(b.time));
        else Collections.sort(attempts, (a, b) -> b.time.compareTo(a.time));
        timeAsc = !timeAsc;
        rebuildGroups();
    }

    public void sortByEmail() {
        // Case-insensitive ordering puts emails differing only in case next to each other, but
        // rebuildGroups compares with equals, so each spelling still gets its own header.
        if (emailAsc) Collections.sort(attempts, (a, b) -> a.email.compareToIgnoreCase(b.email));
        else Collections.sort(attempts, (a, b) -> b.email.compareToIgnoreCase(a.email));
        emailAsc = !emailAsc;
        rebuildGroups();
    }

    @Override
    public int getItemViewType(int position) {
        Object o = items.get(position);
        // Anything that is not an Attempt is treated as a header, which matches the two kinds
        // rebuildGroups adds.
        return (o instanceof Attempt) ? TYPE_ITEM : TYPE_HEADER;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_attempt_header, parent, false);
            return new HeaderHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_attempt_row, parent, false);
            return new ItemHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_HEADER) {
            // The type was derived from this same entry, so the cast matches what rebuildGroups
            // stored at this position.
            String email = (String) items.get(position);
            ((HeaderHolder) holder).email.setText(email);
        } else {
            Attempt a = (Attempt) items.get(position);
            ItemHolder h = (ItemHolder) holder;
            h.lesson.setText("Урок: " + a.lesson);
            h.question.setText("Вопрос: " + a.question);
            h.query.setText(a.query);
            h.correct.setText(a.correct ? "✔ Правильно" : "✘ Ошибка");
            h.time.setText(a.time);
        }
    }

    /**
     * Looks up its TextViews once at creation, so rebinding a recycled view only sets text.
     */
    static class HeaderHolder extends RecyclerView.ViewHolder {
        TextView email;
        HeaderHolder(View v) {
            super(v);
            email = v.findViewById(R.id.tvHeaderEmail);
        }
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        TextView lesson;
        TextView question;
        TextView query;
        TextView correct;
        TextView time;


        ItemHolder(View v) {
            super(v);
            lesson = v.findViewById(R.id.tvLesson);
            question = v.findViewById(R.id.tvQuestion);
            query = v.findViewById(R.id.tvQuery);
            correct = v.findViewById(R.id.tvCorrect);
            time = v.findViewById(R.id.tvTime);

        }
    }
}
