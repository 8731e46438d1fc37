/*
 * Click listener for the Google sign-in button; each tap calls requestGoogleSignIn on the owning
 * fragment with its current mode.
 */
package viewer.collab2;

import android.view.View;

class SignUpDialogFragment$3 implements View.OnClickListener {
    final SignUpDialogFragment fragment;
    
    SignUpDialogFragment$3(final SignUpDialogFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onClick(final View v) {
        this.fragment.requestGoogleSignIn(this.fragment.mode);
    }
}
