/*
 * Hosts one fragment container that shows a camera, gallery or preview fragment, starting with the
 * camera one, for an image whose path comes from the intent's data URI. The fragments call back
 * into it for the frame bitmap, the screen limit, the output size, the file name and fragment
 * switches. The activity also owns the gallery pick and the storage-permission flow, and it holds
 * permission results that arrive while the device is locked until onResume. The back button and
 * the back key both pass through isValidToCloseActivity, and galleryImageUri and cameraOutputSize
 * are carried across recreation in the saved state bundle.
 */
package jp.co.velralio.tamago.clicker.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.Date;

import jp.co.velralio.tamago.clicker.AppConstants;
import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.util.app.AppUtils;
import jp.co.velralio.tamago.clicker.controller.util.image.ImageUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.InternalDataUtils;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceType;
import jp.co.velralio.tamago.clicker.controller.util.resource.ResourceUtils;
import jp.co.velralio.tamago.clicker.controller.util.settings.SharedPreferencesUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.AlertUtils;
import jp.co.velralio.tamago.clicker.controller.util.ui.DimensionUtils;
import jp.co.velralio.tamago.clicker.view.base.ARViewerBaseFragment;
import jp.co.velralio.tamago.clicker.view.base.BaseActivity;
import jp.co.velralio.tamago.clicker.view.fragment.ARViewerCameraFragment;
import jp.co.velralio.tamago.clicker.view.fragment.ARViewerGalleryFragment;
import jp.co.velralio.tamago.clicker.view.fragment.ARViewerPreviewFragment;

public class ARViewerActivity extends BaseActivity {

    /**
     * With Android's DateFormat, "kk" is the hour from 1 to 24, so getFileName yields a 14-digit
     * timestamp followed by ".jpg".
     */
    public static final String DATE_FORMAT = "yyyyMMddkkmmss";
    public static final String FILE_FORMAT = "%s.jpg";
    public static final String TEMP_AR_IMAGE_FILENAME = "tempARImage.png";
    public static final String TEMP_GALLERY_IMAGE_FILENAME = "tempGalleryImage.png";
    public static final String TEMP_OUTPUT_IMAGE_FILENAME = "tempOutputImage.jpg";

    private static final String TAG = ARViewerActivity.class.getSimpleName();

    private static final String KEY_SAVE_IMAGE_URI = "key_save_image_uri";
    private static final String KEY_SAVE_CAMERA_SIZE = "key_save_camera_size";

    /**
     * Request code for the gallery pick; onActivityResult matches on it.
     */
    private static final int PICK_IMAGE = 256;

    private Point cameraOutputSize;
    private Uri galleryImageUri;

    /**
     * Set once a wide frame has been rotated to portrait; nothing resets it to false.
     */
    private boolean isLandScape = false;
    /**
     * These three fields hold a permission result that arrived while the device was locked;
     * reqCode -1 means nothing is stored yet.
     */
    private boolean isPermissionRequested = false;
    private int reqCode = -1;
    private boolean isGranted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 独自のカスタムタイトルを使う
        customTitleSupported = false;

        super.onCreate(savedInstanceState);

        // Restores the values written in onSaveInstanceState so the fragments see the same image
        // and size after recreation.
        if (savedInstanceState != null) {
            galleryImageUri = savedInstanceState.getParcelable(KEY_SAVE_IMAGE_URI);
            cameraOutputSize = savedInstanceState.getParcelable(KEY_SAVE_CAMERA_SIZE);
        }

