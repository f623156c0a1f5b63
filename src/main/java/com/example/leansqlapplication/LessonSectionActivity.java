/*
 * Shows one section of a lesson (theory, practice or test) and lets admins edit its HTML and save
 * it back to the server. onCreate binds the views, reads the lesson id and section from the
 * intent, checks the user's role, then fetches the section text on a background thread and renders
 * it on the UI thread. The shared key "lesson_<id>_<section>" (for example "lesson_3_theory") is
 * used for fetching, saving and tracking the last seen server version. When the server gives no
 * text, built-in string resources are shown for theory, while practice and test hand off to a
 * dedicated activity and close this one.
 */
package com.example.leansqlapplication;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.example.leansqlapplication.practice.PracticePager10Activity;
import com.example.leansqlapplication.practice.PracticePager11Activity;
import com.example.leansqlapplication.practice.PracticePager12Activity;
import com.example.leansqlapplication.practice.PracticePager13Activity;
import com.example.leansqlapplication.practice.PracticePager14Activity;
import com.example.leansqlapplication.practice.PracticePager15Activity;
import com.example.leansqlapplication.practice.PracticePager16Activity;
import com.example.leansqlapplication.practice.PracticePager17Activity;
import com.example.leansqlapplication.practice.PracticePager2Activity;
import com.example.leansqlapplication.practice.PracticePager3Activity;
import com.example.leansqlapplication.practice.PracticePager4Activity;
import com.example.leansqlapplication.practice.PracticePager5Activity;
import com.example.leansqlapplication.practice.PracticePager6Activity;
import com.example.leansqlapplication.practice.PracticePager7Activity;
import com.example.leansqlapplication.practice.PracticePager8Activity;
import com.example.leansqlapplication.practice.PracticePager9Activity;
import com.example.leansqlapplication.tests.TestLesson10Activity;
import com.example.leansqlapplication.tests.TestLesson11Activity;
import com.example.leansqlapplication.tests.TestLesson12Activity;
import com.example.leansqlapplication.tests.TestLesson13Activity;
import com.example.leansqlapplication.tests.TestLesson14Activity;
import com.example.leansqlapplication.tests.TestLesson15Activity;
import com.example.leansqlapplication.tests.TestLesson16Activity;
import com.example.leansqlapplication.tests.TestLesson17Activity;
import com.example.leansqlapplication.tests.TestLesson2Activity;
import com.example.leansqlapplication.tests.TestLesson3Activity;
import com.example.leansqlapplication.tests.TestLesson4Activity;
import com.example.leansqlapplication.tests.TestLesson5Activity;
import com.example.leansqlapplication.tests.TestLesson6Activity;
import com.example.leansqlapplication.tests.TestLesson7Activity;
import com.example.leansqlapplication.tests.TestLesson8Activity;
import com.example.leansqlapplication.tests.TestLesson9Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import jp.wasabeef.richeditor.RichEditor;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Holds the current section HTML in sectionContent, which is shared by the fetch callbacks, the
 * edit and save buttons and the fallback content.
 */
public class LessonSectionActivity extends BaseActivity {

    private TextView title;
    private TextView content;

    /**
     * Set only in loadPermissions; true only for the admin role.
     */
    private boolean canEdit;

    private RichEditor editor;
    private Button editBtn, saveBtn;

    private Button boldBtn, italicBtn, h1Btn, h2Btn, listBtn, quoteBtn, codeBtn, imgBtn, previewBtn;

    /**
     * Taken from the intent extras and joined into the server and preferences key, so both must be
     * set before loadLessonFromServer runs.
     */
    private int lessonId;
    private String section;
    /**
     * Last HTML loaded from the server or defaults, or saved from the editor; edit mode starts
     * from this value.
     */
    private String sectionContent;

    /**
     * Request code used to match the image picker result in onActivityResult.
     */
    private static final int PICK_IMAGE = 777;

    /**
     * Both endpoints are POSTed a JSON body carrying a "key" field.
     */
    private static final String API_UPDATE = ServerConfig.BASE_URL + "update_lesson";
    private static final String API_GET = ServerConfig.BASE_URL + "get_lesson";


