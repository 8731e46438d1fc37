// Stands in for the item-touch-helper adapter interface bundled in the maker's library: an
// adapter whose rows can be dragged to another place or swiped away.
package c.a.a.a.a;

public interface a_2 {

    /**
     * The row at the position was swiped away.
     */
    void a_(int position);

    /**
     * The row is being dragged from one position to another; true when it moved.
     */
    boolean a(int fromPosition, int toPosition);

    /**
     * The dragged row was dropped.
     */
    void b(int fromPosition, int toPosition);
}
