package com.example.host;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.platform.AbstractComposeView;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.tortavik.lens.camera.views.ConfirmCropFragment;
import com.tortavik.lens.camera.views.CropFingerImageFragment;
import com.tortavik.lens.helpers.SessionHelper;
import java.util.ArrayDeque;
import kotlin.jvm.functions.Function0;

/**
 * The start's view lines for what a finger does on a screen: scroll a list, draw a path (touch), and the taps click
 * needs beyond performClick (a Compose button, a toolbar's navigation button).
 */
final class ViewLines {
    private ViewLines() {
    }

    static View find(Activity front, String id) {
        View view = front.findViewById(front.getResources().getIdentifier(id, "id", front.getPackageName()));
        if (view == null) throw new IllegalArgumentException("no view " + id);
        return view;
    }

    /**
     * A tap: on a Compose view, on its first clickable element (a Compose button); on a toolbar, on its navigation
     * button (the "X" or back arrow); else on the view.
     */
    static void click(View view) {
        if (view instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) view;
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View child = toolbar.getChildAt(i);
                if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                    child.performClick();
                    return;
                }
            }
        }
        if (view instanceof AbstractComposeView && ((ViewGroup) view).getChildCount() > 0) {
            RootForTest root = (RootForTest) ((ViewGroup) view).getChildAt(0);
            AccessibilityAction<Function0<Boolean>> onClick = clickAction(root.getSemanticsOwner().getUnmergedRootSemanticsNode());
            if (onClick != null && onClick.getAction() != null) {
                onClick.getAction().invoke();
                return;
            }
        }
        view.performClick();
    }

    private static AccessibilityAction<Function0<Boolean>> clickAction(SemanticsNode node) {
        AccessibilityAction<Function0<Boolean>> onClick = SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsActions.INSTANCE.getOnClick());
        for (int i = 0; onClick == null && i < node.getChildren().size(); i++) onClick = clickAction(node.getChildren().get(i));
        return onClick;
    }

    /** scroll VIEW-ID SCREENS: scrolls the view down by that many of its heights (up if negative). */
    static void scroll(Activity front, String id, String screens) {
        View view = find(front, id);
        view.scrollBy(0, Math.round(Float.parseFloat(screens) * view.getHeight()));
    }

    /**
     * touch VIEW-ID X,Y X,Y ...: a finger put down at the first point, moved through the others and lifted at the
     * last; points are fractions of the view's width and height.
     */
    static void touch(Activity front, String id, String points) {
        View view = find(front, id);
        String[] p = points.trim().split("\\s+");
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < p.length; i++) {
            String[] xy = p[i].split(",");
            float x = Float.parseFloat(xy[0]) * view.getWidth(), y = Float.parseFloat(xy[1]) * view.getHeight();
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == p.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * 20L, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * Opens finger crop for page POS of the review screen in front, as a caller of the public
     * CropFingerImageFragment.createCropFingerImageFragment(file, pos) does: the screen offers no crop action itself.
     */
    static void crop(Activity front, int pos) {
        ArrayDeque<Fragment> fragments = new ArrayDeque<>(((FragmentActivity) front).getSupportFragmentManager().getFragments());
        while (!(fragments.peek() instanceof ConfirmCropFragment)) fragments.addAll(fragments.pop().getChildFragmentManager().getFragments());
        String file = SessionHelper.INSTANCE.getSessionDocuments().get(0).getFiles().get(pos);
        ((ConfirmCropFragment) fragments.peek()).startFragment(CropFingerImageFragment.Companion.createCropFingerImageFragment(file, pos), 0);
    }
}
