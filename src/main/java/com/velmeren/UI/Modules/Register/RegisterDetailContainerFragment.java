/*
 * Hosts the register's subpages in a ViewPager with a TabLayout of tabs, and passes the subpages'
 * events on to a parent listener. mSubPages is the single list behind the pager adapter, and each
 * tab's custom view carries the list index of its page as its tag, so tab lookups, page switching
 * and badge updates all go through that index. Pages are created lazily by class, appended to the
 * list, and never removed. Tabs are rebuilt from the available SubPage types on reset, on
 * permission or company data broadcasts, and when most subpages close.
 */
package com.velmeren.UI.Modules.Register;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.IntentActionsGroup;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Customer.RegisterCustomersListContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Installments.InstallmentsContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.InventoryFragment;
import com.velmeren.UI.Modules.Register.Subpages.ProductAttibutes.ProductAttributesContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Modules.Register.Subpages.SearchInventory.SearchInventoryContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Shipping.ShippingContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Tips.TipsContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.WalkIn.WalkInRegisterSubpage;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for every subpage it selects, so subpage callbacks arrive here and most are
 * forwarded to the listener returned by getListener.
 */
public class RegisterDetailContainerFragment extends ICFragment implements
		InventoryFragment.EventListener,
		RegisterCustomersListContainerFragment.EventListener,
		ProductAttributesContainerFragment.EventListener,
		ShippingContainerFragment.EventListener,
		WalkInRegisterSubpage.EventListener,
		TipsContainerFragment.EventListener,
		InstallmentsContainerFragment.EventListener{
	/**
	 * Appended to only, so an index stays tied to the same page for the fragment's lifetime; tab
	 * tags and pager positions depend on that.
	 */
	private ArrayList<RegisterSubPageFragment> mSubPages = new ArrayList<>();
	private TabLayout mSectionTabLayout;
	private ViewPager mViewPager;

	/**
	 * Held here so that pages created after setOrder still get it when they are selected.
	 */
	private DBOrder mOrder;

	public interface EventListener extends ICFragment.EventListener {
		void onSubPageSelected(RegisterSubPageFragment subpage);
		void onCustomerSelected(DBCustomer customer);
		void onOrderItemCreated(DBCustomer customer, DBOrderItem orderItem);
		void onCustomerDeselected();
		void onOrderChanged();
		void onOrderItemAttributesChanged(DBOrderItem orderItem);
		void onOrderItemDeleteRequest(DBOrderItem orderItem);
		void onOrderItemApplySalesPersonToAllItems(DBEmployee employee, boolean replaceOrderItem);
		void onProductServiceSelected(DBProductService productService, DBEmployee employee, DBCustomer customer, boolean requestCustomer);
	}

	public List<RegisterSubPageFragment> getSubPages() {
		return mSubPages;
	}

	public DBOrder getOrder() {
		return mOrder;
	}

	/**
	 * Pushes the order only to pages that exist now; pages added later receive it in
	 * selectSubPageType.
	 */
	public void setOrder(DBOrder order) {
		mOrder = order;

		for (RegisterSubPageFragment subpage : getSubPages()) {
			subpage.setOrder(order);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_register_detail, container, false);

		mSectionTabLayout = rootView.findViewById(R.id.sectionTabLayout);
		mViewPager = rootView.findViewById(R.id.pager);

		mSectionTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				if (tab.getCustomView() == null) {
					return;
				}

				// The tag was set by updateSegmentForPage to the page's index in mSubPages, and
				// that index is also its pager position.
				int pageIndex = (int) tab.getCustomView().getTag();

				int current = mViewPager.getCurrentItem();
				// Selecting the page that is already showing does nothing, so tab.select() calls
				// made from selectSubPageType for the current page do not fire didAppear and
				// selected again.
				if (pageIndex != -1 && current != pageIndex) {
					hideKeyboard();

					mViewPager.setCurrentItem(pageIndex, false);

					RegisterSubPageFragment subPage = getSubPages().get(pageIndex);

					// Records only classes that map to an available SubPage type, so utility pages
					// do not become the restore target.
					saveLastSelectedPage(subPage.getClass());
					subPage.didAppear();
					subPage.selected();
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				// Re-marks the custom view as selected because selectSubPageType can clear that
				// flag for pages without a tab while the tab stays selected in TabLayout.
				if (tab.getCustomView() != null) {
					tab.getCustomView().setSelected(true);
				}

				onTabSelected(tab);
			}
		});

		// The adapter reads from mSubPages, so it must be attached before setupSubpages starts
		// adding pages and calling notifyDataSetChanged.
		PageAdapter pageAdapter = new PageAdapter(getChildFragmentManager());
		mViewPager.setAdapter(pageAdapter);

		// Each added page is also selected, so the last one added ends up current until
		// selectHomePage switches to the home page.
		setupSubpages();
		selectHomePage();

		return rootView;
	}

	/**
	 * Any of the observed broadcasts can change which SubPage types are available, so the whole
	 * tab set is rebuilt.
	 */
	private BroadcastReceiver mSubpageListDidChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			resetToInitialState();
		}
	};

	@Override
	protected void observeBroadcasts(boolean startObserve) {
		IntentActionsGroup actionsGroup = new IntentActionsGroup();

		actionsGroup.addActions(IntentActionsGroup.USER_ACCESS_PERMISSION_CHANGE_GROUP);
		actionsGroup.addActions(SyncableEntity.getDataDidChangeEventName(DBCompany.class));

		BroadcastManager.observeBroadcasts(startObserve, mSubpageListDidChangeReceiver, actionsGroup.toArray());
	}

	public void showDetailsForOrderItem(DBOrderItem orderItem) {
		// System-sourced items get no attributes page.
		if (DBOrderItem.ItemSource.fromValue(orderItem.itemSource).isSystem()) {
			return;
		}

		// Reuses the existing attributes page if there is one; otherwise it creates one, and in
		// both cases the page is selected and the parent listener is notified.
		int pageIndex = addRegisterSubPage(ProductAttributesContainerFragment.class);
		if (pageIndex == -1) {
			return;
		}

		ProductAttributesContainerFragment attributesFragment = (ProductAttributesContainerFragment) getSubPages().get(pageIndex);
		attributesFragment.setOrderItem(orderItem);
	}

	public void searchInOtherStores(String searchQuery) {
		int pageIndex = addRegisterSubPage(SearchInventoryContainerFragment.class);
		if (pageIndex == -1) {
			return;
		}

		SearchInventoryContainerFragment attributesFragment = (SearchInventoryContainerFragment) getSubPages().get(pageIndex);
		attributesFragment.setSearchQuery(searchQuery);
	}

	public void resetToInitialState() {
		// Without a view the tab layout and pager are not set up, so nothing can be rebuilt.
		if (getView() == null) {
			return;
		}

		if (DeviceManager.getCfdManager() != null) {
			DeviceManager.getCfdManager().clear();
		}

		// Pages are reset before setupSubpages, which only creates types still missing and leaves
		// existing pages in place.
		for (RegisterSubPageFragment subpage : getSubPages()) {
			subpage.resetToInitialState();
		}

		setupSubpages();
		resetSubPagesToHome();
		selectHomePage();
	}

	public void resetCustomersSubpage() {
		RegisterSubPageFragment customersSubpage = getSubpageWithClass(RegisterCustomersListContainerFragment.class);
		if (customersSubpage == null) {
			return;
		}

		customersSubpage.resetToInitialState();

		RegisterSubPageFragment currentSubpage = getCurrentSubPage();
		// The tab set is rebuilt only when the user is looking at the customers page, so they are
		// sent back to the last valid page.
		if (currentSubpage.getClass() == RegisterCustomersListContainerFragment.class) {
			resetSubPagesToHome();
		}
	}

    private void selectHomePage() {
        // Selected without notifying the listener because this runs during setup and reset, not in
        // response to the user.
        RegisterSubPageFragment.SubPage homePage = RegisterSubPageFragment.SubPage.getAvailableHomePage();
        selectSubPageType(homePage.subPageClass, false);
    }

    /**
     * Matches the exact runtime class, not subclasses; for a null class nothing matches and -1 is
     * returned.
     */
    public int getSubPageIndexWithClass(Class<? extends RegisterSubPageFragment> pageClass) {
		int index = -1;
		for (RegisterSubPageFragment subpage : getSubPages()) {
			index++;

			if (subpage.getClass() == pageClass) {
				return index;
			}
		}

		return -1;
	}

	private RegisterSubPageFragment getSubpageWithClass(Class<? extends RegisterSubPageFragment> pageClass) {
		int index = getSubPageIndexWithClass(pageClass);
		if (index == -1) {
			return null;
		}

		return getSubPages().get(index);
	}

	public void selectSubPageType(Class<? extends RegisterSubPageFragment> pageClass, boolean notifyListener) {
		int pageIndex = getSubPageIndexWithClass(pageClass);
		if (pageIndex == -1) {
			return;
		}

		RegisterSubPageFragment subPage = getSubPages().get(pageIndex);
		// Read before the pager moves so that activated can be told apart from re-selecting the
		// page already showing.
		RegisterSubPageFragment currentPage = getCurrentSubPage();

		// A zero title means the page has no tab, so the selected tab only loses its highlight; if
		// that tab has no custom view the method returns without switching pages.
		if (subPage.getTitleResId() == 0) {
			int tabIndex = mSectionTabLayout.getSelectedTabPosition();
			if (tabIndex != -1) {
				TabLayout.Tab tab = mSectionTabLayout.getTabAt(tabIndex);
				if (tab == null || tab.getCustomView() == null) {
					return;
				}

				tab.getCustomView().setSelected(false);
			}
		} else {
			for (int i = 0; i < mSectionTabLayout.getTabCount(); i++) {
				TabLayout.Tab tab = mSectionTabLayout.getTabAt(i);
				if (tab != null && tab.getCustomView() != null && (int) tab.getCustomView().getTag() == pageIndex) {
					// This fires onTabSelected, which may already switch the pager and call
					// didAppear and selected when the page differs from the current one.
					tab.select();
				}
			}
		}

		mViewPager.setCurrentItem(pageIndex, false);

		subPage.setOrder(getOrder());
		subPage.setListener(this);

		// Re-selecting the visible page calls selected; moving to a different page calls
		// activated.
		if (currentPage != null && currentPage.equals(subPage)) {
			subPage.selected();
		} else {
			subPage.activated();
		}

		if (notifyListener && getListener() != null) {
			getListener().onSubPageSelected(subPage);
		}
	}

    public void selectSubPageType(Class<? extends RegisterSubPageFragment> pageClass) {
		selectSubPageType(pageClass, true);
	}

	//#region Packages
	public void openCustomerPackagesTab(DBCustomer selectedCustomer) {
		int customersSubPageIndex = getSubPageIndexWithClass(RegisterCustomersListContainerFragment.class);
		if (customersSubPageIndex >= 0) {
			RegisterSubPageFragment subPageFragment = getSubPages().get(customersSubPageIndex);
			// Selects the customers page first so that the packages tab opens on the page the user
			// can see.
			if (subPageFragment instanceof RegisterCustomersListContainerFragment) {
				selectSubPageType(RegisterCustomersListContainerFragment.class);
				((RegisterCustomersListContainerFragment) subPageFragment).openCustomerPackagesTab(selectedCustomer);
			}

		}
	}
	//#endregion

	private Class<? extends RegisterSubPageFragment> mLastSelectedPageClass;

	private void saveLastSelectedPage(Class<? extends RegisterSubPageFragment> pageClass) {
		RegisterSubPageFragment.SubPage subPage = RegisterSubPageFragment.SubPage.getSubPageForClass(pageClass);
		// An unknown or unavailable class is ignored and the previous value is kept.
		if (subPage == null || !subPage.isAvailable()) {
			return;
		}

		mLastSelectedPageClass = pageClass;
	}

	private void restoreLastSelectedPage() {
		RegisterSubPageFragment lastSelectedPage = getSubpageWithClass(mLastSelectedPageClass);
		RegisterSubPageFragment.SubPage lastSelectedPageType = RegisterSubPageFragment.SubPage.getSubPageForClass(mLastSelectedPageClass);

		// Falls back when the remembered page was never created or its type has become
		// unavailable, for example after a permission change.
		if (lastSelectedPage == null || lastSelectedPageType == null || !lastSelectedPageType.isAvailable()) {
			// If the default home page is itself unavailable, the save is refused and
			// mLastSelectedPageClass keeps its old value, which the check below then guards.
			saveLastSelectedPage(RegisterSubPageFragment.SubPage.getDefaultHomePage().subPageClass); // Select default Home page
		}

		// This also covers a null class, since no page matches null.
		if (getSubPageIndexWithClass(mLastSelectedPageClass) != -1) {
			selectSubPageType(mLastSelectedPageClass, false);
		}
	}

	public void setupSubpages() {
		// Types that already have a page are not created again; they only get their tab refreshed
		// and are re-selected without notifying.
		for (RegisterSubPageFragment.SubPage availablePage : RegisterSubPageFragment.SubPage.getAllAvailable()) {
			addRegisterSubPage(availablePage.subPageClass, false);
		}
	}

	public void resetSubPagesToHome() {
		if (mSectionTabLayout == null) {
			return;
		}

		// Tabs for pages that are no longer available, or for utility pages, disappear here, but
		// their fragments stay in mSubPages.
		mSectionTabLayout.removeAllTabs();

		for (RegisterSubPageFragment.SubPage availablePage : RegisterSubPageFragment.SubPage.getAllAvailable()) {
			RegisterSubPageFragment subPage = getSubpageWithClass(availablePage.subPageClass);
			if (subPage != null) {
				updateSegmentForPage(subPage);
			}
		}

		// Runs the remembered class through the availability check again before restoring it,
		// since availability may have changed since it was saved.
		saveLastSelectedPage(mLastSelectedPageClass);
		restoreLastSelectedPage();
	}

	public int addRegisterSubPage(Class<? extends RegisterSubPageFragment> pageClass, boolean selectNewPage) {
		// The lookup comes first, so a null class also gets -1 here and is rejected just below.
		int existingSubPageIndex = getSubPageIndexWithClass(pageClass);

		if (existingSubPageIndex != -1) {
			RegisterSubPageFragment existingSubPage = getSubPages().get(existingSubPageIndex);
			updateSegmentForPage(existingSubPage);
			selectSubPageType(pageClass, selectNewPage);

			return existingSubPageIndex;
		}

		if (pageClass == null) {
			LogManager.log("Invalid Register subpage requested!");
			return -1;
		}

		RegisterSubPageFragment newPage;
		try {
			// Needs a public no-argument constructor; any failure to instantiate is logged and
			// reported as -1.
			newPage = pageClass.newInstance();
		} catch (Exception exception) {
			LogManager.log(exception);
			return -1;
		}

		// Appending before the tab is built and the page is selected keeps size - 1 equal to the
		// new page's index.
		addPageToContainer(newPage);
		updateSegmentForPage(newPage);
		selectSubPageType(pageClass, selectNewPage);

		int newPageIndex = getSubPages().size() - 1;

		return newPageIndex;
	}

	public int addRegisterSubPage(Class<? extends RegisterSubPageFragment> pageClass) {
		return addRegisterSubPage(pageClass, true);
	}

	private void updateSegmentForPage(RegisterSubPageFragment page) {
		// Pages without a title get no tab and are reached only through other actions
		if (getActivity() == null) {
			return;
		}

		// Titled pages get a tab; pages without a title are left with none.
		if (page.getTitleResId() == 0) {
			return;
		}

		TabLayout.Tab segmentToUpdate = null;
		// Available pages take tab positions 0 to n - 1. Any tab at position n is the single
		// utility slot, and by default the page is written into it, replacing the page shown
		// there. With 4 available types, the first utility page adds tab 4, and a second utility
		// page retags and retitles tab 4 instead of adding a fifth.
		int firstNavigationTabIndex = RegisterSubPageFragment.SubPage.getAllAvailable().size(); // Utility tabs are added at the end of segmented control
		if (mSectionTabLayout.getTabCount() > firstNavigationTabIndex) {
			segmentToUpdate = mSectionTabLayout.getTabAt(firstNavigationTabIndex);
		}

		int index = getSubPageIndexWithClass(page.getClass());
		// A tab already tagged with this page's index takes priority over the utility slot. The
		// tag holds a boxed Integer, so equals compares values.
		for (int i = 0; i < mSectionTabLayout.getTabCount(); i++) {
			TabLayout.Tab currentSegment = mSectionTabLayout.getTabAt(i);
			if (currentSegment.getCustomView().getTag().equals(index)) {
				segmentToUpdate = currentSegment;
				break;
			}
		}

		if (segmentToUpdate == null) {
			segmentToUpdate = mSectionTabLayout.newTab();
			segmentToUpdate.setCustomView(R.layout.item_tab_icon_with_badge);
			if (segmentToUpdate.getCustomView() != null) {
				segmentToUpdate.getCustomView().setTag(index);
			}

			mSectionTabLayout.addTab(segmentToUpdate);
		}

		if (segmentToUpdate.getCustomView() != null) {
			// Also retags a reused utility-slot tab, which until now pointed at another page's
			// index.
			segmentToUpdate.getCustomView().setTag(index);
		}

		segmentToUpdate.setText(page.getTitleResId());
		updateTabBadge(segmentToUpdate, page.getBadgesCount());
	}

	private void updateTabBadge(TabLayout.Tab tab, int badgesCount) {
		if (tab.getCustomView() != null) {
			TextView badge = (TextView) tab.getCustomView().findViewById(R.id.badge1);
			if (badge != null) {
				// Hides the badge at zero. The previous count is kept in the badge's tag, with
				// null read as 0, and the badge shakes only when the count goes up: from 2 to 3 it
				// shakes, from 3 to 1 it does not.
				badge.setVisibility(badgesCount == 0 ? View.GONE : View.VISIBLE);
				Object oldCount = badge.getTag();

				if (badgesCount > (oldCount != null ? (int) oldCount : 0)) {
					Animation shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake);
					badge.startAnimation(shakeAnimation);
				}

				badge.setText(String.valueOf(badgesCount));
				badge.setTag(badgesCount);
			}
		}
	}

	public RegisterSubPageFragment getCurrentSubPage() {
		// Works because pager positions and list indices are the same; the list must not be empty.
		RegisterSubPageFragment subPage = getSubPages().get(mViewPager.getCurrentItem());
		return subPage;
	}

	/**
	 * Hands out the fragments already held in mSubPages instead of creating new ones, so every
	 * position always maps to the same instance.
	 */
	final class PageAdapter extends FragmentStatePagerAdapter {
		public PageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the adapter saves no fragment state.
			return null;
		}

		@Override public Fragment getItem(int index) {
			Fragment fragment = getSubPages().get(index);
			return fragment;
		}

		@Override
		public int getCount() {
			return getSubPages().size();
		}
	}

	private void addPageToContainer(RegisterSubPageFragment fragment) {
		getSubPages().add(fragment);
		// The adapter must learn about the new page before setCurrentItem can move to its index.
		mViewPager.getAdapter().notifyDataSetChanged();
		// A limit equal to the page count keeps every page alive off-screen, so switching tabs
		// does not destroy and recreate them.
		mViewPager.setOffscreenPageLimit(getSubPages().size());
	}

	// RegisterCustomersListContainerFragment.EventListener
	@Override
	public void onCustomerDetailsRequested(DBCustomer customer) {
		// Selects the customers page, creating nothing if it is missing, before asking it to show
		// the details.
		selectSubPageType(RegisterCustomersListContainerFragment.class);

		RegisterCustomersListContainerFragment customersSubpage = (RegisterCustomersListContainerFragment) getSubpageWithClass(RegisterCustomersListContainerFragment.class);
		if (customersSubpage != null) {
			customersSubpage.showCustomerDetails(customer);
		}
	}

	// RegisterCustomersListContainerFragment and WalkInRegisterSubpage Event Listeners
	@Override
	public void onCustomerSelected(DBCustomer customer) {
		if (getListener() != null) {
			getListener().onCustomerSelected(customer);
		}
	}

	// RegisterCustomersListContainerFragment, and WalkInRegisterSubpage EventListeners
	@Override
	public void onOrderItemCreated(DBCustomer customer, DBOrderItem orderItem) {
		if (getListener() != null) {
			getListener().onOrderItemCreated(customer, orderItem);
		}
	}

	//RegisterCustomersListContainerFragment EventListeners
	@Override
	public void onCustomerDeselected() {
		if (getListener() != null) {
			getListener().onCustomerDeselected();
		}
	}

	@Override
	public RegisterDetailContainerFragment.EventListener getListener() {
		return (RegisterDetailContainerFragment.EventListener) super.getListener();
	}

	// RegisterCustomersListContainerFragment EventListeners && WalkInRegisterSubpage
	@Override
	public void onProductServiceSelected(DBProductService service, DBEmployee employee, DBCustomer customer) {
		if (getListener() != null) {
			// Passes requestCustomer as false; the customer, if any, is already given.
			getListener().onProductServiceSelected(service, employee, customer, false);
		}
	}

	@Override
	public void onProductServiceSelected(DBProductService service) {
		// Inventory picks carry no employee or customer, so both are passed as null.
		onProductServiceSelected(service, null, null);
	}

	// Tips
	@Override
	public void onTipsDataDidChange() {
		if (getListener() != null) {
			// Tip, installment and shipping changes all reach the parent as one generic
			// onOrderChanged.
			getListener().onOrderChanged();
		}
	}

	// Installments
	@Override
	public void onInstallmentsDataDidChange() {
		if (getListener() != null) {
			getListener().onOrderChanged();
		}
	}

	// Subpage EventListener
	@Override
	public void onBadgeCountChanged(RegisterSubPageFragment fragment, int badgesCount) {
		// Pages that have no tab are ignored; the badge shake compares against the count the tab
		// last showed.
		int index = getSubPageIndexWithClass(fragment.getClass());
		if (index != -1) {
			TabLayout.Tab tab = getTabByPageIndex(index);
			if (tab != null) {
				updateTabBadge(tab, badgesCount);
			}
		}
	}

	private TabLayout.Tab getTabByPageIndex(int pageIndex) {
		for (int i = 0; i < mSectionTabLayout.getTabCount(); i++) {
			TabLayout.Tab tab = mSectionTabLayout.getTabAt(i);

			// Finds the tab by its page-index tag, not by its position, since utility tabs and
			// rebuilt tabs can place a page at a different position.
			if (tab != null && tab.getCustomView() != null && pageIndex == (int) tab.getCustomView().getTag()) {
				return tab;
			}
		}

		return null;
	}

	@Override
	public void onSubPageClosed(RegisterSubPageFragment subPage) {
		// Closing the attributes page returns to the last remembered page and leaves the tabs as
		// they are; any other close rebuilds the tabs, which drops the tab of the page that
		// closed.
		if (subPage.getClass() == ProductAttributesContainerFragment.class) {
			restoreLastSelectedPage();
		} else {
			resetSubPagesToHome();
		}
	}

	// Product Attributes EventListeners
	@Override
	public void onOrderItemAttributesChanged(DBOrderItem orderItem) {
		if (getListener() != null) {
			getListener().onOrderItemAttributesChanged(orderItem);
		}
	}

	@Override
	public void onOrderItemDeleteRequest(DBOrderItem orderItem) {
		if (getListener() != null) {
			getListener().onOrderItemDeleteRequest(orderItem);
		}
	}

	@Override
	public void onOrderItemApplySalesPersonToAllItems(DBEmployee selectedEmployee, boolean applyWithVoid) {
		if (getListener() != null) {
			getListener().onOrderItemApplySalesPersonToAllItems(selectedEmployee, applyWithVoid);
		}
	}

	// SearchInventoryContainerFragment EventListeners
	@Override
	public void onSearchProductInOtherLocations(String searchQuery) {
		// Opens or reuses the search page in this container instead of passing the request to the
		// parent.
		searchInOtherStores(searchQuery);
	}

	// Shipping Event Listeners
	@Override
	public void onOrderShippingDidChange(DBOrder order) {
		if (getListener() != null) {
			getListener().onOrderChanged();
		}
	}

	public void didAppear() {
		// Informs every created subpage, not only the visible one.
		for (RegisterSubPageFragment subPage : getSubPages()) {
			subPage.didAppear();
		}
	}
}
