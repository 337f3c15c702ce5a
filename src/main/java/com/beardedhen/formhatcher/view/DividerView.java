/*
 * Horizontal divider whose line width is a percentage of the row. The percentage is applied
 * through LinearLayout weights on the line and on two margin views that share the remainder. The
 * divider has no stored value and nothing to release.
 */
package com.beardedhen.formhatcher.view;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.beardedhen.formhatcher.db.FormInstance;
import com.beardedhen.formhatcher.form.component.ComponentValueField;
import com.beardedhen.formhatcher.form.component.Divider;
import com.formsonmobile.lite.custom.R;

import java.util.List;

@SuppressLint("ViewConstructor")
public class DividerView extends FormComponentView<Divider> {

    public DividerView(FragmentActivity activity, Divider component,
            FormInstance formInstance, ValueChangeListener c) {
        super(activity, component, formInstance, c, null);
    }

    @Override
    public void bindValueFields(boolean editable, List<ComponentValueField> fields) {
        
        View l = findViewById(R.id.divider);
        // With no configured width, the layout's own weights are left untouched.
        if (component.getLineWidth() != null) {
            View left = findViewById(R.id.divider_left_margin);
            View right = findViewById(R.id.divider_right_margin);
            
            int width = component.getLineWidth() != null ? component.getLineWidth() : 80;
            // Widths outside 1 to 100 are logged and replaced with 80.
            if (width > 100 || width <= 0) {
                Log.e("FormsOnMobile", "Imvalid line width: " + String.valueOf(width));
                width = 80;
            }

            // scale width to result in margins of equal width
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) l.getLayoutParams();
            params.weight = width;
            l.setLayoutParams(params);

            // set margins
            params = (LinearLayout.LayoutParams) left.getLayoutParams();
            // Integer division drops any odd remainder: width 80 gives margins of 10 each, while
            // 75 gives 12 each, for a total weight of 99.
            params.weight = (100 - width) / 2;
            left.setLayoutParams(params);
            // The same params object is given to both margins, so they always have equal weight.
            right.setLayoutParams(params);
        }
    }

	@Override
	protected int getLayoutId() {
		return R.layout.divider;
	}

	@Override
	public void setEditable(boolean editable) {
		// not needed here
	}

	@Override
	public void releaseResources() {
		// not needed here
	}

	@Override
	public String getDisplayedDbValue() {
		return null;
	}
	

}
