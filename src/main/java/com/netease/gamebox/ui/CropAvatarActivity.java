/*
 * Lets the user pan and zoom a picture under a fixed circular mask, then uploads the region under
 * the circle as an avatar. onCreate reads the input and output URIs from the intent, reads the
 * EXIF rotation, draws the mask and calls loadImage, which decodes a downsampled, rotated preview
 * and sets the PhotoViewAttacher zoom limits. A one-shot layout listener then pads the view to an
 * avatar-sized square and shows the preview. The action button runs cropImage on an io thread: it
 * maps the attacher's display rect back onto the original file, decodes only that region, rotates
 * it and writes a JPEG to the output URI, after which uploadAvatar gets or reuses an upload token
 * and uploads the file. The rotation field and the destroyed flag are shared between the UI
 * callbacks and the background crop.
 */
package com.netease.gamebox.ui;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.filepicker.FilePickerClient;
import com.netease.filepicker.FilePickerSuccessListener;
import com.netease.gamebox.R;
import com.netease.gamebox.ToastUtils;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.StorageUtils;
import com.netease.gamebox.db.TimedRecord;
import com.netease.gamebox.util.CodecUtils;
import com.netease.gamebox.util.DialogHelper;
import com.netease.gamebox.view.LoadingDialog;

import com.trello.rxlifecycle.android.ActivityEvent;

