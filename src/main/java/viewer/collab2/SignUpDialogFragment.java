/*
 * Shows a dialog that takes an email and password and either creates an account or signs in,
 * depending on mode (0 creates, 1 logs in). A tap on the continue button validates the fields.
 * submit then checks the network, shows progress and runs createAccount or signIn. Each of those
 * calls XwsClient inside an m subclass and reports the outcome to every registered SignUpListener.
 * The mode field is shared by the form, the switch button and the Google button. The view fields
 * are set only in onCreateView, so setMode must wait until the view exists.
 */
package viewer.collab2;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldebex.demo.utils.i_2;
import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.k;
import com.soldebex.pdf.utils.m;
import com.pelvivik.pdfconverter.pdf.editor.R;

import app.share.ShareError;
import app.share.XwsClient;
import util.AppAnalytics;
import util.AppHelper;

import java.util.ArrayList;

public class SignUpDialogFragment extends DialogFragment {
    
    /**
     * Submits the form; it is disabled while an attempt is running and enabled again when that
     * attempt's result arrives.
     */
    private Button continueButton;
    /**
     * Toggles between the create-account and log-in forms; its label names the other mode.
     */
    private Button switchButton;
    
    private EditText emailInput;
    private EditText passwordInput;
    /**
     * Shown and checked only in mode 0; log-in mode hides it.
     */
    private EditText confirmPasswordInput;
    
    /**
     * Made visible by submit and requestGoogleSignIn, and hidden when a result arrives or
     * hideProgress is called.
     */
    private ProgressBar progressBar;
    
    private static final String TAG = "viewer.b.b";
    
    /**
     * Read from the "mode" argument: 0 picks the onboarding background colour and any other value
     * picks white. newInstance never sets that argument, so fragments it builds use 0.
     */
    private int backgroundMode = 0;
    
    /**
     * Created lazily by addListener, so it stays null until the first listener is added; every
     * loop over it checks for null first.
     */
    private ArrayList<SignUpListener> listeners;
    
    public interface SignUpListener {
        
        /**
         * Consulted by requestGoogleSignIn; a true answer from any listener makes the progress bar
         * visible.
         */
        boolean isLoading();
        
        /**
         * Called from onViewCreated, once the form has been built.
         */
        void onViewAttached();
        
        /**
         * Reports the outcome of a sign-up or sign-in attempt.
         */
        void onAuthResult(int method, boolean success);
    }
    
