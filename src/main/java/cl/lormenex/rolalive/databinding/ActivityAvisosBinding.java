/*
 * Binds the views of the activity_avisos layout to typed fields. inflate builds the view tree and
 * passes it to bind. bind looks up six required children by id and only then calls the private
 * constructor with them and the root. A view tree made elsewhere can go straight to bind, and
 * getRoot returns the LinearLayout root that the caller places on screen. A missing child makes
 * bind throw instead of returning a partial binding.
 */
package cl.lormenex.rolalive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cl.lormenex.rolalive.R;

public final class ActivityAvisosBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Every public field is non-null once the object exists, because bind reaches the constructor
     * only after every lookup has succeeded.
     */
    @NonNull
    public final Button botar;

    @NonNull
    public final LinearLayout listaAvisos;

    @NonNull
    public final TextView marcarTodos;

    @NonNull
    public final Button seleccionar;

    @NonNull
    public final TextView sinAvisos;

    @NonNull
    public final TextView volver;

    private ActivityAvisosBinding(@NonNull LinearLayout rootView, @NonNull Button botar, @NonNull LinearLayout listaAvisos, @NonNull TextView marcarTodos, @NonNull Button seleccionar, @NonNull TextView sinAvisos, @NonNull TextView volver) {
        this.rootView = rootView;
        this.botar = botar;
        this.listaAvisos = listaAvisos;
        this.marcarTodos = marcarTodos;
        this.seleccionar = seleccionar;
        this.sinAvisos = sinAvisos;
        this.volver = volver;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAvisosBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no layout params from a container and is never attached to
        // one.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAvisosBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false even when attaching, because inflate would otherwise return the
        // parent and bind would search the wrong view. The parent is used only for layout params.
        // A true attachToParent with a null parent then throws at addView.
        View root = inflater.inflate(R.layout.activity_avisos, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityAvisosBinding bind(@NonNull View rootView) {
        // Leaves the block at the first missing view, keeping its id for the error.
        int id;
        missingId: {
            // The lookup order decides which id is reported when several are missing, with botar
            // checked first and volver last.
            id = R.id.botar;
            Button botar = ViewBindings.findChildViewById(rootView, id);
            if (botar == null) {
                break missingId;
            }

            id = R.id.lista_avisos;
            LinearLayout listaAvisos = ViewBindings.findChildViewById(rootView, id);
            if (listaAvisos == null) {
                break missingId;
            }

            id = R.id.marcar_todos;
            TextView marcarTodos = ViewBindings.findChildViewById(rootView, id);
            if (marcarTodos == null) {
                break missingId;
            }

            id = R.id.seleccionar;
            Button seleccionar = ViewBindings.findChildViewById(rootView, id);
            if (seleccionar == null) {
                break missingId;
            }

            id = R.id.sin_avisos;
            TextView sinAvisos = ViewBindings.findChildViewById(rootView, id);
            if (sinAvisos == null) {
                break missingId;
            }

            id = R.id.volver;
            TextView volver = ViewBindings.findChildViewById(rootView, id);
            if (volver == null) {
                break missingId;
            }

            // The cast assumes the layout's top view is a LinearLayout, and any other root type
            // throws ClassCastException here.
            return new ActivityAvisosBinding((LinearLayout) rootView, botar, listaAvisos,
                    marcarTodos, seleccionar, sinAvisos, volver);
        }
        // getResourceName gives the full package:type/name form, so a layout lacking only volver
        // reports cl.lormenex.rolalive:id/volver.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
