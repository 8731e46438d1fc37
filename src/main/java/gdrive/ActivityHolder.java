/*
 * Keeps a final reference to the GDPickFileSimpleActivity it is given.
 */
package gdrive;

class ActivityHolder {
    final GDPickFileSimpleActivity activity;

    ActivityHolder(final GDPickFileSimpleActivity mActivity) {
        activity = mActivity;
    }
}