    /**
     * Stores viewType under "view_type", which onCreateView reads back into mode, so 0 opens the
     * create-account form and 1 opens the log-in form.
     */
    public static SignUpDialogFragment newInstance(int viewType) {
        SignUpDialogFragment fragment = new SignUpDialogFragment();
        Bundle args = new Bundle();
        args.putInt("view_type", viewType);
        
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Adds a listener at most once, because contains compares with equals. There is no removal
     * method, so listeners stay for the fragment's life.
     */
    public void addListener(SignUpListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    
    /**
     * Starts an m task whose doInBackground calls XwsClient.signUp and whose onPostExecute hands
     * the result to handleResult. The email and password are captured as finals for the task.
     */
    public void createAccount(final String email, final String password) {
        new m<Void, Void, XwsClient.AuthResult>(getActivity()) {
            @Override
            protected XwsClient.AuthResult doInBackground(Void... voids) {
                return runCreateAccount(voids);
            }

            @Override
            protected void onPostExecute(XwsClient.AuthResult result) {
                handleResult(result);
            }
        
            protected XwsClient.AuthResult runCreateAccount (Void... voids) {
                final Context c = d();
                // Without a context no request is made and null is returned, which handleResult
                // treats as a failure.
                if (c == null) {
                    return null;
                }
    
                XwsClient xwsClient = XwsClient.getInstance(c);
                return xwsClient.signUp(email, password);
            }
            
            protected void handleResult(XwsClient.AuthResult result) {
                // Once the activity is gone or finishing, the result is dropped before any view is
                // touched, so the progress bar and button are left as they were.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
    
                // Set when an error is answered inside the dialog; it suppresses both the failure
                // callback and the dismissal so the user can act on the message.
                boolean isHandled = false;
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (continueButton != null) {
                    continueButton.setEnabled(true);
                }
    
                if (result != null && result.success) {
                    if (listeners != null) {
                        for (SignUpListener listener : listeners) {
                            // A successful sign-up reports method 0 and true to each listener, and
                            // the dialog is then dismissed below.
                            listener.onAuthResult(0, true);
                        }
                    }
                } else {
                    if (result != null && result.error != null) {
                        switch (result.error.subtype) {
                            // An existing account keeps the dialog open and shows an alert. Its
                            // negative button switches the form to log-in mode through setMode(1).
                            case AccountAlreadyExists:
                                isHandled = true;
                                final Context context = d();
                                if (context == null) {
                                    // Returning here skips both the listener callbacks and the
                                    // dismissal, since isHandled is already true.
                                    return;
                                }
                                ao.a(context,
                                        R.string.onboarding_account_exist_error_message,
                                        R.string.onboarding_account_exist_error_title)
                                        .setNegativeButton(R.string.onboarding_account_exist_error_positive,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        setMode(1);
                                                    }
                                                })
                                        .setPositiveButton(R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    // The OK handler does nothing, so the form stays in
                                                    // create-account mode.
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {
                                                    }
                                                })
                                        .create().show();
                                break;
                            default:
                                break;
                        }
                    }
                    // Any other failure, including a null result or one with no error, reports (1,
                    // false) to each listener.
                    if (!isHandled) {
                        if (listeners != null) {
                            for (SignUpListener listener : listeners) {
                                listener.onAuthResult(1, false);
                            }
                        }
                    }
                }
                // The dialog is dismissed after every outcome here except the account-exists
                // alert, which leaves the form open for another attempt.
                if (!isHandled) {
                    dismissAllowingStateLoss();
                }
            }
        }.execute();
    }
    
    /**
     * Mirrors createAccount, but it calls XwsClient.verifyCredentials and reports method 1 for
     * both success and failure.
     */
    public void signIn(final String email, final String password) {
        new m<Void, Void, XwsClient.AuthResult>(getActivity()) {
            @Override
            protected XwsClient.AuthResult doInBackground(Void... voids) {
                return runSignIn(voids);
            }
    
            @Override
            protected void onPostExecute(XwsClient.AuthResult result) {
                handleResult(result);
            }
        
            protected XwsClient.AuthResult runSignIn (Void... voids) {
                final Context c = d();
                // A null return here reaches the null-result branch of handleResult.
                if (c == null) {
                    return null;
                }
    
                final XwsClient client = XwsClient.getInstance(c);
                return client.verifyCredentials(email, password);
            }
            
            protected void handleResult(XwsClient.AuthResult result) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
    
                boolean isHandled = false;
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (continueButton != null) {
                    continueButton.setEnabled(true);
                }
    
                // A null result is reported to listeners as a failure, and the dialog is dismissed below.
                if (result != null) {
                    boolean success = result.success;
                    final ShareError error = result.error;
                    if (success) {
                        if (listeners != null) {
                            for (SignUpListener listener : listeners) {
                                listener.onAuthResult(1, true);
                            }
                        }
                    } else {
                        if (error != null) {
                            switch (error.subtype) {
                                // A wrong password and an unknown account share one path. The
                                // password field is cleared and an error alert is shown, and the
                                // dialog stays open with the email kept for a retry.
                                case InvalidPassword:
                                case AccountNotFound:
                                    isHandled = true;
                                    passwordInput.setText("");
                                    ao.a(getActivity(),
                                            R.string.onboarding_invalid_log_in_error_message,
                                            R.string.onboarding_invalid_log_in_error_title);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (!isHandled) {
                            if (listeners != null) {
                                for (SignUpListener listener : listeners) {
                                    listener.onAuthResult(1, false);
                                }
                            }
                        }
                    }
                } else if (listeners != null) {
                    for (SignUpListener listener : listeners) {
                        listener.onAuthResult(1, false);
                    }
                }
                if (!isHandled) {
                    dismissAllowingStateLoss();
                }
            }
        }.execute();
    }
    
    /**
     * 0 means create account and 1 means log in. It is set from the "view_type" argument, by
     * setMode and by the switch button, and read when submitting and by the Google button.
     */
    int mode;
    
    /**
     * Widens the view in proportion to a font scale above 1; for example, width 200 at scale 1.5
     * becomes 300. At scale 1 or below the width is left unchanged.
     */
    private void adjustForFontScale(View parentView) {
        float fontScale = getResources().getConfiguration().fontScale;
        if (fontScale > 1) {
            int width = parentView.getLayoutParams().width;
            width = (int)(width * fontScale);
            parentView.getLayoutParams().width = width;
        }
    }
    
    /**
     * Switches the form from outside, as the account-exists alert does. It touches the form views,
     * so it must only be called after onCreateView has run.
     */
    public void setMode(int mode) {
        this.mode = mode;
        updateModeUi();
    }
    
    /**
     * Only mode 1 shows the log-in form; every other value, including 0, shows the create-account
     * form. Error tints are cleared so a highlight from one form does not carry over.
     */
    private void updateModeUi() {
        if (mode == 1) {    // log in
            confirmPasswordInput.setVisibility(View.GONE);
            continueButton.setText(R.string.onboarding_log_in);
            switchButton.setText(R.string.onboarding_create_account_long);
        } else {    // create account
            confirmPasswordInput.setVisibility(View.VISIBLE);
            continueButton.setText(R.string.onboarding_create_account);
            switchButton.setText(R.string.onboarding_log_in_long);
        }
        clearErrorHighlights();
    }
    
    /**
     * Removes the red tint that the continue handler applies after mutate, which gives each
     * background its own drawable state.
     */
    private void clearErrorHighlights() {
        emailInput.getBackground().clearColorFilter();
        passwordInput.getBackground().clearColorFilter();
        confirmPasswordInput.getBackground().clearColorFilter();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.CustomAppTheme);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_onboarding_sign_up, null);

        // getArguments is dereferenced directly, which works for fragments built by newInstance.
        mode = getArguments().getInt("view_type");
        backgroundMode = getArguments().getInt("mode", 0);
        
        continueButton = v.findViewById(R.id.google_continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation runs in a fixed order and stops at the first problem: email,
                // password, confirmation (create mode only), matching passwords, then email
                // format.
                clearErrorHighlights();
    
                final String email = emailInput.getText().toString().trim();
                // Both password fields are trimmed before the checks, so "abc " and "abc" count as
                // matching, and the trimmed value is the one that gets sent.
                String password = passwordInput.getText().toString().trim();
                
                // When ao.e returns true for the email, the field is tinted red and focused, and
                // nothing is sent.
                if (ao.e(email)) {
                    emailInput.getBackground().mutate().setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_IN);
                    emailInput.requestFocus();
                    return;
                }
        
                if (ao.e(password)) {
                    passwordInput.getBackground().mutate().setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_IN);
                    passwordInput.requestFocus();
                    return;
                }
    
                // The confirmation field is checked only in mode 0, because log-in mode hides it.
                if (mode == 0) {
                    String confirmPassword = confirmPasswordInput.getText().toString().trim();
                    if (ao.e(confirmPassword)) {
                        confirmPasswordInput.getBackground().mutate().setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_IN);
                        confirmPasswordInput.requestFocus();
                        return;
                    }
                    
                    if (!password.equals(confirmPassword)) {
                        ao.a(getActivity(),
                                R.string.onboarding_password_not_match_error_message,
                                R.string.onboarding_password_not_match_error_title);
                        return;
                    }
                }
                
                // The format check comes after the password checks, so an empty password is
                // flagged before a malformed email.
                if (!AppHelper.isValidEmail(email)) {
                    ao.a(getActivity(),
                            R.string.pref_collaboration_email_message_invalid,
                            R.string.onboarding_invalid_email_address_error_title);
                    return;
                }
                
                // Passes the mode current at tap time, so a switch made earlier decides whether
                // this signs in or signs up.
                submit(mode, email, password);
            }
        });
    
        switchButton = v.findViewById(R.id.button_connect_switch_view);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // XOR with 1 toggles between the two modes: 0 becomes 1 and 1 becomes 0.
                mode = mode ^ 1;
                updateModeUi();
            }
        });
        
        // The Google button calls requestGoogleSignIn with the mode current at tap time.
        v.findViewById(R.id.google_sign_in_button).setOnClickListener(new SignUpDialogFragment$3(this));

        emailInput = v.findViewById(R.id.account_email);
        passwordInput = v.findViewById(R.id.account_password);
        confirmPasswordInput = v.findViewById(R.id.account_password_again);
        
        progressBar = v.findViewById(R.id.loading_progress);
        
        View containerView = v.findViewById(android.support.design.R.id.container);
        TextView orTextView = v.findViewById(R.id.or_text_view);
        // The container and the "or" label get the same colour, so the label blends into the
        // background.
        if (backgroundMode == 0) {
            containerView.setBackgroundColor(getResources().getColor(R.color.onboarding_background));
            orTextView.setBackgroundColor(getResources().getColor(R.color.onboarding_background));
        } else {
            containerView.setBackgroundColor(getResources().getColor(android.R.color.white));
            orTextView.setBackgroundColor(getResources().getColor(android.R.color.white));
        }
        
        adjustForFontScale(continueButton);
        
        // Clickable link
        TextView policyTextView = v.findViewById(R.id.text_view_policy);
        policyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        
        // Applies the initial mode once all views are assigned; calling it earlier would
        // dereference null views.
        updateModeUi();
        
        return v;
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only listeners added before this point receive onViewAttached; any added later never see
        // it.
        if (listeners != null) {
            for (SignUpListener listener : listeners) {
                listener.onViewAttached();
            }
        }
    }
    
    /**
     * Hides only the progress bar; the continue button's enabled state is left unchanged.
     */
    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
    
    /**
     * Checks connectivity, then logs an event named for the mode and records it in analytics. It
     * then shows the progress bar if any listener reports isLoading. Without a connection, a
     * message is shown and nothing else happens.
     */
    public void requestGoogleSignIn(int mode) {
        if (!AppHelper.isNetworkConnected(getActivity()))  {
            k.a(getActivity(), R.string.textview_empty_shared_list_no_internet);
            return;
        }
    
        String eventName = "Sign in with Google";
        if (mode == 0) {
            eventName = "Sign up with Google";
        }
        
        i_2.INSTANCE.b(TAG, eventName);
        AppAnalytics.getInstance().logCategorizedEvent(1001, eventName, 10005);
        
        if (listeners != null) {
            for (SignUpListener listener : listeners) {
                if (listener.isLoading()) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
    
    /**
     * Called after validation passes. With no network, a message is shown and the button stays
     * enabled. Otherwise progress is shown and the button is disabled until handleResult runs.
     */
    public void submit(int mode, String email, String password) {
        if (!AppHelper.isNetworkConnected(getActivity()))  {
            k.a(getActivity(), R.string.textview_empty_shared_list_no_internet);
            return;
        }
        
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (continueButton != null) {
            continueButton.setEnabled(false);
        }
        
        String eventName = "Sign up with Email";
        // Mode 1 signs in and any other value creates an account. The analytics event is logged
        // after the task is started, with a name matching the chosen branch.
        if (mode == 1) {
            eventName = "Sign in with Email";
            signIn(email, password);
        } else  {
            createAccount(email, password);
        }
        AppAnalytics.getInstance().logCategorizedEvent(1001, eventName, 10005);
    }
}
