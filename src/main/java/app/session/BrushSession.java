package app.session;

/**
 * Created for each brush mask view; it holds no state.
 */
public class BrushSession {
}
