/*
 * Builds the app's home screen. On a first run it shows an instruction dialog. It lists seventeen
 * hardcoded lessons in a RecyclerView, and a tap on a lesson opens LessonActivity with the
 * lesson's id and title as extras. The bottom navigation bar starts the dictionary, settings and
 * profile screens, and the main item is reselected whenever this screen resumes. onCreate also
 * copies the lessons.json asset into internal storage once and leaves any existing copy in place.
 */
package com.example.leansqlapplication;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private LessonAdapter lessonAdapter;
    private SharedPreferencesHelper preferencesHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        preferencesHelper = new SharedPreferencesHelper(this);
        // The first-run and instruction flags change only inside the callback passed to the
        // dialog, so the first-run state stays set until that callback runs.
        if (preferencesHelper.isFirstRun()) {
            InstructionDialog.show(this, () -> {
                preferencesHelper.setFirstRun(false);
                preferencesHelper.setInstructionShown(true);
            });
        }

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Ids run from 1 to 17 and match the number prefix of each title, and every entry passes
        // true as the third constructor argument.
        List<Lesson> lessonList = new ArrayList<>();
        lessonList.add(new Lesson(1, "1. Введение в SQL", true));
        lessonList.add(new Lesson(2, "2. Выборка данных", true));
        lessonList.add(new Lesson(3, "3. Добавление данных", true));
        lessonList.add(new Lesson(4, "4. Обновление данных", true));
        lessonList.add(new Lesson(5, "5. Удаление данных", true));
        lessonList.add(new Lesson(6, "6. Создание, изменение и удаление таблиц", true));
        lessonList.add(new Lesson(7, "7. Типы данных", true));
        lessonList.add(new Lesson(8, "8. Ограничения", true));
        lessonList.add(new Lesson(9, "9. Соединение таблиц", true));
        lessonList.add(new Lesson(10, "10. Агрегация и группировка данных", true));
        lessonList.add(new Lesson(11, "11. Подзапросы и CTE", true));
        lessonList.add(new Lesson(12, "12. Создание view", true));
        lessonList.add(new Lesson(13, "13. Нормализация БД", true));
        lessonList.add(new Lesson(14, "14. Хранимые процедуры", true));
        lessonList.add(new Lesson(15, "15. Функции", true));
        lessonList.add(new Lesson(16, "16. Триггеры", true));
        lessonList.add(new Lesson(17, "17. Транзакции", true));

        lessonAdapter = new LessonAdapter(lessonList, this::onLessonClick);
        recyclerView.setAdapter(lessonAdapter);

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        // The listener is attached before setSelectedItemId, so the selection goes through
        // onNavigationItemSelected, where menu_main returns true and starts nothing.
        bottomNavigationView.setOnNavigationItemSelectedListener(this::onNavigationItemSelected);
        bottomNavigationView.setSelectedItemId(R.id.menu_main); // подсветить нужную

        // This runs on every onCreate, but it returns at once when the file is already present in
        // getFilesDir().
        copyAssetToInternalStorage("lessons.json", "lessons.json");
    }

    /**
     * Taps on lessons whose isUnlocked() is false are ignored without any feedback.
     */
    private void onLessonClick(Lesson lesson) {
        if (lesson.isUnlocked()) {
            Intent intent = new Intent(this, LessonActivity.class);
            intent.putExtra("lesson_id", lesson.getId());
            intent.putExtra("lesson_title", lesson.getTitle());
            startActivity(intent);
        }
    }

    /**
     * Returning true marks the item as selected, and false leaves the current selection unchanged
     * for an unknown id. The other screens are started on top of this activity rather than
     * replacing it.
     */
    private boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_main) {
            return true;
        } else if (id == R.id.menu_dictionary) {
            startActivity(new Intent(this, DictionaryActivity.class));
            return true;
        } else if (id == R.id.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (id == R.id.menu_profile) {
            startActivity(new Intent(this, ProfileActivity.class));
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This puts the highlight back on the main item after another screen opened from the bar
        // returns here.
        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        bottomNavigationView.setSelectedItemId(R.id.menu_main); // при возврате на главный экран
    }
    /**
     * If the target file exists it is never overwritten, so a newer asset does not replace an
     * earlier copy. Otherwise bytes are streamed in 1024-byte chunks until read returns a value
     * that is not positive, and an IOException is only printed.
     */
    private void copyAssetToInternalStorage(String assetName, String internalName) {
        File outFile = new File(getFilesDir(), internalName);
        if (outFile.exists()) return; // не перезаписываем, если уже есть

        try (InputStream in = getAssets().open(assetName);
             OutputStream out = new FileOutputStream(outFile)) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
