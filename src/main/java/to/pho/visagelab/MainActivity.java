/*
 * Home screen that lets the user pick a photo from the camera, the gallery, two built-in samples
 * or the last used image, then hands it off for processing. Camera and gallery go through a
 * permission check and startActivityForResult. onActivityResult turns the result into a Uri, and
 * startProcessing starts the upload service and the progress screen with a shared session id. On
 * every resume LoadLastUsedTask reads the last used Uris from preferences and, once the block is
 * measured, Glide loads the image into LastUsedTarget. clickEnabled and lastClickTime are shared
 * by the launch, result and processing code and gate isClickAllowed.
 */
package to.pho.visagelab;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.util.Arrays;

import to.pho.visagelab.events.SessionEvent;
import to.pho.visagelab.model.Retouch;
import to.pho.visagelab.services.VisageUploader;
import to.pho.visagelab.utils.ApiConfig;
import to.pho.visagelab.utils.AppPreferences;
import to.pho.visagelab.utils.AppUtils;
import to.pho.visagelab.utils.ImageUtils;
import to.pho.visagelab.utils.PermissionHelper;
import to.pho.visagelab.utils.Placeholder;
import to.pho.visagelab.utils.glide.GlideUriSignature;
import to.pho.visagelab.views.RotatedFrameLayout;
import to.pho.visagelab.views.ScaledDrawable;

public class MainActivity extends BaseActivity {

    public static final String TAG = AppUtils.getLogTag(MainActivity.class);

    /**
     * Set by LoadLastUsedTask.onPostExecute. imageUri is the local image loaded into the preview.
     * previewUri is the second stored Uri; it becomes the view tag and decides whether the block
     * is hidden.
     */
    Uri imageUri; Uri previewUri;
    /**
     * The last used block; its measured size sets the Glide target size, and it is toggled only
     * through setLastUsedVisible.
     */
    View lastUsedBlock;
    private ImageView lastUsedView;
    /**
     * The most recent LoadLastUsedTask, kept so refreshLastUsed can cancel it before starting
     * another.
     */
    private LoadLastUsedTask loadTask;

    /**
     * Output file handed to the camera app. It is saved in onSaveInstanceState and restored in
     * onCreate, so a camera result still finds it if the activity was recreated while the camera
     * was open.
     */
    private File cameraImageFile;
    private Placeholder imageSession;
    /**
     * Click gate, disabled while an external picker is open or processing is starting;
     * lastClickTime is the stamp that isClickAllowed compares against.
     */
    private boolean clickEnabled = true;
    private long lastClickTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.lockPortraitIfNeeded(this);

        setContentView(R.layout.main);
        AppUtils.doNothing();
        if(savedInstanceState != null) {
            String path = savedInstanceState.getString("extra_camera_image_path");
            if (!TextUtils.isEmpty(path)) {
                cameraImageFile = new File(path);
            }
        }
        lastUsedBlock = findViewById(R.id.lastUsedBlock);
        lastUsedView = (ImageView) findViewById(R.id.lastUsed);

        findViewById(R.id.btnInfo).setOnClickListener(new MainInfoListener(this));
        findViewById(R.id.btnCamera).setOnClickListener(new MainCameraListener(this));
        findViewById(R.id.btnGallery).setOnClickListener(new MainGalleryListener(this));
        findViewById(R.id.modelWomanFrame).setOnClickListener(new MainFirstSampleListener(this));
        findViewById(R.id.modelManFrame).setOnClickListener(new MainSecondSampleListener(this));
        findViewById(R.id.lastUsedFrame).setOnClickListener(new MainProcessListener(this));

        Point display = AppUtils.getDisplaySize(this);
        Drawable modelWomen = ContextCompat.getDrawable(this, R.drawable.woman_index_little);

        // Each sample drawable is sized by ImageUtils.calculateFitSize from its intrinsic size and
        // the display size, then wrapped in a ScaledDrawable with those dimensions.
        Point woman = ImageUtils.calculateFitSize(modelWomen.getIntrinsicWidth(), modelWomen.getIntrinsicHeight(), display.x, display.y);
        ScaledDrawable scaledWoman = new ScaledDrawable(modelWomen, woman.x, woman.y);
        RotatedFrameLayout.applyPaintFlags(scaledWoman);

        ImageView womanView = (ImageView) findViewById(R.id.modelWoman);
        womanView.setImageDrawable(scaledWoman);
        womanView.setVisibility(View.VISIBLE);

        Drawable modelMan = ContextCompat.getDrawable(this, R.drawable.man_index_little);

        Point man = ImageUtils.calculateFitSize(modelMan.getIntrinsicWidth(), modelMan.getIntrinsicHeight(), display.x, display.y);
        ScaledDrawable scaledMan = new ScaledDrawable(modelMan, man.x, man.y);
        RotatedFrameLayout.applyPaintFlags(scaledMan);

