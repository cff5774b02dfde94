/*
 * Hosts the app's main web view inside a pull-to-refresh container, together with splash,
 * progress, reload and sponsor overlays. A global AppState decides which overlays are shown:
 * setState stores the new state, and syncState reapplies the visibilities and asks the
 * NavDrawerActivity to sync. The fragment is retained, so the web view is created once and moved
 * into each newly inflated layout. Load callbacks from the web view move the state between
 * INITIAL_LOADING, PAGE_LOADING, NORMAL and NETWORK_UNREACHABLE. During initial loading, a
 * 10-second timer keeps the splash up until it expires, even if the page finishes earlier.
 */
package de.zalrivel.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.gc.materialdesign.views.ButtonRectangle;

import de.zalrivel.AppState;
import de.zalrivel.MyApplication;
import de.zalrivel.R;
import de.zalrivel.UpdateWidgetService;
import de.zalrivel.util.AnalyticsTracker;
import de.zalrivel.util.FontManager;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds the WebView, overlays, etc.
 */
public class WebViewFragment extends Fragment {

	private static final String TAG = "WebViewFragment";
	/**
	 * Survives view recreation because the fragment is retained; null until initWebView creates
	 * it, and null again after destroyWebView.
	 */
	private MainWebView webView;

	private View splash;
	private View reloadButton;
	private View progressBar;
	private SwipeRefreshLayout refresher;
	private ImageLoader imageLoader;
	private MyNetworkImageView sponsorImage;
	/**
	 * Optional first URL from the myURL argument; when it is absent, the portal home page is
	 * loaded.
	 */
	private String startUrl;

	public WebViewFragment() {
	}

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");

		initArguments();
		imageLoader = MyApplication.getImageLoader();

