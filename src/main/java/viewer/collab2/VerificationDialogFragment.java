/*
 * Shows one of three fixed messages, chosen by the "view_type" argument, and forwards each button
 * tap with that view type to a single VerificationListener. Type 0 offers an upgrade with one
 * button, type 1 confirms that a verification email was sent, and type 2 asks the user to verify
 * their email and offers three buttons. The text is set once, in onCreateView through
 * updateContent, so setEmail should be called before the view is created. The listener's onReady
 * fires once the view exists.
 */
package viewer.collab2;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.soldebex.demo.utils.i_2;
import com.soldebex.pdf.utils.ao;
import com.pelvivik.pdfconverter.pdf.editor.R;

public class VerificationDialogFragment extends DialogFragment {
    
    private static final String TAG = "viewer.b.c";
    
    private int viewType;
    /**
     * Inserted into the type 1 and type 2 messages; it is replaced by a placeholder string if ao.e
     * returns true for it.
     */
    private String email;
    
    private TextView headingText;
    private TextView contentText;
    private Button primaryButton;
    private Button secondaryButton;
    private Button tertiaryButton;
    
    /**
     * A single listener, replaced by each setListener call. Every click handler checks it for
     * null, so taps do nothing while it is unset.
     */
    private VerificationListener listener;
    
    public interface VerificationListener {
        void onPrimaryClicked(int viewType);
        void onSecondaryClicked(int viewType);
        void onTertiaryClicked(int viewType);
        void onReady();
    }
    
    /**
     * Stores viewType under "view_type"; onCreateView reads it back, and values other than 0, 1
     * and 2 match no branch in updateContent.
     */
    public static VerificationDialogFragment newInstance(int viewType) {
        VerificationDialogFragment fragment = new VerificationDialogFragment();
        Bundle args = new Bundle();
        args.putInt("view_type", viewType);
        
        fragment.setArguments(args);
        return fragment;
    }
    
    public void setListener(VerificationListener listener) {
        this.listener = listener;
    }
    
    /**
     * Takes effect only if called before onCreateView, since updateContent runs only there.
     */
    public void setEmail(String email) {
        this.email = email;
    }
    
    /**
     * Fills the heading, body and buttons for viewType. For an unmatched type no branch runs, and
     * the views keep their layout defaults.
     */
    private void updateContent() {
        if (ao.e(email)) {
            i_2.INSTANCE.b(TAG, "Email is null or empty, fallback to backup string");
            // Overwrites the field, so the placeholder stays in place for this fragment.
            email = getString(R.string.onboarding_account_verification_email_place_holder_backup);
        }
        
        switch (viewType) {
            case 0:
                headingText.setText(R.string.onboarding_account_upgrade_title);
                contentText.setText(R.string.onboarding_account_upgrade_content);
                primaryButton.setText(R.string.onboarding_upgrade);
                
                // Types 0 and 1 show only the primary button; type 2 makes the other two visible
                // again.
                secondaryButton.setVisibility(View.GONE);
                tertiaryButton.setVisibility(View.GONE);
                break;
            case 1: {
                String formattedContentText = getString(R.string.onboarding_account_verification_email_sent_content, email);
                headingText.setText(R.string.onboarding_account_verification_email_sent_title);
                contentText.setText(formattedContentText);
                primaryButton.setText(R.string.ok);
    
                secondaryButton.setVisibility(View.GONE);
                tertiaryButton.setVisibility(View.GONE);
                break;
            }
            case 2: {
                headingText.setText(R.string.onboarding_account_need_verify_email_title);
                String formattedContentText = getString(R.string.onboarding_account_need_verify_email_content, email);
                contentText.setText(formattedContentText);
                primaryButton.setText(R.string.onboarding_email_verified);
                secondaryButton.setText(R.string.onboarding_resend_email_verification);
                tertiaryButton.setText(R.string.onboarding_create_different_account);
    
                secondaryButton.setVisibility(View.VISIBLE);
                tertiaryButton.setVisibility(View.VISIBLE);
                break;
            }
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_onboarding_misc, null);
    
        viewType = getArguments().getInt("view_type");
        headingText = v.findViewById(R.id.text_heading);
        contentText = v.findViewById(R.id.text_content);
        
        primaryButton = v.findViewById(R.id.button1);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Passing viewType lets one listener tell which dialog type the tap came from.
                    listener.onPrimaryClicked(viewType);
                }
            }
        });
    
        secondaryButton = v.findViewById(R.id.button2);
        secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSecondaryClicked(viewType);
                }
                
            }
        });
    
        tertiaryButton = v.findViewById(R.id.button3);
        tertiaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onTertiaryClicked(viewType);
                }
            }
        });
        
        updateContent();
        
        return v;
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onReady fires after the view, with its text already filled in by updateContent, has been
        // built.
        if (listener != null) {
            listener.onReady();
        }
    }
    
}
