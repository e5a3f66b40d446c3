/*
 * Shows a processed photo next to its source and lets the user add retouches or effects, which are
 * sent to a background upload service and come back as events. onCreate takes the result and
 * session id from the intent or the saved state. It loads the result and the source bitmap through
 * Glide into two ResultImageHolder objects, and updateViews decides which one fills the main view
 * and which one shows in the small preview. applyEffect and applyRetouch start a session, and the
 * sticky EventBus handlers accept only replies whose session id matches sessionId. resultStateOld
 * keeps the state that finishSession restores when a session is cancelled or fails.
 */
package to.pho.visagelab;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;

import it.sephiroth.android.library.imagezoom.graphics.IBitmapDrawable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import to.pho.visagelab.dialogs.EffectsDialogFragment;
import to.pho.visagelab.dialogs.RateUsDialogFragment;
import to.pho.visagelab.dialogs.RetouchDialogFragment;
import to.pho.visagelab.dialogs.WaitDialogFragment;
import to.pho.visagelab.events.ErrorEvent;
import to.pho.visagelab.events.ResultEvent;
import to.pho.visagelab.events.SessionEvent;
import to.pho.visagelab.model.Effect;
import to.pho.visagelab.model.EffectCatalog;
import to.pho.visagelab.model.ResultState;
import to.pho.visagelab.model.Retouch;
import to.pho.visagelab.services.VisageUploader;
import to.pho.visagelab.utils.AnalyticsHelper;
import to.pho.visagelab.utils.AppUtils;
import to.pho.visagelab.utils.ImageUtils;
import to.pho.visagelab.utils.InterstitialAdListener;
import to.pho.visagelab.utils.glide.GlideUriSignature;
import to.pho.visagelab.views.AlphaButton;
import to.pho.visagelab.views.CustomImageViewTouch;
import to.pho.visagelab.views.RotatedFrameLayout;
import to.pho.visagelab.views.ScaledDrawable;

/**
 * Receives the clicks from the retouch, effects, share and ads buttons in onClick.
 */
public class ResultActivity extends BaseActivity implements View.OnClickListener
{
	public static String TAG = AppUtils.getLogTag(ResultActivity.class);

	/**
	 * Serves as the intent extra key in createIntent and as the saved-state key in
	 * onSaveInstanceState.
	 */
	private static final String EXTRA_SESSION_ID = "session_id";
	private static final String EXTRA_RETOUCH_RESULT = "extra_retouch_result";
	private static final String EXTRA_SHOWN_RESULT = "extra_retouch_result_old";
	private static final String EXTRA_RESULT_STATE = "extra_result_state";
	private static final String EXTRA_RESULT_STATE_OLD = "extra_result_state_old";
	private static final String EXTRA_BANNER_INTERSTITIAL_COUNTER = "extra_banner_interstitial_counter";

	/**
	 * onActivityResult checks this code to tell the share screen's reply from other results.
	 */
	private static final int REQUEST_SHARE = 7001;

	/**
	 * Holds -1 when no upload is pending. Every result, error and cancel handler compares its
	 * session id with this field, so replies from a replaced or cancelled session are dropped.
	 */
	private double sessionId = -1;

	private OriginalImageTarget originalTarget = new OriginalImageTarget();

	/**
	 * shownResult is the image on screen, which may carry an effect. retouchResult is the
	 * effect-free base: applyEffect uploads its resultRemote and applyRetouch uploads its
	 * sourceRemote.
	 */
	private ResultEvent shownResult;
	private ResultEvent retouchResult;
	/**
	 * resultState is the current selection. resultStateOld is the snapshot that finishSession
	 * copies back.
	 */
	private ResultState resultState, resultStateOld;
	ResultImageHolder resultHolder;
	private ResultImageHolder originalHolder;
	private CustomImageViewTouch primaryImage;
	private ImageView imagePreview;
	private TextView seeText;
	View previewContainer;
	private AlphaButton effectsButton;
	/**
	 * Tested with modulo 8 before it is incremented. Starting from 6, the first two effects see 6
	 * and 7, the third sees 8 and loads an interstitial, and after that every eighth effect does
	 * the same.
	 */
	private int interstitialCounter;
	/**
	 * When true, the next new result bitmap makes showPreview display the applied-enhancements
	 * hint.
	 */
	private boolean firstPreview;
	InterstitialAd interstitialAd;
	private InterstitialAdListener interstitialListener;
	AdView adView;
	/**
	 * Set only between onResume and onPause, so an interstitial is not shown while the activity is
	 * in the background.
	 */
	private boolean resumed;