		// retain this fragment so that WebView keeps full state
		setRetainInstance(true);
	}

	private void initArguments() {
		Bundle bundle = getArguments();
		if (bundle != null && bundle.containsKey("myURL")) {
			startUrl = bundle.getString("myURL");
		}
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_web_view, container, false);
		Log.d(TAG, "onCreateView()");

		// On a recreated view, the retained web view may still sit in the old refresher; removing
		// it first lets initWebView add it to the new one, since a view can have only one parent.
		if (refresher != null) {
			Log.d(TAG, "onCreateView(), remove views from refresher");
			refresher.removeAllViews();
		}

		splash = view.findViewById(R.id.splash);

		reloadButton = view.findViewById(R.id.reload);
		reloadButton.setVisibility(View.GONE);

		// Apply special font
		final Typeface typeface = FontManager.getInstance(getActivity().getAssets()).getFont("Fonts/RobotoCondensed-Regular.ttf");
		((ButtonRectangle) reloadButton).setTypeface(typeface);

		progressBar = view.findViewById(R.id.progressBar);
		sponsorImage = (MyNetworkImageView) view.findViewById(R.id.sponsor_image);

		
		// The refresher must be set before initWebView, which adds the web view to it.
		initRefresher(view);
		initWebView(view);

		return view;
	}

	private void initRefresher(View view) {
		refresher = (SwipeRefreshLayout) view.findViewById(R.id.refresher);
		refresher.setVisibility(View.GONE);
		refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			public void onRefresh() {
				// Pulling down only clears the refresh spinner at once; no reload is triggered.
				refresher.setRefreshing(false);
			}
		});
	}

	/**
	 * Delegates to UpdateWidgetService: it sends a fixed message to the wearable, then forces a
	 * data send.
	 */
	public void sendData() {
		
		UpdateWidgetService.sendMessageToWear("Hello");
		UpdateWidgetService.forceSendDataToWatch();
	}

	@Override
	public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d(TAG, "onViewCreated()");

		// Applies the current global state to the overlay views just found in onCreateView.
		syncState();
	}

	private void initWebView(final View view) {

		// Only the first call creates and loads the web view; later calls reuse the retained one
		// and only rebind its callbacks and parent.
		if (webView ==  null) {
			webView = new MainWebView(getActivity());

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			webView.setLayoutParams(params);
			webView.init("http://www.news-portal.example/wrapperApp", listener);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			final String url;
			if (startUrl != null) {
				url = startUrl;
			} else {
				url = "http://www.news-portal.example/wrapperApp";
			}

			// Without network, nothing is loaded and the reload overlay is shown instead.
			if (MainWebView.isNetAvailable(getActivity())) {
				loadWithHeaders(url);
			} else {
				setState(AppState.NETWORK_UNREACHABLE);
			}
		}

		// The host activity must implement MainWebView.ScrollCallbacks; it is rebound on every
		// call because the activity may be new after recreation.
		webView.setCallbacks((MainWebView.ScrollCallbacks) getActivity());
		refresher.addView(webView);
	}

	/**
	 * Picks the next state from the current one. After NORMAL or PAGE_LOADING the splash stays
	 * hidden (PAGE_LOADING); otherwise, for example after NETWORK_UNREACHABLE, the splash returns
	 * through INITIAL_LOADING.
	 */
	private void loadWithHeaders(String url) {
		if (MainWebView.isNetAvailable(getActivity())) {
			webView.loadWithHeaders(url);

			AppState state = AppState.getState();
			if (state == AppState.NORMAL || state == AppState.PAGE_LOADING) {
				setState(AppState.PAGE_LOADING);
			} else {
				setState(AppState.INITIAL_LOADING);
			}
		} else {
			setState(AppState.NETWORK_UNREACHABLE);
		}
	}

	/**
	 * Implemented by the host activity, which is told when each page load starts and when it
	 * finishes successfully.
	 */
	public interface PageLoadedListener {
		public void onPageLoaded(String url);

		public void onStartLoading(String url);
	}

	/**
	 * Guards initialTimeoutExpired and is the monitor a waiting thread sleeps on until the timer's
	 * notifyAll.
	 */
	private final Object lock = new Object();
	/**
	 * Set by the 10-second timer and never cleared, so after the first expiry every successful
	 * load switches to NORMAL at once.
	 */
	private boolean initialTimeoutExpired = false;

	private MainWebView.WebViewListener listener = new MainWebView.WebViewListener() {

		@Override
		public void onStartLoading(String url) {
			PageLoadedListener activity = (PageLoadedListener) getActivity();
			if (activity != null) {
				activity.onStartLoading(url);
			}

			// The timer starts only for loads that begin during INITIAL_LOADING; other loads just
			// move to PAGE_LOADING.
			if (AppState.getState() != AppState.INITIAL_LOADING) {
				setState(AppState.PAGE_LOADING);
			} else {
				// Each such load gets its own single-thread scheduler, whose task sets the flag
				// and wakes any thread waiting on lock.
				ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1);
				Runnable task = new Runnable() {

					@Override
					public void run() {
						synchronized (lock) {
							initialTimeoutExpired = true;

							Log.d(TAG, "timeout expired");
							lock.notifyAll();
						}
					}
				};

				scheduler.schedule(task, 10, TimeUnit.SECONDS);
				// The delayed task still runs; the thread ends after it.
				scheduler.shutdown();
			}
		}

		@Override
		public void onLoadFinished(boolean success, String url) {

			if (success) {

				// Checking the flag under the lock means the timer cannot fire between the check
				// and the decision.
				synchronized (lock) {
					if (!initialTimeoutExpired) {
						// The state stays INITIAL_LOADING, which keeps the splash visible until
						// the timer expires.
						waitToInitialTimeout();
					} else {
						setState(AppState.NORMAL);
					}
				}
			} else {
				setState(AppState.NETWORK_UNREACHABLE);
			}
			
			PageLoadedListener activity = (PageLoadedListener) getActivity();
			// Failed loads are not reported to the activity.
			if (activity != null && success) {
				activity.onPageLoaded(url);
			}
		}

		@Override
		public void onReceivedError(int errorCode, String description, String failingUrl) {
			Log.d(TAG, "onReceivedError, errorCode: " + errorCode);

			// An error while the network is still available leaves the state unchanged.
			if (!MainWebView.isNetAvailable(getActivity())) {
				setState(AppState.NETWORK_UNREACHABLE);
			}
		}

		@Override
		public void onShareRequest(String url) {
		}

		// Waits on a new thread so the UI thread is not blocked. Each call starts one waiter;
		// notifyAll wakes all of them, and each posts NORMAL to the UI thread, where the views may
		// be changed.
		private void waitToInitialTimeout() {

			new Thread(new Runnable() {

				@Override
				public void run() {
					synchronized (lock) {
						if (!initialTimeoutExpired) {
							try {
								// wait releases the lock so the timer task can enter and set the
								// flag; an interrupt also ends the wait and still leads to NORMAL.
								lock.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							final Activity activity = getActivity();
							// The activity may be gone or finishing by the time the timer fires;
							// then no state change is posted.
							if (activity != null && !activity.isFinishing()) {

								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										setState(AppState.NORMAL);
									}
								});
							}
						}
					}
				}
			}).start();
		}

	};

	@Override
	public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.d(TAG, "onActivityCreated()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
		destroyWebView();
	}

	/**
	 * Detaches the web view from the refresher before tearing it down; afterwards webView is null,
	 * so the next initWebView builds a new one.
	 */
	public void destroyWebView() {
		refresher.removeAllViews();
		if (webView != null) {
			Log.d(TAG, "destroying webView");
			webView.stopLoading();
			webView.clearHistory();
			webView.clearCache(true);
			webView.removeAllViews();
			webView.loadUrl("about:blank");
			webView.freeMemory();
			webView.pauseTimers();
			webView.destroy();
		}

		webView = null;
	}

	/**
	 * Returns false when there is no history to go back to, leaving back handling to the caller.
	 */
	public boolean goBack() {
		if (webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return false;
		}
	}

	public void goToHomePage() {
		loadWithHeaders("http://www.news-portal.example/wrapperApp");
	}

	public void loadUrl(final String url) {
		loadWithHeaders(url);
	}

	/**
	 * Changes only overlay visibility; the global state is left as it is.
	 */
	public void moveToSplashState() {
		progressBar.setVisibility(View.VISIBLE);
		sponsorImage.setVisibility(View.VISIBLE);
		reloadButton.setVisibility(View.GONE);
	}

	/**
	 * The host must be a NavDrawerActivity; the share is tracked, then offered through a chooser
	 * titled with the send_to string.
	 */
	public void onShareURL(final String url) {
		NavDrawerActivity activity = (NavDrawerActivity) getActivity();
		AnalyticsTracker.trackAction(activity.getTracker(), "Share", url);
		
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, url);
		sendIntent.setType("text/plain");
		final String sendTo = getActivity().getString(R.string.send_to);
		startActivity(Intent.createChooser(sendIntent, sendTo));
	}
	
	public void shareCurrentUrl() {
		// Shares the URL the current page was originally requested with, before any redirects.
		onShareURL(webView.getOriginalUrl());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
	}

	public void onPause() {

		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
	}

	public void setSponsorUrl(String url) {
		Log.d(TAG, "setSponsorUrl: " + url);
		// The sponsor image is set and shown only in portrait; in landscape the call does nothing.
		if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			sponsorImage.setImageUrl(url, imageLoader);
			sponsorImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * When attached, first asks the host NavDrawerActivity to sync, then applies this fragment's
	 * overlays for the current state.
	 */
	public void syncState() {
		Log.d(TAG, "syncState: " + AppState.getState());
		
		if (getActivity() != null) {
			((NavDrawerActivity) getActivity()).syncState();
		}

		switch (AppState.getState()) {
		case INITIAL_LOADING:
			syncToInitialLoadingState();
			break;
		case NETWORK_UNREACHABLE:
			syncToNoNetworkState();
			break;
		case PAGE_LOADING:
			syncToPageLoadingState();
			break;
		case NORMAL:
			syncToNormalState();
			break;
		default:
		}
	}

	private void syncToInitialLoadingState() {
		splash.setVisibility(View.VISIBLE);
		refresher.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		reloadButton.setVisibility(View.GONE);
		sponsorImage.setVisibility(View.GONE);
	}

	private void syncToNoNetworkState() {
		splash.setVisibility(View.VISIBLE);
		refresher.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		reloadButton.setVisibility(View.VISIBLE);
		sponsorImage.setVisibility(View.GONE);
	}

	/**
	 * Sets the same visibilities as syncToNormalState. The Handler posts to the looper of the
	 * calling thread, and the delay leaves the splash in place for a moment.
	 */
	private void syncToPageLoadingState() {
		
		// switch views after a one second delay
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				splash.setVisibility(View.GONE);
				refresher.setVisibility(View.VISIBLE);
				refresher.setRefreshing(false);
				progressBar.setVisibility(View.GONE);
				reloadButton.setVisibility(View.GONE);
				sponsorImage.setVisibility(View.GONE);
			}
		}, 1000);
	}

	private void syncToNormalState() {
		
		// switch views after a one second delay
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				splash.setVisibility(View.GONE);
				refresher.setVisibility(View.VISIBLE);
				refresher.setRefreshing(false);
				progressBar.setVisibility(View.GONE);
				reloadButton.setVisibility(View.GONE);
				sponsorImage.setVisibility(View.GONE);
			}
		}, 1000);
	}
	
	/**
	 * Every state change goes through the global AppState and then refreshes the views at once.
	 */
	private void setState(AppState state) {
		Log.d(TAG, "setState: " + state);
		AppState.setState(state);
		syncState();
	}
}
