// Stands in for the maker's demo library: the base of its home screens that list online files (the
// OneDrive and shared-documents screens); a plain support fragment.
package com.soldebex.demo.navigation;

import android.support.v4.app.Fragment;

public class k extends Fragment {
}
