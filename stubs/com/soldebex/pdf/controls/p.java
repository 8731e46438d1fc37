// Stands in for the maker's tools library: the password dialog. It asks for a document's password, or
// for a new password twice (to protect a document), and hands what was typed to its listener.
package com.soldebex.pdf.controls;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.soldebex.demo.R;
import com.soldebex.pdf.utils.k;

import java.io.File;

public class p extends DialogFragment {

    /**
     * What hears the dialog.
     */
    public interface a_2 {
        /**
         * OK: the password typed (and, when asking for a new one, its confirmation).
         */
        void a(int requestCode, File file, String fileName, String password, String passwordConfirm);

        /**
         * Cancel.
         */
        void a(int requestCode, File file, String fileName);

        /**
         * The dialog closed; true when it closed with OK.
         */
        void a(boolean success);
    }

    private static final String ARG_REQUEST_CODE = "request_code";
    private static final String ARG_FILE = "file";
    private static final String ARG_FILE_NAME = "file_name";
    private static final String ARG_CONFIRM = "confirm";

    private a_2 mListener;
    private boolean mSuccess;

    /**
     * A dialog for the password of the file, or for a new password typed twice (confirm).
     */
    public static p a(int requestCode, File file, String fileName, boolean confirm) {
        Bundle args = new Bundle();
        args.putInt(ARG_REQUEST_CODE, requestCode);
        args.putSerializable(ARG_FILE, file);
        args.putString(ARG_FILE_NAME, fileName);
        args.putBoolean(ARG_CONFIRM, confirm);
        p dialog = new p();
        dialog.setArguments(args);
        return dialog;
    }

    public void a(a_2 listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final boolean confirm = args.getBoolean(ARG_CONFIRM);
        View view = getActivity().getLayoutInflater().inflate(R.layout.controls_password_dialog, null);
        final EditText password = view.findViewById(R.id.password);
        final EditText passwordConfirm = view.findViewById(R.id.password_confirm);
        passwordConfirm.setVisibility(confirm ? View.VISIBLE : View.GONE);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(confirm ? R.string.password_dialog_new_title : R.string.password_dialog_title)
                .setMessage(args.getString(ARG_FILE_NAME))
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (mListener != null) {
                            mListener.a(args.getInt(ARG_REQUEST_CODE), (File) args.getSerializable(ARG_FILE),
                                    args.getString(ARG_FILE_NAME));
                        }
                    }
                })
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // OK closes the dialog only when the two passwords agree.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String typed = password.getText().toString();
                        String again = confirm ? passwordConfirm.getText().toString() : typed;
                        if (!typed.equals(again)) {
                            k.a(getActivity(), R.string.password_dialog_mismatch);
                            return;
                        }
                        mSuccess = true;
                        if (mListener != null) {
                            mListener.a(args.getInt(ARG_REQUEST_CODE), (File) args.getSerializable(ARG_FILE),
                                    args.getString(ARG_FILE_NAME), typed, confirm ? again : null);
                        }
                        dismiss();
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.a(mSuccess);
        }
    }
}
