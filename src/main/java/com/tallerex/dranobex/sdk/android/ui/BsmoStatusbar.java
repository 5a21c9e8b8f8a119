/*
 * Wraps the SDK's status-bar layout in a FrameLayout so it can be built from code or declared in
 * XML, and both constructors run the same inflation.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.tallerex.dranobex.sdk.android.R;
import com.tallerex.dranobex.sdk.android.api.Dranobex;

public class BsmoStatusbar extends FrameLayout {

    public BsmoStatusbar(Context context) {
        super(context);
        init(context);
    }

    public BsmoStatusbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int resource = Dranobex.getSharedInstance().getResourceId(R.layout.bsmo_statusbar, "layout", "bsmo_statusbar");
        // Inflating with a null parent drops the root's XML layout parameters, and addView then
        // attaches the view with FrameLayout defaults.
        View view = inflater.inflate(resource, null);

        addView(view);
    }
}
