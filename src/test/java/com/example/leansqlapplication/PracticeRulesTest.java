/*
 * Opens a chosen task page of the lesson 3 to 8 pagers and submits answers through
 * AppTestBase.check, which returns the result text before the check lock runs out. INSERT and
 * UPDATE answers are judged by the rows they leave, so a one-row insert on the multi-row task and
 * an update of the wrong product are refused. Line breaks inside a statement and a lowercase
 * product name are still accepted. Lesson 8's Students table is accepted whether its constraints
 * are written on the columns or at table level.
 */
package com.example.leansqlapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.example.leansqlapplication.practice.PracticePager3Activity;
import com.example.leansqlapplication.practice.PracticePager4Activity;
import com.example.leansqlapplication.practice.PracticePager5Activity;
import com.example.leansqlapplication.practice.PracticePager6Activity;
import com.example.leansqlapplication.practice.PracticePager7Activity;
import com.example.leansqlapplication.practice.PracticePager8Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** How the practice checks of lessons 3 to 8 judge answers. */
public class PracticeRulesTest extends AppTestBase {

    /** The page of the lesson's task (0-based), after the pager has shown it. */
    private static View task(Class<? extends FragmentActivity> pager, int pagerId, int index) {
        FragmentActivity activity = Robolectric.buildActivity(pager).setup().get();
        ((ViewPager2) activity.findViewById(pagerId)).setCurrentItem(index, false);
        // Idling lets the pager attach the fragment for the chosen item, so the lookup by tag
        // below finds it.
        shadowOf(Looper.getMainLooper()).idle();
        // The tag is "f" plus the item id, which for this adapter equals the position, so index 1
        // maps to "f1".
        return activity.getSupportFragmentManager().findFragmentByTag("f" + index).requireView();
    }

    @Test
    public void insertAndUpdateAreJudgedByTheRowsTheyLeave() {
        // Task index 1 expects three new rows, so inserting only the laptop row must produce a
        // text starting with the wrong-answer word.
        View insertMany = task(PracticePager3Activity.class, R.id.practiceViewPager, 1);
        assertTrue(check(insertMany, R.id.answer3, R.id.checkButton3, R.id.result3,
                "INSERT INTO Products (product_name, price, category) VALUES ('Ноутбук', 45000, 'Электроника')")
                .startsWith("Неверно"));
        assertEquals("Правильно! ✔", check(insertMany, R.id.answer3, R.id.checkButton3, R.id.result3,
                "INSERT INTO Products (product_name, price, category) VALUES ('Мышь', 1200, 'Электроника'), "
                        + "('Ноутбук', 45000, 'Электроника'), ('Книга', 500, 'Литература')"));

        View update = task(PracticePager4Activity.class, R.id.practiceViewPager, 0);
        // Updating a different product changes the wrong row and is refused.
        assertTrue(check(update, R.id.answer4, R.id.checkButton4, R.id.result4,
                "UPDATE Products SET price = 42000 WHERE product_name = 'Книга'").startsWith("Неверно"));
        // The lowercase product name and the line breaks between clauses are still accepted as
        // correct.
        assertEquals("Правильно! ✔", check(update, R.id.answer4, R.id.checkButton4, R.id.result4,
                "UPDATE Products\nSET price = 42000\nWHERE product_name = 'ноутбук'"));
    }

    @Test
    public void answersWrittenOverSeveralLinesAreAccepted() {
        // Each answer breaks lines between clauses, and the CREATE TABLE answer even breaks
        // between the keywords and the table name.
        assertEquals("Правильно! ✔", check(task(PracticePager5Activity.class, R.id.practiceViewPager, 0),
                R.id.answer5, R.id.checkButton5, R.id.result5, "DELETE FROM Products\nWHERE product_name = 'Мышка'"));
        assertEquals("Правильно! ✔", check(task(PracticePager6Activity.class, R.id.practiceViewPager, 1),
                R.id.answer6, R.id.checkButton6, R.id.result6, "ALTER TABLE Employees\nADD COLUMN department TEXT"));
        assertEquals("Правильно! ✔", check(task(PracticePager7Activity.class, R.id.practiceViewPager, 0),
                R.id.answer7, R.id.checkButton7, R.id.result7, "CREATE TABLE\nProducts (id INTEGER PRIMARY KEY "
                        + "AUTOINCREMENT, name TEXT NOT NULL, price REAL, quantity INTEGER, in_stock BOOLEAN)"));
    }

    @Test
    public void studentsTableMayBeWrittenAsItsStructureIsShown() {
        // Lesson 8 uses its own pager id instead of the shared practiceViewPager.
        View students = task(PracticePager8Activity.class, R.id.practiceViewPager8, 0);
        assertEquals("Правильно! ✔", check(students, R.id.answer8, R.id.checkButton8, R.id.result8,
                "CREATE TABLE Students (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, "
                        + "age INTEGER CHECK(age >= 16), email TEXT UNIQUE, group_id INTEGER REFERENCES Groups(id))"));
        // The same table written in lower case, with UNIQUE and FOREIGN KEY as table-level
        // constraints, must also be accepted.
        assertEquals("Правильно! ✔", check(students, R.id.answer8, R.id.checkButton8, R.id.result8,
                "create table students (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, "
                        + "age INTEGER CHECK(age >= 16), email TEXT, group_id INTEGER, "
                        + "UNIQUE(email), FOREIGN KEY(group_id) REFERENCES Groups(id))"));
    }
}
