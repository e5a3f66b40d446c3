/*
 * Shares one result image, passed in as a Uri extra, to social apps, mail, the gallery or through
 * a server upload. onCreate starts three background jobs: CounterLoadTask reads the persisted
 * share counter, FetchImageTask copies the image into the app cache as shareFile, and Glide loads
 * a small preview. Button clicks reach shareTo, which either sends shareFile straight to an app or
 * runs UploadTask to get web links and then opens a share page. A click that comes before
 * shareFile is ready, or while an upload runs, is kept in pendingShareAction and replayed later.
 * Shares that get started call advanceShareStep, which can change the activity result.
 */
package to.pho.visagelab;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

import to.pho.visagelab.dialogs.WaitDialogFragment;
import to.pho.visagelab.services.DownloadToGallery;
import to.pho.visagelab.utils.ApiConfig;
import to.pho.visagelab.utils.AppPreferences;
import to.pho.visagelab.utils.AppUtils;
import to.pho.visagelab.utils.ImageUtils;
import to.pho.visagelab.utils.OpeApiClient;
import to.pho.visagelab.utils.PermissionHelper;
import to.pho.visagelab.views.RotatedFrameLayout;
import to.pho.visagelab.views.ScaledDrawable;

public class ShareActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Key under which onSaveInstanceState keeps shareFile's absolute path, so a recreated activity
	 * reuses the copy instead of fetching the image again.
	 */
	public static final String EXTRA_SHARE_FILE = "extra_share_file";
	private static final String TAG = AppUtils.getLogTag(ShareActivity.class);
	/**
	 * Multipart field names and fixed values that UploadTask sends to the share server; the image
	 * goes by its Uri string, with the source type set to url.
	 */
	public static final String APP_KEY = "app_key";
	public static final String APP_KEY_VALUE = "YOUR_APP_KEY";
	public static final String IMAGES_SRC = "images[src]";
	public static final String IMAGES_SRC_TYPE = "images[src_type]";
	public static final String IMAGES_CAPTION = "images[caption]";
	public static final String IMAGES_COMMENT_ENABLED = "comment_enabled";
	public static final String SRC_URL = "url";
	public static final String ENABLED = "1";

	/**
	 * Cache copy of the image, filled by FetchImageTask or by saved state; while it is null,
	 * shareTo queues local shares instead of sending them.
	 */
	private File shareFile;
	private Uri imageUri;
	/**
	 * Links parsed from the server reply; once both are set, later uploads skip the request and
	 * reuse them.
	 */
	private String webPageUrl;
	private String largeImageUrl;

	/**
	 * The running or last upload; shareTo starts a new one only when this is null, cancelled or
	 * finished.
	 */
	private UploadTask shareTask;
	/**
	 * Button id of a share waiting to be replayed, or -1 for none; replays check for a value above
	 * zero.
	 */
	int pendingShareAction = -1;
	private AppPreferences shareCounter;

	/**
	 * Persisted share count, -1 until CounterLoadTask reads it on its worker thread.
	 */
	private int shareStep = -1;
	/**
	 * Set once advanceShareStep reaches a counted step; it is not saved, so a recreated activity
	 * starts with false again.
	 */
	private boolean shareCompleted = false;

	public ShareActivity() {}

	/**
	 * Builds the launch intent; the Uri goes under "extra_result", the key that onCreate reads
	 * back.
	 */
	public static Intent createIntent(final Context context, final Uri fileResult) {
		final Intent intent = new Intent(context, ShareActivity.class);
		intent.putExtra("extra_result", fileResult);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppUtils.lockPortraitIfNeeded(this);
		setContentView(R.layout.share);

		// RESULT_OK is the default. advanceShareStep overrides it with RESULT_FIRST_USER once a
		// counted share step is reached.
		setResult(RESULT_OK);

		// The counter loads in the background; advanceShareStep does nothing until onCounterLoaded
		// stores it.
		new CounterLoadTask().execute();

		final Bundle extras = getIntent().getExtras();
		imageUri = extras.getParcelable("extra_result");

		// Without an image Uri nothing can be shared, so the error screen opens with CLEAR_TOP and
		// this activity finishes before any listener is set.
		if (AppUtils.isEmptyUri(imageUri)) {
			Intent errorIntent = ErrorActivity.createErrorIntent(this, getResources().getString(R.string.photo_not_readimg));
			errorIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(errorIntent);
			finish();
			return;
		}

		// After recreation the earlier cache copy is reused; FetchImageTask copies the image again
		// only when no path was saved.
		if (savedInstanceState != null) {
			final String savedFilePath = savedInstanceState.getString(EXTRA_SHARE_FILE);
			if (!TextUtils.isEmpty(savedFilePath)) {
				shareFile = new File(savedFilePath);
			}
		}

		if (shareFile == null) {
			new FetchImageTask().execute(imageUri);
		}

		findViewById(R.id.btnFacebook).setOnClickListener(this);
		findViewById(R.id.btnTwitter).setOnClickListener(this);
		findViewById(R.id.btnPinterest).setOnClickListener(this);
		findViewById(R.id.btnDownload).setOnClickListener(this);
		findViewById(R.id.btnEmail).setOnClickListener(this);
		// Instagram and the pro button get their own listeners; the Instagram one checks that the
		// app is installed before it reaches onClick.
		findViewById(R.id.btnInstagram).setOnClickListener(new InstagramClickListener(this));
		findViewById(R.id.btnGetProVersion).setOnClickListener(new ChooserClickListener(this));

		findViewById(R.id.txtLimit).setOnClickListener(new ShareFaqListener(this));

		try {
			// The preview is decoded at a third of the maximum preview size, for example 1200
			// gives 400x400, with no disk cache; a Throwable from Glide is only printed.
			final int previewSize = AppUtils.getMaxPreviewSize(this) / 3;
			Glide.with(this)
					.load(imageUri)
					.asBitmap()
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.priority(Priority.IMMEDIATE)
					.override(previewSize, previewSize)
					.into(new ShareBitmapTarget(this));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the path is saved; if shareFile is still null nothing is stored, and FetchImageTask
		// runs again after recreation.
		if (shareFile != null) {
			outState.putString(EXTRA_SHARE_FILE, shareFile.getAbsolutePath());
		}
	}

	@Override
	public void onClick(View v) {
		// The Facebook, Twitter, Pinterest, Download and Email buttons come here; Instagram
		// arrives through InstagramClickListener.
		shareTo(v.getId());
	}

	/**
	 * Facebook and Pinterest always go through the server, and Twitter does only when its app is
	 * missing. Instagram, Email and any other id share the local copy, and Download saves to the
	 * gallery after a permission check. Each call first clears any queued action, so only the
	 * latest click is kept.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void shareTo(@IdRes final int actionId) {
		pendingShareAction = -1;
		boolean shareViaServer;
		switch (actionId) {
			case R.id.btnFacebook:
			case R.id.btnPinterest:
				shareViaServer = true;
				break;
			case R.id.btnTwitter:
				shareViaServer = !isAppInstalled("com.twitter.android");
				break;
			// A missing app ends the call with a toast; when it is installed, control falls
			// through to default and the local copy is shared.
			case R.id.btnInstagram:
				if (!isAppInstalled("com.instagram.android")) {
					AppUtils.showToast(this, R.string.insta_is_absent, Toast.LENGTH_LONG);
					return;
				}
			default:
				shareViaServer = false;
				break;
			// This label sits after default, but a switch still picks it by value. The download
			// starts now only if the permission is already held; otherwise
			// onRequestPermissionsResult starts it under the same code, 20002.
			case R.id.btnDownload:
				if (PermissionHelper.ensurePermissions(this, 20002, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					startDownloadToGallery();
				}
				return;
		}

		if (shareViaServer) {
			// With no upload running, a new one starts. Otherwise the running task is cancelled
			// without interrupting and this action is queued, for the cancelled task's shareLink
			// to pass on.
			if (shareTask == null || shareTask.isCancelled() || shareTask.getStatus() == AsyncTask.Status.FINISHED) {
				shareTask = new UploadTask(actionId);
				shareTask.execute();
				return;
			} else {
				shareTask.cancel(false);
				pendingShareAction = actionId;
				return;
			}
		}
		// The cache copy is not ready yet: one wait dialog is shown and the action is queued, and
		// onImageFetched calls shareTo again once the copy exists.
		if (shareFile == null) {
			final FragmentManager fm = getSupportFragmentManager();
			if (WaitDialogFragment.find(fm) == null) {
				WaitDialogFragment.show(-1.0, fm, R.string.loading);
			}
			pendingShareAction = actionId;
			return;
		}

		// The counter moves on before the intent is sent, so it advances even if the later
		// startActivity fails.
		advanceShareStep();

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");

		final Context appContext = getApplicationContext();
		// The file Uri comes from AppUtils and is handed to AppUtils.grantUriPermissions together
		// with the intent before it is attached as the stream.
		final Uri fileUri = AppUtils.getFileUri(appContext, shareFile);
		AppUtils.grantUriPermissions(appContext, intent, fileUri);

		intent.putExtra(Intent.EXTRA_STREAM, fileUri);

		final Resources resources = getResources();
		switch (actionId) {
			case R.id.btnTwitter:
				intent.setPackage("com.twitter.android");
				intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.twitter_share_text));
				// The package is set before wrapping, so the chooser lists only that app's share
				// targets.
				intent = Intent.createChooser(intent, "Share Image");
				break;
			case R.id.btnInstagram: {
				final Toast toast = Toast.makeText(this, R.string.instagram_share_toast, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
						0, getResources().getDimensionPixelSize(R.dimen.default_button_padding_vertical));
				toast.show();

				final String shareText = resources.getString(R.string.default_share_text);
				// The caption is also put on the clipboard, using the older text ClipboardManager
				// below Honeycomb; a clipboard failure is printed and the share goes on.
				try {
					if (AppUtils.isHoneycombOrLater()) {
						ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("label", shareText);
						clipboard.setPrimaryClip(clip);
					} else {
						android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText(shareText);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}

				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				intent.setPackage("com.instagram.android");
				break;
			}
			case R.id.btnEmail:
				intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.email_share_theme));
				intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.email_share_text));

				// Mail apps are found as the handlers of an ACTION_SENDTO mailto: intent, while
				// the send itself stays ACTION_SEND so the image can be attached.
				try {
					final PackageManager pm = getPackageManager();
					final Intent shareEmail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
					final List<ResolveInfo> resInfos = pm.queryIntentActivities(shareEmail, PackageManager.GET_RESOLVED_FILTER);
					final List<LabeledIntent> labeledIntents = new ArrayList<>();

					// With exactly one mail app, the intent is pinned to it and the break reaches
					// the plain startActivity below.
					if (resInfos.size() == 1) {
						final ResolveInfo ri = resInfos.get(0);
						final String packageName = ri.activityInfo.packageName;
						intent.setPackage(packageName);
						intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
						break;
					}

					// Otherwise each handler gets its own copy of the send intent, labelled with
					// its package name and icon.
					for (ResolveInfo ri : resInfos) {
						final String packageName = ri.activityInfo.packageName;
						final Intent intent2 = new Intent(intent);
						intent2.setPackage(packageName);
						intent2.setComponent(new ComponentName(packageName, ri.activityInfo.name));
						labeledIntents.add(new LabeledIntent(intent2, packageName, ri.loadLabel(pm), ri.icon));
					}

					// The last labelled intent becomes the chooser's main target and the rest are
					// added as initial intents; for example, three apps give one main target plus
					// two extras. With no mail app, remove(-1) throws, the catch prints it, and
					// the unpinned send intent is started below.
					final Intent target = Intent.createChooser(labeledIntents.remove(labeledIntents.size() - 1), "Send Email via:");
					target.putExtra(Intent.EXTRA_INITIAL_INTENTS, labeledIntents.toArray(new LabeledIntent[labeledIntents.size()]));
					startActivity(target);
					return;
				} catch (Throwable e) {
					e.printStackTrace();
				}
		}
		startActivity(intent);
	}

	/**
	 * Scans every installed application for an exact package name match; the scan runs on each
	 * call, with nothing cached.
	 */
	boolean isAppInstalled(final String packageName) {
		final List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(0);
		for (ApplicationInfo packageInfo : packages) {
			if (packageName.equals(packageInfo.packageName)) {
				return true;
			}
		}
		return false;
	}

	private void startDownloadToGallery() {
		final Intent service = new Intent(this, DownloadToGallery.class);
		// The service gets the original image Uri, not the cache copy, so a download does not wait
		// for FetchImageTask.
		service.setData(imageUri);
		startService(service);
		advanceShareStep();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		Log.i(TAG, "onRequestPermissionsResult: code: " + requestCode + ", p: " + Arrays.toString(permissions) + ", r: " + Arrays.toString(grantResults));
		// Only the first permission and its result are checked, which matches the single
		// permission requested in shareTo.
		if (requestCode == 20002
				&& permissions.length > 0 && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])
				&& grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
			startDownloadToGallery();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first cancels an unfinished upload and clears the queued action, so shareLink
		// replays nothing. Otherwise it closes an open wait dialog, and it leaves the screen only
		// when dismiss returns false.
		if (shareTask != null && shareTask.getStatus() != AsyncTask.Status.FINISHED) {
			shareTask.cancel(false);
			shareTask = null;
			pendingShareAction = -1;
			WaitDialogFragment.dismiss(getSupportFragmentManager());
		} else {
			if (!WaitDialogFragment.dismiss(getSupportFragmentManager())) {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Moves the persisted share counter on by one. It marks the share completed and sets the result
	 * RESULT_FIRST_USER on steps 1, 3 and 6, then on every fourth step after 6 (10, 14, ...). It
	 * does nothing before the counter has loaded or once completed in this session.
	 */
	public void advanceShareStep() {
		// The cases rely on fall-through: MAX_VALUE rewinds, default breaks unless the step is 6
		// plus a multiple of 4, and a matching step drops into the counted cases.
		if (shareStep != -1 && !shareCompleted && shareCounter != null) {
			switch (shareStep) {
				case Integer.MAX_VALUE:
					// (MAX_VALUE - 6) % 4 + 6 is 7; default then breaks and the stored count
					// becomes 8, so the cycle of four goes on without int overflow.
					shareStep = ((shareStep - 6) % 4) + 6;  // rewind
				default:
					if (shareStep < 6 || (shareStep - 6) % 4 != 0) {
						break;
					}
				case 1:
				case 3:
				case 6:
					shareCompleted = true;
					setResult(RESULT_FIRST_USER);
					break;
			}
			// The counter moves on whether or not the step counted; for example, step 4 just
			// becomes 5, while step 10 counts and becomes 11.
			++shareStep;
			shareCounter.setCount(shareStep);
		}
	}

	public class FetchImageTask extends AsyncTask<Uri, Void, File> {
		/**
		 * Written on the worker thread and read in onImageFetched on the main thread.
		 */
		private volatile Throwable error = null;

		@Override
		protected File doInBackground(Uri... uri) {
			return fetchImage(uri);
		}

		protected File fetchImage(final Uri... uri) {
			if (isCancelled() || AppUtils.isActivityDestroyed(ShareActivity.this)) {
				return null;
			}

			if (uri == null || uri.length != 1) {
				return null;
			}

			try {
				// Integer.MIN_VALUE for both sizes asks Glide for the original file. get blocks
				// for up to 20 seconds, and a timeout lands in the catch as the error.
				final com.bumptech.glide.request.FutureTarget<File> target = Glide.with(ShareActivity.this)
						.load(uri[0])
						.downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE);
				final File file = target.get(20, TimeUnit.SECONDS);
				Glide.clear(target);
				if (isCancelled()) {
					return null;
				}

				final File dir = AppUtils.getAppCacheDir(ShareActivity.this);
				// mkdirs returns false when the folder already exists, so only a folder that is
				// missing and cannot be created counts as an error.
				if (!dir.mkdirs() && !dir.isDirectory()) {
					error = new Exception(ShareActivity.this.getString(R.string.can_not_process_now));
					return null;
				}

				// The name comes from the app name with spaces turned to underscores; for example,
				// "My App" gives "My_App_app.jpg", and every fetch targets this same file.
				final File shareCopy = new File(dir, ShareActivity.this.getString(R.string.app_name).replace(' ', '_') + "_app.jpg");
				AppUtils.copyFile(file, shareCopy);
				return shareCopy;
			} catch (Throwable e) {
				this.error = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(final File file) {
			onImageFetched(file);
		}

		protected void onImageFetched(final File file) {
			// When the task is cancelled or the activity destroyed, the result is dropped and no
			// queued share runs.
			if (isCancelled() || AppUtils.isActivityDestroyed(ShareActivity.this)) {
				return;
			}

			// A failed fetch replaces this screen with the error screen.
			if (error != null) {
				Intent intent = ErrorActivity.createIntentForError(ShareActivity.this, error);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return;
			}

			// The queued button id, if there is one, is replayed now that the copy is set.
			shareFile = file;
			if (pendingShareAction > 0) {
				shareTo(pendingShareAction);
			}
		}
	}

	/**
	 * Fits the bitmap to the display size and shows the same scaled drawable in both preview
	 * views, then reveals their block; a null or recycled bitmap changes nothing.
	 */
	void showPreview(Bitmap result) {
		if (result != null && !result.isRecycled()) {

			Point size = AppUtils.getDisplaySize(this);
			final int displayWidth = size.x;
			final int displayHeight = size.y;
			size = ImageUtils.fitSizeToBitmap(result, displayWidth, displayHeight);
			ScaledDrawable drawable = new ScaledDrawable(getResources(), result, size.x, size.y);
			RotatedFrameLayout.applyPaintFlags(drawable);
			((ImageView) findViewById(R.id.previewProLarge)).setImageDrawable(drawable);
			((ImageView) findViewById(R.id.previewProSmall)).setImageDrawable(drawable);
			findViewById(R.id.small_large_images_block).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Posts the image Uri to the share server to get links, then opens the share page or app for
	 * its button id. Cancelling it is how shareTo switches to a newer button.
	 */
	class UploadTask extends AsyncTask<Void, Void, Throwable> {
		final ShareActivity shareActivity = ShareActivity.this;
		private final int shareType;

		public UploadTask(@IdRes final int shareType) {
			this.shareType = shareType;
		}

		@Override
		protected void onPreExecute() {
			showLoading();
		}

		protected Throwable doInBackground(Void... voids) {
			if (isCancelled() || AppUtils.isActivityDestroyed(ShareActivity.this)) {
				return null;
			}

			// The server is asked only while a link is still missing; with both cached, the result
			// is null and shareLink uses the cached links.
			if (TextUtils.isEmpty(webPageUrl) || TextUtils.isEmpty(largeImageUrl)) {
				try {
					final Charset charset = Charset.forName("UTF-8");
					final MultipartEntity entity = new MultipartEntity();
					entity.addPart(APP_KEY, new StringBody(APP_KEY_VALUE, charset));
					entity.addPart(IMAGES_SRC, new StringBody(imageUri.toString(), charset));
					entity.addPart(IMAGES_SRC_TYPE, new StringBody(SRC_URL, charset));
					entity.addPart(IMAGES_CAPTION, new StringBody(ShareActivity.this.getResources().getString(R.string.server_share_text), charset));
					entity.addPart(IMAGES_COMMENT_ENABLED, new StringBody(ENABLED, charset));

					final String shareUrl = ApiConfig.SHARE_URL;
					final HttpURLConnection conn = OpeApiClient.openPostConnection(shareUrl);
					conn.setRequestProperty("Connection", "Keep-Alive");

					// The length and the multipart content type, including its boundary, come from
					// the entity itself.
					conn.addRequestProperty("Content-length", entity.getContentLength() + "");
					conn.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());

					OutputStream os = conn.getOutputStream();
					try {
						entity.writeTo(conn.getOutputStream());
					} finally {
						AppUtils.closeQuietly(os);
					}

					conn.connect();
					final InputStream is = conn.getInputStream();
					String json = null;
					InputStreamReader isr = null;
					BufferedReader br = null;
					try {
						isr = new InputStreamReader(is, "UTF-8");
						br = new BufferedReader(isr);
						final StringBuilder builder = new StringBuilder();
						String line;
						// Lines are joined without separators, which the JSON parse below does not
						// need.
						while ((line = br.readLine()) != null) {
							builder.append(line);
						}
						json = builder.toString();
					} finally {
						AppUtils.closeQuietly(br);
						AppUtils.closeQuietly(isr);
						AppUtils.closeQuietly(is);
					}

					// the response may come wrapped in a JSON array
					if ("]".equals(json.substring(json.length() - 1))) {
						// For example, "[{...}]" loses its first and last characters and becomes
						// one object; an empty body makes substring throw, and that is returned as
						// the error.
						json = json.substring(1, json.length() - 1);
					}

					// A missing "links", "large" or "web_page" key makes getJSONObject or
					// getString throw JSONException, which is also returned as the error.
					JSONObject links = new JSONObject(json).getJSONObject("links");
					largeImageUrl = links.getString("large");
					webPageUrl = links.getString("web_page");

				} catch (Throwable throwable) {
					Log.e(TAG, "doInBackground", throwable);
					return throwable;
				}
				return null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Throwable throwable) {
			shareLink(throwable);
		}

		protected void shareLink(final Throwable throwable) {
			if (AppUtils.isActivityDestroyed(ShareActivity.this)) {
				return;
			}
			// After cancellation by a newer click, a queued action leads to a ShareUpdateRunnable
			// for this task being posted to the main looper; with nothing queued, nothing more
			// happens.
			if (isCancelled()) {
				if (pendingShareAction > 0) {
					new Handler(Looper.getMainLooper()).post(new ShareUpdateRunnable(this));
				}
				return;
			}

			final Resources res = getResources();
			String shareLink = null;
			Intent shareIntent = null;
			if (throwable == null) {
				// No error but no links either, as when doInBackground quit early because of
				// cancellation or a destroyed activity: a toast shows the connection or error text
				// and the dialog closes.
				if (TextUtils.isEmpty(largeImageUrl) || TextUtils.isEmpty(webPageUrl)) {
					final String text;
					if (!AppUtils.isNetworkAvailable(ShareActivity.this)) {
						text = res.getString(R.string.check_connection);
					} else {
						text = ErrorActivity.getErrorMessage(res, throwable);
					}
					AppUtils.showToast(ShareActivity.this, text, Toast.LENGTH_LONG);
					hideLoading();
					return;
				}

				switch (shareType) {
					case R.id.btnFacebook: {
						// With the com.facebook.katana package installed, the page link goes to it
						// as plain text; otherwise the web sharer link is opened.
						if (isAppInstalled("com.facebook.katana")) {
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setPackage("com.facebook.katana");
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, webPageUrl);
							break;
						}
						shareLink = "https://www.facebook.com/sharer/sharer.php?u=" + webPageUrl;
						break;
					}
					case R.id.btnTwitter:
						shareLink = "https://twitter.com/intent/tweet?text= " + webPageUrl + ' ' + res.getString(R.string.twitter_share_text);
						break;
					case R.id.btnPinterest:
						// The link carries the page URL, the original image Uri as media and a
						// caption string.
						shareLink = "https://pinterest.com/pin/create/button/?url=" + webPageUrl + "&media=" + imageUri + "&description=" + res.getString(R.string.pinterest_share_text);
						break;
					default:
						return;
				}

				try {
					// Link-based shares open the built URL with ACTION_VIEW; the counter advances
					// only when startActivity does not throw.
					if (shareIntent == null) {
						shareIntent = new Intent(Intent.ACTION_VIEW, AppUtils.parseUri(shareLink));
					}
					startActivity(shareIntent);
					advanceShareStep();
				} catch (Throwable e) {
					Log.e(TAG, "share link: " + shareLink, e);
				}
				hideLoading();
			} else {
				// On an upload failure, the toast text depends on whether the network is
				// available.
				final String text;
				if (!AppUtils.isNetworkAvailable(ShareActivity.this)) {
					text = res.getString(R.string.check_connection);
				} else {
					text = ErrorActivity.getErrorMessage(res, throwable);
				}

				AppUtils.showToast(ShareActivity.this, text, Toast.LENGTH_LONG);
				hideLoading();
			}
		}

		@Override
		protected void onCancelled() {
			hideLoading();
		}

		// A cancelled task gets no onPostExecute; shareLink is where it replays the queued action.
		@Override
		protected void onCancelled(Throwable throwable) {
			// The base implementation calls onCancelled(), which closes the wait dialog before
			// shareLink runs.
			super.onCancelled(throwable);
			shareLink(throwable);
		}

		private void hideLoading() {
			WaitDialogFragment.dismiss(getSupportFragmentManager());
		}

		private void showLoading() {
			WaitDialogFragment.show(-1.0, getSupportFragmentManager(), R.string.loading);
		}
	}

	/**
	 * Prepares the preview bitmap off the main thread, padding it on low-end devices, and passes
	 * the result to showPreview.
	 */
	class BitmapProcessTask extends AsyncTask<Bitmap, Void, Bitmap> {
		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		protected Bitmap doInBackground(final Bitmap... bitmaps) {
			return processBitmap(bitmaps);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		protected void onPostExecute(final Bitmap bitmap) {
			showBitmap(bitmap);
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		protected Bitmap processBitmap(final Bitmap... bitmaps) {
			if (isCancelled() || AppUtils.isActivityDestroyed(ShareActivity.this)) {
				return null;
			}

			if (bitmaps != null && bitmaps.length == 1) {
				Bitmap result = bitmaps[0];
				if (result != null && !result.isRecycled()) {
					if (AppUtils.isLowEndDevice(ShareActivity.this)) {
						try {
							// A null from addPadding keeps the original; a throw yields null,
							// which showPreview ignores.
							Bitmap padded = ImageUtils.addPadding(ShareActivity.this, result);
							result = padded != null ? padded : result;
						} catch (Throwable e) {
							e.printStackTrace();
							result = null;
						}
					}
					return result;
				}
			}
			return null;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		protected void showBitmap(final Bitmap bitmap) {
			if (isCancelled() || AppUtils.isActivityDestroyed(ShareActivity.this)) {
				return;
			}

			showPreview(bitmap);
		}
	}

	/**
	 * Reads the persisted share counter off the main thread. shareStep is set right away, but
	 * shareCounter only after the checks on the main thread, and advanceShareStep needs both.
	 */
	public class CounterLoadTask extends AsyncTask<Void, Void, AppPreferences> {

		@Override
		protected AppPreferences doInBackground(final Void... voids) {
			return loadCounter(voids);
		}

		protected AppPreferences loadCounter(final Void... voids) {
			if (isCancelled() || AppUtils.isActivityDestroyed(ShareActivity.this)) {
				return null;
			}

			AppPreferences counter = new AppPreferences(ShareActivity.this);
			shareStep = counter.getCount();
			return counter;
		}

		@Override
		protected void onPostExecute(final AppPreferences counter) {
			onCounterLoaded(counter);
		}

		protected void onCounterLoaded(final AppPreferences counter) {
			// If the task was cancelled or the activity destroyed, shareCounter stays null and
			// advanceShareStep keeps doing nothing.
			if (counter != null && !isCancelled() && !AppUtils.isActivityDestroyed(ShareActivity.this)) {
				shareCounter = counter;
			}
		}
	}

}