        ImageView manView = (ImageView) findViewById(R.id.modelMan);
        manView.setImageDrawable(scaledMan);
        manView.setVisibility(View.VISIBLE);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraImageFile != null) {
            outState.putString("extra_camera_image_path", cameraImageFile.getAbsolutePath());
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        refreshLastUsed();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (imageSession != null) imageSession.noOp();
    }

    /**
     * Request codes 10001 and 10002 match those used by launchCamera and launchGallery. Both
     * re-enable clicks and stamp the time, so a click within 300 ms of returning is still refused.
     * A cancelled or failed pick returns without processing, and the camera case also requires
     * that the output file exists.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        Uri uri = null;
        switch (requestCode) {
            case 10001:
                applyClickState(true, true);
                if (resultCode == RESULT_OK && cameraImageFile != null && cameraImageFile.isFile()) {
                    uri = Uri.fromFile(cameraImageFile);
                } else {
                    return;
                }
                break;
            case 10002:
                applyClickState(true, true);
                if (resultCode == RESULT_OK) {
                    uri = data.getData();
                } else {
                    return;
                }
                break;
            default:
                // Any other request code is left to the superclass.
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }

        // A non-empty Uri hides the last used block and starts processing with no separate preview
        // Uri.
        if (!AppUtils.isEmptyUri(uri)) {
            setLastUsedVisible(View.GONE);
            processUris(uri, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] p, int[] r) {
        Log.i(TAG, "onRequestPermissionsResult: code: " + requestCode + ", p: " + Arrays.toString(p) + ", r: "
                + Arrays.toString(r));
        if ((requestCode == 20001 || requestCode == 20002)
                && p.length > 0 && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(p[0])
                && r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 20001) {
                    launchCamera();
                } else {
                    launchGallery();
                }
        }
    }
    final void launchCamera() {
        if (PermissionHelper.ensurePermissions(this, 20001, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Uri fileOutputUri;
            try {
                cameraImageFile =  AppUtils.getCameraImageFile(this);
                fileOutputUri = Uri.fromFile(cameraImageFile);
            } catch (Throwable throwable) {
                // If the output file cannot be created, the error screen shows no_sd_card and no
                // camera is launched.
                showError(R.string.no_sd_card);
                return;
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileOutputUri);
            startActivityForResult(intent, 10001);
            // Clicks stay disabled until onActivityResult re-enables them.
            setClickEnabled(false);
        }
    }

    final void launchGallery() {
        if (PermissionHelper.ensurePermissions(this, 20002, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, 10002);
            setClickEnabled(false);
        }
    }
    private void setClickEnabled(boolean enabled) {
        applyClickState(enabled, false);
    }
    private void applyClickState(boolean enabled, boolean updateTime) {
        clickEnabled = enabled;
        if (updateTime) {
            lastClickTime = System.currentTimeMillis();
        }
    }
    // allows at most one click per 300 ms while clicks are enabled
    final boolean isClickAllowed() {
        if (clickEnabled) {
            final long currentTime = System.currentTimeMillis();
            if (currentTime - lastClickTime > 300L) {
                lastClickTime = currentTime;
                return true;
            }
        }
        return false;
    }
    void processUris(Uri uri, Uri previewUri) {
        startProcessing(uri, previewUri);
    }

    public class LoadLastUsedTask extends AsyncTask<Void, Void, Pair<Uri, Uri>> {
        final MainActivity activity = MainActivity.this;

        @Override
        protected Pair<Uri, Uri> doInBackground(Void... params) {
            // refreshLastUsed cancels an earlier task with cancel(false), which does not interrupt
            // it, so the task checks isCancelled itself here and again in onPostExecute.
            if (isCancelled()) {
                return null;
            }
            AppPreferences appPreferences = new AppPreferences(MainActivity.this);
            return new Pair<Uri, Uri>(appPreferences.getLastUsedLocalUri(), appPreferences.getLastUsedUri());
        }

        @Override
        protected void onPostExecute(Pair<Uri,Uri> uris) {
            if (isCancelled() || uris == null) {
                return;
            }
            MainActivity.this.imageUri = uris.first;
            MainActivity.this.previewUri = uris.second;

            // The block is hidden when there is no local image, or when previewUri is the
            // ApiConfig placeholder or default Uri.
            if (AppUtils.isEmptyUri(imageUri) || previewUri != null
                    && (ApiConfig.PLACEHOLDER_URI.equals(previewUri) || ApiConfig.DEFAULT_URI.equals(previewUri))) {
                setLastUsedVisible(View.GONE);
            } else {
                int width = lastUsedBlock.getWidth();
                int height = lastUsedBlock.getHeight();
                // A zero width or height means the block has not been measured yet, so the task
                // registers MainLayoutListener on the observer instead of loading at a zero size.
                if (width > 0 && height > 0) {
                    loadPreview(width, height);
                } else {
                    // lets wait for measuring
                    final ViewTreeObserver vto = lastUsedBlock.getViewTreeObserver();
                    if (vto != null && vto.isAlive()) {
                        vto.addOnGlobalLayoutListener(new MainLayoutListener(this, vto));
                    }
                }
            }
        }
        void loadPreview(int width, int height) {
            // Skips the load when the view is already tagged with the same previewUri and still
            // holds a live, unrecycled bitmap, so resuming does not reload an image already on
            // screen.
            final Object currentTag = MainActivity.this.lastUsedView.getTag();
            if (previewUri != null && previewUri.equals(currentTag)) {
                final Drawable drawable = MainActivity.this.lastUsedView.getDrawable();
                if (drawable instanceof BitmapDrawable) {
                    final Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                    if (bitmap != null && !bitmap.isRecycled()) {
                        return;
                    }
                }
            }
            MainActivity.this.lastUsedView.setTag(previewUri);
            // Loads imageUri, not previewUri, as a bitmap sized to the block, at immediate
            // priority, caching the resized result on disk. The request first passes through
            // GlideUriSignature.applyUriSignature with the same Uri.
            GlideUriSignature.applyUriSignature(Glide.with(MainActivity.this).load(imageUri), imageUri)
                    .asBitmap()
                    .priority(Priority.IMMEDIATE)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .override(width, height)
                    .into(new LastUsedTarget());
        }
    }

    private class LastUsedTarget extends SimpleTarget<Bitmap> {
        @Override
        public void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> transitionGlide) {
            Bitmap bitmap = null;
            // On low-end devices the bitmap is padded via ImageUtils.addPadding; a null from that
            // call falls back to the original bitmap.
            if (AppUtils.isLowEndDevice(MainActivity.this)) {
                    bitmap = ImageUtils.addPadding(MainActivity.this, resource);
            }
            if (bitmap == null) bitmap = resource;
            Point point = AppUtils.getDisplaySize(MainActivity.this);
            // The drawn size comes from fitting the bitmap to the display size, so the
            // ScaledDrawable's size can differ from the size Glide loaded at.
            point = ImageUtils.fitSizeToBitmap(bitmap, point.x, point.y);
            ScaledDrawable scaledDrawable = new ScaledDrawable(getResources(), bitmap, point.x, point.y);
            lastUsedView.setImageDrawable(scaledDrawable);
            lastUsedView.setAdjustViewBounds(true);

            setLastUsedVisible(View.VISIBLE);
        }

        @Override
        public void onLoadStarted(Drawable placeholder) {
            super.onLoadStarted(placeholder);
            // The block stays hidden while loading and after a failure, so it appears only once a
            // bitmap is ready.
            setLastUsedVisible(View.GONE);
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            super.onLoadFailed(e, errorDrawable);
            setLastUsedVisible(View.GONE);
        }
    }


    void setLastUsedVisible(int visible) {
        // Every value other than VISIBLE, including GONE, becomes INVISIBLE. The block therefore
        // keeps its layout space and measured size, which onPostExecute reads on the next resume.
        lastUsedBlock.setVisibility(visible == View.VISIBLE ? View.VISIBLE: View.INVISIBLE);
    }
    private void refreshLastUsed() {
        if (loadTask != null) {
            // Cancels unless the task is already both cancelled and finished. cancel(false) lets a
            // running doInBackground finish, and the isCancelled checks then discard its result.
            if (!loadTask.isCancelled() || loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(false);
            }
        }
        loadTask = new LoadLastUsedTask();
        loadTask.execute();
    }
    private void startProcessing(Uri image, Uri preview) {
        // Clicks are disabled for the duration and re-enabled with a fresh timestamp in finally.
        // This holds even on the no-network return or an exception.
        setClickEnabled(false);
        try {
            if (!AppUtils.isNetworkAvailable(this)) {
                showError(R.string.check_connection);
                return;
            }

            // The same session id goes to both the upload service and the processing screen, tying
            // the two to one upload.
            final double sessionId = SessionEvent.newSessionId();

            startService(VisageUploader.createIntent(this,
                    sessionId, image, preview, Retouch.all, null));
            startActivity(ProcessingActivity.createIntent(this, sessionId, image));
        } finally {
            applyClickState(true, true);
        }
    }

    void showError(int errorMessageId) {
        Intent intent = ErrorActivity.createErrorIntent(this, getString(errorMessageId));
        // FLAG_ACTIVITY_CLEAR_TOP reuses an ErrorActivity already in the task, finishing the
        // activities above it instead of stacking another error screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
