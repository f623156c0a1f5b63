/*
 * Shows a fixed Russian user guide in an alert that the user cannot cancel and that has a single
 * button, then notifies an optional listener after that button closes the dialog.
 */
package com.example.leansqlapplication;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class InstructionDialog {
    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * The listener may be null, and it is called only after the button has dismissed the dialog,
     * so callers can chain their next step after the guide closes.
     */
    public static void show(Context context, OnDismissListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Руководство пользователя");
        
        String instruction = "Добро пожаловать в приложение для изучения SQL!\n\n"
                + "Структура уроков:\n"
                + "• Теория - изучите основные концепции и синтаксис SQL\n"
                + "• Практика - примените знания на практике\n"
                + "• Тесты - проверьте свои знания с помощью контрольных вопросов\n\n"
                + "Основные возможности:\n"
                + "1. На главном экране выберите урок для изучения.\n"
                + "2. Используйте словарь для быстрого доступа к терминам\n"
                + "3. В настройках вы можете изменить тему приложения\n\n"
                + "Советы:\n"
                + "- Начинайте с базовых уроков, даже если есть опыт\n"
                + "- Регулярно повторяйте пройденный материал\n"
                + "- Используйте практические задания для закрепления знаний\n\n"
                + "Приятного обучения!";

        builder.setMessage(instruction);
        builder.setPositiveButton("Понятно", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The null check lets callers show the guide without any follow-up action.
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
        
        // Disabling cancel stops a back press or an outside tap from closing the dialog, so those
        // paths never bypass the listener.
        builder.setCancelable(false);
        builder.show();
    }
}
