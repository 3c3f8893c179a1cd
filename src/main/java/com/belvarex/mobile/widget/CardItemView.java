/*
 * Binds a single CardItem, an Observable, to a card layout and keeps the two in step. setItem
 * detaches from the previous item, selects the meal-time tab for the item's time-of-day code and
 * resets the header to normal mode. It then registers this view as an observer and lets the item
 * fill in the content together with the points coin. Each notification from the item plays one
 * coin animation; when that ends, its listener writes the item's points into the coin and plays a
 * second animation. Tab clicks write codes 1 to 4 into the item, and the two star checkboxes
 * toggle favorite status through a background task that a flag guards.
 */
package com.belvarex.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratanex.util.BackgroundTask;
import com.dratanex.util.EnvUtil;
import com.dratanex.util.UIUtil;
import com.belvarex.mobile.Globals;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.activity.MultiAddListActivity;
import com.belvarex.mobile.db.model.MultiAddItem;
import com.belvarex.mobile.model.CardItem;
import com.belvarex.mobile.model.FindDataChanged;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.ActivityUtil;
import com.belvarex.mobile.util.Utils;

import java.util.Observable;
import java.util.Observer;

public class CardItemView extends RelativeLayout implements Observer {

    private CardItem item;

    private PointsCoin pointsCoin;

