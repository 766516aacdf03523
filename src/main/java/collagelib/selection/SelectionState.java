package collagelib.selection;

/**
 * This is static state, so one value is shared by every reader and writer in the process.
 */
public class SelectionState {
    /** Position picked in the secondary flow; -1 for none. */
    public static int selectedPosition = -1;
}
