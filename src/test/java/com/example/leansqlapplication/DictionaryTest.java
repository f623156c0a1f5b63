/*
 * Exercises the dictionary screens: the toolbar search in DictionaryActivity narrows its list as
 * the query changes and restores the full list when cleared, tapping a term opens a dialog with
 * its word and definition, and DefinitionActivity shows whatever word and definition extras it is
 * started with.
 */
package com.example.leansqlapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class DictionaryTest extends AppTestBase {

    @Test
    public void searchFiltersAsYouTypeAndATermOpensItsDefinition() {
        DictionaryActivity dictionary = Robolectric.buildActivity(DictionaryActivity.class).setup().get();
        RecyclerView list = dictionary.findViewById(R.id.recycler_view);
        // The unfiltered count, kept to compare against after the query is cleared.
        int all = list.getAdapter().getItemCount();

        // Pending main-looper work runs first so the toolbar menu holds the search item before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) dictionary.findViewById(R.id.toolbar)).getMenu();
        SearchView search = (SearchView) menu.findItem(R.id.search).getActionView();
        // The search icon sits in the toolbar; one tap on it opens the box for typing.
        View searchButton = search.findViewById(frameworkId("search_button"));
        assertTrue(searchButton.isShown());
        searchButton.performClick();
        assertTrue(search.findViewById(frameworkId("search_src_text")).isShown());
        // Passing false sets the text without submitting, so only the as-you-type filter is
        // exercised.
        search.setQuery("бд", false);
        // Case-insensitive match on the word: "БД", "СУБД", "Реляционная БД", ...
        assertEquals(6, list.getAdapter().getItemCount());
        // The box's close button clears the query and brings every term back.
        search.findViewById(frameworkId("search_close_btn")).performClick();
        assertEquals(all, list.getAdapter().getItemCount());

        search.setQuery("триггер", false);
        // The list has not been laid out yet, so measuring and laying it out creates the row views
        // that getChildAt needs.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        // With the query applied, the first row is the matching term.
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The definition opens as a dialog, found as the latest one shown.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Триггер", ((TextView) sheet.findViewById(R.id.word_text)).getText().toString());
        assertTrue(((TextView) sheet.findViewById(R.id.definition_text)).getText().toString()
                .startsWith("Триггер — это специальная хранимая процедура"));
    }

    /**
     * Looks up the id of a widget inside the platform SearchView by its name in the "android"
     * package; this is how the test reaches the search button, text box and close button, which
     * have no app ids.
     */
    private static int frameworkId(String name) {
        return Resources.getSystem().getIdentifier(name, "id", "android");
    }

    @Test
    public void definitionScreenShowsTheWordAndDefinitionItIsGiven() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DefinitionActivity.class)
                .putExtra("word", "Индекс")
                .putExtra("definition", "Структура данных, ускоряющая поиск.");
        DefinitionActivity screen = Robolectric.buildActivity(DefinitionActivity.class, intent).setup().get();

        assertEquals("Индекс", ((TextView) screen.findViewById(R.id.word_text)).getText().toString());
        assertEquals("Структура данных, ускоряющая поиск.",
                ((TextView) screen.findViewById(R.id.definition_text)).getText().toString());
    }
}
