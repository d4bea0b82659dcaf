/*
 * Keeps a process-wide stack of IFragmentView screens, reached through getInstance, and sends
 * resume, pause and key events only to the top entry. add pauses the current top and pushes the
 * new view, hideAndAdd first pauses and hides every stacked view, and remove pops the top and
 * shows and resumes the one beneath. The bottom view is never popped. A push is skipped when the
 * new view's tag equals the top's, or when either tag is null.
 */
package tv.sybedor.mediaapp_launcher.common;

import android.view.KeyEvent;

import java.util.Stack;

public class FragmentViewManager {

    private final Stack<IFragmentView> viewStack = new Stack<>();

    private static FragmentViewManager manager;

    /**
     * Created lazily on first call; synchronized stops two threads from each creating an instance.
     */
    public static synchronized FragmentViewManager getInstance() {
        if (manager == null) manager = new FragmentViewManager();
        return manager;
    }

    private FragmentViewManager(){}

    public void resume(){
        if (!viewStack.isEmpty())
            viewStack.peek().resume();
    }

    public void pause(){
        if (!viewStack.isEmpty())
            viewStack.peek().pause();
    }

    public boolean isItTop(final String tag){
        return !viewStack.empty() && tag != null && tag.equals(viewStack.peek().getTag());
    }

    public void toRoot(){
        // Leaves just the bottom view, and each remove re-shows the next view down, so
        // intermediate views briefly get show and resume on the way.
        while (viewStack.size() > 1){
            remove();
        }
    }

    //добавить на топ стека
    public void add(IFragmentView view) {
        if (viewStack.empty()) {
            viewStack.push(view);
            view.show();
            view.resume();
            return;
        }

        IFragmentView peekView = viewStack.peek();
        String peekTag = peekView.getTag();
        String tag = view.getTag();
        if (peekTag != null && tag != null) {
            // A view with the same tag as the top counts as already shown, so repeated adds of one
            // screen do nothing.
            if (peekTag.equals(tag)) return;
            peekView.pause();
            viewStack.push(view);
            view.show();
            view.resume();
        }

    }

    //спрятать все и положить на топ стека
    public void hideAndAdd(IFragmentView view) {
        if (viewStack.empty()) {
            viewStack.push(view);
            view.show();
            view.resume();
            return;
        }

        String peekTag = viewStack.peek().getTag();
        String tag = view.getTag();
        if (peekTag != null && tag != null) {
            if (peekTag.equals(tag)) return;

            for (IFragmentView v : viewStack) {
                v.pause();
                v.hide();
            }
            viewStack.push(view);
            view.show();
            view.resume();
        }
    }

    //удалить с вершины стека и показать следующий
    public void remove() {
        // The single root view stays in place, so back navigation can never empty the stack.
        if (viewStack.empty() || viewStack.size() == 1) return;
        IFragmentView view = viewStack.pop();
        view.pause();
        view.hide();

        if (!viewStack.empty()) {
            view = viewStack.peek();
            view.show();
            view.resume();
        }
    }

    //возвращает результат обработки нажатия клавиши
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (viewStack.empty()) return false;

        // Only the top view sees key-up events; false on an empty stack tells the caller the key
        // was not handled.
        return viewStack.peek().processKeyUp(keyCode);
    }

    //содержимое стека
    @Override
    public String toString() {
        if (viewStack.isEmpty()) return "it is empty";
        StringBuilder stringBuilder = new StringBuilder();
        for (IFragmentView v : viewStack) {
            stringBuilder.append("tag: ");
            stringBuilder.append(v.getTag());
            stringBuilder.append(", ");
        }

        return stringBuilder.toString();
    }
}
