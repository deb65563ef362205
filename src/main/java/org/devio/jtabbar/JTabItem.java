/*
 * One tab cell, inflated from a layout that has an image, a title and a badge text. The JTabEntity
 * is stored as the view's tag, and reset and select redraw from it to switch between the default
 * and selected looks.
 */
package org.devio.jtabbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class JTabItem extends RelativeLayout {

    /**
     * Index in the bar's row; JTabBar's click listener reads it to learn which tab was pressed.
     */
    private int position;
    private ImageView imageView;
    private TextView textView;
    private TextView tvBadge;
    private Context mContext;
    private int imgDefaultSize = 0;


    public ImageView getImageView() {
        return imageView;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public TextView getTextView() {
        return textView;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }


    public JTabItem(Context context) {
        super(context);
    }


    public JTabItem(Context context, JTabEntity entity, int positon) {
        this(context);
        this.mContext = context;
        this.position = positon;
        initView(context, entity);

    }

    private void initView(Context context, JTabEntity entity) {

        setClipChildren(false);
        setClipToPadding(false);

        // reset and select read the entity back from this tag, so they depend on it not being
        // replaced.
        setTag(entity);
        LayoutInflater.from(context).inflate(R.layout.item_home_tab, this);

        imageView = (ImageView) findViewById(R.id.tab_img);
        textView = (TextView) findViewById(R.id.tab_txt_title);
        tvBadge = (TextView) findViewById(R.id.tab_txt_badge);

        entity.getDefaultImage().imageDisPlay(imageView);
        entity.getDefaultText().textDisplay(textView);

        if (entity.getBadge() != null) {
            entity.getBadge().badgeDisplay(tvBadge);
        }

        // Records the inflated image height, which reset restores as the image's square size.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        imgDefaultSize = params.height;
    }

    public void showBadge(String hint) {
        tvBadge.setText(hint);
        tvBadge.setVisibility(VISIBLE);
    }

    public void dismissBadge() {
        tvBadge.setVisibility(GONE);
    }

    /**
     * Makes the image a square of the recorded height, for example 24 by 24 px if the layout gave
     * 24. It then shows the default image and text.
     */
    public void reset() {
        LayoutParams params = (LayoutParams) imageView.getLayoutParams();
        if (params != null) {
            params.height = imgDefaultSize;
            params.width = imgDefaultSize;
            imageView.setLayoutParams(params);
        }
        JTabEntity entity = (JTabEntity) getTag();
        entity.getDefaultImage().imageDisPlay(imageView);
        entity.getDefaultText().textDisplay(textView);
    }

    /**
     * Runs reset first so the size is back to default before the selected image and text are
     * applied.
     */
    public void select() {
        reset();
        JTabEntity entity = (JTabEntity) getTag();
        entity.getSelectedImage().imageDisPlay(imageView);
        entity.getSelectedText().textDisplay(textView);

    }
}
