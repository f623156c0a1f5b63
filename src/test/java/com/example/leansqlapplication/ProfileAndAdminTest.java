/*
 * End-to-end tests that tie practice checks and test answers to the profile and admin screens,
 * switching the signed-in account with signIn between steps. practise opens a practice screen,
 * submits SQL on task 1 and waits for the panel's verdict colour. rows turns the admin attempts
 * adapter into comparable strings, and assertSortsAndFlips uses them to check a sort button's
 * order on two taps. The tests cover a user's results in profile and admin stats, the grouping and
 * sorting of two users' attempts, and the refusal of both admin screens to a non-admin.
 */
package com.example.leansqlapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.leansqlapplication.practice.PracticePager10Activity;
import com.example.leansqlapplication.practice.PracticePager9Activity;
import com.example.leansqlapplication.tests.TestLesson2Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

public class ProfileAndAdminTest extends AppTestBase {
    /** Checks the SQL on task 1 of a practice screen; waits until its panel is coloured from the saved attempt. */
    static void practise(Class<? extends Activity> screen, int answer, int check, int panel, String sql, boolean right) {
        Activity a = Robolectric.buildActivity(screen).setup().get();
        // The answer field may not be in the view tree right after setup, so the test polls until
        // findViewById returns it.
        waitFor(() -> a.findViewById(answer) != null);
        ((EditText) a.findViewById(answer)).setText(sql);
        a.findViewById(check).performClick();
        ViewGroup cells = a.findViewById(panel);
        // Each poll reads the first cell's colour: GREEN when the answer is expected to be right,
        // RED otherwise.
        waitFor(() -> ((ColorDrawable) cells.getChildAt(0).getBackground()).getColor() == (right ? GREEN : RED));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void assertAdminButtons(Activity profile, int visibility) {
        assertEquals(visibility, profile.findViewById(R.id.btnAdminAttempts).getVisibility());
        assertEquals(visibility, profile.findViewById(R.id.btnAdminTests).getVisibility());
    }

    /** The attempts list as shown: "@email" for a header, "lesson (3 digits)|time|query" for an attempt. */
    static List<String> rows(RecyclerView list) {
        // The cast needs the list's adapter to be an AttemptsAdapter; before the list is loaded
        // there is none, and getItemCount fails with NullPointerException.
        AttemptsAdapter adapter = (AttemptsAdapter) list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A holder is created and bound for every position straight from the adapter, so items
            // scrolled off screen are read too.
            RecyclerView.ViewHolder h = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(h, i);
            IntFunction<String> text = id -> ((TextView) h.itemView.findViewById(id)).getText().toString();
            // A row with tvHeaderEmail is a header; otherwise "Урок: 9" becomes "009", so string
            // order matches lesson order ("009" sorts before "010", while "9" would sort after
            // "10").
            rows.add(h.itemView.findViewById(R.id.tvHeaderEmail) != null ? "@" + text.apply(R.id.tvHeaderEmail)
                    : String.format("%03d|%s|%s", Integer.parseInt(text.apply(R.id.tvLesson).replace("Урок: ", "")),
                    text.apply(R.id.tvTime), text.apply(R.id.tvQuery)));
        }
        return rows;
    }

    @Test
    public void practiceAndTestResultsReachTheProfileAndTheAdminStats() {
        String email = newEmail();
        signIn(email);
        practise(PracticePager10Activity.class, R.id.answer10, R.id.checkButton10, R.id.tasksPanel10,
                "select count(*) from Orders", true);

        TestLesson2Activity test = Robolectric.buildActivity(TestLesson2Activity.class).setup().get();
        RecyclerView questions = test.findViewById(R.id.testRecyclerView);
        // Zero-based index into optionButtons of the right option for each of the five lesson 2
        // questions.
        int[] right = {1, 0, 3, 2, 1};
        for (int i = 0; i < right.length; i++) {
            int q = i;
            // Scrolling binds question q's row, but the holder exists only after layout runs,
            // hence the wait.
            questions.scrollToPosition(q);
            waitFor(() -> questions.findViewHolderForAdapterPosition(q) != null);
            ((MultipleChoiceAdapter.ViewHolder) questions.findViewHolderForAdapterPosition(q))
                    .optionButtons[right[q]].performClick();
        }
        test.findViewById(R.id.btnCheckAnswers).performClick();
        // All five answers right gives a toast reading 5 of 5.
        assertEquals("Правильных ответов: 5 из 5", ShadowToast.getTextOfLatestToast());

        Activity[] profile = new Activity[1]; // reopened until the test result, saved unseen, is in
        // Each poll builds a new ProfileActivity. The inner wait holds until both texts are
        // non-empty, since the product of their lengths is positive only then. The outer wait then
        // checks whether lesson 2 is listed.
        waitFor(() -> {
            profile[0] = Robolectric.buildActivity(ProfileActivity.class).setup().get();
            waitFor(() -> text(profile[0], R.id.tvCompletedTests).length() * text(profile[0], R.id.tvAttemptsStats).length() > 0);
            return text(profile[0], R.id.tvCompletedTests).contains("✔ Урок 2");
        });
        // The single right answer from practise on lesson 10 counts as one success and no failure.
        assertTrue(text(profile[0], R.id.tvAttemptsStats).contains("Урок 10: ✅ 1 / ❌ 0"));
        assertAdminButtons(profile[0], View.GONE);

        signIn(ADMIN);
        // The same screen shows the admin buttons once the admin account is signed in.
        assertAdminButtons(Robolectric.buildActivity(ProfileActivity.class).setup().get(), View.VISIBLE);
        Activity stats = Robolectric.buildActivity(AdminTestsStatsActivity.class).setup().get();
        // One stats line per result: email, lesson, mark and score, joined by " | ".
        waitFor(() -> text(stats, R.id.tvAdminTests).contains(email + " | Урок 2 | ✅ | 5/5"));
    }

