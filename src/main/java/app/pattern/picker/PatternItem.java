/*
 * Holds one pattern entry: either a file path or a drawable resource id, told apart by isFile.
 */
package app.pattern.picker;

public class PatternItem {
    public int resId;
    public String path;
    public boolean isFile = false;
    public PatternItem(String path){
        this.path=path;
        isFile=true;
    }
    public PatternItem(int resId){
        this.resId=resId;
        isFile=false;
    }
}
