/*
 * Keeps the set of items the user has ticked in list checkboxes, and shows or hides a bar at the
 * bottom of the screen when that set stops or starts being empty. addCheckBox tags each checkbox
 * with a MultiAddBarItem and a listener; the listener updates the set and calls show on the first
 * tick or hide on the last untick. show and hide only queue a command; processQueue runs one
 * command at a time on the Handler, and each show or hide step posts the next poll 50 ms after it
 * finishes or after its animation ends. The checkbox that caused a command is disabled until that
 * command finishes, and the track control opens MultiAddListActivity with the current set.
 */
package com.belvarex.mobile.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.belvarex.mobile.ModelOrigin;
import com.belvarex.mobile.ModelType;
import com.belvarex.mobile.Omniture;
import com.belvarex.mobile.activity.MultiAddListActivity;
import com.belvarex.mobile.activity.WWFindFavorites;
import com.belvarex.mobile.activity.WWFindMemberFoods;
import com.belvarex.mobile.model.MultiAddBarItem;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.LocaleUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public class MultiAddBar {

    /**
     * Bar looked up by id in the activity; show and hide steps test its visibility, and isVisible
     * reports it.
     */
    private final RelativeLayout multiBar;
    /**
     * Resource ids of views laid out above the bar. The first one is given the ABOVE rule while
     * the bar shows, and all of them are resized during animations; each id is resolved with
     * findViewById whenever it is used.
     */
    private final ArrayList<Integer> viewsToAnimate;
    /**
     * Copies of the ticked items. Going from 0 to 1 entry triggers show and going from 1 to 0
     * triggers hide; membership depends on MultiAddBarItem equality.
     */
    private final Set<MultiAddBarItem> checkedItems = new HashSet<MultiAddBarItem>();
    private Activity activity;
    /**
     * Checkbox whose change started the current show or hide; it stays disabled until that
     * command's step re-enables and forgets it.
     */
    private CheckBox animationCheckBox;
    /**
     * While false, show and hide do nothing and addCheckBox hides its checkbox; it can only be
     * true when LocaleUtil.supportsMultiAdd() is.
     */
    private boolean enabled;

    //Use to track when the multi add bar should be suppressed
    private boolean suppressMultiAddBar = false;

    //Constant/Queue/Handlers to help show/hide with animations
    private final int SHOW_WITH_ANIMATION = 1;
    /**
     * The four command codes only need to be distinct from one another; getCommandName turns them
     * into log text.
     */
    private final int HIDE_WITH_ANIMATION = 2;
    private final int SHOW_NO_ANIMATION = 3;
    private final int HIDE_NO_ANIMATION = 4;
    /**
     * Pending commands in call order. It is read and written by show, hide and processQueue, and
     * the Handler built by new Handler() runs its posts on the looper of the thread that
     * constructed this object.
     */
    private Queue<Integer> animationQueue = new LinkedList<Integer>();
    // True from when a command is taken off the queue until a poll finds the queue empty.
    private boolean processingCommand = false;
    private Handler animationHandler = new Handler();

    public MultiAddBar(Activity activity, ArrayList<Integer> viewsToAnimate, final Omniture.PathTakenToTrack path) {
        multiBar = (RelativeLayout) activity.findViewById(R.id.multi_add_bar);
        this.viewsToAnimate = viewsToAnimate;
        this.activity = activity;

        // With nothing ticked a click does nothing. Otherwise the tab type stays NA unless the
        // activity is one of the two screens that report their own tab.
        activity.findViewById(R.id.multi_add_track).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (checkedItems.size() != 0) {
                    Omniture.TabSelectionType tabType = Omniture.TabSelectionType.NA;
                    if (MultiAddBar.this.activity instanceof WWFindFavorites) {
                        tabType =
                                ((WWFindFavorites) MultiAddBar.this.activity).getOmnitureTab();
                    } else if (MultiAddBar.this.activity instanceof WWFindMemberFoods) {
                        tabType = ((WWFindMemberFoods) MultiAddBar.this.activity).getOmnitureTab();
                    }
                    MultiAddListActivity.start(v.getContext(), checkedItems, path, tabType);
                }
            }
        });

        // Starts enabled only when the locale supports multi add, and setEnabled cannot turn it on
        // beyond that check.
        this.enabled = LocaleUtil.supportsMultiAdd();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled && LocaleUtil.supportsMultiAdd();
    }

    public boolean isChecked(MultiAddBarItem item) {
        return checkedItems.contains(item);
    }

    /**
     * Binds a new or reused checkbox to an item. A fresh checkbox gets a new item and the listener
     * once, while a reused one has its tagged item's fields overwritten. Returns true when bound,
     * or false when the bar is disabled and the checkbox is hidden instead.
     */
    public boolean addCheckBox(CheckBox checkbox, long id, long secondaryId, ModelOrigin origin, ModelType modelType) {
        boolean status = false;
        if (enabled) {
            MultiAddBarItem multiAddItem = (MultiAddBarItem) checkbox.getTag();
            if (multiAddItem == null) {
                multiAddItem = new MultiAddBarItem(id, secondaryId, origin, modelType);
                checkbox.setOnCheckedChangeListener(new MultiAddCheckedChangeListener());
            } else {
                multiAddItem.id = id;
                multiAddItem.origin = origin;
                multiAddItem.modelType = modelType;
                multiAddItem.secondaryId = secondaryId;
            }
            // The tag is cleared while the stored checked state is restored. The listener ignores
            // untagged buttons, so this programmatic change neither edits the set nor starts an
            // animation.
            checkbox.setTag(null);
            checkbox.setChecked(isChecked(multiAddItem));
            checkbox.setTag(multiAddItem);

            status = true;

        } else {
            checkbox.setVisibility(View.GONE);
        }
        return status;

    }


    /**
     * When the bar is suppressed or nothing is ticked, no command is queued and the disabled
     * checkbox is only re-enabled; otherwise a show command is queued.
     */
    public void show(boolean animate) {
        if (enabled) {
            if (suppressMultiAddBar || checkedItems.isEmpty()) {
                setCheckBoxEnable(true);
            } else {
                //add post command to queue
                if (animate) {
                    Log.d("MultiAdd", "Thread #: " + Thread.currentThread().getId() + " Post Command: " + getCommandName(SHOW_WITH_ANIMATION) + " Queue Size : " + animationQueue.size());
                    animationQueue.add(SHOW_WITH_ANIMATION);
                } else {
                    Log.d("MultiAdd", "Thread #: " + Thread.currentThread().getId() + " Post Command: " + getCommandName(SHOW_NO_ANIMATION) + " Queue Size : " + animationQueue.size());
                    animationQueue.add(SHOW_NO_ANIMATION);
                }
                // A drain is posted only when the queue goes from empty to one entry and no
                // command is running. Otherwise an earlier post or a finished command's delayed
                // poll picks the entry up.
                if (animationQueue.size() == 1 && !processingCommand) {
                    animationHandler.post(new Runnable() {
                        public void run() {
                            processQueue();
                        }
                    });
                }
            }
        }
    }

    /**
     * Queues a hide however many items are ticked. Like show, it posts a drain only when none is
     * pending or running.
     */
    public void hide(boolean animate) {
        if (enabled) {
            //add post command to queue
            if (animate) {
                Log.d("MultiAdd", "Thread #: " + Thread.currentThread().getId() + " Post Command: " + getCommandName(HIDE_WITH_ANIMATION) + " Queue Size: " + animationQueue.size());
                animationQueue.add(HIDE_WITH_ANIMATION);
            } else {
                Log.d("MultiAdd", "Thread #: " + Thread.currentThread().getId() + " Post Command: " + getCommandName(HIDE_NO_ANIMATION) + " Queue Size: " + animationQueue.size());
                animationQueue.add(HIDE_NO_ANIMATION);
            }
            if (animationQueue.size() == 1 && !processingCommand) {
                animationHandler.post(new Runnable() {
                    public void run() {
                        processQueue();
                    }
                });
            }
        }
    }

    /**
     * Still reads true during a hide animation, because the bar goes GONE only when the collapse
     * ends.
     */
    public boolean isVisible() {
        return multiBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Only tells whether any view ids to animate were given; it does not look at the ticked items.
     */
    public boolean itemsChecks() {
        return !viewsToAnimate.isEmpty();
    }

    /**
     * Suppression blocks new show commands and makes a queued show step skip making the bar
     * visible. It does not hide a bar that is already shown.
     */
    public void suppressMultiAddBar(boolean suppress) {
        suppressMultiAddBar = suppress;
    }

    //  Function only called from main thread so we don't have thread issue with multiple threads
    // messing with the queue count, etc
    private void processQueue() {
        //process the next command at the head of the queue
        Integer command = animationQueue.poll();
        // The flag stays true while commands keep arriving and drops only when a poll finds the
        // queue empty, so show and hide stop posting extra drains while a chain runs.
        processingCommand = command != null;
        if (command != null) {
            switch ((int) command) {
                case SHOW_WITH_ANIMATION:
                    showMultiAdd(true);
                    break;
                case HIDE_WITH_ANIMATION:
                    hideMultiAdd(true);
                    break;
                case SHOW_NO_ANIMATION:
                    showMultiAdd(false);
                    break;
                case HIDE_NO_ANIMATION:
                    hideMultiAdd(false);
                    break;
            }
        }
    }

    @SuppressLint("NewApi")
    private void showMultiAdd(boolean animate) {
        // Runs only when the bar is not yet visible and not suppressed. Otherwise the step only
        // reapplies the ABOVE rule, schedules the next poll and re-enables the checkbox.
        if (multiBar.getVisibility() != View.VISIBLE && !suppressMultiAddBar) {
            multiBar.setVisibility(View.VISIBLE);
            // The property animators need API 11 or later; older devices, or animate=false, show
            // the bar at once.
            if ((Build.VERSION.SDK_INT >= 11) && animate) {
                final ViewTreeObserver observer = multiBar.getViewTreeObserver();
                // The bar is made visible first, and the animation is built in a pre-draw callback
                // so that its top and bottom already hold their laid-out values. The listener
                // removes itself so the callback runs once.
                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public boolean onPreDraw() {
                        observer.removeOnPreDrawListener(this);

                        //Setup Top/Bottom
                        int oldBottom = multiBar.getBottom();
                        // The bar starts at zero height on its bottom edge and grows up to its
                        // laid-out top. Example: top 900 and bottom 1000 give deltaY -100, and top
                        // animates 1000→900.
                        int oldTop = multiBar.getBottom();
                        int newTop = multiBar.getTop();
                        int newBottom = multiBar.getBottom();
                        int deltaY = multiBar.getTop() - multiBar.getBottom();

                        ArrayList<Animator> animations = new ArrayList<Animator>();

                        PropertyValuesHolder translationTop = PropertyValuesHolder.ofInt("top", oldTop, newTop);
                        PropertyValuesHolder translationBottom = PropertyValuesHolder.ofInt("bottom", oldBottom, newBottom);

                        animations.add(ObjectAnimator.ofPropertyValuesHolder(multiBar, translationTop, translationBottom));

                        if (viewsToAnimate.size() > 0) {
                            View view = activity.findViewById(viewsToAnimate.get(0));
                            oldBottom = view.getBottom();
                            oldTop = view.getTop();
                            newTop = view.getTop();
                            // The first view's bottom is pulled up by the bar height (1000→900 in
                            // that example) to make room. Each further view gets the same top and
                            // bottom values as the first.
                            newBottom = view.getBottom() + deltaY;

                            translationTop = PropertyValuesHolder.ofInt("top", oldTop, newTop);
                            translationBottom = PropertyValuesHolder.ofInt("bottom", oldBottom, newBottom);
                            animations.add(ObjectAnimator.ofPropertyValuesHolder(view, translationTop, translationBottom));

                            for (int i = 1; i < viewsToAnimate.size(); i++) {
                                view = activity.findViewById(viewsToAnimate.get(i));
                                animations.add(ObjectAnimator.ofPropertyValuesHolder(view, translationTop, translationBottom));
                            }
                        }

                        AnimatorSet s = new AnimatorSet();
                        s.playTogether(animations);
                        s.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                //Place the first animated view above the multi add bar
                                if (!viewsToAnimate.isEmpty()) {
                                    View layout = activity.findViewById(viewsToAnimate.get(0));
                                    if (layout != null) {
                                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                                        params.addRule(RelativeLayout.ABOVE, R.id.multi_add_bar);
                                    }
                                }

                                animationHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        processQueue();
                                    }
                                }, 50);

                                setCheckBoxEnable(true);
                            }
                        });
                        s.start();
                        // Returning true lets this frame draw.
                        return true;
                    }

                });
            } else {
                if (!viewsToAnimate.isEmpty()) {
                    View layout = activity.findViewById(viewsToAnimate.get(0));
                    if (layout != null) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                        params.addRule(RelativeLayout.ABOVE, R.id.multi_add_bar);
                    }
                }
                //Add delay so we don't process animation request too quickly
                animationHandler.postDelayed(new Runnable() {
                    public void run() {
                        processQueue();
                    }
                }, 50);
                setCheckBoxEnable(true);
            }
        } else {
            if (!viewsToAnimate.isEmpty()) {
                View layout = activity.findViewById(viewsToAnimate.get(0));
                if (layout != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                    params.addRule(RelativeLayout.ABOVE, R.id.multi_add_bar);
                }
            }
            //Add delay so we don't process animation request too quickly
            animationHandler.postDelayed(new Runnable() {
                public void run() {
                    processQueue();
                }
            }, 50);
            setCheckBoxEnable(true);
        }
    }

    @SuppressLint("NewApi")
    private void hideMultiAdd(boolean animate) {
        // Unanimated hide of a visible bar: the bar goes GONE, and the ABOVE anchor is reset to 0
        // so the first view can take back the space. Then the next poll is scheduled.
        if (multiBar.getVisibility() == View.VISIBLE && !animate) {
            multiBar.setVisibility(View.GONE);

            if (!viewsToAnimate.isEmpty()) {
                View layout = activity.findViewById(viewsToAnimate.get(0));
                if (layout != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                    params.addRule(RelativeLayout.ABOVE, 0);
                }
            }

            //Add delay so we don't process animation request too quickly
            animationHandler.postDelayed(new Runnable() {
                public void run() {
                    processQueue();
                }
            }, 50);
            setCheckBoxEnable(true);
        } else if ((Build.VERSION.SDK_INT >= 11) && animate) {
            //Pre Animation setup position and view list
            //Setup Top/Bottom
            int oldBottom = multiBar.getBottom();
            // The bar keeps its bottom while its top slides down to it, collapsing to zero height.
            // Example: top 900 and bottom 1000 give deltaY -100, so top goes 900→1000 and a first
            // view ending at 900 grows to 1000.
            int oldTop = multiBar.getTop();
            int newTop = multiBar.getBottom();
            int newBottom = multiBar.getBottom();
            int deltaY = multiBar.getTop() - multiBar.getBottom();

            ArrayList<Animator> animations = new ArrayList<Animator>();

            //multiBar to 0 height
            PropertyValuesHolder translationTop = PropertyValuesHolder.ofInt("top", oldTop, newTop);
            PropertyValuesHolder translationBottom = PropertyValuesHolder.ofInt("bottom", oldBottom, newBottom);

            animations.add(ObjectAnimator.ofPropertyValuesHolder(multiBar, translationTop, translationBottom));
            if (viewsToAnimate.size() > 0) {
                View view = activity.findViewById(viewsToAnimate.get(0));
                oldBottom = view.getBottom();
                oldTop = view.getTop();
                newTop = view.getTop();
                newBottom = view.getBottom() - deltaY;

                translationTop = PropertyValuesHolder.ofInt("top", oldTop, newTop);
                translationBottom = PropertyValuesHolder.ofInt("bottom", oldBottom, newBottom);
                animations.add(ObjectAnimator.ofPropertyValuesHolder(view, translationTop, translationBottom));

                for (int i = 1; i < viewsToAnimate.size(); i++) {
                    view = activity.findViewById(viewsToAnimate.get(i));
                    animations.add(ObjectAnimator.ofPropertyValuesHolder(view, translationTop, translationBottom));
                }
            }

            AnimatorSet s = new AnimatorSet();
            s.playTogether(animations);
            s.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The bar goes GONE only after the collapse ends; then the ABOVE rule is
                    // dropped and the next poll is scheduled.
                    multiBar.setVisibility(View.GONE);

                    if (!viewsToAnimate.isEmpty()) {
                        View layout = activity.findViewById(viewsToAnimate.get(0));
                        if (layout != null) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                            params.addRule(RelativeLayout.ABOVE, 0);
                        }
                    }

                    //Add delay so we don't process animation request too quickly
                    animationHandler.postDelayed(new Runnable() {
                        public void run() {
                            processQueue();
                        }
                    }, 50);

                    setCheckBoxEnable(true);
                }
            });
            s.start();
        } else {
            //Add delay so we don't process animation request too quickly
            multiBar.setVisibility(View.GONE);
            // Reached for an unanimated hide of a bar that is not visible, or for an animated hide
            // below API 11. Either way it still chains the next poll.
            animationHandler.postDelayed(new Runnable() {
                public void run() {
                    processQueue();
                }
            }, 50);
            setCheckBoxEnable(true);
        }

    }

    /**
     * Gives the log text for a command code, or an empty string for any other value.
     */
    private String getCommandName(int command) {
        String result = "";
        switch (command) {
            case SHOW_WITH_ANIMATION:
                result = "Show W/ Animation";
                break;
            case HIDE_WITH_ANIMATION:
                result = "Hide W/ Animation";
                break;
            case SHOW_NO_ANIMATION:
                result = "Show No Animation";
                break;
            case HIDE_NO_ANIMATION:
                result = "Hide No Animation";
                break;
        }
        return result;
    }

    /**
     * Empties the set and queues an animated hide; the checkboxes' checked states are not touched
     * here.
     */
    public void removeAll() {
        checkedItems.clear();
        hide(true);
    }

    /**
     * Queues an animated hide only when the set is empty afterwards, which includes removing an
     * absent item from a set that is already empty.
     */
    public void remove(MultiAddBarItem item) {
        checkedItems.remove(item);
        if (checkedItems.isEmpty()) {
            hide(true);
        }
    }

    public void remove(long id, long secondaryId, ModelType modelType) {
        // Builds a lookup item with a null origin; whether it matches a stored item depends on
        // MultiAddBarItem equality.
        remove(new MultiAddBarItem(id, secondaryId, null, modelType));
    }


    /**
     * Sets enabled and focusable on the tracked checkbox and on its parent view. Enabling also
     * forgets the checkbox, so a later enable call does not reach it again.
     */
    private void setCheckBoxEnable(boolean enable) {
        if (animationCheckBox != null) {
            animationCheckBox.setEnabled(enable);
            animationCheckBox.setFocusable(enable);
            ((View) animationCheckBox.getParent()).setEnabled(enable);
            ((View) animationCheckBox.getParent()).setFocusable(enable);
        }
        if (enable) {
            animationCheckBox = null;
        }
    }

    public class MultiAddCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            MultiAddBarItem item = (MultiAddBarItem) buttonView.getTag();
            if (item != null) {
                boolean changed;
                if (isChecked) {
                    // A copy goes into the set because addCheckBox overwrites the tagged item's
                    // fields when the checkbox is reused, which would otherwise change an element
                    // already stored.
                    changed = checkedItems.add(new MultiAddBarItem(item));
                } else {
                    changed = checkedItems.remove(item);
                }
                // Only the first tick and the last untick act, each disabling the ticked checkbox
                // until its command finishes. For example, ticking a third item just adds it.
                if (changed) {
                    if (checkedItems.isEmpty()) {
                        animationCheckBox = (CheckBox) buttonView;
                        setCheckBoxEnable(false);

                        hide(true);
                    } else if (checkedItems.size() == 1) {
                        animationCheckBox = (CheckBox) buttonView;
                        setCheckBoxEnable(false);

                        show(true);
                    }
                }
            }
        }

    }


    /**
     * Returns the live set itself, so a caller's changes alter what the bar tracks.
     */
    public Set<MultiAddBarItem> getCheckedItemsIds() {
        return checkedItems;
    }

}
