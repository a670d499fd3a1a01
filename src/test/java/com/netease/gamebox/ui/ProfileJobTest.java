/*
 * Tests the profile screens after ProfileScanSteps.login has logged player1 in. Nickname changes
 * go through the edit dialog of UserInfoActivity and are checked in three places: the stored
 * current login, the screen, and the server, which serverAccount reads back through
 * prepareMobileLogin for the phone's linked accounts. The avatar is set either by choosing a
 * recent role in InitUserInfoActivity, or through RecommendAvatarActivity and CropAvatarActivity.
 * On that second path the gallery answer is faked with a PNG drawn by photo(), and the crop screen
 * returns the uploaded image's URL. NATIVE graphics mode makes Robolectric really draw and encode
 * bitmaps, which the generated photo and the JPEG check rely on.
 */
package com.netease.gamebox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.TestApp;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.db.CacheStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Setting up and editing the profile: the nickname, an avatar from a recent role, and an avatar
 * cropped from a gallery image and uploaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobTest {
    /**
     * The dialog shows this rule as its message both when it opens and when it refuses a nickname,
     * and both cases are checked against it.
     */
    private static final String RULE = "昵称为2-6个中文字符或4-12个英文字符";

    @Before
    public void setUp() {
        // Each test starts with player1 logged in through the phone, with the stub server's
        // nickname for u1.
        ProfileScanSteps.login("player1@mail.example");
    }

    @Test
    public void validNicknameIsSavedAndShown() {
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        enterNickname(info, "远航者");
        // The save goes to the server first, so the test polls until the stored title changes.
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "远航者".equals(CacheStore.getInstance().getCurrentLogin().title);
            }
        });
        assertEquals("远航者", ((TextView) info.findViewById(R.id.gamebox_user_info_nickname)).getText().toString());
        // The server's own account record now carries the new nickname too.
        assertEquals("远航者", serverAccount("u1").nickname);
    }

    @Test
    public void oneLatinLetterIsRefusedWithTheScreensRule() {
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        final Dialog edit = enterNickname(info, "a");
        ProfileScanSteps.waitDrawn(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A refusal shows a new dialog, so the condition requires a dialog other than the
                // edit dialog and one that has a message.
                return ShadowDialog.getLatestDialog() != edit && ProfileScanSteps.dialogMessage() != null;
            }
        });
        assertEquals(RULE, ProfileScanSteps.dialogMessage());
        // After the refusal, both the stored title and the server keep the original nickname.
        assertEquals("星海旅人", CacheStore.getInstance().getCurrentLogin().title);
        assertEquals("星海旅人", serverAccount("u1").nickname);
    }

    @Test
    public void recentRolesAvatarAndNicknameAreSavedOnFirstLogin() {
        final InitUserInfoActivity init = Robolectric.buildActivity(InitUserInfoActivity.class).setup().get();
        final GridView roles = (GridView) init.findViewById(R.id.grid);
        ProfileScanSteps.waitDrawn(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both counts are needed: the adapter holds the two recent roles, and the grid has
                // drawn them as children for performItemClick.
                return roles.getAdapter().getCount() == 2 && roles.getChildCount() == 2;
            }
        });
        // Choosing the first role fills the nickname field with that role's name.
        roles.performItemClick(roles.getChildAt(0), 0, 0);
        assertEquals("星海旅人", ((EditText) init.findViewById(R.id.nickname)).getText().toString());
        ProfileScanSteps.clickText(init, init.getString(R.string.gamebox_init_user_info_complete));
        Intent next = ProfileScanSteps.nextStarted(init);
        assertEquals(MainPagerActivity.class.getName(), next.getComponent().getClassName());
        // The first role's icon URL becomes the avatar once set-up completes.
        String icon = "https://cdn.example/gamebox/img/g1_r1.png";
        assertEquals(icon, CacheStore.getInstance().getCurrentLogin().subtitle);
        assertEquals(icon, serverAccount("u1").avatar);
    }

    @Test
    public void galleryImageIsCroppedUploadedAndBecomesTheAvatar() throws Exception {
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*");
        // Registers an app that answers this pick intent, so the gallery choice finds an activity
        // to start.
        ProfileScanSteps.installAppFor(pick);
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        ProfileScanSteps.click(info.findViewById(R.id.gamebox_user_info_avatar_layout));
        ShadowActivity.IntentForResult toRecommend = shadowOf(info).getNextStartedActivityForResult();
        final RecommendAvatarActivity recommend = Robolectric.buildActivity(RecommendAvatarActivity.class, toRecommend.intent).setup().get();

        ProfileScanSteps.clickText(recommend, recommend.getString(R.string.gamebox_avatar_gallery));
        ShadowActivity.IntentForResult gallery = shadowOf(recommend).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // Fakes the gallery's answer: a file URI of the generated photo, with RESULT_OK.
        shadowOf(recommend).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));

        ShadowActivity.IntentForResult toCrop = shadowOf(recommend).getNextStartedActivityForResult();
        assertEquals(CropAvatarActivity.class.getName(), toCrop.intent.getComponent().getClassName());
        final CropAvatarActivity crop = Robolectric.buildActivity(CropAvatarActivity.class, toCrop.intent).setup().get();
        ProfileScanSteps.waitDrawn(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Cropping needs a laid-out image, so the test waits until the image view has a
                // width.
                return crop.findViewById(R.id.image).getWidth() > 0;
            }
        });
        ProfileScanSteps.clickText(crop, "完成");
        ProfileScanSteps.waitDrawn(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return crop.isFinishing();
            }
        });
        Intent cropped = shadowOf(crop).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The crop screen's result carries the uploaded image's URL in the "avatar" extra.
        final String url = cropped.getStringExtra("avatar");
        assertTrue(url, url.startsWith("http://filepicker.example/gamebox/file/"));
        byte[] jpeg = download(url);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the upload is a JPEG even though the
        // gallery photo was a PNG.
        assertTrue((jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);

        // Handing the crop result back makes the recommend screen save the avatar and finish.
        shadowOf(recommend).receiveResult(toCrop.intent, Activity.RESULT_OK, cropped);
        ProfileScanSteps.waitDrawn(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return recommend.isFinishing();
            }
        });
        assertEquals(url, CacheStore.getInstance().getCurrentLogin().subtitle);
        assertEquals(url, serverAccount("u1").avatar);
    }

    /** Opens the nickname dialog, types the text and confirms; returns the dialog. */
    private static Dialog enterNickname(Activity info, String text) {
        // The tap goes through ProfileScanSteps.click, and the edit dialog it opens becomes the
        // latest dialog.
        ProfileScanSteps.click(info.findViewById(R.id.gamebox_user_info_nickname_layout));
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals(RULE, ProfileScanSteps.dialogMessage());
        ((EditText) edit.findViewById(R.id.gamebox_dialog_edit)).setText(text);
        // Confirming starts the check and save; the callers then wait for the outcome.
        edit.findViewById(R.id.gamebox_dialog_positive).performClick();
        return edit;
    }

    /** The account as the server now describes it (the phone's linked accounts). */
    private static ApiClient.UserAccount serverAccount(String userId) {
        try {
            // The device tag from the loaded config and the stored phone link are the two
            // arguments that prepareMobileLogin asks the server with.
            String device = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig().tag;
            String phone = CacheStore.getInstance().getMobileLogin().link;
            for (ApiClient.UserAccount a : new ApiClient(GameBoxApplication.getInstance()).prepareMobileLogin(device, phone)) {
                if (a.userId.equals(userId)) return a;
            }
        } catch (ApiClient.ApiException e) {
            // An API failure becomes a test failure carrying the server's message text.
            throw new AssertionError(e.getMessageText(), e);
        }
        throw new AssertionError("no account " + userId);
    }

    /** A PNG photo in the gallery: a red disc on blue, 400x300. */
    private static File photo() throws Exception {
        // A 400x300 bitmap filled blue with a red disc of radius 100 at its centre gives the crop
        // screen a real image to work on.
        Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.BLUE);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawCircle(200, 150, 100, paint);
        File file = new File(GameBoxApplication.getInstance().getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 100 has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    private static byte[] download(String url) throws Exception {
        // Returns the raw bytes without decoding, so the image's header can be checked.
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
