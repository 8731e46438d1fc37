/*
 * Navigation contract extending b_2 with actions that grant, revoke or re-address collaborator
 * access.
 */
package viewer.collab;

import com.soldebex.pdf.model.e_2;

import com.soldebex.demo.navigation.b.b_2;

public interface CollabNavigator extends b_2{
    void grantAccess(e_2 document, String email);
    void revokeAccess(e_2 document, String email);
    void updateEmail(String oldEmail, String newEmail);
}
