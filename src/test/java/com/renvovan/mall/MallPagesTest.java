/*
 * Robolectric tests of the main screen's mall, explore, zone and me tabs, check-in, and the help
 * and clause web pages. Each runs against a StubServer that the test starts with its own settings
 * through start(). setUp only resets the app, grants permissions and hands over the service
 * binding. start() creates the server and the alice1 account, so it must run before logIn(). Tabs
 * are switched through the bottom navigation, and the page shown is found among the fragments. Web
 * screens are checked by the last URL their WebView loaded and by fetching that URL for its
 * status.
 */
package com.renvovan.mall;

import static com.renvovan.rbchat.AccountTesting.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renvovan.lan.activity.H5Activity;
import com.renvovan.lan.activity.SignActivity;
import com.renvovan.lan.fragment.ExploreFragment;
import com.renvovan.lan.fragment.ZoneFragment;
import com.renvovan.mall.logic.shop.OrderManageActivity;
import com.renvovan.rbchat.AccountTesting;
import com.renvovan.rbchat.AppHarness;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.logic.main.MainActivity;
import com.renvovan.rbchat.logic.more.AboutActivity;
import com.renvovan.rbchat.logic.more.MyFragment;
import com.renvovan.rbchat.service.GeniusService;
import com.selsatec.android.widget.CommonWebActivity2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.Store;
import stubserver.StubServer;

