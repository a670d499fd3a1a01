package com.netease.gamebox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.TestApp;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.server.Servers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Scanning a QR code from an album image, from the main pager's scan button: a game login request
 * confirmed through the app, a code no pattern knows, and a shared image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanJobTest {

    @Before
    public void setUp() {
        ProfileScanSteps.login("player1@mail.example");
        ProfileScanSteps.installAppFor(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE));
        shadowOf(GameBoxApplication.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        // The phone is on silent, so the scanner prepares no beep (the album path doesn't beep).
        ((AudioManager) GameBoxApplication.getInstance().getSystemService(Context.AUDIO_SERVICE))
                .setRingerMode(AudioManager.RINGER_MODE_SILENT);
    }

    @Test
    public void gameLoginCodeIsConfirmedWithTheCurrentAccount() {
        String uuid = Servers.createGameQrLogin("g1");
        ActivityController<MainPagerActivity> pager = Robolectric.buildActivity(MainPagerActivity.class).setup();
        ProfileScanSteps.click(pager.get().findViewById(R.id.img_scan));
        Intent scan = shadowOf(pager.get()).getNextStartedActivity();
        assertEquals(QrCodeScanActivity.class.getName(), scan.getComponent().getClassName());
        // The pager leaves the stage: its home page's announcement flipper, still empty, would
        // flip while the clock runs, which Robolectric's ViewAnimator can't do without children.
        pager.pause().stop().destroy();

        Intent next = scanFromAlbum(scan, Servers.qrText(uuid));
        assertEquals(ConfirmLoginActivity.class.getName(), next.getComponent().getClassName());
        ConfirmLoginActivity confirm = Robolectric.buildActivity(ConfirmLoginActivity.class, next).setup().get();
        assertTrue(TestApp.screenText(confirm), TestApp.screenText(confirm).contains("星海战纪登录确认"));
        assertEquals("scanned", Servers.qrState(uuid));
        ProfileScanSteps.click(confirm.findViewById(R.id.gamebox_confirm_login));
        ProfileScanSteps.waitFinishing(confirm);
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertEquals("confirmed", Servers.qrState(uuid));
        assertEquals("u1", Servers.qrConfirmedBy(uuid));
    }

    @Test
    public void unknownCodeOpensTheResultScreenWithItsText() {
        // A sharp image of this code is one that ZXing's detector misses; it is read as a pure barcode.
        String text = "WIFI:S:teahouse;T:WPA;P:10000423;;";
        Intent next = scanFromAlbum(new Intent(), text);
        assertEquals(QrCodeScanResultActivity.class.getName(), next.getComponent().getClassName());
        Activity result = Robolectric.buildActivity(QrCodeScanResultActivity.class, next).setup().get();
        assertTrue(TestApp.screenText(result), TestApp.screenText(result).contains(text));
    }

    @Test
    public void sharedImageCodeOpensTheImageScreen() {
        Intent next = scanFromAlbum(new Intent(), Servers.qrText("share1"));
        assertEquals(ImageShareActivity.class.getName(), next.getComponent().getClassName());
        final ImageShareActivity image = Robolectric.buildActivity(ImageShareActivity.class, next).setup().get();
        assertEquals("我通关了星渊", String.valueOf(image.getSupportActionBar().getTitle()));
        ProfileScanSteps.waitDrawn(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) image.findViewById(R.id.content)).getDrawable() != null;
            }
        });
    }

    @Test
    public void scannerOpensBeforeAnyAppConfigIsCached() {
        CacheStore.getInstance().clearAppConfig();
        QrCodeScanActivity scan = Robolectric.buildActivity(QrCodeScanActivity.class).setup().get();
        assertFalse(scan.isFinishing());
    }

    /** Opens the scanner, picks an album image holding a QR code of text, returns the next screen. */
    private Intent scanFromAlbum(Intent start, String text) {
        QrCodeScanActivity scan = Robolectric.buildActivity(QrCodeScanActivity.class, start).setup().get();
        ProfileScanSteps.clickText(scan, "相册");
        ShadowActivity.IntentForResult request = shadowOf(scan).getNextStartedActivityForResult();
        assertNotNull("no album request", request);
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        shadowOf(scan).getNextStartedActivity();
        Uri image = Uri.fromFile(qrImage(text));
        shadowOf(scan).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(image));
        return ProfileScanSteps.nextStarted(scan);
    }

    /** A PNG of a QR code holding text, as a photo of one would be in the album. */
    private static File qrImage(String text) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            Bitmap bmp = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    bmp.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
                }
            }
            File file = new File(GameBoxApplication.getInstance().getCacheDir(), "qr.png");
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return file;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
