// Stands in for the maker's demo library: what its online lists need of the activity that hosts them,
// the file-info drawer.
package com.soldebex.demo.navigation.b;

import com.soldebex.demo.navigation.e_2;

public interface c_2 {

    /**
     * Shows a file-info drawer that asks the callback for its content, and returns it.
     */
    e_2 a(e_2.a_2 callback);
}