/**
 * The mall, explore and zone pages of the main screen, sign-in and the plain web pages, over the
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MallPagesTest
{
	private final AppHarness app = new AppHarness();
	private StubServer server;
	/**
	 * Both are assigned in start(), which every test here calls first, because tearDown stops the
	 * server.
	 */
	private Store.User alice;

	@Before
	public void setUp()
	{
		AppHarness.resetAppState();
		shadowOf(AppHarness.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS
				, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// the main screen binds the app's service, as the system would hand it over
		shadowOf(AppHarness.app()).setComponentNameAndServiceForBindService(
				new ComponentName(AppHarness.app(), GeniusService.class), new GeniusService().onBind(null));
	}

	@After
	public void tearDown()
	{
		AppHarness.release();
		server.stop();
	}

	@Test
	public void theMallShowsItsGoodsOpensOneAndItsTitleBarOpensOrdersAndTheCartWithItsCount() throws Exception
	{
		// A solid test picture. Its file name and folder go into the server settings, so good 1
		// has a picture and good 2 has none.
		File picture = AccountTesting.picture(0xFFFF0000);
		start("mall.good.1.name=Phone", "mall.good.1.desc=A phone", "mall.good.1.price=10", "mall.good.1.pic=" + picture.getName()
				, "mall.good.2.name=Case", "mall.good.2.desc=A case", "mall.good.2.price=2.5", "mall.pics=" + picture.getParent());
		MainActivity main = logIn();
		MainFragment mall = showTab(main, R.id.main_navigation_mall, MainFragment.class);

		ListView goods = mall.getView().findViewById(R.id.common_mall_main_layout_entrance_device_devicesGridView);
		// Rows are taken from the adapter through getView, so they need not be laid out on screen.
		app.runUntil("the goods", () -> goods.getAdapter().getCount() == 2, 20_000);
		View phone = goods.getAdapter().getView(0, null, goods);
		assertEquals("Phone", text(phone, R.id.common_mall_main_layout_entrance_gridview_item_textView));
		assertEquals("A phone", text(phone, R.id.common_mall_shop_layout_shopcar_good_item_goodDescView));
		// A price of 10 shows as "10", with no decimals added.
		assertEquals("10", text(phone, R.id.common_mall_shop_layout_shopcar_good_item_goodPriceView));
		// only the phone has a picture: it is downloaded and shown in the pictures at the top
		Gallery pictures = mall.getView().findViewById(R.id.common_mall_main_layout_entrance_header_picsGalery);
		assertEquals(1, pictures.getAdapter().getCount());
		// Waits until pixel (1,1) of the shown bitmap has the test picture's color, which means
		// the downloaded picture is the one displayed.
		app.runUntil("the phone's picture", () -> {
			Drawable d = ((ImageView) pictures.getAdapter().getView(0, null, pictures)
					.findViewById(R.id.common_mall_main_layout_entrance_pic_item_imageView)).getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getPixel(1, 1) == 0xFFFF0000;
		}, 20_000);

		// the goods page opens in the web screen; from it the phone goes into the cart
		goods.performItemClick(phone, 0, 0);
		app.runUntil("the phone's page", () -> app.showing(CommonWebActivity2.class), 10_000);
		String page = loadedUrl(app.current(), R.id.common_web_view2_webview);
		// The page URL carries good id 1 and alice's uid.
		assertTrue(page, page.contains("good.html?device_id=1&uid=" + alice.uid));
		// Adding to the cart is done by requesting the sibling shop_car_add.html with the same
		// query, outside the WebView, and it must answer 200.
		assertEquals(200, status(page.replace("good.html", "shop_car_add.html")));
		app.current().finish();

		// back on the mall page, its title bar shows the cart's count
		showTab(main, R.id.main_navigation_friends, Fragment.class);
		// Switching to another tab and back is how the test gets the title bar's cart count to
		// show the new entry.
		showTab(main, R.id.main_navigation_mall, MainFragment.class);
		app.runUntil("the cart's count", () -> {
			// The null check covers the count view not being found yet.
			TextView count = main.findViewById(R.id.common_mall_main_layout_entrance_header_shop_car_countView);
			return count != null && count.getVisibility() == View.VISIBLE && "1".equals(count.getText().toString());
		}, 10_000);

		// the cart opens in the web screen, where the order is placed
		main.getCustomeTitleBar().getRightGeneralButton().performClick();
		app.runUntil("the cart", () -> app.showing(CommonWebActivity2.class), 10_000);
		String cart = loadedUrl(app.current(), R.id.common_web_view2_webview);
		assertTrue(cart, cart.endsWith("shop_car.html?uid=" + alice.uid));
		// The order is placed by requesting order_add.html with the cart's query, again outside
		// the WebView.
		assertEquals(200, status(cart.replace("shop_car.html", "order_add.html")));
		app.current().finish();

		// The title bar's left button opens the order list, which must hold the one order placed
		// above, shown as unpaid.
		main.getCustomeTitleBar().getLeftGeneralButton().performClick();
		app.runUntil("my orders", () -> app.showing(OrderManageActivity.class), 10_000);
		ListView orders = app.current().findViewById(R.id.common_mall_order_manage_listView);
		app.runUntil("the order", () -> orders.getAdapter().getCount() == 1, 10_000);
		View order = orders.getAdapter().getView(0, null, orders);
		assertEquals("Phone x1", text(order, R.id.common_mall_order_manage_item_goodsView));
		assertEquals(app.current().getString(R.string.transfer_status_not_payment), text(order, R.id.common_mall_order_manage_item_statusView));
	}

	@Test
	public void theExploreTabListsItsEntriesAndOpensOneInAWebPageWithItsPassword() throws Exception
	{
		start("setting.explore_state=1", "setting.find_page_title=Discover more"
				, "explore.1.title=News", "explore.1.link=http://127.0.0.1:8080/pages/news.html"
				, "explore.2.title=Club", "explore.2.link=http://127.0.0.1:8080/pages/club.html", "explore.2.password=1234");
		MainActivity main = logIn();
		ExploreFragment explore = showTab(main, R.id.main_navigation_explore, ExploreFragment.class);
		RecyclerView entries = explore.getView().findViewById(R.id.rvMain);
		// Waits for both adapter items and two laid-out children, so the holders clicked below
		// exist.
		app.runUntil("the entries", () -> entries.getAdapter().getItemCount() == 2 && entries.getChildCount() == 2, 20_000);
		app.runUntil("the title", () -> "Discover more".equals(text(explore.getView(), R.id.tvTitle)), 10_000);

		entries.findViewHolderForAdapterPosition(0).itemView.performClick();
		app.runUntil("the news page", () -> app.showing(H5Activity.class), 10_000);
		// The web screen takes the entry title as its title and loads the entry link unchanged.
		assertEquals("News", text(app.current().getWindow().getDecorView(), R.id.titleText));
		assertEquals("http://127.0.0.1:8080/pages/news.html", loadedUrl(app.current(), R.id.webView));
		app.current().finish();

		// the club asks for its password: a wrong one is refused, the right one opens it
		entries.findViewHolderForAdapterPosition(1).itemView.performClick();
		// A wrong password toasts the error and leaves the main screen in front.
		enterPassword("4321");
		assertEquals(main.getString(R.string.passwordError), ShadowToast.getTextOfLatestToast());
		app.run(300);
		assertTrue(app.current() instanceof MainActivity);
		entries.findViewHolderForAdapterPosition(1).itemView.performClick();
		enterPassword("1234");
		app.runUntil("the club page", () -> app.showing(H5Activity.class), 10_000);
		assertEquals("http://127.0.0.1:8080/pages/club.html", loadedUrl(app.current(), R.id.webView));
	}

	@Test
	public void theZonePageComesFirstAndEachOfItsTabsOpensItsPageWithItsPassword() throws Exception
	{
		start("setting.page_state=1"
				, "zone.1.title=Home", "zone.1.url=http://127.0.0.1:8080/pages/home.html"
				, "zone.2.title=Vip", "zone.2.url=http://127.0.0.1:8080/pages/vip.html", "zone.2.password=99");
		MainActivity main = logIn();
		ViewPager mainPages = main.findViewById(R.id.contentViewPager);
		assertEquals(0, mainPages.getCurrentItem());
		assertEquals(View.GONE, main.findViewById(R.id.bottomNavigationView).getVisibility());
		ZoneFragment zone = fragment(main, ZoneFragment.class);
		ViewPager zonePages = zone.getView().findViewById(R.id.vpMain);
		// Waits until the zone's pager has one page per zone entry. Both WebViews have loaded
		// their urls before any password is entered, the protected one included.
		app.runUntil("the zone's tabs", () -> zonePages.getAdapter() != null && zonePages.getAdapter().getCount() == 2, 20_000);
		assertEquals("http://127.0.0.1:8080/pages/home.html", shadowOf(zone.getViews().get(0)).getLastLoadedUrl());
		assertEquals("http://127.0.0.1:8080/pages/vip.html", shadowOf(zone.getViews().get(1)).getLastLoadedUrl());

		RecyclerView tabs = zone.getView().findViewById(R.id.rvTab);
		app.runUntil("the tab bar", () -> tabs.getChildCount() == 2, 10_000);
		// Tapping the second tab asks for its password; the right one moves the pager to page 1
		// and makes that view visible.
		tabs.findViewHolderForAdapterPosition(1).itemView.performClick();
		enterPassword("99");
		assertEquals(1, zonePages.getCurrentItem());
		assertEquals(View.VISIBLE, zone.getViews().get(1).getVisibility());

		// its message button goes to the conversations, with the bars back
		View messages = zone.getView().findViewById(R.id.msg_layout);
		long now = SystemClock.uptimeMillis();
		// The message layout gets a down and then an up touch at (10,10), both at the same time,
		// rather than a performClick.
		messages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		messages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		app.run(300);
		assertEquals(1, mainPages.getCurrentItem());
		assertEquals(View.VISIBLE, main.findViewById(R.id.bottomNavigationView).getVisibility());
		assertEquals(View.VISIBLE, main.getCustomeTitleBar().getVisibility());
	}

	@Test
	public void signInFromTheMeTabAndSeeTheState() throws Exception
	{
		start("setting.sign_state=1", "sign.detail=One check-in a day");
		MainActivity main = logIn();
		MyFragment me = showTab(main, R.id.main_navigation_more, MyFragment.class);
		me.getView().findViewById(R.id.btnSign).performClick();
		app.runUntil("the check-in screen", () -> app.showing(SignActivity.class), 10_000);
		SignActivity sign = (SignActivity) app.current();
		Button button = sign.findViewById(R.id.btnSign);
		app.runUntil("the state", () -> "One check-in a day".equals(text(sign.getWindow().getDecorView(), R.id.tvContent)), 10_000);
		// Before checking in, the count reads zero days and the button is enabled.
		assertEquals(sign.getString(R.string.sign_days, 0), text(sign.getWindow().getDecorView(), R.id.tvCount));
		assertTrue(button.isEnabled());

		button.performClick();
		// Checking in disables the button, relabels it and raises the count to 1.
		app.runUntil("checked in", () -> !button.isEnabled(), 10_000);
		assertEquals(sign.getString(R.string.sign_done), button.getText().toString());
		assertEquals(sign.getString(R.string.sign_days, 1), text(sign.getWindow().getDecorView(), R.id.tvCount));
		// today is marked in the month
		RecyclerView month = sign.findViewById(R.id.rvMain);
		// Day d sits at adapter position d - 1 in the month list; for example, the 7th is at
		// position 6, shown as "07" in color 0xFF4C7DFF.
		int today = java.time.LocalDate.now().getDayOfMonth();
		TextView day = month.findViewHolderForAdapterPosition(today - 1).itemView.findViewById(R.id.tvMain);
		assertEquals(String.format("%02d", today), day.getText().toString());
		assertEquals(0xFF4C7DFF, day.getCurrentTextColor());
	}

	@Test
	public void theAgreementPrivacyAndHelpPagesOpenInTheWebScreen() throws Exception
	{
		start("setting.about_state=1");
		MainActivity main = logIn();
		MyFragment me = showTab(main, R.id.main_navigation_more, MyFragment.class);
		me.getView().findViewById(R.id.main_more_settings_helpBtn).performClick();
		assertServedInTheWebScreen("/help/help0_");

		me.getView().findViewById(R.id.main_more_settings_aboutBtn).performClick();
		app.runUntil("the about screen", () -> app.showing(AboutActivity.class), 10_000);
		AboutActivity about = (AboutActivity) app.current();
		about.findViewById(R.id.main_about_terms_conditions).performClick();
		assertServedInTheWebScreen("/clause/agreement_");
		about.findViewById(R.id.main_about_privacy_policy).performClick();
		assertServedInTheWebScreen("/clause/privacy_");
		// a page the server doesn't have is not found
		assertEquals(404, status("http://127.0.0.1:8080/clause/nothing_en.html"));
	}

	private void assertServedInTheWebScreen(String path) throws Exception
	{
		// Waits for the web screen and checks that its loaded URL contains path and answers 200.
		// It then closes the screen so the next click starts from the screen underneath.
		app.runUntil(path, () -> app.showing(CommonWebActivity2.class), 10_000);
		String url = loadedUrl(app.current(), R.id.common_web_view2_webview);
		assertTrue(url, url.contains(path));
		assertEquals(url, 200, status(url));
		app.current().finish();
	}

	private void start(String... settings) throws Exception
	{
		// Each test starts its own server with its settings, then creates alice1 in it.
		server = AppHarness.startServer(settings);
		alice = AppHarness.account(server, "alice1", "secret1");
	}

	private MainActivity logIn() throws InterruptedException
	{
		app.launch();
		AppHarness.submitLogin(app.pickNode("test"), "alice1", "secret1");
		// Up to 30 seconds are allowed for the login to reach the main screen.
		app.runUntil("the main screen", () -> app.showing(MainActivity.class), 30_000);
		return (MainActivity) app.current();
	}

	private <T extends Fragment> T showTab(MainActivity main, int itemId, Class<T> page) throws InterruptedException
	{
		((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(itemId);
		// A fixed 500 ms run lets the tab switch settle before the shown page is looked up.
		app.run(500);
		return fragment(main, page);
	}

	private static <T extends Fragment> T fragment(MainActivity main, Class<T> page)
	{
		for (Fragment f : main.getSupportFragmentManager().getFragments())
		{
			// getUserVisibleHint picks the page the pager currently shows among fragments of that
			// class. No match fails the test.
			if (page.isInstance(f) && f.getUserVisibleHint())
				return page.cast(f);
		}
		throw new AssertionError("no page " + page.getSimpleName());
	}

	/** Answers the password dialog shown last. */
	private void enterPassword(String password) throws InterruptedException
	{
		// The latest AlertDialog must be showing. Its EditText gets the password, and the positive
		// button submits it.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(d.isShowing());
		AppHarness.find(d.getWindow().getDecorView(), EditText.class).setText(password);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.run(200);
	}

	private static String loadedUrl(android.app.Activity a, int webViewId)
	{
		// The shadow records the last URL handed to the WebView, so no page has to render.
		return shadowOf((WebView) a.findViewById(webViewId)).getLastLoadedUrl();
	}

	private static String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