    /**
     * Field initializers run after the super constructor, so getContext() is already usable here.
     * This one instance is reused on every update, so its listener is attached once in the
     * constructor.
     */
    private Animation coinAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.cointhin);

    /**
     * The selected meal-time tab. The tab handlers dereference it, so setItem must have given an
     * item before any tab is clicked.
     */
    private View lastTime;

    private Button morningTab;
    private Button middayTab;
    private Button anytimeTab;
    private Button eveningTab;

    /**
     * True while a favorite toggle runs in the background; further star clicks then only resync
     * the checkboxes.
     */
    private boolean isUpdatingFavorites;
    /**
     * True when the hosting context is a MultiAddListActivity; the flag is passed to
     * item.initView.
     */
    private boolean isMultiAdd;

    public CardItemView(Context context) {
        this(context, null);
    }

    public CardItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.card_item_view, this, true);

        // Both stars share the same listener logic; setLargeImageEnabled shows one or the other,
        // and express items hide both.
        this.findViewById(R.id.favStar).setOnClickListener(new FavStarClickListener());
        this.findViewById(R.id.favStarHeader).setOnClickListener(new FavStarClickListener());
        this.findViewById(R.id.servingstext).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                item.onSelectionClicked(view);
            }
        });

        this.pointsCoin = new PointsCoin(this);
        this.coinAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The coin gets the item's new points only after the first animation ends, and
                // then the second animation plays on the same layout.
                pointsCoin.update(item.getPoints());
                findViewById(R.id.coinlayout).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.coinfat));
            }
        });

        this.morningTab = (Button)this.findViewById(R.id.morningimg);
        this.morningTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item != null) {
                    // Codes are 1 morning, 2 midday, 3 anytime and 4 evening; setItem's switch
                    // relies on the same mapping.
                    item.setTimeOfDay(1);
                }
                lastTime.setSelected(false);
                lastTime = v;
                lastTime.setSelected(true);
            }
        });
        this.middayTab = (Button)this.findViewById(R.id.middayimg);
        this.middayTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item != null) {
                    item.setTimeOfDay(2);
                }
                lastTime.setSelected(false);
                lastTime = v;
                lastTime.setSelected(true);
            }
        });
        this.anytimeTab = (Button)this.findViewById(R.id.anytimeimg);
        this.anytimeTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item != null) {
                    item.setTimeOfDay(3);
                }
                lastTime.setSelected(false);
                lastTime = v;
                lastTime.setSelected(true);
            }
        });
        this.eveningTab = (Button)this.findViewById(R.id.eveningimg);
        this.eveningTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item != null) {
                    item.setTimeOfDay(4);
                }
                lastTime.setSelected(false);
                lastTime = v;
                lastTime.setSelected(true);
            }
        });
        isMultiAdd = (context instanceof MultiAddListActivity);
    }

    public TextView getServingsView() {
        return (TextView)this.findViewById(R.id.servingstext);
    }

    public MultiAddItem getModifiedItem(){
        return (item == null) ? null : item.getModifiedItem();
    }

    public MultiAddItem getOriginalItem() {
        return (item == null) ? null : item.getOriginalItem();
    }

    public Observable getPortionObservable() {
        return item;
    }

    public boolean isItemFavorite() {
        // Assumes a bound item always has a non-null original item.
        return (item == null) ? false : item.getOriginalItem().isFavorite();
    }

    /**
     * Both checkboxes are reset from the model state, which undoes a checkbox's own toggle when a
     * favorite change is refused or fails.
     */
    public void updateFavorite() {
        ((CheckBox)findViewById(R.id.favStar)).setChecked(isItemFavorite());
        ((CheckBox)findViewById(R.id.favStarHeader)).setChecked(isItemFavorite());
    }

    /**
     * In large mode the header gets new full-width params, which drop the LEFT_OF rule. The
     * favorite star also moves into the header. Normal mode places the header left of the coin
     * again. This method reads item, so it must be called only when an item is bound.
     */
    public void setLargeImageEnabled(boolean enable) {
        View header = this.findViewById(R.id.header);
        RelativeLayout headerLayout = (RelativeLayout)this.findViewById(R.id.header_text);
        TextView headerText = (TextView)this.findViewById(R.id.foodtext);
        if (enable) {
            header.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            headerLayout.setBackgroundResource(R.drawable.card_item_view_large_image_gradient);
            headerLayout.setGravity(Gravity.CENTER_VERTICAL);
            headerText.setTextAppearance(getContext(), R.style.CardItemLargeImageHeader);

            if (!item.getOriginalItem().isExpress()) {
                this.findViewById(R.id.favStar).setVisibility(View.GONE);
                this.findViewById(R.id.favStarHeader).setVisibility(View.VISIBLE);
            }
        } else {
            RelativeLayout.LayoutParams headerLayoutParams = (RelativeLayout.LayoutParams)header.getLayoutParams();
            headerLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.coinlayout);
            header.setLayoutParams(headerLayoutParams);
            headerLayout.setBackgroundResource(0);
            headerLayout.setGravity(Gravity.NO_GRAVITY);
            headerText.setTextAppearance(getContext(), R.style.CardItemHeader);

            if (!item.getOriginalItem().isExpress()) {
                this.findViewById(R.id.favStar).setVisibility(View.VISIBLE);
                this.findViewById(R.id.favStarHeader).setVisibility(View.GONE);
            }
        }

        ViewGroup icons = (ViewGroup)this.findViewById(R.id.iconslayout);
        // The icon row is hidden when none of its children are visible.
        icons.setVisibility(UIUtil.areAllChildrenHidden(icons) ? View.GONE : View.VISIBLE);
    }

    public CardItem getItem() {
        return item;
    }

    public void setItem(CardItem item) {
        // Clean up the previous item
        if (this.item != null) {
            // Detaching stops the old item's notifications from animating this view after it is
            // rebound.
            this.item.deleteObserver(this);
        }

        if (item == null) {
            this.item = null;
            this.setVisibility(View.GONE);
        } else {

            this.item = item;

            morningTab.setSelected(false);
            middayTab.setSelected(false);
            eveningTab.setSelected(false);
            anytimeTab.setSelected(false);
            // lastTime is cleared so that a time-of-day code outside 1 to 4 reaches the fallback
            // below.
            lastTime = null;

            switch (this.item.getTimeOfDay()) {
                case 1:
                    lastTime = morningTab;
                    break;
                case 2:
                    lastTime = middayTab;
                    break;
                case 3:
                    lastTime = anytimeTab;
                    break;
                case 4:
                    lastTime = eveningTab;
                    break;
            }
            if (lastTime != null) {
                lastTime.setSelected(true);
            } else {
                // The fallback tab comes from Utils.setupMealTime, and its Integer tag holds the
                // code. That code is written back so the item and the selected tab agree.
                lastTime = Utils.setupMealTime(this);
                this.item.setTimeOfDay(((Integer) lastTime.getTag()).intValue());
            }

            // Every bind starts from the normal header layout.
            this.setLargeImageEnabled(false);

            // Initialize the CardItemView for the given portion
            this.item.addObserver(this);
            // The item fills this view's content and the coin, using isMultiAdd.
            this.item.initView(this, pointsCoin, isMultiAdd);

            // Express items cannot change servings and show no favorite star.
            if (this.item.getOriginalItem().isExpress()) {
                this.findViewById(R.id.servingstext).setEnabled(false);
                this.findViewById(R.id.favStar).setVisibility(View.GONE);
                this.findViewById(R.id.favStarHeader).setVisibility(View.GONE);
            } else {
                updateFavorite();
            }

            // The icon row's visibility is checked after initView has set up the item's content.
            ViewGroup icons = (ViewGroup)this.findViewById(R.id.iconslayout);
            icons.setVisibility(UIUtil.areAllChildrenHidden(icons) ? View.GONE : View.VISIBLE);

            this.setVisibility(View.VISIBLE);
        }

        // Visibility and child layouts may have changed, so the view is redrawn and re-measured.
        invalidate();
        requestLayout();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any notification from the bound item starts the coin animation; the data argument is
        // ignored.
        this.findViewById(R.id.coinlayout).startAnimation(coinAnimation);
    }

    private class FavStarClickListener implements OnClickListener {
        @Override
        public void onClick(final View clickedView) {
            // Offline clicks show a dialog and resync the checkbox, reverting the click.
            if (!EnvUtil.hasConnectivity(clickedView.getContext())) {
                Globals.internetUnavailableDialog(clickedView.getContext()).show();
                updateFavorite();
            } else {
                if (item != null && !isUpdatingFavorites) {
                    // The flag is set before the task starts and cleared in done, so only one
                    // toggle runs at a time.
                    isUpdatingFavorites = true;
                    new BackgroundTask(getContext()) {
                        @Override
                        public void work() throws Exception {
                            // The direction comes from the model's favorite state, not from the
                            // checkbox's new state.
                            if (isItemFavorite()) {
                                item.removeFromFavorites(getContext());
                            } else {
                                item.addToFavorites(getContext());
                            }
                        }

                        @Override
                        public void done() {
                            updateFavorite();
                            if (failed()) {
                                // The error dialog appears only if the view is still attached to a
                                // window.
                                if (isAttachedToWindow()) {
                                    ActivityUtil.showDialogForException(getContext(), getException());
                                }
                            } else {
                                // On success a new FindDataChanged is stored in the application
                                // state.
                                WWApplication.getState().set(FindDataChanged.class, new FindDataChanged());
                            }
                            isUpdatingFavorites = false;
                        }
                    };
                } else {
                    // With no item, or while a toggle is running, the click is reverted.
                    updateFavorite();
                }
            }
        }
    }

}
