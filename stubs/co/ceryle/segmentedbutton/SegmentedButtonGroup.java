// Stand-in for the segmented button library (not served by any registry): a row of tab buttons,
// its children in the layout. Tapping one selects it and reports its position.
package co.ceryle.segmentedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SegmentedButtonGroup extends LinearLayout {
    private OnClickedButtonPosition listener;

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setPosition(position, true);
                    if (listener != null) {
                        listener.onClickedButtonPosition(position);
                    }
                }
            });
        }
    }

    public void setOnClickedButtonPosition(OnClickedButtonPosition listener) {
        this.listener = listener;
    }

    public void setPosition(int position, boolean withAnimation) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }

    public interface OnClickedButtonPosition {
        void onClickedButtonPosition(int position);
    }
}
