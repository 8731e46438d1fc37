// Stands in for the maker's demo library: what its file lists need of the activity that hosts
// them (viewer.collab.CollabNavigator extends it).
package com.soldebex.demo.navigation.b;

import java.io.File;

public interface b_2 {

    /**
     * Opens the local file (chosen in a list) in the viewer; the password is "" when none is known.
     */
    void a(File file, String password);
}