        // 戻るボタンにリスナーを設定
        View arTitleLayout = findViewById(
                ResourceUtils.getResourceId(this, "zclicker_arTitleBarLayout",
                        ResourceType.VIEW));
        if (arTitleLayout != null) {
            Button backButton = (Button) arTitleLayout
                    .findViewById(ResourceUtils.getResourceId(this,
                            "zclicker_returnButton", ResourceType.VIEW));
            if (backButton != null) {
                backButton.setOnClickListener(this);
            }
        }
    }

    /**
     * コンテントを設定
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        // 画面を縦固定に設定
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // テーマを設定
        setTheme(ResourceUtils.getResourceId(this,
                "zclicker_NoTitleBarActivityTheme", ResourceType.STYLE));

        // レイアウトの設定
        setContentView(ResourceUtils.getResourceId(this,
                "zclicker_activity_arviewer", ResourceType.LAYOUT));

        // Adds the camera fragment only on first creation; after recreation the FragmentManager
        // restores the existing fragment, and adding another would put two in the container.
        if (savedInstanceState == null) {
            // ARViewerCameraFragmentにレイアウトを設定
            ARViewerCameraFragment newFragment = new ARViewerCameraFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(ResourceUtils.getResourceId(this,
                    "zclicker_fragment_arviewer", ResourceType.VIEW), newFragment);
            ft.commit();
        }
    }

    /**
     * 押下リスナー
     * @param v 押下されたビュー
     */
    @Override
    public void onClick(View v) {
        // ボタン情報を取得
        int id = v.getId();
        // 戻るボタンの場合
        if (id == ResourceUtils.getResourceId(this, "zclicker_returnButton", ResourceType.VIEW)) {
            // Closing stops here if the current fragment refuses, so the base handler never sees
            // this click.
            if (!isValidToCloseActivity()) {
                return;
            }

            // Set only for a close that has been allowed, before the base handling runs; onDestroy
            // sets it back to false.
            BookmarkClicker.setShouldNotCheckValidity(true);
        }

        // 共通のクリック処理を呼び出す
        super.onClick(v);
    }

    /**
     * タイトルの設定
     *
     * @param title 設定対象タイトル
     */
    public void setARViewerDisplayTitle(String title) {
        // Activity内のタイトルレイアウト取得
        View arTitleLayout = findViewById(ResourceUtils.getResourceId(this,
                "zclicker_arTitleBarLayout", ResourceType.VIEW));

        // タイトルレイアウトが取得できない場合
        if (arTitleLayout == null) {
            return;
        }

        // タイトルレイアウトからタイトルTextViewを取得
        TextView titleText = arTitleLayout
                .findViewById(ResourceUtils.getResourceId(this,
                        "zclicker_titleText", ResourceType.VIEW));

        // タイトル設定対象テキストが取得できない場合
        if (titleText == null) {
            return;
        }

        // タイトルを設定する
        titleText.setText(title);
    }

    /**
     * 画面復帰処理
     */
    @Override
    public void onResume() {
        super.onResume();

        Intent intent = getIntent();
        if (intent != null) {
            // A title passed in the intent replaces the default camera title string.
            String title = intent.getStringExtra("KEY_CUSTOM_TITLE") != null ?
                    intent.getStringExtra("KEY_CUSTOM_TITLE") :
                    getString(ResourceUtils.getResourceId(this,
                    "zclicker_ids_lbl_title_ar_camera",
                    ResourceType.STRING));
            // タイトル設定
            setARViewerDisplayTitle(title);
        }

        final Context activity = this;
        // After 500 ms a stored permission result is handled only if the device is now unlocked;
        // otherwise it stays stored for a later resume.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isPermissionRequested && !isDeviceLocked(activity)) {
                    isPermissionRequested = false;
                    handlePermission(reqCode, isGranted);
                }
            }
        }, 500);

    }

    /**
     * Activity終了
     */
    @Override
    public void onDestroy() {
        BookmarkClicker.setShouldNotCheckValidity(false);

        super.onDestroy();
    }

    /**
     * 画面停止
     */
    @Override
    public void onStop() {
        super.onStop();
        // Android5.0の場合
        if (AppUtils.isDeviceRunningLollipop()) {
            // プッシュ通知が有効な場合
            if (BookmarkClicker.isPushEnabled(this.getApplicationContext())) {
                // 通知を削除
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Only on Lollipop and with push enabled, cancels the notification tagged with the
                // package-based name and id 999.
                notificationManager.cancel("GrowthPush" + getPackageName(), 999);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // UriとPointの状態を保存
        savedInstanceState.putParcelable(KEY_SAVE_IMAGE_URI, galleryImageUri);
        savedInstanceState.putParcelable(KEY_SAVE_CAMERA_SIZE, cameraOutputSize);
    }

    /**
     * カメラ出力サイズの取得
     * @return カメラ出力サイズ
     */
    public Point getCameraOutputSize() {
        return cameraOutputSize;
    }

    /**
     * カメラ出力サイズの設定
     * @param cameraOutputSize カメラ出力サイズ
     */
    public void setCameraOutputSize(Point cameraOutputSize) {
        this.cameraOutputSize = cameraOutputSize;
    }

    /**
     * ファイル名の取得
     * @return ファイル名
     */
    public String getFileName() {
        return String.format(FILE_FORMAT, DateFormat.format(DATE_FORMAT, new Date())
                .toString());
    }

    /**
     * フレームビットマップの取得
     * @param width フレーム幅
     * @param height フレーム高
     * @return フレームビットマップ
     */
    public Bitmap getFrameBitmap(int width, int height, boolean autoFill) {
        // Returns null when the intent has no data URI, a size is not positive, or decoding fails.
        // With autoFill, a bitmap wider than it is tall is rotated 90 degrees, so 400x300 becomes
        // 300x400, and isLandScape is set.
        Bitmap bitmap = null;
        if (getIntent() != null && getIntent().getData() != null && width > 0 && height > 0) {
            Uri imageUri = getIntent().getData();
            bitmap = ImageUtils.getBitmap(imageUri.getPath(), width, height);
            if (autoFill && bitmap != null && bitmap.getWidth() > bitmap.getHeight()) {
                isLandScape = true;
                Matrix matrix = new Matrix();

                matrix.postRotate(90);

                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);

            }
        }

        return bitmap;
    }

    /**
     * フレームビットマップの取得
     * @param maxWidth フレーム幅
     * @param maxHeight フレーム高
     * @param samplerCount 最大サンプル率(サンプル率の最大値)
     * @return フレームビットマップ
     */
    public Bitmap getFrameBitmap(int maxWidth, int maxHeight, boolean autoFill, int samplerCount) {
        // 入力値が不正の場合
        if (maxWidth <= 0 || maxHeight <= 0 || samplerCount <= 0 || samplerCount > 8) {
            return null;
        }

        // ビットマップ設定
        Bitmap bitmap = null;
        try {
            // ビットマップを取得
            bitmap = getFrameBitmap(maxWidth / samplerCount, maxHeight / samplerCount, autoFill);
        } catch (OutOfMemoryError e) {
            // OutOfMemoryErrorの場合
            // サンプル率を2倍にして再取得
            bitmap = getFrameBitmap(maxWidth, maxHeight, autoFill, samplerCount * 2);
        }

        // ビットマップを返却
        return bitmap;
    }

    public boolean getOrientationAR() {
        return isLandScape;
    }

    public void switchToPreviewFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ftrans = fragmentManager.beginTransaction();

        ARViewerPreviewFragment ppFragment = new ARViewerPreviewFragment();

        ftrans.replace(
                ResourceUtils.getResourceId(this, "zclicker_fragment_arviewer",
                        ResourceType.VIEW), ppFragment);
        ftrans.disallowAddToBackStack();
        ftrans.commit();
    }

    /**
     * Returns the largest 3:4 rectangle that fits the screen: for 1080x1920, min(360, 480) = 360,
     * giving 1080x1440.
     */
    public Point getScreenLimit() {
        Point p = DimensionUtils.getScreenDimensions(this);

        float baseFloat = Math.min((float)p.x / 3, (float)p.y / 4);
        return new Point((int)(baseFloat * 3), (int)(baseFloat * 4));
    }

    public Uri getGalleryImageUri() {
        return galleryImageUri;
    }

    /**
     * The chosen image comes back through onActivityResult with PICK_IMAGE.
     */
    public void openGallery() {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto , PICK_IMAGE);
    }

    /**
     * Sets the flag, deletes the intent image and the temporary output and gallery files, then
     * ends the activity without going through isValidToCloseActivity.
     */
    public void closeActivity() {
        BookmarkClicker.setShouldNotCheckValidity(true);

        deleteIntentImageFile();
        InternalDataUtils.deleteTempImageFile(this, TEMP_OUTPUT_IMAGE_FILENAME);
        InternalDataUtils.deleteTempImageFile(this, TEMP_GALLERY_IMAGE_FILENAME);

        endActivity();
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, @NonNull String[] perms,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(reqCode, perms, grantResults);
        // Only the first result is checked, and an empty result array counts as denied.
        boolean isGranted = (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED);

        // 画面ロック中は復帰後に処理する
        if (isDeviceLocked(this) && AppUtils.isDeviceRunningPieAndAbove()) {
            isPermissionRequested = true;
            this.isGranted = isGranted;
            this.reqCode = reqCode;
        } else {
            handlePermission(reqCode, isGranted);
        }
    }
    /**
     * After either request is answered, the rationale flag is stored as true, so later requests in
     * checkGalleryStoragePermission show the explanation. The write request saves and shares, or
     * shows an error, through the current fragment; the gallery request switches from the camera
     * fragment to the gallery fragment, or otherwise gives galleryImageUri to the gallery fragment
     * already shown.
     */
    private void handlePermission(int reqCode, boolean isGranted) {
        SharedPreferences sharedPref = SharedPreferencesUtils.getSharedPref(this);
        SharedPreferences.Editor editor = sharedPref.edit();

        switch (reqCode) {
            case AppConstants.WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE:
                editor.putBoolean("pref_should_show_storage_rationale", true);
                editor.apply();
                ARViewerBaseFragment currentFrag = (ARViewerBaseFragment) getSupportFragmentManager()
                        .findFragmentById(ResourceUtils.getResourceId(this,
                                "zclicker_fragment_arviewer", ResourceType.VIEW));
                if (isGranted) {
                    currentFrag.saveAndShareImage();
                } else {
                    currentFrag.showSavePermissionErrorDialog();
                }
                break;
            case AppConstants.GALLERY_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE:
                editor.putBoolean("pref_should_show_storage_rationale", true);
                editor.apply();
                Fragment curFrag = getSupportFragmentManager()
                        .findFragmentById(ResourceUtils.getResourceId(this,
                                "zclicker_fragment_arviewer", ResourceType.VIEW));
                if (curFrag instanceof ARViewerCameraFragment) {
                    if (isGranted) {
                        switchToGalleryFragment();
                    } else {
                        showGalleryPermissionErrorDialog();
                    }
                } else {
                    if (isGranted) {
                        ((ARViewerGalleryFragment)curFrag).changeImageDisplay(galleryImageUri);
                    } else {
                        showGalleryPermissionErrorDialog();
                    }

                }
                break;
            default:
                break;
        }
    }

    /**
     * The camera fragment allows closing only when no task is running, and then its merge is
     * cancelled; any other fragment shows its confirmation alert and blocks. The intent image is
     * deleted only on the allowed path.
     */
    private boolean isValidToCloseActivity() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(ResourceUtils.getResourceId(this,
                "zclicker_fragment_arviewer", ResourceType.VIEW));
        if (currentFragment instanceof ARViewerCameraFragment) {
            ARViewerCameraFragment camFrag = (ARViewerCameraFragment)currentFragment;
            if (!camFrag.isTaskRunning()) {
                camFrag.cancelMerge();
            } else {
                return false;
            }

        } else {
            ((ARViewerBaseFragment)currentFragment).showConfirmationAlert(true);
            return false;
        }

        deleteIntentImageFile();

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick is handled; a cancelled pick leaves galleryImageUri as it was.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
            this.galleryImageUri = data.getData();
            checkGalleryStoragePermission();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key, so the activity stays open.
            if (!isValidToCloseActivity()) {
                return true;
            }

            BookmarkClicker.setShouldNotCheckValidity(true);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Posting to a Handler runs the transaction on a later pass of the current thread's message
     * loop instead of inside the caller. The denied camera permission dialog is hidden before the
     * camera fragment is replaced.
     */
    private void switchToGalleryFragment() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment curFrag = fragmentManager.findFragmentById(ResourceUtils.getResourceId(ARViewerActivity.this,
                        "zclicker_fragment_arviewer", ResourceType.VIEW));
                if (curFrag instanceof ARViewerCameraFragment) {
                    ((ARViewerCameraFragment)curFrag).hideDeniedCameraPermissionErrorDialog();
                }
                FragmentTransaction ftrans = fragmentManager.beginTransaction();

                ARViewerGalleryFragment newFragment = new ARViewerGalleryFragment();
                Bundle args = new Bundle();
                args.putParcelable("key_gallery_image_uri", galleryImageUri);
                newFragment.setArguments(args);

                ftrans.replace(
                        ResourceUtils.getResourceId(ARViewerActivity.this, "zclicker_fragment_arviewer",
                                ResourceType.VIEW), newFragment);
                ftrans.disallowAddToBackStack();
                ftrans.commit();
            }
        });
    }

    private void showGalleryPermissionErrorDialog() {
        AlertUtils.showErrorDialog(this, null, null, getString(
                ResourceUtils.getResourceId(this,
                "zclicker_ids_msg_storage_permission_gallery_image",
                ResourceType.STRING)));
    }

    /**
     * Before Marshmallow the permission counts as granted. Until handlePermission first stores the
     * flag, no rationale is shown; after that the stored value decides whether the explanation
     * message, which includes the short app name, goes to askPermission.
     */
    private void checkGalleryStoragePermission() {
        boolean isReadStorageGranted = true;

        if (AppUtils.isDeviceRunningMarshmallowAndAbove()) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                isReadStorageGranted = false;
            }
        }

        if (!isReadStorageGranted) {
            boolean isRationaleRequired = false;
            SharedPreferences sharedPref = SharedPreferencesUtils.getSharedPref(this);
            if (sharedPref.contains("pref_should_show_storage_rationale")) {
                isRationaleRequired = sharedPref.getBoolean("pref_should_show_storage_rationale", true);
            }
            CharSequence appName = ResourceUtils.getShortAppName(this);
            AlertUtils.askPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, AppConstants.GALLERY_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE,
                    isRationaleRequired ? getString(ResourceUtils.getResourceId(this,
                            "zclicker_ids_err_msg_write_external_storage_permission_not_granted_gallery_image",
                                    ResourceType.STRING), appName) : null, this, null, null);
        } else {
            // With permission already granted, this follows the same fragment choice as the
            // gallery branch of handlePermission.
            Fragment currentFragment = getSupportFragmentManager()
                    .findFragmentById(ResourceUtils.getResourceId(this,
                            "zclicker_fragment_arviewer", ResourceType.VIEW));
            if (currentFragment instanceof ARViewerCameraFragment) {
                switchToGalleryFragment();
            } else {
                ((ARViewerGalleryFragment)currentFragment).changeImageDisplay(galleryImageUri);
            }
        }
    }

    /**
     * Deletes the file at the intent data URI's path; whether the delete succeeds is not returned
     * to the caller.
     */
    private void deleteIntentImageFile() {
        if (getIntent() != null && getIntent().getData() != null) {
            Uri imageUri = getIntent().getData();
            String filepath = imageUri.getPath();
            String logMsg = String.format("Attempting to delete temporary %s Image...", filepath);
            File file = new File(filepath);
            logMsg = String.format("Deleting %s Image... %s", filepath, file.delete() ? "success" : "failed");
        }
    }

    /**
     * Counts the device as locked when the keyguard is locked or, if it is not, when the screen is
     * not interactive; a null PowerManager leaves the result as unlocked.
     */
    public static boolean isDeviceLocked(Context context) {
        boolean isLocked = false;

        // First we check the locked state
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        isLocked = keyguardManager.isKeyguardLocked();

        if (!isLocked) {
            // If password is not set in the settings, the keyguard is not shown and isKeyguardLocked()
            // returns false. Hence, we have a second check for API 20 (Android L/KITKAT_WATCH) or higher
            // a check whether the device interactive

            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            if (powerManager == null) {
                return isLocked;
            } else if (!powerManager.isInteractive()) {
                isLocked = true;
            }
        }

        return isLocked;
    }

}
