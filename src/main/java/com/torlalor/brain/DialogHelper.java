/*
 * Static helpers that build and show AlertDialogs: yes/no confirmations, single-OK messages, a
 * wait dialog the user cannot cancel, and a text-entry dialog whose OK button keeps it open until
 * a validator accepts the text. Each call creates and shows its own dialog and keeps no state
 * between calls. Any actions passed in run from the button handlers.
 */
package com.torlalor.brain;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class DialogHelper {
    public interface ConfirmAction {
        void execute();
    }

    /**
     * Same as confirm, with the title taken from a string resource.
     */
    public static void confirmResource(Context context, int msgId, final ConfirmAction action) {
        confirm(context,context.getString(msgId),action);
    }
    /**
     * The given text becomes the title and a fixed question becomes the body. The action runs only
     * on Yes, while No or Back just close the dialog.
     */
    public static void confirm(Context context, String msg, final ConfirmAction action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(msg);
        builder.setMessage(R.string.are_you_sure);
        builder.setPositiveButton(R.string.msgbox_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                action.execute();
            }
        });
        builder.setNegativeButton(R.string.msgbox_no,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Run by the optional third button of the input dialog, just before the dialog closes.
     */
    public interface NeutralAction {
        void perform();
    }

    /**
     * Returns true to accept the entered text; false keeps the input dialog open.
     */
    public interface InputValidator {
        boolean validate(String text);
    }

    /**
     * Flag bits: 1 switches the field to phone-number input, 2 shows the initial text read-only in
     * place of an edit field, and 4 makes the dialog non-cancellable and drops the Cancel button.
     * For example, flags 5 gives a phone-number field that closes only through OK. A null activity
     * or title shows nothing.
     */
    public static void showInputDialog(Activity activity, String title, String help, String hint, String initial, final InputValidator validator, String neutralButtonLabel, final NeutralAction neutralAction, int flags) {
        if (activity == null)
            return;
        if (title == null)
            return;
        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
        dlg.setTitle(title);

        View dialogView;
        boolean readonly = (flags & 2) != 0;
        TextView readonlyInput = null;
        EditText textInput = null;

        LayoutInflater inflater = activity.getLayoutInflater();
        dialogView = inflater.inflate(readonly ? R.layout.readonly_something_dlg : R.layout.enter_something_dlg, null);
        dlg.setView(dialogView);

        if (help != null && !help.isEmpty()) {
            TextView helpView = (TextView)dialogView.findViewById(R.id.tv_help_something);
            if (helpView != null)
                helpView.setText(help);
        }

        if (readonly) {
            readonlyInput = (TextView)dialogView.findViewById(R.id.tv_something);
        }
        // Empty initial text leaves the layout's own text in place.
        if (readonlyInput != null && initial != null && !initial.isEmpty()) {
            readonlyInput.setText(initial);
        }

        if (!readonly) {
            textInput = (EditText)dialogView.findViewById(R.id.edit_something);
        }
        if (textInput != null && initial != null && !initial.isEmpty()) {
            textInput.setText(initial);
            // Puts the cursor after the initial text so typing appends to it.
            textInput.setSelection(initial.length(),initial.length());
        }
        if (textInput != null && hint != null) {
            textInput.setHint(hint);
        } else if (textInput != null) {
            // A null hint clears any hint set in the layout.
            textInput.setHint("");
        }
        if (textInput != null && (flags & 1) != 0) {
            textInput.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        // Final copy for the click handlers. It stays null in read-only mode, so OK then closes
        // without calling the validator.
        final EditText input = textInput;

        // This gives the dialog a positive button; its click handling is replaced after show()
        // below.
        dlg.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean ok = true;
                if (input != null && validator != null) {
                    String str = input.getText().toString();
                    ok = validator.validate(str);
                }
                if (ok) {
                    dialog.cancel();
                }
            }
        });

        // A non-cancellable dialog also ignores Back and outside touches, so OK or the neutral
        // button is the only way out.
        if ((flags & 4) != 0) {
            dlg.setCancelable(false);
        } else {
            dlg.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        // The neutral button appears only with both a non-empty label and an action. The action
        // runs before the dialog closes.
        if (neutralButtonLabel != null && !neutralButtonLabel.isEmpty() && neutralAction != null) {
            dlg.setNeutralButton(neutralButtonLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    neutralAction.perform();
                    dialog.cancel();
                }
            });
        }
        final AlertDialog dialog = dlg.create();
        // Opens the keyboard together with the dialog for text entry.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        // An AlertDialog button closes its dialog after the builder listener runs, so validation
        // there could not keep the dialog open. The button only exists after show(), and replacing
        // its own click listener then lets a rejected entry leave the dialog up for correction.
        Button ok = dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean ok = true;
                if (input != null && validator != null) {
                    String str = input.getText().toString();
                    ok = validator.validate(str);
                }
                if (ok) {
                    dialog.cancel();
                }
            }
        });
    }

    /**
     * Information box with title and text from resources and a single OK that only closes it.
     */
    public static void showMessage(Context context, int titleId, int msgId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setMessage(msgId);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same as showMessage, with literal strings in place of resource ids.
     */
    public static void showInfo(Context context, String title, String txtMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(txtMsg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The user cannot cancel this dialog, so the caller must keep the returned dialog and dismiss
     * it when the work ends.
     */
    public static AlertDialog showWaitDialog(Activity activity) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
        dlg.setView(activity.getLayoutInflater().inflate(R.layout.please_wait_dlg,null));
        dlg.setCancelable(false);
        AlertDialog dialog = dlg.create();
        dialog.show();
        return dialog;
    }

    /**
     * Confirmation with caller-chosen resource title, message and button labels; the action runs
     * only from the positive button.
     */
    public static void showChoice(Context context, int titleId, int msgId, int okId, int cancelId, final ConfirmAction action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);
        builder.setMessage(msgId);
        builder.setPositiveButton(okId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                action.execute();
            }
        });
        builder.setNegativeButton(cancelId,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same as showChoice, with literal strings in place of resource ids.
     */
    public static void showCustomChoice(Context context, String title, String msg, String okString, String cancelString, final ConfirmAction action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(okString, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                action.execute();
            }
        });
        builder.setNegativeButton(cancelString,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
