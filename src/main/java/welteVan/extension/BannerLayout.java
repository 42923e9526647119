package welteVan.extension;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

/**
 * Shows the banners one at a time, turning over by itself; a tap reports the banner shown.
 */
public class BannerLayout extends ViewFlipper {

    public interface OnItemClickListener {
        void onItemClick(int position, View v);
    }

    public BannerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The whole flipper is the tap target, so this replaces any click listener set on it earlier.
     */
    public void setOnItemClickListener(final OnItemClickListener listener) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no children there is no banner to report, so a tap on an empty flipper is
                // ignored.
                if (getChildCount() > 0) {
                    listener.onItemClick(getDisplayedChild(), getCurrentView());
                }
            }
        });
    }
}
