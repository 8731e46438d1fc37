/*
 * Asks the user for a display name and an optional email, and passes them to a listener only after
 * they pass validation. The OK and Cancel buttons get placeholder listeners when the dialog is
 * built. Their real click handlers are installed in the show listener, so an invalid entry shows a
 * message and keeps the dialog open instead of closing it. A text watcher on the name field turns
 * OK on and off while the user types. Cancelling, by button or by the system, reports onCancelled.
 */
package viewer.collab2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.k;
import com.pelvivik.pdfconverter.pdf.editor.R;
import util.AppAnalytics;
import util.AppHelper;
import app.share.XwsClient;

public class PersonalInfoDialog extends DialogFragment {

    /**
     * Optional; when it is null, a valid entry or a cancel only closes the dialog.
     */
    private PersonalInfoListener listener = null;

    /**
     * Kept as a field so the name field's TextWatcher can reach the positive button after
     * creation.
     */
    private AlertDialog alertDialog;
    private EditText nameField;
    private EditText emailField;

    public interface PersonalInfoListener {
        void onIdentityEntered(String name, String email);
        void onCancelled();
    }

    /**
     * Either value may be null; onCreateDialog then pre-fills that field with an empty string.
     */
    public static PersonalInfoDialog newInstance(String name, String email) {
        PersonalInfoDialog f = new PersonalInfoDialog();
        final Bundle args = new Bundle();
        args.putString("name", name);
        args.putString("email", email);
        f.setArguments(args);
        return f;
    }

    public PersonalInfoDialog() {
        // nothing to do here
    }

    public void setListener(PersonalInfoListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();

        String name = "";
        String email = "";
        if (args.getString("name") != null) {
            name = args.getString("name");
        }
        if (args.getString("email") != null) {
            email = args.getString("email");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The empty listeners still make AlertDialog create both buttons; onShow later swaps in
        // View click listeners, so the dialog is closed only by the explicit dismiss() calls.
        builder.setTitle(R.string.dialog_collab_title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // override on show listener
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // override on show listener
                    }
                });

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_collab_personal_info_dialog, null);
        builder.setView(view);

        // The show listener reads nameField and emailField, which are assigned further down; this
        // works because onShow runs only when the dialog is displayed, after this method has
        // returned.
        alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                final AlertDialog alertDialog = (AlertDialog)dialog;
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (b != null) {
                    // OK starts enabled only if the pre-filled name has non-whitespace text.
                    if (nameField.getText() != null && nameField.getText().toString().trim().length() > 0) {
                        b.setEnabled(true);
                    }
                    else {
                        b.setEnabled(false);
                    }

                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String name = "";
                            if (nameField.getText() != null) {
                                name = nameField.getText().toString().trim();
                            }
                            String email = "";
                            if (emailField.getText() != null) {
                                email = emailField.getText().toString().trim();
                            }

                            // Checks run in order and stop at the first failure. For example, a
                            // name of "  " trims to empty and gives the empty-name message. An
                            // empty email is accepted without checks, while a non-empty one must
                            // pass both AppHelper.isValidEmail and XwsClient.isValid.
                            if (name.length() <= 0) {
                                k.a(getActivity(), R.string.pref_collaboration_name_message_empty);
                                nameField.selectAll();
                            } else if (!XwsClient.isValid(name)) {
                                k.a(getActivity(), R.string.pref_collaboration_name_message_invalid);
                                nameField.selectAll();
                            } else if (email.length() > 0
                                    && (!AppHelper.isValidEmail(email) || !XwsClient.isValid(email))) {
                                k.a(getActivity(), R.string.pref_collaboration_email_message_invalid);
                                emailField.selectAll();
                            } else {
                                // The label ends in "N" when ao.e(email) returns true and in "Y"
                                // otherwise.
                                AppAnalytics.getInstance().logCategorizedEvent(
                                        1001,
                                        String.format("Identity Entered. With Email: %s",
                                                ao.e(email) ? "N" : "Y"),
                                        10001);

                                if (listener != null) {
                                    listener.onIdentityEntered(name, email);
                                }

                                // Reached only on valid input, and only after the listener has
                                // received the trimmed name and email.
                                dialog.dismiss();
                            }
                        }
                    });
                }

                // The Cancel button reports through the listener and dismisses directly; dismiss()
                // does not go through onCancel, so onCancelled is called once on this path.
                b = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (b != null) {
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppAnalytics.getInstance().logCategorizedEvent(
                                    1001, "Identity dialog cancelled.", 10001);
                            if (listener != null) {
                                listener.onCancelled();
                            }
                            dialog.dismiss();
                        }
                    });
                }
            }
        });

        nameField = (EditText)view.findViewById(R.id.editTextName);
        nameField.setText(name);
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (b != null) {
                    // Uses the untrimmed length, so whitespace alone enables OK; the trimmed check
                    // on click then rejects it as empty.
                    if (s.length() > 0) {
                        b.setEnabled(true);
                    }
                    else {
                        b.setEnabled(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The email field has no watcher because an empty email is allowed.
        emailField = (EditText)view.findViewById(R.id.editTextEmail);
        emailField.setText(email);

        return alertDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancelled();
        }
    }
}
