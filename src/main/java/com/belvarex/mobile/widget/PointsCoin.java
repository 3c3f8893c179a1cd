package com.belvarex.mobile.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.LocaleUtil;

/**
 * Controller for handling the points coin.
 */
public class PointsCoin {

    /**
     * coinImage and pointsText must exist in the container. The three icons may be absent and are
     * null-checked before use.
     */
    private final ImageView coinImage;
    private final TextView pointsText;
    private final ImageView fillingDecoration;
    private final ImageView fillingIcon;
    private final ImageView memberFoodIcon;
    private final Context context;
    private final Drawable defaultCoinDrawable;

    /**
     * Constructs a PointsCoin.
     *
     * @param container container of the views used to display the points coin.
     */
    public PointsCoin(ViewGroup container) {
        context = container.getContext();
        pointsText = (TextView) container.findViewById(R.id.pointsText);
        coinImage = (ImageView) container.findViewById(R.id.pointsCoin);
        defaultCoinDrawable = coinImage.getDrawable();
        fillingDecoration = (ImageView) container.findViewById(R.id.sfIcon);
        fillingIcon = (ImageView) container.findViewById(R.id.pointsfilling);
        memberFoodIcon = (ImageView) container.findViewById(R.id.mfIcon);
    }

    /**
     * Updates markup on the coin to show it represents a member food.
     *
     * @param isMemberFood boolean if the food was a member food
     */
    public void setMemberFood(boolean isMemberFood) {
        if (memberFoodIcon != null) {
            memberFoodIcon.setVisibility(isMemberFood ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * updates the points coin text.
     *
     * @param points new point value to be displayed
     */
    public void update(int points) {
        // Changes only the text. Visibility and filling markup set by an earlier filling update
        // stay as they are.
        update(String.valueOf(points));
    }

    /**
     * updates the points coin text.
     *
     * @param points new point value to be displayed
     */
    public void update(String points) {
        pointsText.setText(points);
    }

    /**
     * update points text with markup for filling.
     *
     * @param points new point value to be displayed
     */
    public void update(int points, boolean isFilling) {
        update(String.valueOf(points), isFilling);
    }

    /**
     * update points text with markup for filling.
     *
     * @param points new point value to be displayed
     */
    public void update(String points, boolean isFilling) {
        // Both filling markers and the coin image are reset and the text shown first, so a reused
        // coin drops an earlier filling state.
        pointsText.setVisibility(View.VISIBLE);
        coinImage.setImageDrawable(defaultCoinDrawable);
        if (fillingDecoration != null) {
            fillingDecoration.setVisibility(View.GONE);
        }

        if (fillingIcon != null) {
            fillingIcon.setVisibility(View.GONE);
        }
        pointsText.setText(points);

        if (isFilling) {
            if (isUsingSimplyFillingTechnique()) {
                // INVISIBLE keeps the text's space while the filling icon takes its place.
                pointsText.setVisibility(View.INVISIBLE);
            }
            switch (LocaleUtil.getFillingType(context)) {
                case ICON:
                    if (isUsingSimplyFillingTechnique()) {
                        if (fillingIcon != null) {
                            fillingIcon.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (fillingDecoration != null) {
                            fillingDecoration.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case BACKGROUND:
                    coinImage.setImageResource(R.drawable.ww_green_bucket);
                    break;
                // Other filling types add no markup.
                default:
            }
        }
    }

    private boolean isUsingSimplyFillingTechnique() {
        // False when there is no member user.
        return WWApplication
                .getMemberUser() != null && WWApplication.getMemberUser().isUsingSimplyFillingTechnique();
    }

}
