/*
 * Binds the activity_tv layout's FrameLayout root and its three required children, a TextView, a
 * LinearLayout and a WebView, to typed fields. inflate creates the tree and hands it to bind,
 * which looks up each child by id before calling the private constructor. bind alone can wrap a
 * tree inflated elsewhere. A missing child stops binding with an exception that names its id.
 */
package cl.lormenex.rolalive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cl.lormenex.rolalive.R;

public final class ActivityTvBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final TextView btnReintentar;

    @NonNull
    public final LinearLayout sinRed;

    @NonNull
    public final WebView web;

    private ActivityTvBinding(@NonNull FrameLayout rootView, @NonNull TextView btnReintentar, @NonNull LinearLayout sinRed, @NonNull WebView web) {
        this.rootView = rootView;
        this.btnReintentar = btnReintentar;
        this.sinRed = sinRed;
        this.web = web;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityTvBinding inflate(@NonNull LayoutInflater inflater) {
        // This is the same as the three-argument form with no parent, so the root is neither
        // attached nor given container layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityTvBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // inflate is not asked to attach, so bind receives the layout root itself rather than the
        // parent. A true attachToParent with a null parent throws at addView.
        View root = inflater.inflate(R.layout.activity_tv, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityTvBinding bind(@NonNull View rootView) {
        // Leaves the block at the first missing view, keeping its id for the error.
        int id;
        missingId: {
            // Lookups run btnReintentar, sinRed, then web, and the first absent one is the id
            // reported.
            id = R.id.btnReintentar;
            TextView btnReintentar = ViewBindings.findChildViewById(rootView, id);
            if (btnReintentar == null) {
                break missingId;
            }

            id = R.id.sinRed;
            LinearLayout sinRed = ViewBindings.findChildViewById(rootView, id);
            if (sinRed == null) {
                break missingId;
            }

            id = R.id.web;
            WebView web = ViewBindings.findChildViewById(rootView, id);
            if (web == null) {
                break missingId;
            }

            // The root cast requires the layout's top view to be a FrameLayout.
            return new ActivityTvBinding((FrameLayout) rootView, btnReintentar, sinRed, web);
        }
        // For example, a layout without web puts cl.lormenex.rolalive:id/web in the
        // NullPointerException message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
