package tv.sybedor.mediaapp_launcher.common;

/**
 * A screen kept on FragmentViewManager's stack. Only the top view is resumed and gets keys.
 */
public interface IFragmentView {

    String getTag();

    void show();

    void hide();

    /**
     * Called when the view becomes the top of the stack. Views without focus handling keep the
     * default, which does nothing.
     */
    default void resume() {}

    default void pause() {}

    /**
     * Returns true when the key was consumed.
     */
    boolean processKeyUp(int keyCode);
}
