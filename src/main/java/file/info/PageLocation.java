/*
 * Pairs a page position with a label, using -1 to mean unset. The secondary position starts at -1
 * and nothing here changes it, so hasSecondaryPosition is false for every instance these
 * constructors build.
 */
package file.info;

public class PageLocation {
    private int position;
    private int secondaryPosition = -1;
    private String label;

    public PageLocation(int position, String label) {
        this.position = position;
        this.label = label;
    }

    public PageLocation(String label){
        this.position = -1;
        this.label = label;
    }

    public int getPosition() {
        return position;
    }

    public String getLabel() {
        return label;
    }

    public boolean isUnset() {
        return -1 == this.position ;
    }

    public int getSecondaryPosition() {
        return this.secondaryPosition ;
    }

    public boolean hasSecondaryPosition(){
        return  this.secondaryPosition != -1;
    }
}
