/*
 * Shows a swipeable, zoomable gallery of image URLs passed in the intent and saves the current
 * image to external storage on request. onCreate sets up the pager and keeps the action-bar title
 * as "position/total". Both the menu action and a long press's action sheet call saveImage.
 * saveImage records the URL in pendingUrl and either writes at once or first asks for storage
 * permission. downloadAndSave then copies Glide's cached original file into an album folder on an
 * IO thread and reports the outcome by toast.
 */
package com.netease.gamebox.ui;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.ToastUtils;
import com.netease.gamebox.image.ImageLoaderHelper;
import com.netease.gamebox.util.CodecUtils;
import com.netease.gamebox.util.DialogHelper;
import com.netease.gamebox.view.ActionSheetDialog;
import com.netease.gamebox.view.HackyViewPager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PicGestureActivity extends BaseActivity {
    @Override
    public int getLayoutId() {
        return R.layout.gamebox_activity_pic_gesture;
    }

    private ArrayList<String> imageUrls;
    private int startIndex;
    private PhotoPagerAdapter adapter;
    private HackyViewPager pager;
    private boolean showTitleBar = true;
    /**
     * URL of the image being saved, shared by saveImage, the permission callback and
     * downloadAndSave. A later save request overwrites it before an earlier one finishes.
     */
    private String pendingUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        if (intent == null) {
            finish();
        } else {
            imageUrls = intent.getStringArrayListExtra("urls");
            startIndex = intent.getIntExtra("index", 0);
            showTitleBar = intent.getBooleanExtra("need_titlebar", true);

            // With no URLs, the activity ends, since the adapter, the title and saveImage all
            // index into imageUrls.
            if (imageUrls == null || imageUrls.size() <= 0) {
                finish();
            } else {
                // The title is still set below even when the bar is hidden.
                if (!showTitleBar) {
                    getSupportActionBar().hide();
                }

                hideMenuKey();
                // Positions are shown 1-based. For example, index 0 with 5 URLs gives "1/5", and
                // selecting page 3 later gives "4/5".
                getSupportActionBar().setTitle((startIndex + 1) + "/" + imageUrls.size());
                pager = (HackyViewPager) findViewById(R.id.gamebox_pic_views);
                adapter = new PhotoPagerAdapter();
                pager.setAdapter(adapter);
                pager.setCurrentItem(startIndex);
                pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        getSupportActionBar().setTitle((position + 1) + "/" + imageUrls.size());
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }
        }
    }

    /**
     * Sets ViewConfiguration's private static sHasPermanentMenuKey flag to false through
     * reflection. Any failure, such as the field being absent, is only printed, and the gallery
     * still works.
     */
    private void hideMenuKey(){

        try{
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action_settings menu item saves the page currently shown, not the start index.
        switch (id) {
            case R.id.action_settings: {
                saveImage(imageUrls.get(pager.getCurrentItem()));
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The save flow begins only once ImageLoaderHelper delivers the bitmap. From there, it writes
     * directly below API 23 or when permission is already granted. Otherwise it shows a rationale
     * dialog or requests the permission.
     */
    private void saveImage(final String url) {
        ImageLoaderHelper.loadTarget(this, url, new SimpleTarget<Bitmap>() {
            @Override
            @TargetApi(23)
            public void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                pendingUrl = url;
                if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        DialogHelper.showConfirm(PicGestureActivity.this, "允许写入存储, 才可以保存图片。", "确定", "取消", new DialogHelper.Callback() {
                            @Override
                            public void onResult(AlertDialog dlg, int code, String value) {
                                if (code == 1) {
                                    // Request code 101 must match the case in
                                    // onRequestPermissionsResult, which resumes the save. Only a
                                    // dialog result code of 1 leads to the request.
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                                }
                            }
                        });
                    } else {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
                    }
                } else {
                    downloadAndSave();
                }
            }
        });
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101: {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    downloadAndSave();
                } else {
                    ToastUtils.showMessage("获取“存储”权限失败，请在系统设置中为示例助手开启“存储”权限。");
                }
                break;
            }
        }
    }

    /**
     * Sends a single Boolean for the copy result, or an error for a failed download or unmounted
     * storage. The body runs on an IO thread because the Glide get() call and the file copy block.
     * Results arrive on the main thread.
     */
    private void downloadAndSave() {
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                File cacheFile = null;

                try {
                    // The blocking get() returns the file Glide holds for the original, unscaled
                    // data of pendingUrl.
                    cacheFile = Glide.with(PicGestureActivity.this)
                            .load(pendingUrl).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                } catch (ExecutionException e) {
                    subscriber.onError(e);
                    return;
                } catch (InterruptedException e) {
                    subscriber.onError(e);
                    return;
                }

                // readFileBytes returns null on any read failure. In that case only a toast is
                // shown, and the subscriber receives no event.
                byte[] bytes = readFileBytes(cacheFile);

                if (bytes == null) {
                    ToastUtils.showMessage("图片下载失败");
                } else {
                    String extension = ".jpg";

                    // Files whose first three bytes spell "GIF" keep a .gif extension, and
                    // everything else is saved as .jpg.
                    if (bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') {
                        extension = ".gif";
                    }

                    // The name is the hex MD5 of the URL, so saving the same URL twice writes to
                    // the same file.
                    String fileName = CodecUtils.toHexString(CodecUtils.md5OfString(pendingUrl)) + extension;

                    String sdCardDir;
                    String status = Environment.getExternalStorageState();

                    // Saving needs mounted external storage. Otherwise, onError carries a message
                    // that the error callback shows as a toast.
                    if (status.equals(Environment.MEDIA_MOUNTED)) {
                        sdCardDir = Environment.getExternalStorageDirectory().getPath();

                        // The album folder sits under the directory chosen by getSaveDir and is
                        // created if missing.
                        String path = getSaveDir(sdCardDir) + File.separator + "示例助手相册";
                        File father = new File(path);

                        if (!father.exists()) {
                            father.mkdirs();
                        }

                        File target = new File(path + File.separator + fileName);

                        boolean saveResult = copyFile(cacheFile, target);

                        if (saveResult) {
                            // A media scan is requested only after a successful copy, so the new
                            // file can appear in media listings.
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(target)));
                        }

                        subscriber.onNext(saveResult);
                        subscriber.onCompleted();
                    } else {
                        subscriber.onError(new RuntimeException("未检测到SD卡"));
                    }
                }
            }
        }).compose(this.<Boolean>bindToLifecycle()).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Shows the exception's own message, which for the unmounted case is the
                        // text built above.
                        ToastUtils.showMessage(e.getMessage());
                    }

                    @Override
                    public void onNext(Boolean success) {
                        ToastUtils.showMessage(success ? "保存成功" : "图片保存失败");

                        if (success) {
                        }
                    }
                });
    }

    /**
     * Returns true only when source is non-null and the whole stream is copied and both streams
     * close without an IOException. Missing parent folders of dest are created first.
     */
    private boolean copyFile(File source, File dest) {
        boolean result = false;

        if (source != null) {

            if (!dest.getParentFile().exists()) {
                dest.getParentFile().mkdirs();
            }

            FileInputStream in = null;
            FileOutputStream output = null;

            try {
                in = new FileInputStream(source);
                output = new FileOutputStream(dest);
                // Copies in chunks of about 4 MB, and a read of 0 or -1 ends the loop.
                int bufferSize = 4096000;
                byte[] buf = new byte[bufferSize];
                int length;

                while ((length = in.read(buf)) > 0) {
                    output.write(buf, 0, length);
                }

                in.close();
                output.close();
                // Success is set only after both explicit closes. The finally block closes again
                // so streams are released even when copying throws.
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        return result;
    }

    /**
     * Reads the whole file into memory in 10,000-byte chunks. A missing file or any IOException
     * makes it return null instead of throwing.
     */
    private byte[] readFileBytes(File file) {
        FileInputStream fis = null;
        byte[] bytes = null;

        try {
            fis = new FileInputStream(file);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buf = new byte[10000];
            int n = -1;

            while ((n = fis.read(buf)) != -1) {
                outputStream.write(buf, 0, n);
            }

            fis.close();
            outputStream.close();

            bytes = outputStream.toByteArray();
        } catch (FileNotFoundException e) {

        } catch (IOException ioe) {

        }

        return bytes;
    }

    /**
     * From API 19 up, returns defaultPath unchanged when it equals the absolute path of the second
     * app-specific Documents directory, with a separator appended to both sides before comparing.
     * Otherwise it appends "example/gamebox". For example, "/storage/emulated/0" becomes
     * "/storage/emulated/0/example/gamebox".
     */
    private String getSaveDir(String defaultPath) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] dirs = GameBoxApplication.getInstance().getExternalFilesDirs(Environment.DIRECTORY_DOCUMENTS);

            if (dirs != null && dirs.length > 1 && dirs[1] != null) {
                if ((defaultPath + File.separator).equals(dirs[1].getAbsolutePath() + File.separator)) {
                    return defaultPath;
                }
            }
        }

        return defaultPath + File.separator + "example" + File.separator + "gamebox";
    }

    /**
     * Creates one zoomable ImageView per URL, and each returned view serves as its own page key.
     */
    private class PhotoPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(PicGestureActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            final PhotoViewAttacher photoAttacher;
            // PhotoViewAttacher adds pinch zoom and pan to the plain ImageView and owns its
            // long-click handling.
            photoAttacher = new PhotoViewAttacher(imageView);

            // Calls update() on every layout pass so the attacher recomputes its matrix after the
            // view or loaded image changes size.
            final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    photoAttacher.update();
                }
            };
            // The layout listener is registered only while the view is attached and removed on
            // detach, so pages destroyed by the pager stop receiving layout callbacks.
            imageView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
                }
            });

            // DiskCacheStrategy.SOURCE keeps the original downloaded data on disk rather than
            // resized copies.
            Glide.with(PicGestureActivity.this)
                    .load(imageUrls.get(position))
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(imageView);

            // Width fills the pager, and height wraps the content.
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            photoAttacher.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    new ActionSheetDialog.Builder()
                            .setContext(PicGestureActivity.this)
                            .setItems(new String[]{"保存到手机"})
                            .setListener(new ActionSheetDialog.OnItemClickListener() {
                                @Override
                                public void onItemClick(String itemTitle, int itemIndex) {
                                    // Saves whatever page the pager shows when the sheet item is
                                    // picked, rather than the position this view was created for.
                                    final String url = imageUrls.get(pager.getCurrentItem());
                                    saveImage(url);
                                }
                            }).build().show();

                    // Returning false reports the long click as not consumed.
                    return false;
                }
            });
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view, which instantiateItem also returned as the key.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object key) {
            // Matches by identity of the view returned from instantiateItem.
            return view.equals(key);
        }
    }
}