	/**
	 * The session id travels as a double, and the result as a Parcelable, under
	 * ResultEvent.extraKey.
	 */
	public static Intent createIntent(Context context, ResultEvent result, double session)
	{
		Intent intent = new Intent(context, ResultActivity.class);
		intent.putExtra(ResultEvent.extraKey, result);
		intent.putExtra(EXTRA_SESSION_ID, session);
		return intent;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AppUtils.lockPortraitIfNeeded(this);
		setContentView(R.layout.result);
		// Two holders: one for the source image and one for the result. updateViews swaps their
		// roles while the preview is held.
		originalHolder = new ResultImageHolder(this);
		resultHolder = new ResultImageHolder(this);

		View btnRetouch = findViewById(R.id.btnRetouch); //retouch button
		btnRetouch.setOnClickListener(this);
		effectsButton = (AlphaButton) findViewById(R.id.btnEffects); //effects button
		effectsButton.setOnClickListener(this);

		View btnShares = findViewById(R.id.btnShares); //shares button
		btnShares.setOnClickListener(this);

		primaryImage = (CustomImageViewTouch) findViewById(R.id.primary_image);
		imagePreview = (ImageView) findViewById(R.id.image_preview);
		previewContainer = findViewById(R.id.previewContainer);
		previewContainer.setOnTouchListener(previewTouchListener);
		seeText = (TextView) findViewById(R.id.see);

		// setLayerType exists only from Honeycomb. The label is rendered in a software layer that
		// uses the antialias, filter and dither paint flags.
		if (AppUtils.isHoneycombOrLater())
		{
			seeText.setLayerType(View.LAYER_TYPE_SOFTWARE,
					new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
		}

		// On a fresh start the intent supplies the result and session, and both states start
		// empty. On a restore, every field comes from the bundle written by onSaveInstanceState.
		if (savedInstanceState == null)
		{
			Intent intent = getIntent();

			sessionId = intent.getDoubleExtra(EXTRA_SESSION_ID, -1);
			retouchResult = intent.getParcelableExtra(ResultEvent.extraKey);
			shownResult = retouchResult;

			resultState = new ResultState();
			resultStateOld = new ResultState();

			// Starting at 6 places the first interstitial load on the third effect; see the field
			// comment.
			interstitialCounter = 6;
			firstPreview = true;
		}
		else
		{
			sessionId = savedInstanceState.getDouble(EXTRA_SESSION_ID);
			shownResult = savedInstanceState.getParcelable(EXTRA_SHOWN_RESULT);
			retouchResult = savedInstanceState.getParcelable(EXTRA_RETOUCH_RESULT);
			resultState = savedInstanceState.getParcelable(EXTRA_RESULT_STATE);
			resultStateOld = savedInstanceState.getParcelable(EXTRA_RESULT_STATE_OLD);
			interstitialCounter = savedInstanceState.getInt(EXTRA_BANNER_INTERSTITIAL_COUNTER);

			FragmentManager fm = getSupportFragmentManager();
			// The retouch dialog survived the recreation. ResultLayoutListener receives the button
			// and its observer once layout is done.
			if (RetouchDialogFragment.find(fm) != null)
			{
				ViewTreeObserver vto = btnRetouch.getViewTreeObserver();
				if (vto != null && vto.isAlive())
				{
					vto.addOnGlobalLayoutListener(new ResultLayoutListener(this, btnRetouch, vto));
				}
			}

			WaitDialogFragment waitDialog = WaitDialogFragment.find(fm);
			// The restored wait dialog still points at the old activity's listener, so it is given
			// this instance's cancelListener.
			if (waitDialog instanceof WaitDialogFragment)
			{
				waitDialog.setCancelListener(cancelListener);
			}
		}

		// Neither bitmap is loaded yet at this point, so this only hides the preview container.
		updateViews();

		// The target size comes from the result's width and height. Both images load at the
		// same size, so focus points match.
		Point targetSize = AppUtils.getTargetSize(this, shownResult.width, shownResult.height);

		RequestManager requestManager = Glide.with(this);
		// The first load passes false, false: a successful load keeps the session id and leaves
		// any wait dialog open.
		requestManager.load(shownResult.resultRemote)//
				.asBitmap()//
				.priority(Priority.IMMEDIATE)//
				.override(targetSize.x, targetSize.y)//
				.into(new ResultImageTarget(sessionId, false, false));

		// The source is read from the local uri without a disk cache. The signature is derived
		// from the same uri.
		GlideUriSignature.applyUriSignature(requestManager.load(shownResult.sourceLocal), shownResult.sourceLocal)//
				.asBitmap()//
				.diskCacheStrategy(DiskCacheStrategy.NONE)//
				.override(targetSize.x, targetSize.y)//
				.into(originalTarget);

		if (AppUtils.alwaysTrue())
		{
			findViewById(R.id.btnAds).setOnClickListener(this);
			adView = (AdView) findViewById(R.id.adViewSmart);
			// Posting to the AdView runs ResultAdLoader after the view is attached and laid out.
			adView.post(new ResultAdLoader(this));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putDouble(EXTRA_SESSION_ID, sessionId);
		outState.putParcelable(EXTRA_SHOWN_RESULT, shownResult);
		outState.putParcelable(EXTRA_RETOUCH_RESULT, retouchResult);
		outState.putParcelable(EXTRA_RESULT_STATE, resultState);
		outState.putParcelable(EXTRA_RESULT_STATE_OLD, resultStateOld);
		outState.putInt(EXTRA_BANNER_INTERSTITIAL_COUNTER, interstitialCounter);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Registering for sticky events delivers any result or error that was posted while the
		// activity was stopped.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		resumed = true;
		if (AppUtils.alwaysTrue())
		{
			adView.resume();

			// An interstitial that finished loading while the activity was paused is shown when it
			// comes back.
			InterstitialAd ad = interstitialAd;
			InterstitialAdListener l = interstitialListener;
			if (ad != null && l.isLoaded())
			{
				ad.show();
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		resumed = false;
		if (AppUtils.alwaysTrue())
		{
			adView.pause();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		resumed = false;
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		resumed = false;
		if (AppUtils.alwaysTrue())
		{
			adView.destroy();
		}
		// Clears both image views so they no longer refer to the result and source bitmaps.
		primaryImage.setImageDrawable(null);
		imagePreview.setImageDrawable(null);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btnRetouch:
			FragmentManager fm = getSupportFragmentManager();
			// The find check stops repeated taps from stacking a second retouch dialog.
			if (RetouchDialogFragment.find(fm) == null)
			{
				RetouchDialogFragment.show(fm, v, resultState.retouch);
			}
			break;
		case R.id.btnEffects:
			if (EffectsDialogFragment.find(getSupportFragmentManager()) == null)
			{
				// The dialog opens at the saved group and effect positions. The preview container
				// then shrinks out and is set to GONE when the animation ends.
				EffectsDialogFragment.show(getSupportFragmentManager(), resultState.groupPosition, resultState.effectPosition);

				Animation out = AnimationUtils.loadAnimation(this, R.anim.shrink_fade_out_from_bottom);

				out.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						previewContainer.setVisibility(View.GONE);
					}
				});

				previewContainer.startAnimation(out);
			}
			break;
		case R.id.btnShares:

			// The analytics label is the name of the effect currently selected.
			AnalyticsHelper.sendHit(this, new HitBuilders.EventBuilder()//
					.setCategory("category_result")//
					.setAction("share")//
					.setLabel(getString(resultState.effect.getNameRes()))//
					.build());

			if (AppUtils.isNetworkAvailable(this))
			{
				// Sharing needs a connection. Without one a toast is shown and the share screen
				// does not open.
				startActivityForResult(ShareActivity.createIntent(this, AppUtils.alwaysTrue() ? shownResult.resultThumb : shownResult.resultRemote), REQUEST_SHARE);
			}
			else
			{
				AppUtils.showToast(this, R.string.check_connection, Toast.LENGTH_LONG);
			}
			break;
		case R.id.btnAds:
			openProBanner();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_SHARE)
		{
			// When the share screen returns RESULT_FIRST_USER, the rate-us dialog is shown.
			if (resultCode == RESULT_FIRST_USER)
			{
				RateUsDialogFragment.show(getSupportFragmentManager());
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * A cancel counts only when it matches the live session. Stale dialogs and the idle -1 state
	 * are ignored.
	 */
	private final WaitDialogFragment.CancelListener cancelListener = new WaitDialogFragment.CancelListener() {

		@Override
		public void onCancelled(double session)
		{
			if (sessionId == session && sessionId != -1)
			{
				finishSession(session);
			}
		}
	};

	/**
	 * first is the new result and second an optional new effect-free base. The event is dropped
	 * unless its session matches the live one, and it is removed from the sticky store so a later
	 * register does not replay it.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void handle(Pair<ResultEvent, ResultEvent> event)
	{
		if (sessionId == -1 || event == null || event.first == null || event.first.getSessionId() != sessionId || AppUtils.isActivityDestroyed(this))
		{
			return;
		}
		EventBus.getDefault().removeStickyEvent(event);

		shownResult = event.first;
		// With no effect chosen, the new result becomes the base for later effects and the saved
		// effect group and position are reset.
		if (resultState.effect.isNone())
		{
			retouchResult = event.first;
			resultState.effect = EffectCatalog.NONE;
			resultState.groupPosition = resultStateOld.groupPosition = 0;
			resultState.effectPosition = resultStateOld.effectPosition = 0;
		}
		else if (event.second != null)
		{
			retouchResult = event.second;
		}
		// An analytics failure is only logged, so the image still loads.
		try
		{
			AnalyticsHelper.sendHit(this, new HitBuilders.EventBuilder()//
					.setCategory("category_result")//
					.setAction("effect")//
					.setLabel(getString(resultState.effect.getNameRes()))//
					.build());
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		// loadResultImage passes true, true: after a successful load the session ends and the wait
		// dialog is dismissed.
		firstPreview = true;
		loadResultImage();
	}

	/**
	 * A matching error rolls back the selection through finishSession, closes the wait dialog and
	 * shows the error text as a toast.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void handle(ErrorEvent event)
	{
		double session = event.getSessionId();
		if (sessionId != -1 && session == sessionId && !AppUtils.isActivityDestroyed(this))
		{
			EventBus.getDefault().removeStickyEvent(event);
			finishSession(sessionId);
			String error = event.error;
			WaitDialogFragment.dismiss(getSupportFragmentManager());
			AppUtils.showToast(this, error, Toast.LENGTH_LONG);
		}
	}

	public void animateIn()
	{
		Animation in = AnimationUtils.loadAnimation(this, R.anim.grow_fade_in_from_bottom);
		in.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				// The container becomes visible when the grow animation starts, so the growth
				// itself can be seen.
				previewContainer.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
			}
		});
		previewContainer.startAnimation(in);
	}

	private void startUpload(Uri uri, Retouch retouch, String effect)
	{
		// A fresh id replaces any earlier session, so replies to that session no longer match and
		// are ignored.
		sessionId = SessionEvent.newSessionId();
		WaitDialogFragment.show(sessionId, getSupportFragmentManager(), R.string.processing_for_effect).setCancelListener(cancelListener);
		// The uploader receives the local source, the image to process, the retouch, which may be
		// null, and the effect name, which may be null.
		startService(VisageUploader.createIntent(this, sessionId, shownResult.sourceLocal, uri, retouch, effect));
	}

	private void finishSession(double session)
	{
		// Ends only the live session. It stops the uploader, drops any interstitial and restores
		// the selection saved before the session began.
		if (session == sessionId && session != -1)
		{
			sessionId = -1;
			stopService(new Intent(getApplicationContext(), VisageUploader.class));
			releaseInterstitial();

			resultState.copyFrom(resultStateOld);

			EffectsDialogFragment fragment = EffectsDialogFragment.find(getSupportFragmentManager());
			if (fragment != null)
			{
				// The group is selected only for a positive effect position. Position 0 restores
				// just the effect selection.
				if (resultState.effectPosition > 0)
				{
					fragment.selectGroup(resultState.groupPosition);
				}
				fragment.selectEffect(resultState.effectPosition);
			}

			updateViews();
		}
	}

	public void applyEffect(Effect effect, int groupPosition, int effectPosition)
	{
		FragmentManager fm = getSupportFragmentManager();
		// Pro effects change no state. The dialog's selection is cleared and the pro banner opens
		// instead.
		if (AppUtils.alwaysTrue() && effect.isPro())
		{
			EffectsDialogFragment dialog = EffectsDialogFragment.find(fm);
			if (dialog != null)
			{
				dialog.clearSelection();
			}
			openProBanner();
		}
		else
		{
			// The snapshot is taken only while no wait dialog is open, so repeated choices during
			// an upload keep the state from before that upload as the rollback point.
			if (WaitDialogFragment.find(getSupportFragmentManager()) == null)
			{
				resultStateOld.copyFrom(resultState);
			}
			resultState.set(groupPosition, effectPosition, resultState.retouch, effect);

			// Flag 0 pops the back stack down to the entry named EffectsDialogFragment.TAG and
			// leaves that entry in place.
			fm.popBackStack(EffectsDialogFragment.TAG, 0);
			// Choosing no effect needs no upload. A new session id lets the ResultImageTarget
			// created by loadResultImage pass its session check, then clear the id, while
			// shownResult falls back to the effect-free base.
			if (resultState.effect.isNone())
			{
				sessionId = SessionEvent.newSessionId();
				shownResult = retouchResult;
				loadResultImage();
			}
			else
			{
				if (interstitialCounter++ % 8 == 0)
				{
					loadInterstitial();
				}
				String effectName = getString(resultState.effect.getNameRes());
				// Effects are applied to the retouched result and sent without a retouch.
				startUpload(retouchResult.resultRemote, null, effectName);
			}
		}
	}

	public void applyRetouch(Retouch ret, Retouch oldRet)
	{
		// The snapshot stores the previous retouch, so a failed or cancelled upload restores it.
		// The new retouch is applied to the remote source together with the current effect, if
		// there is one.
		resultStateOld.copyFrom(resultState);
		resultStateOld.retouch = oldRet;
		resultState.retouch = ret;

		String effect;
		if (resultState.effect.isNone())
		{
			effect = null;
		}
		else
		{
			effect = getString(resultState.effect.getNameRes());
		}
		startUpload(retouchResult.sourceRemote, ret, effect);
	}

	void openProBanner()
	{
		startActivity(new Intent(this, ProBannerActivity.class));
	}

	/**
	 * Creates a new ad with ResultAdListener as its listener and posts AdLoadRunnable to the main
	 * looper. Any failure is only logged.
	 */
	private void loadInterstitial()
	{
		if (AppUtils.alwaysTrue())
		{
			try
			{
				interstitialAd = new InterstitialAd(this);
				interstitialAd.setAdUnitId(getString(R.string.interstitial_id_for_effects));
				interstitialListener = new ResultAdListener(this);
				interstitialAd.setAdListener(interstitialListener);

				new Handler(Looper.getMainLooper()).post(new AdLoadRunnable(this));
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}

	final void showInterstitialIfReady()
	{
		InterstitialAd ad = interstitialAd;
		InterstitialAdListener l = interstitialListener;
		// Shows the ad only when it has loaded, the activity is resumed and not destroyed. It is
		// released at once, so each ad is shown a single time.
		if (AppUtils.alwaysTrue() && ad != null && l.isLoaded() && resumed && !AppUtils.isActivityDestroyed(this))
		{
			ad.show();
			releaseInterstitial();
		}
	}

	private void releaseInterstitial()
	{
		// Detaches the listener and drops both references.
		if (AppUtils.alwaysTrue() && interstitialAd != null)
		{
			interstitialAd.setAdListener(null);

			interstitialAd = null;
			interstitialListener = null;
		}
	}

	private void updateEffectButton()
	{
		// Shows the generic label while no effect is chosen. Otherwise it shows the effect's short
		// name.
		int text = resultState.effect.isNone() ? R.string.effect : resultState.effect.getShortNameRes();
		effectsButton.setText(text);
	}

	private void showAppliedHint()
	{
		TextView popUp = (TextView) findViewById(R.id.txtPopUp);

		// A count of zero or less uses the no-enhancements text. A count of 3 uses the plural
		// string with 3 as both the quantity and the argument.
		int rets = resultState.retouch.countEnabled();
		Resources resources = getResources();
		String popUpText;

		if (rets <= 0)
		{
			popUpText = resources.getString(R.string.no_enchancements_applied);
		}
		else
		{
			popUpText = resources.getQuantityString(R.plurals.n_enchancements_applied, rets, rets);
		}
		popUp.setText(popUpText);
		popUp.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.fadeout_text);
		// HideViewAnimationListener receives the popup view together with the fade-out animation.
		animation.setAnimationListener(new HideViewAnimationListener(this, popUp));
		popUp.setAnimation(animation);
	}

	private final PreviewTouchListener previewTouchListener = new PreviewTouchListener();

	/**
	 * Holding the preview shows the source image in the main view until the finger lifts. A quick
	 * tap shows a hint toast once for the lifetime of this listener.
	 */
	private class PreviewTouchListener implements View.OnTouchListener
	{
		private boolean pressed = false;
		private long downTime;
		private boolean tapShown;

		public boolean isPressed()
		{
			return pressed;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				// updateViews reads isPressed, so the flag must be set before it is called.
				downTime = System.currentTimeMillis();
				pressed = true;
				updateViews();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				pressed = false;
				updateViews();
				// A press released within the system tap timeout counts as a tap, not a hold.
				if (System.currentTimeMillis() - downTime <= ViewConfiguration.getTapTimeout() && !tapShown)
				{
					tapShown = true;
					AppUtils.showToast(ResultActivity.this, R.string.tap_and_hold_to_preview, Toast.LENGTH_LONG);
				}
				break;
			default:
				break;
			}
			// Consuming every event keeps the up and cancel events coming to this listener.
			return true;
		}

	}

	/**
	 * Stores a new result bitmap with its face focus and refreshes the views, then zooms the main
	 * view onto the face. Nothing is zoomed without a face rectangle or with a non-positive focus.
	 */
	void showPreview(Bitmap bitmap)
	{
		PointF focus = computeCenter(bitmap, shownResult);
		if (bitmap != resultHolder.getBitmap())
		{
			resultHolder.setBitmap(bitmap, (int) focus.x, (int) focus.y);
			updateViews();
			if (firstPreview)
			{
				// The hint is skipped while the effects dialog covers the screen, but firstPreview
				// is still cleared.
				if (EffectsDialogFragment.find(getSupportFragmentManager()) == null)
				{
					showAppliedHint();
				}
			}
			firstPreview = false;
			updateEffectButton();
		}
		if (shownResult.faceRect == null || focus.x <= 0 || focus.y <= 0)
		{
			return;
		}
		int vw = primaryImage.getWidth();
		int vh = primaryImage.getHeight();
		float scale;

		if (vw > 0 && vh > 0)
		{
			// The view's aspect ratio is compared with the image's (width over height) to
			// find the image area visible after fitting. The zoom is that area over the face box,
			// so the face fills the view.
			float va = vw / (float) vh;
			float ia = shownResult.width / (float) shownResult.height;
			float w, h;
			if (va > ia)
			{
				h = shownResult.height;
				w = h * va;
			}
			else
			{
				w = shownResult.width;
				h = w / va;
			}
			// Example: a 1080x1920 view gives va 0.5625. A 1000x1500 image gives ia 0.667, so w is
			// 1000 and h is about 1778. A 250x300 face gives min(4.0, 5.93), so the scale is 4.
			scale = Math.min(w / shownResult.faceRect.width(), h / shownResult.faceRect.height());

			// The face centre is the zoom anchor, and 1800 is passed as the duration.
			primaryImage.zoomTo(scale, focus.x, focus.y, 1800L);
		}
		else
		{
			// The view has no size yet. ResultSizeListener is registered so the work can run once
			// the view is measured.
			primaryImage.setOnSizeChangeListener(sizeChangeListener);
		}
	}

	private final CustomImageViewTouch.OnSizeChangeListener sizeChangeListener = new ResultSizeListener(this);

	private static PointF computeCenter(Bitmap bitmap, ResultEvent result)
	{
		// (-1, -1) means no focus. Both showPreview and buildScaledDrawable treat non-positive
		// coordinates as absent.
		PointF focus = new PointF(-1, -1);
		if (bitmap == null || result == null || result.faceRect == null)
		{
			return focus;
		}
		if (result.width <= 0 || result.height <= 0 || result.faceRect.width() <= 0 || result.faceRect.height() <= 0)
		{
			return focus;
		}
		// The face rectangle is in the coordinates of the full result image. It is scaled to the
		// loaded bitmap: a 2000-wide image loaded at 1000 gives scale 0.5, so a face centre at x
		// 800 maps to 400.
		float scale = bitmap.getWidth() / (float) result.width;
		focus.x = result.faceRect.centerX() * scale;
		focus.y = scale * result.faceRect.centerY();
		return focus;
	}

	private void loadResultImage()
	{
		Point targetSize = AppUtils.getTargetSize(this, shownResult.width, shownResult.height);
		// Uses the live sessionId, so a session started after this request makes its result be
		// ignored.
		Glide.with(this)//
				.load(shownResult.resultRemote)//
				.asBitmap()//
				.priority(Priority.IMMEDIATE)//
				.override(targetSize.x, targetSize.y)//
				.into(new ResultImageTarget(sessionId, true, true));
	}

	/**
	 * Receives one Glide result bitmap. The session id is copied when the request is made, and the
	 * outcome is acted on only if the activity still has that session.
	 */
	private class ResultImageTarget extends SimpleTarget<Bitmap>
	{
		private final double sessionId;
		private final boolean clearSession, dismissWait;

		public ResultImageTarget(double sessionId, boolean clearSession, boolean dismissWait)
		{
			this.sessionId = sessionId;
			this.clearSession = clearSession;
			this.dismissWait = dismissWait;
		}

		@Override
		public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation)
		{
			Log.i(TAG, "Result image loaded");
			if (!AppUtils.isActivityDestroyed(ResultActivity.this) && ResultActivity.this.sessionId == sessionId)
			{
				if (clearSession)
				{
					// Ending the session here means later error or cancel events for it no longer
					// match.
					ResultActivity.this.sessionId = -1;
				}
				if (dismissWait)
				{
					WaitDialogFragment.dismiss(getSupportFragmentManager());
				}
				showPreview(resource);
			}
		}

		@Override
		public void onLoadFailed(Exception ex, Drawable errorDrawable)
		{
			Log.e(TAG, "Result image loading failed ", ex);
			if (!AppUtils.isActivityDestroyed(ResultActivity.this) && ResultActivity.this.sessionId == sessionId)
			{
				// A failed result load replaces this screen with ErrorActivity. CLEAR_TOP removes
				// the activities above an existing instance of it.
				Intent intent = ErrorActivity.createIntentForError(ResultActivity.this, ex);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		}
	}

	private class OriginalImageTarget extends SimpleTarget<Bitmap>
	{
		@Override
		public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation)
		{
			Log.i(TAG, "Original image loaded '" + shownResult.sourceLocal + "'");
			if (!AppUtils.isActivityDestroyed(ResultActivity.this))
			{
				// The focus comes from retouchResult's face rectangle, not shownResult's. There is
				// no session check, because the source load belongs to no session.
				PointF focus = computeCenter(resource, retouchResult);
				originalHolder.setBitmap(resource, (int) focus.x, (int) focus.y);
				updateViews();
			}
		}

		@Override
		public void onLoadFailed(Exception ex, Drawable errorDrawable)
		{
			super.onLoadFailed(ex, errorDrawable);
			Log.e(TAG, "Original image loading failed", ex);
			if (!AppUtils.isActivityDestroyed(ResultActivity.this))
			{
				// Empties the holder before leaving, so updateViews keeps the preview hidden.
				originalHolder.setBitmap(null, -1, -1);

				Intent intent = ErrorActivity.createIntentForError(ResultActivity.this, ex);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		}
	}

	private void updateViews()
	{
		// Does nothing visible until a result bitmap exists. Without one, the preview stays
		// hidden.
		if (resultHolder != null && resultHolder.getBitmap() != null)
		{
			Drawable drawable;
			final int v;
			final ResultImageHolder target, previewTarget;
			// Swapping is allowed only when the source is loaded and the effects dialog is closed.
			// While pressed, the source fills the main view and the result goes in the preview;
			// otherwise the reverse.
			if (originalHolder != null && originalHolder.getBitmap() != null && EffectsDialogFragment.find(getSupportFragmentManager()) == null)
			{
				target = previewTouchListener.isPressed() ? originalHolder : resultHolder;
				previewTarget = target == resultHolder ? originalHolder : resultHolder;
				drawable = previewTarget == null ? null : previewTarget.getDrawable();
				v = View.VISIBLE;
			}
			else
			{
				target = resultHolder;
				previewTarget = originalHolder;
				drawable = previewTarget == null ? null : previewTarget.getDrawable();
				v = View.GONE;
			}
			imagePreview.setImageDrawable(drawable);
			// A missing preview drawable hides the container even when the swap branch asked for
			// VISIBLE.
			if (drawable == null && previewContainer.getVisibility() != View.GONE)
			{
				previewContainer.setVisibility(View.GONE);
			}
			else if (previewContainer.getVisibility() != v)
			{
				previewContainer.setVisibility(v);
			}
			// The label names the image that holding the preview would show.
			seeText.setText(target == resultHolder ? R.string.see_source : R.string.see_result);

			drawable = primaryImage.getDrawable();
			Bitmap bitmap = target.getBitmap();
			// The main view is reset only when it does not already hold the chosen bitmap as both
			// a BitmapDrawable and an IBitmapDrawable. A non-identity display matrix is passed
			// back in, so the current zoom survives a swap.
			if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() != bitmap
					|| !(drawable instanceof IBitmapDrawable)
					|| ((IBitmapDrawable) drawable).getBitmap() != bitmap)
			{
				Matrix matrix = primaryImage.getDisplayMatrix();
				primaryImage.setImageBitmap(bitmap, matrix == null || matrix.isIdentity() ? null : matrix, -1, -1);
			}
		}
		else
		{
			previewContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Holds one bitmap and its focus point, and lazily builds a square crop drawable for the small
	 * preview.
	 */
	public static class ResultImageHolder
	{
		@SuppressWarnings("hiding")
		private final Context context;
		private Bitmap bitmap;
		private Drawable drawable;
		private int maxSize, margin;
		private int focusX = -1, focusY = -1;

		public ResultImageHolder(Context context)
		{
			super();
			this.context = context;
			maxSize = AppUtils.getMaxPreviewSize(context);
			margin = AppUtils.getDisplayDensityCeil(context);
		}

		public Bitmap getBitmap()
		{
			// A recycled bitmap is reported as null, so callers treat it as not loaded.
			return bitmap != null && !bitmap.isRecycled() ? bitmap : null;
		}

		public void setBitmap(Bitmap bitmap, int focusX, int focusY)
		{
			this.bitmap = bitmap;
			// Clearing the cached drawable forces the next getDrawable to crop the new bitmap
			// around the new focus.
			drawable = null;
			this.focusX = focusX;
			this.focusY = focusY;
		}

		/**
		 * Fits the whole bitmap to the display size without cropping. Returns null when there is
		 * no usable bitmap.
		 */
		private Drawable createDrawable()
		{
			ScaledDrawable result;
			if (bitmap != null && !bitmap.isRecycled())
			{
				final Point displaySize = AppUtils.getDisplaySize(context);
				final Point size = ImageUtils.fitSizeToBitmap(bitmap, displaySize.x, displaySize.y);
				result = new ScaledDrawable(context.getResources(), bitmap, size.x, size.y);
				RotatedFrameLayout.applyPaintFlags(result);
			}
			else
			{
				result = null;
			}
			return result;
		}

		/**
		 * Caches the square crop. When building it fails, a new uncached full-image drawable is
		 * returned on each call, and that may be null too.
		 */
		public Drawable getDrawable()
		{
			if (drawable == null)
			{
				buildScaledDrawable();
				if (drawable == null)
				{
					return createDrawable();
				}
			}
			return drawable;
		}

		private void buildScaledDrawable()
		{
			Drawable result;

			// With no usable bitmap, or a non-positive size or margin, it falls back to the
			// full-image drawable.
			if (bitmap == null || bitmap.isRecycled() || maxSize <= 0 || margin <= 0)
			{
				result = createDrawable();
			}
			else
			{
				Bitmap scaledBitmap = null;
				try
				{
					Rect dst = new Rect(margin, margin, maxSize - margin, maxSize - margin);
					int imageWidth = bitmap.getWidth();
					int imageHeight = bitmap.getHeight();
					// The crop is a square with side 2*offset. An odd short side loses one pixel:
					// 801 gives offset 400 and side 800.
					int offset = Math.min(imageWidth, imageHeight) >> 1;

					Rect src;
					if (imageWidth >= imageHeight)
					{
						int x;
						if (focusX <= 0 || focusX >= imageWidth)
						{
							x = imageWidth >> 1;
						}
						else
						{
							// Centres the square on the focus along the long axis, clamped to stay
							// inside the image. For 1200x800 with focusX 1100, offset is 400, x is
							// 800 and the crop runs from 400 to 1200. With no focus, x is 600 and
							// the crop runs from 200 to 1000.
							x = Math.min(imageWidth - offset, Math.max(offset, focusX));
						}
						src = new Rect(x - offset, 0, x + offset, imageHeight);
					}
					else
					{
						int y;
						if (focusY <= 0 || focusY >= imageHeight)
						{
							y = imageHeight >> 1;
						}
						else
						{
							y = Math.min(imageHeight - offset, Math.max(offset, focusY));
						}
						src = new Rect(0, y - offset, imageWidth, y + offset);
					}

					// The crop is drawn into a maxSize square and inset by the margin on every
					// side.
					scaledBitmap = Bitmap.createBitmap(maxSize, maxSize, Bitmap.Config.ARGB_8888);

					Canvas c = new Canvas(scaledBitmap);
					c.drawBitmap(bitmap, src, dst, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
					Point displaySize = AppUtils.getDisplaySize(context);
					Point fitSize = ImageUtils.fitSizeToBitmap(scaledBitmap, displaySize.x, displaySize.y);
					result = new ScaledDrawable(context.getResources(), scaledBitmap, fitSize.x, fitSize.y);
					RotatedFrameLayout.applyPaintFlags(result);
				}
				catch (Throwable t)
				{
					// Any failure, including running out of memory, frees the partial bitmap and
					// leaves the drawable null, so getDrawable uses its fallback.
					t.printStackTrace();
					if (scaledBitmap != null)
					{
						scaledBitmap.recycle();
					}
					result = null;
				}
			}
			drawable = result;
		}
	}
}
