/*
 * Binds a survey activity's start and later buttons to its fields and click handlers, and undoes
 * that binding. The constructor looks up each required view under the source root, casts it to
 * Button, stores it on the target and attaches a ButterKnife debouncing listener that calls start
 * or later. The views are also kept here, so unbind can clear the target's fields and detach both
 * listeners. unbind works once; a second call throws.
 */
package com.meltavex.meltavex2.survey;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.meltavex.meltavex2.R;

public class BYSurveyMainActivity_ViewBinding implements Unbinder {
    private BYSurveyMainActivity target;
    private View viewStartButton;
    private View viewLaterButton;

    public BYSurveyMainActivity_ViewBinding(BYSurveyMainActivity target) {
        // The search root is the window's decor view, so the activity's content view must already
        // be set when this constructor runs.
        this(target, target.getWindow().getDecorView());
    }

    public BYSurveyMainActivity_ViewBinding(final BYSurveyMainActivity target, View source) {
        this.target = target;
        // The description string is only used in the error that ButterKnife raises when the id is
        // not found under the source.
        View view = Utils.findRequiredView(source, R.id.start_button, "field 'start_button' and method 'start'");
        target.start_button = Utils.castView(view, R.id.start_button, "field 'start_button'", Button.class);
        // Kept so unbind can remove the listener after the target's field has been cleared.
        this.viewStartButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.start();
            }
        });
        View view2 = Utils.findRequiredView(source, R.id.later_button, "field 'later_button' and method 'later'");
        target.later_button = Utils.castView(view2, R.id.later_button, "field 'later_button'", Button.class);
        this.viewLaterButton = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.later();
            }
        });
    }

    @Override
    public void unbind() {
        BYSurveyMainActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // The target is cleared first, so any later unbind sees null and throws instead of
        // detaching the listeners twice.
        this.target = null;
        target.start_button = null;
        target.later_button = null;
        this.viewStartButton.setOnClickListener(null);
        this.viewStartButton = null;
        this.viewLaterButton.setOnClickListener(null);
        this.viewLaterButton = null;
    }
}