    /**
     * Must run after editBtn and saveBtn are bound, because it hides them for non-admin users.
     */
    private  void loadPermissions(){
        try {
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences sp = EncryptedSharedPreferences.create(
                    "user_prefs",
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            // Only the admin role may edit; every other role, and any exception in this block,
            // leaves canEdit false.
            canEdit = AuthUtils.getCurrentRole(this) == Role.ROLE_ADMIN;

            // Non-admins lose both the edit and save buttons, so they can never enter edit mode.
            if (!canEdit){
                editBtn.setVisibility(View.GONE);
                saveBtn.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            canEdit = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_section);

        title = findViewById(R.id.section_title);
        content = findViewById(R.id.section_content);

        editor = findViewById(R.id.html_editor);
        editBtn = findViewById(R.id.edit_button);
        saveBtn = findViewById(R.id.save_button);

        boldBtn = findViewById(R.id.bold);
        italicBtn = findViewById(R.id.italic);
        h1Btn = findViewById(R.id.h1);
        h2Btn = findViewById(R.id.h2);
        listBtn = findViewById(R.id.list);
        quoteBtn = findViewById(R.id.quote);
        codeBtn = findViewById(R.id.code);
        imgBtn = findViewById(R.id.add_image);
        previewBtn = findViewById(R.id.preview_btn);


        // скрыть панель инструментов при старте
        findViewById(R.id.editor_toolbar_container).setVisibility(View.GONE);

        // базовая настройка редактора
        editor.setEditorFontSize(18);
        editor.setPadding(8, 8, 8, 200);
        editor.setPlaceholder("Введите текст…");



        // A missing extra gives -1, which becomes part of the key, as in "lesson_-1_theory".
        // Section has no default, and loadDefaultContent calls section.equals, so section must be
        // present.
        lessonId = getIntent().getIntExtra("lesson_id", -1);
        section = getIntent().getStringExtra("section");

        // Permissions are checked before the fetch starts so the buttons are already hidden when
        // content appears.
        loadPermissions();
        loadLessonFromServer();

        // Listeners are attached after the fetch starts, which is fine because the fetch posts its
        // results back to the UI thread later.
        initEditorControls();
    }


    /**
     * Wires edit, save, formatting, preview and image buttons, each acting on the shared editor
     * view.
     */
    private void initEditorControls() {

        // Switches from read view to edit mode by hiding the rendered text and showing the editor
        // with its toolbar.
        editBtn.setOnClickListener(v -> {
            content.setVisibility(View.GONE);
            editor.setVisibility(View.VISIBLE);
            findViewById(R.id.editor_toolbar_container).setVisibility(View.VISIBLE);

            // Loads the last known HTML, so edits start from whatever the server or defaults last
            // supplied.
            editor.setHtml(sectionContent);

            editBtn.setVisibility(View.GONE);
            saveBtn.setVisibility(View.VISIBLE);
        });

        // Takes the editor HTML as the new content and returns to read view.
        saveBtn.setOnClickListener(v -> {
            sectionContent = editor.getHtml();

            // The upload runs in the background, while the view below updates at once whatever the
            // server answers; the result only shows as a toast.
            saveLessonToServer("lesson_" + lessonId + "_" + section, sectionContent);

            // Re-renders the text view from the same HTML just sent, so what is shown matches what
            // was submitted.
            content.setText(fromHtml(sectionContent));
            editor.setVisibility(View.GONE);
            findViewById(R.id.editor_toolbar_container).setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);

            saveBtn.setVisibility(View.GONE);
            editBtn.setVisibility(View.VISIBLE);
        });

        // === Форматирование ===
        boldBtn.setOnClickListener(v -> editor.setBold());
        italicBtn.setOnClickListener(v -> editor.setItalic());
        h1Btn.setOnClickListener(v -> editor.setHeading(1));
        h2Btn.setOnClickListener(v -> editor.setHeading(2));
        listBtn.setOnClickListener(v -> editor.setBullets());
        quoteBtn.setOnClickListener(v -> editor.setBlockquote());
        // Inserts a fixed code block placeholder through JavaScript because this formatting is not
        // done through a direct editor call like the buttons above.
        codeBtn.setOnClickListener(v -> insertHtmlAtCursor("<pre><code>Ваш код</code></pre>"));

        // === Предпросмотр ===
        previewBtn.setOnClickListener(v -> {
            // Shows the editor HTML rendered in the text view without leaving edit mode and
            // without saving.
            Toast.makeText(this, "Предпросмотр включен", Toast.LENGTH_SHORT).show();

            content.setText(fromHtml(editor.getHtml()));
            content.setVisibility(View.VISIBLE);
        });

        // === Вставка изображения ===
        imgBtn.setOnClickListener(v -> pickImage());
    }

    /**
     * Posts to the editor view so the script runs on the UI thread after any pending view work.
     */
    private void insertHtmlAtCursor(String html) {

        editor.post(() -> {
            // Single quotes are escaped because the HTML is wrapped in a single-quoted JavaScript
            // string literal; an unescaped quote would end it early.
            editor.loadUrl("javascript:RE.insertHTML('" + html.replace("'", "\\'") + "');");
        });
    }

    /**
     * Opens any app that can return an image; the choice comes back in onActivityResult under
     * PICK_IMAGE.
     */
    private void pickImage() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        startActivityForResult(i, PICK_IMAGE);
    }