import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropAvatarActivity extends BaseActivity3 {

    private ImageView imageView;
    private PhotoViewAttacher photoViewAttacher;
    private Uri inputUri;
    private Uri outputUri;
    /**
     * Preview bitmap built by loadImage; the layout listener hands it to the image view, so
     * loadImage has to run before the first layout pass.
     */
    private Bitmap croppedBitmap;
    /**
     * Clockwise degrees from the EXIF orientation tag, one of 0, 90, 180 or 270; used to rotate
     * the preview, to map the crop back onto the unrotated file, and to rotate the saved result.
     */
    private int rotation = 0;
    /**
     * Set in onDestroy; the background crop and its result handler both check it so no crop work
     * or UI update happens after the activity is gone.
     */
    private boolean destroyed = false;
    private LoadingDialog progressDialog;
    private Resources resources;
    /**
     * Pixel size of the input file from the bounds-only decode; only used to choose the sample
     * size.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Side in pixels of the circular mask; the image view is padded so that its content area is a
     * square of this size.
     */
    private int avatarSize;

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_crop_avatar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        progressDialog = new LoadingDialog(this);
        // inputUri is also read as a plain file path for EXIF below, and outputUri receives the
        // cropped JPEG.
        inputUri = getIntent().getParcelableExtra("input");
        outputUri = getIntent().getParcelableExtra("output");
        avatarSize = getResources().getDimensionPixelSize(R.dimen.gamebox_crop_avatar_size);
        drawCircleMask(avatarSize);
        // If the EXIF data can't be read, rotation stays 0 and the image is shown as decoded.
        try {
            final ExifInterface exifInterface = new ExifInterface(inputUri.getPath());
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            // Flipped and transposed orientations match none of these branches and leave rotation
            // at 0.
            if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotation = 90;
            } else if(orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotation = 180;
            } else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotation = 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        imageView = (ImageView) findViewById(R.id.image);
        photoViewAttacher = new PhotoViewAttacher(imageView);
        // Decodes the preview and sets the zoom limits before layout, so croppedBitmap is ready
        // when the listener below runs.
        loadImage();
        // The view size is only known once layout has happened
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the padding and scale are applied once; setPadding itself
                // triggers another layout pass.
                imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Centres an avatar-sized content square: with a 1080x1500 view and a 600 px
                // avatar, padding is 240 left and right and 450 top and bottom.
                int paddingHorizontal = (imageView.getWidth() - avatarSize) / 2;
                int paddingVertical = (imageView.getHeight() - avatarSize) / 2;
                imageView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
                imageView.setImageBitmap(croppedBitmap);
                // update() makes the attacher recompute its base matrix for the new padding and
                // bitmap; the image then starts at minimum scale, focused on (avatarSize/2,
                // avatarSize/2), the centre of the padded square.
                photoViewAttacher.update();
                photoViewAttacher.setScale(photoViewAttacher.getMinimumScale(), imageView.getWidth() / 2 - paddingHorizontal, imageView.getHeight() / 2 - paddingVertical, false);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds one always-visible action item whose view is a text button; tapping it starts
        // cropImage.
        TextView textView = createActionTextView();
        textView.setText("完成");
        textView.setTextColor(getResources().getColor(R.color.gamebox_black));
        int paddingHorizontal = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        textView.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropImage();
            }
        });

        MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, null);
        MenuItemCompat.setActionView(item, textView);
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    protected void onDestroy() {
        // destroyed is raised before cleanup so a crop that hasn't begun its work skips it and a
        // late result is ignored.
        croppedBitmap = null;
        destroyed = true;
        if (photoViewAttacher != null) {
            photoViewAttacher.cleanup();
        }
        super.onDestroy();
    }

    /**
     * Decodes the input twice: a bounds-only pass to learn the size, then a real decode at a
     * sample size chosen against the screen size. A null bitmap, an IOException or an
     * OutOfMemoryError each show a toast and finish the activity.
     */
    private void loadImage() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream inputStream = getContentResolver().openInputStream(inputUri);
            BitmapFactory.decodeStream(inputStream, null, options);
            imageWidth = options.outWidth;
            imageHeight = options.outHeight;
            options.inJustDecodeBounds = false;
            // RGB_565 takes two bytes per pixel instead of four; the preview needs no alpha.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Display display = getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            options.inSampleSize = calculateSampleSize(imageWidth, imageHeight, point.x, point.y);
            if (inputStream != null) {
                inputStream.close();
            }
            // The bounds pass consumed the first stream, so it was closed and a fresh one is
            // opened for the real decode.
            inputStream = getContentResolver().openInputStream(inputUri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            if (inputStream != null) {
                inputStream.close();
            }
            if(bitmap == null) {
                ToastUtils.showMessageById(R.string.gamebox_fetch_image_failure);
                finish();
            } else {
                if(rotation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    int inBitmapWidth = bitmap.getWidth(), inBitmapHeight = bitmap.getHeight();
                    // The source region is limited to 4096 px on each side from the top-left
                    // corner; the matrix turns the bitmap by rotation degrees so the preview
                    // appears upright.
                    int outBitmapWidth = inBitmapWidth <= 4096?inBitmapWidth:4096;
                    int outBitmapHeight = inBitmapHeight <= 4096?inBitmapHeight:4096;
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, outBitmapWidth, outBitmapHeight, matrix, true);
                }
                croppedBitmap = bitmap;
                // The minimum zoom is the long side over the short side: a 3000x1500 preview gives
                // 2.0. At scale 1 the attacher's fit-centre display fits the long side into the
                // avatar square, so this scale makes the short side just fill it and zooming out
                // stops there.
                int bitmapWidth = croppedBitmap.getWidth(), bitmapHeight = croppedBitmap.getHeight();
                float maxMinScaleRatio;
                if(bitmapWidth > bitmapHeight) {
                    maxMinScaleRatio = (float)bitmapWidth / bitmapHeight;
                } else {
                    maxMinScaleRatio = (float)bitmapHeight / bitmapWidth;
                }
                // Medium and maximum are raised before the minimum is set so the min < medium <
                // max order the attacher's setters check still holds: for a ratio of 2.0, medium
                // becomes 4.0 and, if 4.0 reaches the current maximum, the maximum becomes 8.0.
                if(maxMinScaleRatio >= photoViewAttacher.getMediumScale()) {
                    if(maxMinScaleRatio * 2 >= photoViewAttacher.getMaximumScale()) {
                        photoViewAttacher.setMaximumScale(maxMinScaleRatio * 4);
                    }
                    photoViewAttacher.setMediumScale(maxMinScaleRatio * 2);
                }
                photoViewAttacher.setMinimumScale(maxMinScaleRatio); // 最小缩放的图片比例
            }
        } catch (IOException e) {
            ToastUtils.showMessageById(R.string.gamebox_fetch_image_failure);
            finish();
        } catch (OutOfMemoryError e) {
            ToastUtils.showMessageById(R.string.gamebox_not_enough_memory);
            finish();
        }
    }

    /**
     * Returns 1 when the source fits the screen; otherwise divides the source's short side by the
     * matching screen dimension, rounding 1.5 and up to 2 and truncating lower values, so the
     * result is 0, 1 or 2, and BitmapFactory treats 0 like 1. A 4000x3000 photo on a 1080x1920
     * screen gives 3000/1920 = 1.56, so 2; a 1600x1200 photo gives 1200/1920 = 0.63, so 0.
     */
    private int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        float sampleSize = 1;
        if(srcHeight > dstHeight || srcWidth > dstWidth) {
            if(srcWidth > srcHeight) {
                sampleSize = (float)srcHeight / dstHeight;
            } else {
                sampleSize = (float)srcWidth / dstWidth;
            }
            if(sampleSize >= 1.5) {
                sampleSize = 2;
            }
        }
        return (int) sampleSize;
    }

    /**
     * Builds the overlay: a size by size square filled with the mask colour, then a transparent
     * circle drawn with SRC_OUT, which leaves the pixels under the circle fully transparent so the
     * image shows through a round hole. For size 600 the hole has centre (300, 300) and radius
     * 300.
     */
    private void drawCircleMask(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        RectF fullRect = new RectF(0, 0, size, size);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.qrcode_login_mask));
        canvas.drawRect(fullRect, paint);
        paint.setColor(Color.TRANSPARENT);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        int halfSize = size / 2;
        canvas.drawCircle(halfSize, halfSize, halfSize, paint);
        findViewById(R.id.gamebox_avatar_circle).setBackgroundDrawable(new BitmapDrawable(bitmap));
    }

    /**
     * Reports through onNext rather than onError: an Exception item for a failure, a null item for
     * success, and the main-thread subscriber tells them apart.
     */
    private void cropImage() {
        Observable.create(new Observable.OnSubscribe<Exception>() {
            @Override
            public void call(Subscriber<? super Exception> subscriber) {
                if(!destroyed) {
                    InputStream is = null;
                    OutputStream os = null;
                    try{
                        is = getContentResolver().openInputStream(inputUri);
                        // The region decoder reads the original file, not the sampled and rotated
                        // preview, so the crop is taken at full resolution.
                        BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(is, false);
                        int bitmapWidth = bitmapRegionDecoder.getWidth(), bitmapHeight = bitmapRegionDecoder.getHeight();
                        // 算出相对于原图的显示框的大小
                        float maxMinScaleRatio = photoViewAttacher.getScale() / photoViewAttacher.getMinimumScale();
                        // At minimum scale the circle spans the whole short side, so the crop side
                        // is that side divided by how far the user zoomed past the minimum: a
                        // 3000x2000 file at twice the minimum scale gives 1000 px.
                        float displayRectWidth;
                        if(bitmapWidth > bitmapHeight) {
                            displayRectWidth = bitmapHeight / maxMinScaleRatio;
                        } else {
                            displayRectWidth = bitmapWidth / maxMinScaleRatio;
                        }
                        Rect circleRect = new Rect();
                        // The display rect is where the preview sits; dividing its offsets by its
                        // displayed size gives fractions, so the preview's sample size cancels out
                        // when they are scaled to original pixels.
                        RectF imageRectF = photoViewAttacher.getDisplayRect();
                        float realDisplayWidth = imageRectF.right - imageRectF.left, realDisplayHeight = imageRectF.bottom - imageRectF.top;
                        // The preview is rotated but the file is not, so each case maps the
                        // displayed top-left offset onto a different corner of the unrotated
                        // original, as the case comments name, and grows the square from there.
                        // For 0, a displayed width of 1200 with left at -300 puts the crop's left
                        // edge at 0.25 × 3000 = 750 px.
                        switch (rotation) {
                            case 0:// 左上角
                                circleRect.left = (int) (-imageRectF.left / realDisplayWidth * bitmapWidth);
                                circleRect.top = (int) (-imageRectF.top / realDisplayHeight * bitmapHeight);
                                circleRect.right = (int) (circleRect.left + displayRectWidth);
                                circleRect.bottom = (int) (circleRect.top + displayRectWidth);
                                break;
                            case 90:// 左下角
                                circleRect.left = (int) (-imageRectF.top / realDisplayHeight * bitmapWidth);
                                circleRect.bottom = (int) (bitmapHeight + imageRectF.left / realDisplayWidth * bitmapHeight);
                                circleRect.right = (int) (circleRect.left + displayRectWidth);
                                circleRect.top = (int) (circleRect.bottom - displayRectWidth);
                                break;
                            case 180: // 右下角
                                circleRect.right = (int) (bitmapWidth + imageRectF.left / realDisplayWidth * bitmapWidth);
                                circleRect.bottom = (int) (bitmapHeight + imageRectF.top / realDisplayHeight * bitmapHeight);
                                circleRect.left = (int) (circleRect.right - displayRectWidth);
                                circleRect.top = (int) (circleRect.bottom - displayRectWidth);
                                break;
                            case 270: // 右上角
                                circleRect.right = (int) (bitmapWidth + imageRectF.top / realDisplayHeight * bitmapWidth);
                                circleRect.top = (int) (-imageRectF.left / realDisplayWidth * bitmapHeight);
                                circleRect.left = (int) (circleRect.right - displayRectWidth);
                                circleRect.bottom = (int) (circleRect.top + displayRectWidth);
                                break;
                            default:
                                break;
                        }

                        Bitmap bitmap;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The sample size is computed from the whole file's size against a 640 by
                        // 640 target, not from the crop's size.
                        options.inSampleSize = CodecUtils.calculateInSampleSize(bitmapWidth, bitmapHeight, 640, 640);
                        try {
                            // A RuntimeException from the decoder is passed on as an item; onNext
                            // shows a GIF-specific toast when its message contains "GIF".
                            bitmap = bitmapRegionDecoder.decodeRegion(circleRect, options);
                        } catch (RuntimeException e) {
                            ((Subscriber) subscriber).onNext((Object) e);
                            subscriber.onCompleted();
                            bitmap = null;
                        }
                        if(bitmap != null) {
                            Matrix matrix = new Matrix();
                            // The region is turned by the same rotation as the preview so the
                            // saved avatar matches what the user saw.
                            matrix.postRotate(rotation);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            os = getContentResolver().openOutputStream(outputUri);
                            // JPEG at quality 75; the output stream is closed in finally together
                            // with the input stream.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, os);
                            bitmap.recycle();
                        }
                    } catch (IOException e){
                        ((Subscriber) subscriber).onNext((Object) e);
                        subscriber.onCompleted();
                    } finally {
                        try {
                            if (is != null) {
                                is.close();
                            }
                            if (os != null) {
                                os.close();
                            }
                        } catch (IOException e) {
                        }
                    }
                }
                ((Subscriber) subscriber).onNext((Object) null);
                subscriber.onCompleted();
            }
        })
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<Exception>(){
                    // onStart runs on the subscribing thread, here the main thread from the click,
                    // before the io work begins.
                    @Override
                    public void onStart() {
                        progressDialog.setMessage(resources.getString(R.string.gamebox_cropping_avatar));
                        progressDialog.show();
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onNext(Exception e) {
                        progressDialog.dismiss();
                        // Results arriving after onDestroy are dropped; a null item starts the
                        // upload only when the output URI has a file or content scheme.
                        if(!destroyed) {
                            if (e == null) {
                                destroyed = false;
                                if (outputUri.getScheme().equals("file") || outputUri.getScheme().equals("content")) {
                                    uploadAvatar();
                                }
                            } else {
                                if (e.getMessage().contains("GIF")) {
                                    ToastUtils.showMessageById(R.string.gamebox_not_support_crop_gif);
                                } else {
                                    ToastUtils.showMessageById(R.string.gamebox_cropping_image_failure);
                                }
                            }
                        }
                    }
                })
        ;
    }

    /**
     * Gets an upload token on the io thread, then uploads the cropped file on the main thread. The
     * token is cached in CacheStore as a TimedRecord whose timestamp is its expiry in epoch
     * seconds; it is reused while key is set and the expiry is still ahead, otherwise a new one is
     * requested for the current login and saved.
     */
    private void uploadAvatar() {
        Observable.create(new Observable.OnSubscribe<TimedRecord>() {
            @Override
            public void call(Subscriber<? super TimedRecord> subscriber) {
                ApiClient apiClient = new ApiClient(CropAvatarActivity.this);
                DownloadRecord loginUser = CacheStore.getInstance().getCurrentLogin();
                TimedRecord timedRecord = CacheStore.getInstance().getFilePicker();
                try {
                    PayloadRecord payloadRecord = (new ConfigLoader(CropAvatarActivity.this)).loadConfig();
                    if (timedRecord == null || timedRecord.key == null || timedRecord.timestamp <= System.currentTimeMillis() / 1000L) {
                        ApiClient.UploadToken token = apiClient.getUploadToken(payloadRecord.tag, loginUser.url, "user_icon");
                        timedRecord = new TimedRecord();
                        timedRecord.key = token.token;
                        // expireIn is added to seconds: a token fetched at 1,000,000 s with
                        // expireIn 3600 is reused until 1,003,600 s.
                        timedRecord.timestamp = System.currentTimeMillis() / 1000L + token.expireIn;
                        CacheStore.getInstance().saveFilePicker(timedRecord);
                    }
                } catch (ApiClient.ApiException e) {
                    // Only ApiException reaches onError from here, where its message text is shown
                    // in a confirm dialog.
                    subscriber.onError(e);
                    return;
                }
                subscriber.onNext(timedRecord);
                subscriber.onCompleted();
            }
        })
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<TimedRecord>() {
                    @Override
                    public void onStart() {
                        progressDialog.setMessage(resources.getString(R.string.gamebox_uploading_avatar));
                        progressDialog.show();
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                        if (e instanceof ApiClient.ApiException) {
                            // The isFinishing checks keep a dialog from being shown on an activity
                            // that is closing.
                            if(!isFinishing()) {
                                DialogHelper.showConfirm(CropAvatarActivity.this, ((ApiClient.ApiException)e).getMessageText(), "确定", null, null);
                            }
                        }
                    }

                    @Override
                    public void onNext(TimedRecord timedRecord) {
                        progressDialog.dismiss();
                        FilePickerClient filePickerClient = new FilePickerClient("gamebox");
                        final File file;
                        // From API 24 the output URI's path is taken as relative to the external
                        // files dir when storage is mounted, or to the internal files dir
                        // otherwise; before that it is used as an absolute file path.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            file = new File((StorageUtils.isMounted()?getExternalFilesDir(null):getFilesDir()) + outputUri.getPath());
                        } else {
                            file = new File(outputUri.getPath());
                        }
                        try {
                            filePickerClient.uploadFile(getApplicationContext(), timedRecord.key, file, new FilePickerSuccessListener() {
                                @Override
                                public void onSuccessLegacy(int i, String s) {
                                    super.onSuccessLegacy(i, s);
                                    // The upload result string goes back to the caller as the
                                    // "avatar" extra with RESULT_OK, and the activity closes.
                                    Intent intent = new Intent();
                                    intent.putExtra("avatar", s);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }

                                @Override
                                public void onFailure(int i, String s) {
                                    super.onFailure(i, s);
                                    if(!isFinishing()) {
                                        DialogHelper.showConfirm(CropAvatarActivity.this, resources.getString(R.string.gamebox_upload_avatar_failure), resources.getString(R.string.gamebox_sure), null, null);
                                    }
                                }
                            });
                        } catch (FileNotFoundException e) {
                            // A missing output file shows the same upload-failure dialog as
                            // onFailure.
                            if(!isFinishing()) {
                                DialogHelper.showConfirm(CropAvatarActivity.this, resources.getString(R.string.gamebox_upload_avatar_failure), resources.getString(R.string.gamebox_sure), null, null);
                            }
                        }
                    }
                });
    }
}