    /** Taps the sort button twice: the keys (header emails, or attempts' column) ascend, then descend. */
    static void assertSortsAndFlips(Activity screen, int button, int column) {
        RecyclerView list = screen.findViewById(R.id.recyclerAttempts);
        // The first tap must give ascending keys (direction 1), the second descending keys (-1).
        for (int direction : new int[] {1, -1}) {
            screen.findViewById(button).performClick();
            List<String> rows = rows(list), keys = new ArrayList<>();
            // Attempts are grouped under email headers, so the list must start with one.
            assertTrue(rows.get(0).startsWith("@"));
            for (String r : rows) {
                // A negative column collects only header rows; a column of 0 or more collects only
                // attempt rows.
                if ((column < 0) != r.startsWith("@")) continue;
                // Header keys drop the "@" and are lowercased; attempt rows split on "|" into
                // lesson, time and query, so column 0 is the lesson and column 1 the time.
                keys.add(column < 0 ? r.substring(1).toLowerCase() : r.split("\\|")[column]);
            }
            for (int i = 1; i < keys.size(); i++) {
                // direction × compareTo ≤ 0 means each key ≤ the next when ascending and ≥ the
                // next when descending; on failure the message shows the direction and the keys.
                assertTrue(direction + ": " + keys, direction * keys.get(i - 1).compareTo(keys.get(i)) <= 0);
            }
        }
    }

    @Test
    public void adminAttemptsAreGroupedByEmailAndEachSortFlips() throws Exception {
        String first = newEmail(), second = newEmail();
        signIn(first);
        practise(PracticePager10Activity.class, R.id.answer10, R.id.checkButton10, R.id.tasksPanel10,
                "select count(*) from Orders", true);
        long startSecond = System.currentTimeMillis() / 1000; // the server keeps whole seconds: make the times differ
        while (System.currentTimeMillis() / 1000 == startSecond) Thread.sleep(50);
        signIn(second);
        // "select 1" is not the answer to task 1, so a red verdict is awaited.
        practise(PracticePager9Activity.class, R.id.answer9, R.id.checkButton9, R.id.tasksPanel9, "select 1", false);

        signIn(ADMIN);
        Activity admin = Robolectric.buildActivity(AdminAttemptsActivity.class).setup().get();
        RecyclerView list = admin.findViewById(R.id.recyclerAttempts);
        // The adapter is set only once the attempts have loaded, and rows() and the sort checks
        // need it.
        waitFor(() -> list.getAdapter() != null);

        assertSortsAndFlips(admin, R.id.btnSortEmail, -1);
        List<String> rows = rows(list);
        // The row just below an account's header is that account's attempt: lesson 010, any time,
        // and the exact query sent.
        assertTrue(rows.get(rows.indexOf("@" + first) + 1).matches("010\\|.*\\|select count\\(\\*\\) from Orders"));
        // The second account's attempt is on lesson 9.
        assertTrue(rows.get(rows.indexOf("@" + second) + 1).startsWith("009|"));
        assertSortsAndFlips(admin, R.id.btnSortLesson, 0);
        assertSortsAndFlips(admin, R.id.btnSortTime, 1);
    }

    @Test
    public void nonAdminIsRefusedTheAdminScreens() {
        signIn(newEmail());
        Activity attempts = Robolectric.buildActivity(AdminAttemptsActivity.class).setup().get();
        // The refusal is reported in a toast.
        waitFor(() -> "Нет доступа".equals(ShadowToast.getTextOfLatestToast()));
        for (int sort : new int[] {R.id.btnSortLesson, R.id.btnSortTime, R.id.btnSortEmail}) {
            attempts.findViewById(sort).performClick(); // no list was loaded: the tap does nothing
        }
        Activity stats = Robolectric.buildActivity(AdminTestsStatsActivity.class).setup().get();
        // The stats screen shows the server's refusal as an error text.
        waitFor(() -> text(stats, R.id.tvAdminTests).equals("Ошибка: forbidden"));
    }
}
