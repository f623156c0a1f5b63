/*
 * Shows a searchable dictionary of database terms, each of which opens a bottom sheet with its
 * definition when tapped. onCreate builds the full term list and a second list that starts as a
 * copy of it, and gives that second list to the adapter. The search field in the toolbar menu
 * calls filterWords on each keystroke, which rebuilds the second list in place from the full one
 * and asks the adapter to redraw. Tapping a row sends that row's item to showBottomSheet through
 * the callback given to the adapter.
 */
package com.example.leansqlapplication;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

public class DictionaryActivity extends BaseActivity  {

    /**
     * Set in onCreate; it needs a layout manager before it can lay out any rows.
     */
    private RecyclerView recyclerView;
    /**
     * filterWords calls notifyDataSetChanged on this, so it must be set before the first query
     * change arrives.
     */
    private DictionaryAdapter adapter;
    /**
     * The full term list in insertion order. It is built once in onCreate and never changed
     * afterwards, so it is the source every filter pass starts from.
     */
    private List<DictionaryItem> wordList;
    /**
     * The list given to the adapter. filterWords clears and refills this same object rather than
     * assigning a new list, then notifies the adapter.
     */
    private List<DictionaryItem> filteredList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dictionary);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Making the toolbar the action bar is what places the search menu from
        // onCreateOptionsMenu inside it.
        setSupportActionBar(toolbar);

        recyclerView = findViewById(R.id.recycler_view);
        // Without a layout manager the RecyclerView shows no rows. A vertical linear layout gives
        // one entry per line.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Terms appear in the order they are added here, not alphabetically. Filtering keeps this
        // relative order.
        wordList = new ArrayList<>();
        wordList.add(new DictionaryItem("БД", "База данных (БД) — это организованная структура для хранения и управления данными."));
        wordList.add(new DictionaryItem("Атрибут", "Атрибут — это характеристика или свойство сущности в базе данных."));
        wordList.add(new DictionaryItem("СУБД", "Система управления базами да́нных (СУБД) — это программный комплекс, позволяющий создавать БД и работать с ними."));
        wordList.add(new DictionaryItem("Реляционная БД", "Реляционная БД — это файл или набор взаимосвязанных файлов, хранящих в себе данные в специально структурированном формате. Информация в БД хранится в таблицах."));
        wordList.add(new DictionaryItem("Предметная область", "Предметная область — это совокупность реальных объектов, которые представляют интерес для пользователей или для компании, бизнеса."));
        wordList.add(new DictionaryItem("Объект (сущность)", "Объект (сущность) — это предмет, процесс или явление, о котором собирается информация, необходимая для решения задачи."));
        wordList.add(new DictionaryItem("Нормализация", "Нормализация — это метод проектирования БД, который позволяет привести БД к минимальной избыточности."));
        wordList.add(new DictionaryItem("Нереляционная БД", "Нереляционная БД — это база данных, в которой в отличие от большинства традиционных систем баз данных не используется табличная схема строк и столбцов."));
        wordList.add(new DictionaryItem("Избыточность данных", "Избыточность данных — это хранение одних и тех же данных в несколько раз в одной БД, что приволит к аномалиям в данных."));
        wordList.add(new DictionaryItem("Аномалия в БД", "Аномалия в БД — это несоответствия или проблемы, которые могут возникнуть в ненормализованных БД."));
        wordList.add(new DictionaryItem("Денормализация БД", "Денормализация БД — это намеренное приведение структуры БД в состояние, не соответствующее критериям нормализации, обычно проводимое с целью ускорения операций чтения из базы за счет добавления избыточных данных."));
        wordList.add(new DictionaryItem("Отношение 1 к 1", "Отношение 1 к 1 — это отношение, когда одна строка в таблице может быть связана только с одной строкой в другой таблице и наоборот."));
        wordList.add(new DictionaryItem("Отношение 1 ко многим", "Отношение 1 ко многим — это отношение между двумя таблицами, где одна запись в первой таблице может быть связана с несколькими записями во второй таблице."));
        wordList.add(new DictionaryItem("Отношение многие ко многим", "Отношение многие ко многим — это  это отношение, при котором множественным записям из одной таблицы могут соответствовать множественные записи из другой таблицы. Примером такой связи может служить школа, где учителя обучают учащихся. В большинстве школ каждый учитель обучает многих учащихся, а каждый учащийся может обучаться несколькими учителями."));
        wordList.add(new DictionaryItem("Связь", "Связь — взаимосвязь между таблицами в базе данных, устанавливаемая через первичные (PK) и внешние ключи (FK)."));
        wordList.add(new DictionaryItem("Первая нормальная форма (1NF)", "Первая нормальная форма — требование к таблице, при котором все её атрибуты атомарны (неделимы)."));
        wordList.add(new DictionaryItem("Вторая нормальная форма (2NF)", "Вторая нормальная форма — таблица находится в 1NF, и все её неключевые атрибуты зависят от полного первичного ключа (нет частичной зависимости)."));
        wordList.add(new DictionaryItem("Третья нормальная форма (3NF)", "Третья нормальная форма — таблица находится в 2NF, и все её атрибуты зависят только от первичного ключа (нет транзитивных зависимостей)."));
        wordList.add(new DictionaryItem("Четвёртая нормальная форма (4NF)", "Четвёртая нормальная форма — таблица находится в 3NF, и в ней отсутствуют нетривиальные многозначные зависимости."));
        wordList.add(new DictionaryItem("Транзитивная зависимость", "Транзитивная зависимость — ситуация, когда атрибут A зависит от атрибута B, а B зависит от первичного ключа, но A не зависит от PK напрямую (нарушает 3NF)."));
        wordList.add(new DictionaryItem("Метаданные", "Метаданные — данные о данных, например, структура таблиц, типы полей, ограничения в БД."));
        wordList.add(new DictionaryItem("Первичный ключ (primary key, PK)", "Первичный ключ — это атрибут или набор атрибутов, которые уникально идентифицируют строку в таблице. Не может содержать NULL."));
        wordList.add(new DictionaryItem("Внешний ключ (foreign key, FK)", "Внешний ключ — это атрибут или набор атрибутов, которые ссылаются на первичный ключ другой таблицы для обеспечения целостности данных."));
        wordList.add(new DictionaryItem("Индекс", "Индекс — структура данных, ускоряющая поиск и сортировку в таблице по определённым столбцам. Создаётся на часто используемых полях."));
        wordList.add(new DictionaryItem("Хранимая процедура", "Хранимая процедура — предкомпилированный набор SQL-инструкций, хранящийся в БД и выполняемый на сервере для сложных операций."));
        wordList.add(new DictionaryItem("Функция", "Функция — подпрограмма в SQL, которая принимает параметры, выполняет вычисления и возвращает значение. В отличие от процедуры, может использоваться в выражениях."));
        wordList.add(new DictionaryItem("Триггер", "Триггер — это специальная хранимая процедура, которая автоматически выполняется при возникновении определенного события в базе данных, такого как вставка, обновление или удаление данных из таблицы. Триггеры используются для контроля и обеспечения целостности данных, а также для совершения дополнительных действий, например, ведения журнала изменений или отправки уведомлений."));
        wordList.add(new DictionaryItem("Транзакция", "Транзакция — это набор операций с базой данных. В этот набор может входить как одна операция, так и несколько. Операции внутри транзакции либо выполняются все и полностью, либо ни одна операция не выполняется."));
        wordList.add(new DictionaryItem("Левое соединение", "Левое соединение — это соединение, которое возвращает все строки из левой таблицы и соответствующие строки из правой таблицы. В случае, если совпадения не произошло, вместо значений столбцов правой таблицы возвращаются значения NULL."));
        wordList.add(new DictionaryItem("Правое соединение", "Правое соединение — это соединение, которое возвращает все строки из правой таблицы и соответствующие строки из левой. В случае, если совпадения не произошло, вместо значений столбцов левой таблицы возвращаются значения NULL."));
        wordList.add(new DictionaryItem("Перекрёстное соединение", "Перекрёстное соединение — это тип соединения , который возвращает декартовское произведение строк из таблиц в соединении. Другими словами, она объединяет каждую строку из первой таблицы с каждой строкой из второй таблицы."));
        wordList.add(new DictionaryItem("Алиас (псевдоним)", "Алиас (псевдоним) —  это функция в языке SQL, предназначенная для временного присвоения новых имен для таблиц и столбцов в базе данных."));
        wordList.add(new DictionaryItem("SQL", "SQL (Structured Query Language) — декларативный язык программирования, применяемый для создания, модификации и управления данными в реляционной базе данных, управляемой соответствующей системой управления базами данных."));
        wordList.add(new DictionaryItem("Таблица", "Таблица — это структура для хранения данных в виде строк и столбцов."));

        // This entry has an empty word, so its title row is blank. A non-empty query never matches
        // it, because an empty string contains no non-empty text, so it shows only while the
        // search field is empty.
        wordList.add(new DictionaryItem("", "—"));


        // A separate copy, so that clearing it during a search does not empty wordList. If both
        // fields pointed to one list, clear() followed by addAll(wordList) would leave nothing.
        filteredList = new ArrayList<>(wordList);

        // The method reference becomes the adapter's item callback, so taps on rows end in
        // showBottomSheet.
        adapter = new DictionaryAdapter(filteredList, this::showBottomSheet);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds a new dialog on every tap rather than reusing one, so each sheet holds only the
     * tapped item's word and definition.
     */
    private void showBottomSheet(DictionaryItem item) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        // Inflating with a null parent means the root layout params in the XML have no parent to
        // apply to. The dialog's setContentView then hosts the view.
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_definition, null);

        TextView wordText = sheetView.findViewById(R.id.word_text);
        TextView definitionText = sheetView.findViewById(R.id.definition_text);

        wordText.setText(item.getWord());
        definitionText.setText(item.getDefinition());

        bottomSheetDialog.setContentView(sheetView);
        bottomSheetDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        // The action view is the SearchView declared on this menu item in the menu resource.
        SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit event to the SearchView's default handling.
                // The list is already filtered by the text-change callback, so submitting adds
                // nothing.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke, including deletions, so clearing the field restores
                // the full list at once.
                filterWords(newText);
                // Returning true marks the change as handled here.
                return true;
            }
        });

        // Returning true is what makes the inflated menu, and with it the search field, visible.
        return true;
    }

    /**
     * Rebuilds filteredList from wordList with a case-insensitive substring match on the word
     * only; definitions are not searched. It depends on onCreate having set wordList, filteredList
     * and adapter.
     */
    private void filterWords(String query) {
        filteredList.clear();

        // A null or empty query restores every term, including the blank-word entry.
        if (TextUtils.isEmpty(query)) {
            filteredList.addAll(wordList);
        } else {
            for (DictionaryItem item : wordList) {
                // Both sides are lowercased with the default locale before comparing. For example,
                // the query "бд" matches "БД" and "Реляционная БД", because "реляционная бд"
                // contains "бд", but it does not match "Атрибут". A match anywhere in the word
                // counts, not only at the start.
                if (item.getWord().toLowerCase().contains(query.toLowerCase())) {
                    filteredList.add(item);
                }
            }
        }

        // A full-data change notice, because any number of rows may have been removed or restored
        // in one pass.
        adapter.notifyDataSetChanged();
    }

}
