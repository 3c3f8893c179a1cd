/*
 * Builds the navigation menu lists for each kind of user and supplies the click handlers behind
 * every menu entry. Each MenuItem constant pairs a string resource and a row type with a listener.
 * Most listeners read a string-array task description from resources and pass it to
 * startNewWWTask, which builds an Intent for the named class, picks launch flags from the three
 * static name sets, clears MealBuilder state and records a page view. Contact entries compose an
 * email through showContactUs instead. The static blocks and several enum constants read from the
 * WWApplication instance when the class loads, so the application must already exist before Menu
 * is first used.
 */
package com.belvarex.mobile;

import static com.belvarex.mobile.Menu.MenuItem.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.dratanex.ui.OpenInBrowserListener;
import com.dratanex.util.MailUtil;
import com.welvitix.interapp.InterAppView;
import com.belvarex.featureconfig.Feature;
import com.belvarex.mobile.activity.MealBuilder;
import com.belvarex.mobile.activity.MealBuilderAddItem;
import com.belvarex.mobile.activity.ScannerActivity;
import com.belvarex.mobile.activity.WWBrowseFoods;
import com.belvarex.mobile.model.legacy.WWTask;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.state.WWAppState;
import com.belvarex.mobile.util.LocaleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Menu {
	/**
	 * Names matched against a task's class name or icon name; a match here adds no launch flag at
	 * all, instead of the REORDER_TO_FRONT fallback.
	 */
	private static final Set<String> alwaysNewInstance = new HashSet<String>();
	/**
	 * Names whose launch gets CLEAR_TOP|SINGLE_TOP, so an existing instance is brought back and
	 * everything above it in the stack is finished. This set is checked first and wins over the
	 * other two.
	 */
	private static final Set<String> clearToTop = new HashSet<String>();
	/**
	 * Names whose launch gets NEW_TASK|CLEAR_TASK, which empties the current back stack before the
	 * activity starts.
	 */
	private static final Set<String> newTask = new HashSet<String>();

	static {
		alwaysNewInstance.add("restaurants_nav");
	}

	static {
		// Resolves the two home screen class names through the application's resources, so
		// WWApplication.getInstance() must already return the running application when Menu loads.
		Resources res = WWApplication.getInstance().getResources();
		clearToTop.add(res.getString(R.string.homeScreenActivity));
		clearToTop.add(res.getString(R.string.homeScreenActivityVisitor));
		clearToTop.add("featured_recipes");
		clearToTop.add("find");
		clearToTop.add("points_tracker");

		newTask.add("login");
		newTask.add("logout");
	}

	/**
	 * Picks the menu by user type. A null member user forces the anonymous menu even when the type
	 * is "Registered". Any other type, including a null type when a member user exists, falls
	 * through to the authenticated menu.
	 */
	public static List<MenuItem> getMenu(Context context) {

		String userType = WWApplication.getUserState().getUserType();

		if ("Visitor".equals(userType) || WWApplication.getMemberUser() == null) {
			return getMenuItemsForAnonymousUser(context);
		} else if ("Registered".equals(userType)) {
			return getMenuItemsForRegisteredUser(context);
		} else {
			return getMenuItemsForAuthenticatedUser(context);
		}
	}

	/**
	 * Fixed list that opens with the GENERAL_TITLE header. IMPRESSUM is added only for Germany and
	 * is inserted before LOG_OUT, so LOG_OUT always stays last.
	 */
	public static List<MenuItem> getGeneralMenu(Context context) {
		List<MenuItem> menu = new ArrayList<MenuItem>();

		menu.add(GENERAL_TITLE);
		menu.add(SETTINGS);
		menu.add(APP_HELP);
		menu.add(CONTACT_US);
		menu.add(TERMS);
		menu.add(ABOUT);

		if (LocaleUtil.isGermany(context)) {
			menu.add(IMPRESSUM);
		}

		menu.add(LOG_OUT);

		return menu;
	}

	/**
	 * Maps a parent entry to the child entries that expand under it. Only the US gets children,
	 * all under CONTACT_US; other locales get an empty map, and CONTACT_US then runs its own
	 * listener.
	 */
	public static HashMap<MenuItem, List<MenuItem>> getMenuChildren(Context context) {
		HashMap<MenuItem, List<MenuItem>> childrenMap = new HashMap<MenuItem, List<MenuItem>>();

		if (LocaleUtil.isUS(context)) {
			// Capacity is the number of Contact constants, six, which matches the six children
			// added below.
			List<MenuItem> children = new ArrayList<MenuItem>(Contact.values().length);

			children.add(ACCOUNT_SUPPORT);
			children.add(SIGNUP_SUPPORT);
			children.add(LOGIN_HELP);
			children.add(TECH_HELP);
			children.add(CANCELLATIONS);
			children.add(MEETINGS_AND_SERVICES);

			childrenMap.put(CONTACT_US, children);
		}

		return childrenMap;
	}

	/**
	 * List order is display order, and TITLE constants act as section headers. MEAL_BUILDER
	 * appears only when the feature manager enables it. MONTHLY_PASS appears only for pass
	 * holders, and GENERAL always closes the list.
	 */
	private static ArrayList<MenuItem> getMenuItemsForAuthenticatedUser(Context context) {
		ArrayList<MenuItem> menu = new ArrayList<MenuItem>();

		menu.add(TRACKING);
		menu.add(POINTSPLUS_TRACKER);
		menu.add(WEIGHT_TRACKER);
		if (WWApplication.getFeatureManager().hasFeature(Feature.MEAL_BUILDER)) {
			menu.add(MEAL_BUILDER);
		}

		menu.add(FIND);
		menu.add(HEALTHY_CHECKS);
		menu.add(FINDING);
		menu.add(CHEAT_SHEETS);
		menu.add(RECIPES_AND_MORE);
		menu.add(SHOPPING_LIST);
		menu.add(MEETING_FINDER_NO_ICON);

		menu.add(MORE);

		if (WWApplication.getUserState().hasMonthlyPass()) {
			menu.add(MONTHLY_PASS);
		}

		menu.add(GENERAL);

		return menu;
	}

	/**
	 * Same entries as the anonymous menu, minus LOG_IN, with TERMS before ABOUT and LOG_OUT last.
	 * The context is used only for the Germany check.
	 */
	private static ArrayList<MenuItem> getMenuItemsForRegisteredUser(Context context) {
		ArrayList<MenuItem> menu = new ArrayList<MenuItem>();

		menu.add(LEARN);
		menu.add(FEATURED_RECIPES);
		menu.add(ARTICLES);
		menu.add(SUCCESS_STORIES);
		menu.add(ABOUTWW);

		menu.add(MEETING_FINDER);
		menu.add(FREE_TOOLS);
		menu.add(CHEAT_SHEETS);
		menu.add(SHOPPING_LIST);
		menu.add(FAVORITES);
		menu.add(WEIGHT_WATCHERS);
		menu.add(CONTACT_US);
		menu.add(TERMS);
		menu.add(ABOUT);

		if (LocaleUtil.isGermany(context)) {
			menu.add(IMPRESSUM);
		}

		menu.add(LOG_OUT);

		return menu;
	}

	/**
	 * Opens with LOG_IN and has no LOG_OUT entry. ABOUT comes before TERMS here, the reverse of
	 * the registered menu.
	 */
	private static ArrayList<MenuItem> getMenuItemsForAnonymousUser(Context context) {
		ArrayList<MenuItem> menu = new ArrayList<MenuItem>();

		menu.add(LOG_IN);

		menu.add(LEARN);
		menu.add(FEATURED_RECIPES);
		menu.add(ARTICLES);
		menu.add(SUCCESS_STORIES);
		menu.add(ABOUTWW);

		menu.add(MEETING_FINDER);
		menu.add(FREE_TOOLS);
		menu.add(CHEAT_SHEETS);
		menu.add(SHOPPING_LIST);
		menu.add(FAVORITES);
		menu.add(WEIGHT_WATCHERS);
		menu.add(CONTACT_US);
		menu.add(ABOUT);
		menu.add(TERMS);

		if (LocaleUtil.isGermany(context)) {
			menu.add(IMPRESSUM);
		}

		return menu;
	}

	/**
	 * Convenience overload for tasks that need no extra Intent data.
	 */
	private static void startNewWWTask(Context context, String[] wrkTask) {
		startNewWWTask(context, wrkTask, null);
	}

	private static void startNewWWTask(Context context, String[] wrkTask, Bundle extras) {
		// The resource array must hold at least four strings. Indexes 0 to 3 feed the WWTask
		// constructor, with an empty string in the fourth argument position, and a shorter array
		// throws before anything starts.
		WWTask newWWTask = new WWTask(wrkTask[0], wrkTask[1], wrkTask[2], "", wrkTask[3]);

		// Runs before every menu navigation, including the MEAL_BUILDER entry itself, so meal
		// builder state never survives a jump through this path.
		MealBuilder.clearState();

		try {
			// The class is resolved reflectively from the task's class name, which must be fully
			// qualified. If it cannot be found, the catch below prints the trace and neither the
			// activity nor the page tracking happens.
			Intent intent = new Intent(context, Class.forName(newWWTask.getClassName()));

			// Both the class name and the icon name are checked against each set, in the order
			// clearToTop, newTask, alwaysNewInstance. For example, an icon name of "find" selects
			// CLEAR_TOP|SINGLE_TOP even if the class name were also listed in newTask.
			if (clearToTop.contains(newWWTask.getClassName()) || clearToTop.contains(newWWTask.getIconName())) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			} else if (newTask.contains(newWWTask.getClassName()) || newTask.contains(newWWTask.getIconName())) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			} else if (alwaysNewInstance.contains(newWWTask.getClassName()) || alwaysNewInstance.contains(newWWTask.getIconName())) {
				// do not add a flag
			} else {
				// The fallback brings an already running instance forward instead of stacking a
				// duplicate.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			}

			// The display name key is prefixed with the package name. Because the extras bundle is
			// merged afterwards, an extra with the same key would replace this value.
			intent.putExtra(context.getPackageName() + ".displayName", newWWTask.getDisplayName());
			if (extras != null) {
				intent.putExtras(extras);
			}
			context.startActivity(intent);
			// Recorded only after startActivity returns without throwing.
			WWApplication.getOmniture().trackPageName(Menu.class.getSimpleName());
		} catch (ClassNotFoundException e) {
			// Should not happen but if it really can, let's silently fail
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors startNewWWTask for email: clears meal builder state, hands the recipient and subject
	 * to MailUtil, then records the same page name.
	 */
	private static void showContactUs(Context context, String sendTo, String subject) {
		MealBuilder.clearState();
		MailUtil.sendEmailToBelvaRex(context, sendTo, subject);
		WWApplication.getOmniture().trackPageName(Menu.class.getSimpleName());
	}

	/**
	 * Constants are created once when the enum loads, so each listener instance is shared by every
	 * view that uses that entry. Declaration order here does not drive the menus; the get*Menu
	 * methods choose order and membership.
	 */
	public enum MenuItem {
		TRACKING(MenuType.TITLE, R.string.nav_tracking_title),
		POINTSPLUS_TRACKER(R.string.nav_points_plus_tracker, new PointsPlusTrackerBtnListener()),
		/**
		 * WEIGHT_TRACKER and MEAL_BUILDER are the only constants built with a badge preference
		 * key; every other constant leaves it null.
		 */
		WEIGHT_TRACKER(R.string.nav_weight_tracker, "WWWeightTracker", new WeightTrackerBtnListener()),
		MEAL_BUILDER(R.string.nav_meal_builder, MealBuilderAddItem.class.getName(), new MealBuilderBtnListener()),
		HEALTHY_CHECKS(R.string.nav_healthy_checks, new HealthyChecksBtnListener()),

		FINDING(MenuType.TITLE, R.string.nav_finding_title),
		FIND(R.string.nav_find, new FindBtnListener()),
		RESTAURANTS(R.string.nav_restaurants, new RestaurantsBtnListener()),
		POINTSPLUS_CALCULATOR(R.string.nav_points_plus_calculator, new PointsPlusCalculatorBtnListener()),
		CHEAT_SHEETS(R.string.nav_cheat_sheets, new CheatSheetsBtnListener()),
		MEETING_FINDER(R.string.nav_meeting_finder, new MeetingFinderBtnListener()),

		/**
		 * Same string and listener class as MEETING_FINDER but a separate constant. The
		 * authenticated menu uses this one, while the other menus use MEETING_FINDER.
		 */
		MEETING_FINDER_NO_ICON(R.string.nav_meeting_finder, new MeetingFinderBtnListener()),
		BARCODE_SCANNER(R.string.nav_barcode_scanner, new BarcodeScannerBtnListener()),

		FEATURED_RECIPES(R.string.nav_featured_recipes, new FeaturedRecipesBtnListener()),
		ARTICLES(R.string.nav_articles, new ArticlesBtnListener()),
		SUCCESS_STORIES(R.string.nav_success_stories, new SuccessStoriesBtnListener()),
		RECIPES_AND_MORE(R.string.nav_recipes_and_more, new RecipesAndMoreBtnListener()),
		SHOPPING_LIST(R.string.nav_shopping_list, new ShoppingListBtnListener()),

		WEIGHT_WATCHERS(MenuType.TITLE, R.string.nav_weight_watchers_title),
		/**
		 * The help activity class is fetched from WWApplication during enum initialisation, not
		 * when the entry is clicked.
		 */
		APP_HELP(R.string.nav_app_help, new StartActivityListener(WWApplication.getHelpListClass())),
		SETTINGS(R.string.nav_settings, new SettingsBtnListener()),
		CONTACT_US(R.string.nav_contact_us, new ContactUsBtnListener()),
		TERMS(R.string.nav_terms, new TermsBtnListener()),
		IMPRESSUM(R.string.nav_impressum, new ImpressumBtnListener()),
		LOG_OUT(R.string.nav_log_out, new LogOutBtnListener()),
		LOG_IN(R.string.nav_log_in, new LogInBtnListener()),
		FAVORITES(R.string.nav_favorites, new FavoritesBtnListener()),
		ABOUT(R.string.nav_about, new AboutBtnListener()),
		/**
		 * The About URL string is read once at enum load. Later locale or resource changes do not
		 * update this listener's URL.
		 */
		ABOUTWW(R.string.nav_about_ww, new AboutWWBtnListener(WWApplication.getInstance().getString(R.string.AboutWWURL))),

		LEARN(MenuType.TITLE, R.string.nav_learn_title),
		FREE_TOOLS(MenuType.TITLE, R.string.nav_free_tools_title),

		ACCOUNT(MenuType.TITLE, R.string.nav_account),
		/**
		 * Each contact child takes its title and its listener from the same Contact constant, so
		 * the label and the email target stay paired.
		 */
		ACCOUNT_SUPPORT(Contact.ACCOUNT_SUPPORT.getTitleResourceId(), new ContactChildListener(Contact.ACCOUNT_SUPPORT)),
		SIGNUP_SUPPORT(Contact.SIGNUP_SUPPORT.getTitleResourceId(), new ContactChildListener(Contact.SIGNUP_SUPPORT)),
		LOGIN_HELP(Contact.LOGIN_HELP.getTitleResourceId(), new ContactChildListener(Contact.LOGIN_HELP)),
		TECH_HELP(Contact.TECH_HELP.getTitleResourceId(), new ContactChildListener(Contact.TECH_HELP)),
		CANCELLATIONS(Contact.CANCELLATIONS.getTitleResourceId(), new ContactChildListener(Contact.CANCELLATIONS)),
		MEETINGS_AND_SERVICES(Contact.MEETINGS_AND_SERVICES.getTitleResourceId(), new ContactChildListener(Contact.MEETINGS_AND_SERVICES)),

		MORE(MenuType.TITLE, R.string.nav_more),

		MONTHLY_PASS(R.string.nav_monthlypass, new MonthlyPassListener()),
		GET_ANSWERS(R.string.nav_get_answers, new InterAppTapToChatListener()),

		/**
		 * GENERAL is an ITEM row with no listener, while GENERAL_TITLE is a TITLE header sharing
		 * the same string.
		 */
		GENERAL(R.string.nav_general, null),
		GENERAL_TITLE(MenuType.TITLE, R.string.nav_general);

		public final MenuType type;
		public final View.OnClickListener listener;
		public final int stringResourceId;
		/**
		 * Null for every constant except those built with the three-argument item constructor.
		 */
		public final String badgePrefKey;

		MenuItem(int stringResourceId, String badgePrefKey, View.OnClickListener listener) {
			this.type = MenuType.ITEM;
			this.listener = listener;
			this.stringResourceId = stringResourceId;
			this.badgePrefKey = badgePrefKey;
		}

		/**
		 * Plain item row with no badge key.
		 */
		MenuItem(int stringResourceId, View.OnClickListener listener) {
			this(stringResourceId, null, listener);
		}

		/**
		 * Header row: no listener and no badge key.
		 */
		MenuItem(MenuType type, int stringResourceId) {
			this(type, stringResourceId, null);
		}

		MenuItem(MenuType type, int stringResourceId, View.OnClickListener listener) {
			this.type = type;
			this.listener = listener;
			this.stringResourceId = stringResourceId;
			this.badgePrefKey = null;
		}
	}

	/**
	 * Maps each row kind to the layout used to inflate it.
	 */
	protected enum MenuType {
		TITLE(R.layout.menu_title), ITEM(R.layout.menu_item);

		private final int layoutId;

		private MenuType(int layoutId) {
			this.layoutId = layoutId;
		}

		public int getLayoutId() {
			return layoutId;
		}
	}

	/**
	 * Each constant pairs a title string with a string array where index 0 is the recipient
	 * address and index 1 the email subject.
	 */
	protected enum Contact {
		ACCOUNT_SUPPORT(R.string.account_support_title, R.array.account_support),
		SIGNUP_SUPPORT(R.string.signup_support_title, R.array.signup_support),
		LOGIN_HELP(R.string.login_help_title, R.array.login_help),
		TECH_HELP(R.string.tech_help_title, R.array.tech_help),
		CANCELLATIONS(R.string.cancellations_title, R.array.cancellations),
		MEETINGS_AND_SERVICES(R.string.meetings_and_services_title, R.array.meetings_and_services);

		private final int titleResourceId;
		private final int arrayResourceId;

		private Contact(int titleResourceId, int arrayResourceId) {
			this.titleResourceId = titleResourceId;
			this.arrayResourceId = arrayResourceId;
		}

		public int getTitleResourceId() {
			return titleResourceId;
		}

		/**
		 * Each getter reloads the array from resources. An array with fewer than two entries
		 * throws for getSubject, and an empty one throws for getEmail.
		 */
		public String getEmail(Context context) {
			return getContactArray(context)[0];
		}

		public String getSubject(Context context) {
			return getContactArray(context)[1];
		}

		protected String[] getContactArray(Context context) {
			return context.getResources().getStringArray(arrayResourceId);
		}
	}

	private static class MonthlyPassListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String[] wrkTask = view.getContext().getResources().getStringArray(R.array.MonthlyPass);

			startNewWWTask(view.getContext(), wrkTask);
		}
	}

	private static class InterAppTapToChatListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			InterAppView.launchTapToChat(view.getContext());
		}
	}

	/**
	 * In the US, the superclass opens the About URL in a browser and two page names are recorded.
	 * Other locales open the in-app task described by the WWAboutWW array instead.
	 */
	private static class AboutWWBtnListener extends OpenInBrowserListener {
		public AboutWWBtnListener(String url) {
			super(url);
		}

		@Override
		public void onClick(View view) {
			if (LocaleUtil.isUS(view.getContext())) {
				super.onClick(view);
				WWApplication.getOmniture().trackPageName(view.getContext().getString(R.string.omniture_key_WWAboutWW));
				WWApplication.getOmniture().trackPageName(Menu.class.getSimpleName());
			} else {
				String[] wrkTask = view.getContext().getResources().getStringArray(R.array.WWAboutWW);

				startNewWWTask(view.getContext(), wrkTask);
			}
		}
	}

	private static class AboutBtnListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String[] wrkTask = view.getContext().getResources().getStringArray(R.array.WWAbout);

			startNewWWTask(view.getContext(), wrkTask);
		}
	}

	private static class FavoritesBtnListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String[] wrkTask = view.getContext().getResources().getStringArray(R.array.WWFavorites);

			startNewWWTask(view.getContext(), wrkTask);
		}
	}

	private static class LogInBtnListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String[] wrkTask = view.getContext().getResources().getStringArray(R.array.WWLogIn);

			startNewWWTask(view.getContext(), wrkTask);
		}
	}

	/**
	 * Non-visitors must confirm in a dialog; cancel has no listener and only dismisses it. On
	 * confirm, WWApplication.logout runs before the task starts, so the next screen already sees
	 * the logged-out state. Visitors skip both the dialog and the logout call.
	 */
	private static class LogOutBtnListener implements View.OnClickListener {
		@Override
		public void onClick(final View view) {
			final String[] wrkTask = view.getContext().getResources().getStringArray(R.array.WWLogOut);
			if (!WWApplication.getUserState().isVisitor()) {
				new AlertDialog.Builder(view.getContext()).setMessage(view.getContext().getString(R.string.areYouSureLogout))
						.setTitle(view.getContext().getString(R.string.logout))
						.setNegativeButton(view.getContext().getString(R.string.cancel), null)
						.setPositiveButton(view.getContext().getString(R.string.logout), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int i) {
								WWApplication.logout(view.getContext());
								startNewWWTask(view.getContext(), wrkTask);
							}
						}).show();
			} else {
				startNewWWTask(view.getContext(), wrkTask);
			}
		}
	}

	private static class ImpressumBtnListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String[] wrkTask = view.getContext().getResources().getStringArray(R.array.WWImpressum);

			startNewWWTask(view.getContext(), wrkTask);
		}
	}

	private static class TermsBtnListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String[] wrkTask = view.getContext().getResources().getStringArray(R.array.WWTermsConds);

			startNewWWTask(view.getContext(), wrkTask);
		}
	}

	/**
	 * One instance per Contact, created by the contact child constants; it resolves address and
	 * subject at click time from the current context's resources.
	 */
	private static class ContactChildListener implements View.OnClickListener {
		private final Contact contact;

		public ContactChildListener(Contact contact) { this.contact = contact; }

		@Override
		public void onClick(View view) {
			Context context = view.getContext();
			showContactUs(view.getContext(), contact.getEmail(context), contact.getSubject(context));
		}
	}

	/**
	 * Uses the single general contact address and subject from string resources, for locales
	 * without contact children.
	 */
	private static class ContactUsBtnListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String sendTo = view.getContext().getString(R.string.contactUsMailTo);
			String subject = view.getContext().getString(R.string.contactUsEmailSubject);

			showContactUs(view.getContext(), sendTo, subject);
		}
	}

	private static class SettingsBtnListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String[] wrkTask = view.getContext().getResources().getStringArray(R.array.WWSettings);

			startNewWWTask(view.getContext(), wrkTask);
		}
	}

	private static class ShoppingListBtnListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String[] wrkTask = view.getContext().getResources().getStringArray(R.array.WWShoppingList);

			startNewWWTask(view.getContext(), wrkTask);
		}
	}

	private static class SuccessStoriesBtnListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String[] wrkTask = view.getContext().getResources().getStringArray(R.array.WWSuccessStories);

			startNewWWTask(view.getContext(), wrkTask);
		}
	}

	private static class ArticlesBtnListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String[] wrkTask = view.getContext().getResources().getStringArray(R.array.WWArticles);

			startNewWWTask(view.getContext(), wrkTask);
		}
	}

	private static class FeaturedRecipesBtnListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String[] wrkTask = view.getContext().getResources().getStringArray(R.array.WWFeaturedRecipes);

			startNewWWTask(view.getContext(), wrkTask);
		}
	}

	private static class RecipesAndMoreBtnListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String[] wrkTask = view.getContext().getResources().getStringArray(R.array.WWRecipesAndMore);

			startNewWWTask(view.getContext(), wrkTask);
		}
	}

	/**
	 * With an embedded scanner, ScannerActivity starts directly, without the task flags or meal
	 * builder reset used by startNewWWTask. Otherwise the separate scanner app is launched by
	 * explicit component in a new task. If it is not installed, ActivityNotFoundException falls
	 * through to that app's store listing.
	 */
	private static class BarcodeScannerBtnListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (LocaleUtil.isScannerEmbedded()) {
				view.getContext().startActivity(new Intent(view.getContext(), ScannerActivity.class));
			} else {
				try {
					Intent i = new Intent();
					i.setAction(Intent.ACTION_VIEW);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setClassName("com.belvarex.scanner", "com.belvarex.scanner.ui.AppLauncher");
					view.getContext().startActivity(i);
				} catch (ActivityNotFoundException e) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belvarex.scanner"));
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					view.getContext().startActivity(i);
				}
			}
			// Recorded on every branch that returns normally, embedded or external.
			WWApplication.getOmniture().trackPageName(Menu.class.getSimpleName());
		}
	}

	private static class MeetingFinderBtnListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String[] wrkTask = view.getContext().getResources().getStringArray(R.array.WWMeetingFinder);

			startNewWWTask(view.getContext(), wrkTask);
		}
	}

	private static class CheatSheetsBtnListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String[] wrkTask = view.getContext().getResources().getStringArray(R.array.WWCheatSheets);

			startNewWWTask(view.getContext(), wrkTask);
		}
	}

	private static class PointsPlusCalculatorBtnListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String[] wrkTask = view.getContext().getResources().getStringArray(R.array.WWCalculator);

			// Set before the activity starts, so the calculator reads FOOD as its mode when it
			// opens.
			WWApplication.getAppState().setCalculatorType(WWAppState.CalculatorType.FOOD);

			startNewWWTask(view.getContext(), wrkTask);
		}
	}

	private static class RestaurantsBtnListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String[] wrkTask = view.getContext().getResources().getStringArray(R.array.WWRestaurants);

			Bundle data = new Bundle();
			// Passes the restaurant query task as a serialized extra and asks for the jump list.
			// Both extras are merged after the display name, and "restaurants_nav" is matched by
			// alwaysNewInstance when the task's class or icon name carries it.
			data.putSerializable("sqltask", WWBrowseFoods.getRestaurantTask(view.getContext()));
			data.putBoolean(view.getContext().getPackageName() + ".SHOW_JUMP_LIST", true);

			startNewWWTask(view.getContext(), wrkTask, data);
		}
	}

	private static class FindBtnListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String[] wrkTask = view.getContext().getResources().getStringArray(R.array.WWBrowse);

			startNewWWTask(view.getContext(), wrkTask);
		}
	}

	private static class HealthyChecksBtnListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String[] wrkTask = view.getContext().getResources().getStringArray(R.array.WWHealthyChecks);

			startNewWWTask(view.getContext(), wrkTask);
		}
	}

	private static class MealBuilderBtnListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String[] wrkTask = view.getContext().getResources().getStringArray(R.array.WWMealBuilder);

			startNewWWTask(view.getContext(), wrkTask);
		}
	}

	private static class WeightTrackerBtnListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String[] wrkTask = view.getContext().getResources().getStringArray(R.array.WWWeightTracker);

			startNewWWTask(view.getContext(), wrkTask);
		}
	}

	private static class PointsPlusTrackerBtnListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			String[] wrkTask = view.getContext().getResources().getStringArray(R.array.WWTracker);

			startNewWWTask(view.getContext(), wrkTask);
		}
	}

	/**
	 * Launches a fixed activity class directly, bypassing WWTask parsing, the launch flag rules,
	 * the display name extra and the meal builder reset; only the page tracking is shared with
	 * startNewWWTask.
	 */
	private static class StartActivityListener implements View.OnClickListener {
		private final Class<? extends Activity> activityClass;

		private StartActivityListener(Class<? extends Activity> activityClass) {
			this.activityClass = activityClass;
		}

		@Override
		public void onClick(View view) {
			view.getContext().startActivity(new Intent(view.getContext(), activityClass));
			WWApplication.getOmniture().trackPageName(Menu.class.getSimpleName());
		}
	}
}