    /**
     * Turns the picked image into an inline JPEG data URI and inserts it, so the image travels
     * inside the saved HTML rather than as a separate file.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Ignores other request codes, cancelled picks and empty results.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            try (InputStream inputStream = getContentResolver().openInputStream(data.getData())) {
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

                // === Уменьшаем изображение перед вставкой ===
                int maxWidth = 800;
                // The width is always forced to 800 with the aspect ratio kept, for example
                // 1600x1200 gives ratio 0.5 and 800x600. If decoding returned null, this line
                // throws and the catch shows the error toast.
                double ratio = (double) maxWidth / bitmap.getWidth();
                Bitmap resized = Bitmap.createScaledBitmap(bitmap, maxWidth, (int) (bitmap.getHeight() * ratio), true);

                // Конвертируем в Base64
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG at quality 85 keeps the Base64 payload, and so the saved HTML, smaller than
                // a lossless format would.
                resized.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                String encoded = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

                // Вставляем в редактор
                editor.insertImage("data:image/jpeg;base64," + encoded, "image");

            } catch (Exception e) {
                Toast.makeText(this, "Ошибка вставки картинки", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Requests the section by key. The result, the fallback content or any failure is always
     * applied on the UI thread, since views cannot be touched from the worker thread.
     */
    private void loadLessonFromServer() {
        OkHttpClient client = new OkHttpClient();

        try {
            JSONObject json = new JSONObject();
            // Same key format as used for saving and for the local version record.
            json.put("key", "lesson_" + lessonId + "_" + section);

            RequestBody body = RequestBody.create(
                    json.toString(),
                    MediaType.get("application/json; charset=utf-8")
            );

            Request request = new Request.Builder()
                    .url(API_GET)
                    .post(body)
                    .build();

            // Network calls cannot run on the main thread, so the blocking execute happens on a
            // plain new thread.
            new Thread(() -> {
                try {
                    Response response = client.newCall(request).execute();
                    String resp = response.body().string();

                    JSONObject obj = new JSONObject(resp);

                    // Any status other than "ok" falls back to built-in content; a missing status
                    // field throws and reaches the same fallback through the catch below.
                    if (!obj.getString("status").equals("ok")) {
                        // Сервер не вернул урок — показываем дефолтный контент
                        runOnUiThread(() -> {
                            sectionContent = loadDefaultContent();
                            content.setText(fromHtml(sectionContent));
                        });
                        return;
                    }

                    String text = obj.getString("text");
                    // A missing text or version field throws here and also leads to the fallback
                    // content.
                    long remoteVersion = obj.getLong("version");

                    // === Проверяем локальную версию ===
                    SharedPreferences sp = getSharedPreferences("lesson_versions", MODE_PRIVATE);
                    // Defaults to 0 when this key was never stored, so the first fetch of any
                    // section with a positive version shows the update toast.
                    long localVersion = sp.getLong("lesson_" + lessonId + "_" + section, 0);

                    // The notice appears only when the server version is newer than the stored
                    // one, and the stored version is then raised so it shows once per change.
                    if (remoteVersion > localVersion) {
                        runOnUiThread(() ->
                                Toast.makeText(this, "Раздел теории был обновлён", Toast.LENGTH_LONG).show()
                        );

                        // === Сохраняем новую версию локально ===
                        sp.edit().putLong("lesson_" + lessonId + "_" + section, remoteVersion).apply();
                    }

                    // Only this successful path sets the title; fallback paths leave it as it was.
                    runOnUiThread(() -> {
                        sectionContent = text;
                        title.setText("Урок " + lessonId);
                        content.setText(fromHtml(sectionContent));
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    // Network, HTTP body or JSON parse errors all end in the built-in content
                    // rather than an empty screen.
                    runOnUiThread(() -> {
                        sectionContent = loadDefaultContent();
                        content.setText(fromHtml(sectionContent));
                    });
                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns bundled theory HTML for lessons 1 to 17. For practice and test it starts the
     * matching activity and finishes this one, returning an empty string.
     */
    private String loadDefaultContent() {

        // A theory section with a lesson id outside 1..17 falls through and gets the empty string.
        if (section.equals("theory")) {

            switch (lessonId) {
                case 1: return getString(R.string.lesson1_theory);
                case 2: return getString(R.string.lesson2_theory);
                case 3: return getString(R.string.lesson3_theory);
                case 4: return getString(R.string.lesson4_theory);
                case 5: return getString(R.string.lesson5_theory);
                case 6: return getString(R.string.lesson6_theory);
                case 7: return getString(R.string.lesson7_theory);
                case 8: return getString(R.string.lesson8_theory);
                case 9: return getString(R.string.lesson9_theory);
                case 10: return getString(R.string.lesson10_theory);
                case 11: return getString(R.string.lesson11_theory);
                case 12: return getString(R.string.lesson12_theory);
                case 13: return getString(R.string.lesson13_theory);
                case 14: return getString(R.string.lesson14_theory);
                case 15: return getString(R.string.lesson15_theory);
                case 16: return getString(R.string.lesson16_theory);
                case 17: return getString(R.string.lesson17_theory);
            }
        }

        // The activity finishes even when openPractice starts nothing, for example lesson 1.
        if (section.equals("practice")) {
            openPractice(lessonId);
            finish();
        }

        if (section.equals("test")) {
            openTest(lessonId);
            finish();
        }

        // Returned for unknown sections and after a practice or test hand-off.
        return "";
    }


    /**
     * Maps lessons 2 to 17 to their own practice screen; any other id leaves the intent null and
     * nothing is started.
     */
    private void openPractice(int lessonId) {
        Intent i = null;

        switch (lessonId) {
            case 2: i = new Intent(this, PracticePager2Activity.class); break;
            case 3: i = new Intent(this, PracticePager3Activity.class); break;
            case 4: i = new Intent(this, PracticePager4Activity.class); break;
            case 5: i = new Intent(this, PracticePager5Activity.class); break;
            case 6: i = new Intent(this, PracticePager6Activity.class); break;
            case 7: i = new Intent(this, PracticePager7Activity.class); break;
            case 8: i = new Intent(this, PracticePager8Activity.class); break;
            case 9: i = new Intent(this, PracticePager9Activity.class); break;
            case 10: i = new Intent(this, PracticePager10Activity.class); break;
            case 11: i = new Intent(this, PracticePager11Activity.class); break;
            case 12: i = new Intent(this, PracticePager12Activity.class); break;
            case 13: i = new Intent(this, PracticePager13Activity.class); break;
            case 14: i = new Intent(this, PracticePager14Activity.class); break;
            case 15: i = new Intent(this, PracticePager15Activity.class); break;
            case 16: i = new Intent(this, PracticePager16Activity.class); break;
            case 17: i = new Intent(this, PracticePager17Activity.class); break;
        }

        // Guards against ids with no matching screen.
        if (i != null) startActivity(i);
    }


    /**
     * Maps lessons 2 to 17 to their test screen in the same way as openPractice; other ids start
     * nothing.
     */
    private void openTest(int lessonId) {
        Intent i = null;

        switch (lessonId) {
           case 2: i = new Intent(this, TestLesson2Activity.class); break;
           case 3: i = new Intent(this, TestLesson3Activity.class); break;
           case 4: i = new Intent(this, TestLesson4Activity.class); break;
           case 5: i = new Intent(this, TestLesson5Activity.class); break;
           case 6: i = new Intent(this, TestLesson6Activity.class); break;
           case 7: i = new Intent(this, TestLesson7Activity.class); break;
           case 8: i = new Intent(this, TestLesson8Activity.class); break;
           case 9: i = new Intent(this, TestLesson9Activity.class); break;
           case 10: i = new Intent(this, TestLesson10Activity.class); break;
           case 11: i = new Intent(this, TestLesson11Activity.class); break;
           case 12: i = new Intent(this, TestLesson12Activity.class); break;
           case 13: i = new Intent(this, TestLesson13Activity.class); break;
           case 14: i = new Intent(this, TestLesson14Activity.class); break;
           case 15: i = new Intent(this, TestLesson15Activity.class); break;
           case 16: i = new Intent(this, TestLesson16Activity.class); break;
           case 17: i = new Intent(this, TestLesson17Activity.class); break;
        }

        if (i != null) startActivity(i);
    }


    /**
     * Sends key, HTML and user email, then reports the outcome only as a toast on the UI thread.
     */
    private void saveLessonToServer(String lessonKey, String htmlText) {
        OkHttpClient client = new OkHttpClient();

        try {
            JSONObject json = new JSONObject();
            json.put("key", lessonKey);
            json.put("text", htmlText);
            // org.json drops a key whose value is null, so when no email is stored the request
            // simply has no email field.
            json.put("email",getCurrentUserEmail());

            RequestBody body = RequestBody.create(
                    json.toString(),
                    MediaType.get("application/json; charset=utf-8")
            );

            Request request = new Request.Builder()
                    .url(API_UPDATE)
                    .post(body)
                    .build();

            // Runs the blocking call off the main thread; try-with-resources closes the response
            // on every path.
            new Thread(() -> {
                try (Response response = client.newCall(request).execute()) {
                    // Counts as saved only if the HTTP status is successful and the JSON status is
                    // "ok"; optString gives "" when the field is absent, so that case is a
                    // failure.
                    boolean saved = response.isSuccessful()
                            && "ok".equals(new JSONObject(response.body().string()).optString("status"));
                    runOnUiThread(() ->
                            Toast.makeText(this, saved ? "Изменения сохранены" : "Изменения не сохранены",
                                    Toast.LENGTH_SHORT).show()
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() ->
                            Toast.makeText(this, "Изменения не сохранены", Toast.LENGTH_SHORT).show()
                    );
                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public and static so any caller can render HTML the same way on every API level.
     */
    public static Spanned fromHtml(String html) {
        // API 24 and above need an explicit mode flag; the legacy mode keeps the same block
        // spacing as the older single-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }


    /**
     * Reads the email from the same encrypted preferences file used in loadPermissions; null means
     * the key is absent or the store could not be opened.
     */
    private String getCurrentUserEmail() {
        try {
            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            SharedPreferences sp = EncryptedSharedPreferences.create(
                    "user_prefs",
                    masterKeyAlias,
                    this,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            // По ключу "current_user_email" хранится email пользователя
            return sp.getString("current_user_email", null);

        } catch (GeneralSecurityException | IOException e) {
            // Key store or file errors are logged and turned into null, so saving still proceeds
            // without an email.
            e.printStackTrace();
            return null;
        }
    }
}
