package com.lorsalin.aav_client;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.lorsalin.aav_client.base.BaseActivity;
import com.lorsalin.aav_client.base.BaseApplication;
import com.lorsalin.aav_client.base.Utils;
import com.lorsalin.aav_client.config.AppConfig;
import com.lorsalin.aav_client.manager.AdminReceiver;
import com.lorsalin.aav_client.manager.KnoxManager;
import com.lorsalin.aav_client.manager.LGGATEManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Lint's DefaultLocale warning is suppressed for the whole class; String.format is called without
 * a Locale for log lines, the native option string, audio format lists and hex output.
 */
@SuppressLint("DefaultLocale")

public class ViewerActivity extends BaseActivity {
    static {
        // Being in a static initializer, the library is loaded when the class is initialized,
        // before any native method below can be called; a load failure surfaces as an error during
        // class initialization.
        System.loadLibrary("aav_client"); // Load native library at runtime
    }
    /**
     * Set by the first protected back press and cleared by a delayed task 2000 ms later; a second
     * press while it is true leaves the activity.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Compared with Build.MANUFACTURER using exact, case-sensitive equals to choose KnoxManager;
     * LG_MODEL plays the same role for LGGATEManager.
     */
    public static String SAMSUNG_MODEL = "samsung";
    public static String LG_MODEL = "LGE";
    /**
     * Request code for the device-admin prompt. It must stay distinct from REQ_SHOOT (0) and
     * REQ_TAKE_PICTURE_BY_GALLERY (1), because onActivityResult dispatches on it.
     */
    final static int REQ_ACTIVE_ADMIN = 2;

    /**
     * Arguments go through String.format, so a literal percent sign in the format must be written
     * as %%.
     */
    static void logd(String format, Object ...args) {
        Log.d("ViewerActivity", String.format(format, args));
    }

    static void loge(String format, Object ...args) {
        Log.e("ViewerActivity", String.format(format, args));
    }

    //--------------------------------------------------------------------------------------
    // handler
    //--------------------------------------------------------------------------------------
    static final int   MSG_REPLACE_SCR_BM       = 0;
    /**
     * Message codes for Handler_; each one selects a case in handleMessage. Replies to native code
     * are not sent through here.
     */
    static final int   MSG_UPDATE_SCR_VIEW      = 1;
    static final int   MSG_CREATE_POLICY_ENFORCER = 2;
    static final int   MSG_TOAST                = 3;
    static final int   MSG_GET_CLIENT_JSON_DATA = 4;
    static final int   MSG_FINISH               = 5;
    
    /**
     * Static and holding only a WeakReference, so a message still queued after the activity has
     * been collected finds null and is dropped, and the handler does not keep the activity alive.
     * It is created in a field initializer, so it binds to the looper of the thread that
     * constructs the activity.
     */
    static class Handler_ extends Handler {
        WeakReference<ViewerActivity> activityRef;

        Handler_(ViewerActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ViewerActivity activity = activityRef.get();

            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case MSG_REPLACE_SCR_BM:
                    // arg1 carries the width and arg2 the height, as packed by
                    // queueToReplaceScrBm.
                    activity.replaceScrBm(msg.arg1, msg.arg2);
                    break;

                case MSG_UPDATE_SCR_VIEW:
                    // obj is the int[4] built by queueToUpdateScrView, in the order x, y, width,
                    // height.
                    int[] scrRect = (int[]) msg.obj;
                    activity.updateScrView(scrRect[0], scrRect[1], scrRect[2], scrRect[3]);
                    break;

                case MSG_TOAST: {
                    // The code arrives boxed, because obtainMessage(what, obj) takes an Object. A
                    // code that matches no case leaves errMsg empty, and an empty toast is still
                    // shown.
                    int errCode = (int) msg.obj;
                    String errMsg = "";

                    switch (errCode) {
                        case NO_CALL_PERMISSION:
                            errMsg = "전화 권한을 확인해주세요.";
                            break;

                        case NO_CAMERA_PERMISSION:
                            errMsg = "카메라 권한을 확인해주세요.";
                            break;

                        case NO_STORAGE_PERMISSION:
                            errMsg = "저장소 읽기/쓰기 권한을 확인해주세요.";
                            break;
                    }
                    Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
                    break;
                }
                case MSG_GET_CLIENT_JSON_DATA:
                    activity.getClientJsonData();
                    break;

                case MSG_CREATE_POLICY_ENFORCER:
                    String policies = (String) msg.obj;
                    activity.createPolicyEnforcer(policies);
                    break;

                case MSG_FINISH: {
                    int errCode = (int) msg.obj;
                    // The guard makes teardown run at most once per session: the flag is cleared
                    // at the end of this block, so a second MSG_FINISH, for example from two
                    // policy receivers firing together, is ignored.
                    if (activity.getClientRunningState()) {
                        // Only negative codes are errors with a toast. Zero or a positive result
                        // from runClient closes the session silently.
                        if (errCode < 0) {
                            String errMsg = "";
                            switch (errCode) {
                                case ENSURE_WIFI_DISABLED:
                                    errMsg = "WIFI 연결 상태";
                                    break;

                                case ENSURE_USB_DISABLED:
                                    errMsg = "USB 연결 상태";
                                    break;

                                case ENSURE_SDCARD_UNMOUNTED:
                                    errMsg = "SDCARD 연결 상태";
                                    break;

                                case AUTHENTICATION_FAILURE:
                                    errMsg = "사용자 인증 실패";
                                    break;

                                case NETWORK_UNREACHABLE:
                                case CONNECTION_FAILURE:
                                    errMsg = "서버 연결 실패";
                                    break;

                                case EMULATOR_START_FAILURE:
                                    errMsg = "에뮬레이터 구동 실패";
                                    break;

                                case REQUEST_ADD_UUID:
                                    errMsg = "최대 기기등록 개수를 초과하였습니다. 관리자에게 문의하세요";
                                    break;

                                case IS_NOT_SUPPORT_DEVICE:
                                    errMsg = "지원하지 않는 디바이스입니다";
                                    break;
                                case ENSURE_ACTIVE_ADMIN_DISABLED:
                                    errMsg = "디바이스 관리자 앱 사용을 실행해주세요";
                                    break;

                                // Covers every negative code not listed, such as -304, which no
                                // case names.
                                default:
                                    errMsg = "알 수 없는 오류 발생";
                            }
                            Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
                        }
                        // Policy cleanup runs first so receivers stop and hardware restrictions
                        // are lifted, then threads and listeners stop, then the activity finishes.
                        // The running flag is cleared last, so later finish messages do nothing.
                        activity.destroyPolicyEnforcer();
                        activity.stopThreadsAndCleanUp();
                        activity.finish();
                        activity.setClientRunningState(false);
                    }
                }
            }
        }
    }

    // initialized in onCreate()
    ScrView scrView;

    /**
     * Static handle to the loading screen. It is finished and cleared either when the first bitmap
     * arrives in replaceScrBm or in onDestroy if the session ends before that.
     */
    public static LoadingActivity loadingActivity;
    /**
     * Constructed with the activity itself, so the handler exists before onCreate runs and before
     * any queueTo* call can post to it.
     */
    Handler_ handler = new Handler_(this);

    /**
     * Posts the new frame size so the bitmap is replaced on the main thread, where the view that
     * shows it lives.
     */
    void queueToReplaceScrBm(int w, int h) {
        handler.sendMessage(handler.obtainMessage(MSG_REPLACE_SCR_BM, w, h));
    }

    /**
     * Backing bitmap for the remote screen. It is replaced on each MSG_REPLACE_SCR_BM, ScrView
     * reads its size to build the scale matrix, and it is recycled and set to null in
     * stopThreadsAndCleanUp.
     */
    Bitmap scrBm;

    /**
     * Only the microphone request is handled. When it is granted, startAudioRecorderIfRequired
     * runs again and now finds the permission granted; if it is denied, audio input stays off for
     * the session.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {
        if (requestCode == Utils.REQ_MICRO_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startAudioRecorderIfRequired();
            }
        }
    }

    /**
     * Recycles the old bitmap before allocating a w by h ARGB_8888 one, at 4 bytes per pixel, so
     * 1080x1920 takes 8,294,400 bytes. The transform is then rebuilt for the new size, the
     * status-bar setting is sent, and audio is started. The first call of a session also closes
     * the loading screen. The audio starters return early if a player or recorder already exists,
     * so later size changes do not start duplicates.
     */
    void replaceScrBm(int w, int h) {
        if (scrBm != null) {
            scrBm.recycle();
        }
        // Create a bitmap with ARGB8888
        scrBm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Set the bitmap to the view
        scrView.setImageBitmap(scrBm);
        scrView.tryToSetTransform();
        Intent intent = getIntent();
        boolean hideStatusBar = intent.getBooleanExtra("hideStatusBar", false);
        // The value sent is inverted: hideStatusBar true sends 0, and false sends 1.
        queueToSendSettingEvent(SETTING_HIDE_STATUS_BAR, hideStatusBar ? 0 : 1);
        startAudioPlayerIfRequired();
        startAudioRecorderIfRequired();

        if (loadingActivity != null) {
            loadingActivity.finish();
            loadingActivity = null;
        }
    }

    Thread clientThread;

    /**
     * Packs the dirty rectangle into an array because a Message holds only two ints besides obj.
     */
    void queueToUpdateScrView(int x, int y, int w, int h) {
        int[] scrRect = {x, y, w, h};
        handler.sendMessage(handler.obtainMessage(MSG_UPDATE_SCR_VIEW, scrRect));
    }

    /**
     * Maps the dirty rectangle from bitmap coordinates into view coordinates through the current
     * image matrix and invalidates only that area. With a 0.5 scale, x=100, y=200, w=50, h=40
     * become corners (50,100) and (75,120).
     */
    void updateScrView(int x, int y, int w, int h) {
        // Nothing is drawn before the first frame or after cleanup has nulled the bitmap.
        if (scrBm == null) {
            return;
        }
        float[] src = {x, y, x + w, y + h};
        Matrix m = scrView.getImageMatrix();
        float[] dst = new float[4];
        m.mapPoints(dst, src);
        scrView.invalidate((int) dst[0], (int) dst[1], (int) dst[2], (int) dst[3]);
    }

    /**
     * Opens an SMS composer addressed with an smsto: URI and the body prefilled. If no app can
     * handle the intent, it returns without any notice.
     */
    void queueToComposeSms(String number, String body) {
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        sendIntent.putExtra("sms_body", body);
        if (sendIntent.resolveActivity(getPackageManager()) == null) {
            return;
        }
        startActivity(sendIntent);
    }

    /**
     * Requires CALL_PHONE. Without it a toast with NO_CALL_PERMISSION is posted; with it
     * ACTION_DIAL opens the dialer with the number filled in, and the user places the call.
     */
    void queueToDial(String number) {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
            if (intent.resolveActivity(getPackageManager()) == null) {
                return;
            }
            startActivity(intent);
        } else {
            handler.sendMessage(handler.obtainMessage(MSG_TOAST, NO_CALL_PERMISSION));
        }
    }

    final static int REQ_SHOOT = 0;
    /**
     * Target file shared by both picture requests. onActivityResult reads it back only for
     * REQ_SHOOT; the gallery path reads the picked image from the result's data Uri.
     */
    File picturePath;

    /**
     * The camera app writes the full-size image to aav/picture.jpg in app-private storage through
     * the FileProvider Uri, and onActivityResult returns the JPEG bytes to native code. Without
     * the camera permission it shows a toast and sends the empty picture event (0, 0, null), the
     * same reply every failure in onActivityResult sends.
     */
    void queueToShoot() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // getFileStreamPath resolves "aav" under the app's private files directory, so no
            // storage permission is needed to write there.
            File sdcard = new File(this.getFileStreamPath("aav").toString());
            if (!sdcard.exists()) {
                sdcard.mkdir();
            }
            picturePath = new File(sdcard.getAbsolutePath() + "/picture.jpg");
            // The authority string must match the FileProvider declared in the manifest, or
            // getUriForFile throws.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.lorsalin.aav_client.fileprovider", picturePath));
            startActivityForResult(intent, REQ_SHOOT);
        } else {
            handler.sendMessage(handler.obtainMessage(MSG_TOAST, NO_CAMERA_PERMISSION));
            writePictureEvent(0, 0, null);
        }
    }

    final static int REQ_TAKE_PICTURE_BY_GALLERY = 1;

    /**
     * Same flow as queueToShoot but through an image picker, and it needs the external-storage
     * read permission because the picked file is opened by its path.
     */
    void queueToGetPictureByGallery() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_PICK);

            File sdcard = new File(this.getFileStreamPath("aav").toString());
            if (!sdcard.exists()) {
                sdcard.mkdir();
            }
            picturePath = new File(sdcard.getAbsolutePath() + "/picture.jpg");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.lorsalin.aav_client.fileprovider", picturePath));
            intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
            startActivityForResult(intent, REQ_TAKE_PICTURE_BY_GALLERY);
        } else {
            handler.sendMessage(handler.obtainMessage(MSG_TOAST, NO_STORAGE_PERMISSION));
            writePictureEvent(0, 0, null);
        }
    }
    /**
     * Set by createPolicyEnforcer. onActivityResult uses it when the device-admin prompt returns.
     */
    PolicyEnforcer policyEnforcer;

    /**
     * Handles the three request codes. For pictures, success sends writePictureEvent(-1, length,
     * jpeg), and any exception, including cancel, a missing file, an empty cursor or a null decode
     * failing in compress, sends (0, 0, null). For the admin prompt, RESULT_OK continues to
     * checkMdmDevice and anything else ends the session with ENSURE_ACTIVE_ADMIN_DISABLED.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        int retV = 0;
        Bitmap pictureBitmap;
        byte[] pictureBytes = null;
        ContentResolver contentResolver = getContentResolver();
        if (requestCode == REQ_SHOOT) {
            try {
                if (resultCode != Activity.RESULT_OK || picturePath == null) {
                    throw new Exception("failed to capture");
                }
                // Reloads the file the camera wrote, then re-encodes it as JPEG at quality 100, so
                // the bytes sent are not the camera's original file.
                pictureBitmap = MediaStore.Images.Media.getBitmap(contentResolver, Uri.fromFile(picturePath));
                pictureBytes = bitmapToByteArray(pictureBitmap);
                retV = pictureBytes.length;
                writePictureEvent(-1, retV, pictureBytes);
            } catch (Exception e) {
                writePictureEvent(0, 0, null);
            }
        } else if (requestCode == REQ_TAKE_PICTURE_BY_GALLERY) {
            Cursor cursor = null;
            try {
                if (dataIntent == null) {
                    throw new Exception("cancel to get picture from gallery");
                }

                Uri contentUri = dataIntent.getData();

                if (resultCode != Activity.RESULT_OK) {
                    throw new Exception("failed get picture from gallery");
                }

                // Resolves the picked content Uri to a file path through the DATA column and
                // decodes that file. If the cursor has no rows, getString throws and the failure
                // reply is sent.
                String[] pathInfo = {MediaStore.Images.Media.DATA};
                cursor = contentResolver.query(contentUri, pathInfo, null, null, null);
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();

                File picturePathInfo = new File(cursor.getString(columnIndex));
                BitmapFactory.Options options = new BitmapFactory.Options();
                pictureBitmap = BitmapFactory.decodeFile(picturePathInfo.getAbsolutePath(), options);
                pictureBytes = bitmapToByteArray(pictureBitmap);
                retV = pictureBytes.length;
                writePictureEvent(-1, retV, pictureBytes);
            } catch (Exception e) {
                writePictureEvent(0, 0, null);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if(requestCode == REQ_ACTIVE_ADMIN){
            if (resultCode == Activity.RESULT_OK) {
                policyEnforcer.checkMdmDevice();
            } else {
                disconnectVMI(ENSURE_ACTIVE_ADMIN_DISABLED);
            }
        }
    }

    /**
     * Quality 100 keeps JPEG at its highest setting. A null bitmap throws NullPointerException
     * here, and both callers turn that into the failure reply.
     */
    public byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream() ;
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream) ;
        return stream.toByteArray() ;
    }

    /**
     * Negative finish codes carried by MSG_FINISH. Handler_ maps each one to a toast, and any
     * other negative value gets the generic message.
     */
    final static int ENSURE_WIFI_DISABLED       = -300;
    final static int ENSURE_USB_DISABLED        = -301;
    final static int ENSURE_SDCARD_UNMOUNTED    = -302;
    final static int ENSURE_ACTIVE_ADMIN_DISABLED    = -700;
    final static int AUTHENTICATION_FAILURE     = -303;
    final static int CONNECTION_FAILURE         = -305;
    final static int NETWORK_UNREACHABLE        = -306;
    final static int EMULATOR_START_FAILURE     = -400;
    final static int REQUEST_ADD_UUID           = -501;
    final static int IS_NOT_SUPPORT_DEVICE      = -600;

    /**
     * Positive codes for MSG_TOAST. They share no values with the negative finish codes.
     */
    final static int NO_CALL_PERMISSION         = 1;
    final static int NO_CAMERA_PERMISSION       = 2;
    final static int NO_STORAGE_PERMISSION      = 3;

    void queueToCreatePolicyEnforcer(String policies) {
        handler.sendMessage(handler.obtainMessage(MSG_CREATE_POLICY_ENFORCER, policies));
    }

    /**
     * Construction registers the broadcast receivers and applies the screen flags and watermark.
     * activeAdmin then starts a chain that may pass through the admin prompt and a license
     * broadcast before registerDeviceEventReceiver applies the camera, microphone and GPS
     * restrictions.
     */
    void createPolicyEnforcer(String policies) {
        policyEnforcer = new PolicyEnforcer(this, policies);
        policyEnforcer.activeAdmin();
    }

    /**
     * policyEnforcer is still null when the session ends before any policies were received, so
     * there is nothing to undo.
     */
    void destroyPolicyEnforcer() {
        if(policyEnforcer != null) {
            policyEnforcer.unregisterDeviceEventReceiver();
        }
    }

    /**
     * An inner, non-static class: unqualified calls such as registerReceiver, getIntent,
     * getSystemService and startActivityForResult go to the enclosing ViewerActivity.
     */
    class PolicyEnforcer {
        WeakReference<ViewerActivity> activityRef;
        KnoxManager knoxManager;
        LGGATEManager lggateManager;
        /**
         * Policy names come from a comma split and are matched exactly.
         * "ensure_wifi_disabled,ensure_usb_disabled" gives two entries, but a space after the
         * comma would keep the second one from matching.
         */
        private List<String> policies;

        public PolicyEnforcer(ViewerActivity activity, String policies) {
            activityRef = new WeakReference<>(activity);
            this.policies = Arrays.asList(policies.split(","));
            IntentFilter deviceStatusChangedFilter = new IntentFilter();

            deviceStatusChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            deviceStatusChangedFilter.addAction("android.hardware.usb.action.USB_STATE");
            activity.registerReceiver(deviceEventReceiver, deviceStatusChangedFilter);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // ACTION_MEDIA_MOUNTED carries a file: data Uri, so the filter needs the "file" scheme
            // or the receiver would never match.
            intentFilter.addDataScheme("file");

            activity.registerReceiver(sdcardEventReceiver, intentFilter);

            // ensure screen capture disable
            // FLAG_SECURE: Window flag: treat the content of the window as secure, preventing it from appearing in screenshots or from being viewed on non-secure displays.
            if (this.policies.contains("ensure_screen_capture_disabled")) {
                activityRef.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }

            // ensure watermark showed
            if (this.policies.contains("ensure_watermark_showed")) {
                TextView textView = activityRef.get().findViewById(R.id.waterMarkTextView);
                textView.setVisibility(View.VISIBLE);
                // The watermark shows the username extra from the launching intent.
                textView.setText(getIntent().getStringExtra("username"));
            }
            // The mount receiver only sees later mounts, so volumes that are already present are
            // checked once here.
            checkMountedSdcard();
            // Only the manager for this manufacturer is created; on any other device both stay
            // null, and registerDeviceEventReceiver reports the device as unsupported instead of
            // calling them.
            if (Build.MANUFACTURER.equals(SAMSUNG_MODEL)) {
                knoxManager = new KnoxManager(getApplicationContext());
            } else if (Build.MANUFACTURER.equals(LG_MODEL)) {
                lggateManager = new LGGATEManager(getApplicationContext());
            }
        }

        /**
         * Ends the session through MSG_FINISH when a USB connection or a connected Wi-Fi network
         * appears while the matching policy is in the list.
         */
        private final BroadcastReceiver deviceEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ViewerActivity activity = activityRef.get();
                Handler_ handler = activity.handler;

                if (activity == null || policies == null) {
                    return;
                }
                switch (intent.getAction()) {
                    case "android.hardware.usb.action.USB_STATE":
                        if (policies.contains("ensure_usb_disabled")) {
                            Bundle extras = intent.getExtras();
                            // getBoolean returns false when the extra is missing, so only an
                            // explicit connected state triggers the finish.
                            boolean connected = extras.getBoolean("connected");
                            if (connected) {
                                handler.sendMessage(handler.obtainMessage(MSG_FINISH, ENSURE_USB_DISABLED));
                            }
                        }
                        break;

                    case ConnectivityManager.CONNECTIVITY_ACTION:
                        if (policies.contains("ensure_wifi_disabled")) {
                            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
                                handler.sendMessage(handler.obtainMessage(MSG_FINISH, ENSURE_WIFI_DISABLED));
                            }
                        }
                        break;
                }
            }
        };

        /**
         * Any mount broadcast ends the session while ensure_sdcard_unmounted is set, whichever
         * volume was mounted.
         */
        private final BroadcastReceiver sdcardEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ViewerActivity activity = activityRef.get();
                Handler_ handler = activity.handler;

                if (activity == null) {
                    return;
                }

                if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    if (policies.contains("ensure_sdcard_unmounted")) {
                        handler.sendMessage(handler.obtainMessage(MSG_FINISH, ENSURE_SDCARD_UNMOUNTED));
                    }
                }
            }
        };

        /**
         * Applies the hardware restrictions rather than registering receivers. Each requested
         * restriction goes to the manager for this manufacturer. All three policies are checked,
         * and if any of them has no manager, the session ends with IS_NOT_SUPPORT_DEVICE after the
         * others have been applied.
         */
        public void registerDeviceEventReceiver() {
            boolean isUnsupported = false;

            ViewerActivity activity = activityRef.get();

            // ensure camera disable
            if (policies.contains("ensure_camera_disabled")) {
                if (Build.MANUFACTURER.equals(SAMSUNG_MODEL)) {
                    knoxManager.setCameraState(false);
                } else if (Build.MANUFACTURER.equals(LG_MODEL)) {
                    lggateManager.setCameraState(false);
                } else {
                    isUnsupported = true;
                }
            }

            // ensure microphone disable
            if (policies.contains("ensure_microphone_disabled")) {
                if (Build.MANUFACTURER.equals(SAMSUNG_MODEL)) {
                    knoxManager.setMicrophoneState(false);
                } else if (Build.MANUFACTURER.equals(LG_MODEL)) {
                    lggateManager.setMicrophoneState(false);
                } else {
                    isUnsupported = true;
                }
            }

            // ensure gps disable
            if (policies.contains("ensure_gps_disabled")) {
                if (Build.MANUFACTURER.equals(SAMSUNG_MODEL)) {
                    knoxManager.setGPSState(false);
                } else if (Build.MANUFACTURER.equals(LG_MODEL)) {
                    lggateManager.setGPSState(false);
                } else {
                    isUnsupported = true;
                }
            }

            if (isUnsupported) {
                disconnectVMI(IS_NOT_SUPPORT_DEVICE);
            }
        }

        /**
         * Unregisters the receivers, removes FLAG_SECURE and the watermark, and re-enables camera,
         * microphone and GPS through the manufacturer's manager whichever policies were applied.
         * An IllegalArgumentException from a receiver that was never registered, such as the
         * license receiver on non-SAMSUNG_MODEL devices, is ignored.
         */
        public void unregisterDeviceEventReceiver() {
            try {
                if (activityRef != null) {
                    activityRef.get().unregisterReceiver(deviceEventReceiver);
                }
                unregisterReceiver(sdcardEventReceiver);
                unregisterReceiver(knoxLicenseCheckReceiver);
            } catch (IllegalArgumentException ilae) {
                // ignored: receiver was not registered
            }

            // allow screen capture again
            activityRef.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

            TextView textView = activityRef.get().findViewById(R.id.waterMarkTextView);
            textView.setVisibility(View.GONE);

            if (Build.MANUFACTURER.equals(SAMSUNG_MODEL)) {
                knoxManager.setCameraState(true);
            } else if (Build.MANUFACTURER.equals(LG_MODEL)) {
                lggateManager.setCameraState(true);
            }

            if (Build.MANUFACTURER.equals(SAMSUNG_MODEL)) {
                knoxManager.setMicrophoneState(true);
            } else if (Build.MANUFACTURER.equals(LG_MODEL)) {
                lggateManager.setMicrophoneState(true);
            }

            if (Build.MANUFACTURER.equals(SAMSUNG_MODEL)) {
                knoxManager.setGPSState(true);
            } else if (Build.MANUFACTURER.equals(LG_MODEL)) {
                lggateManager.setGPSState(true);
            }
        }

        /**
         * Counts storage volumes by matching each app external files directory against the entries
         * of /storage. More than one match means a second volume such as an SD card is present,
         * and the session ends.
         */
        private void checkMountedSdcard(){
            if (policies.contains("ensure_sdcard_unmounted")) {
                ViewerActivity activity = activityRef.get();
                Handler_ handler = activity.handler;

                if (activity == null) {
                    return;
                }
                File[] externalStorageVolumes = ContextCompat.getExternalFilesDirs(activity, null);
                // ensure sdcard unmount
                int numOfSdcard = 0;
                File storage = new File("/storage");
                // One returned directory means primary storage only, and the count stays zero.
                if (externalStorageVolumes.length > 1) {
                    // 스토리지 폴더 하위 디렉터리 조회
                    for (File volume : externalStorageVolumes) {
                        // Keeps the path up to the first slash after "/storage/" plus one
                        // character. "/storage/emulated/0/Android/..." has that slash at index 17
                        // and gives "/storage/emulated"; "/storage/XXXX-XXXX/Android/..." gives
                        // "/storage/XXXX-XXXX".
                        String primaryStorageName = volume.toString().substring(volume.toString().indexOf("/storage"), volume.toString().indexOf("/",volume.toString().indexOf("/storage") + 8+1));

                        // Each volume adds one for every /storage entry whose full path equals its
                        // prefix, so two mounted volumes normally give 2.
                        File[] fList = storage.listFiles();
                        for (File file : fList) {
                            if (primaryStorageName.equals(file.toString())) {
                                // 디렉터리가 primaryStorageName과 일치하면 count가 증가
                                numOfSdcard++;
                            }
                        }
                    }
                }

                // 디렉터리가 primaryStorageName과 일치하는 개수가 2개 이상이면 external Storage (volume)이 2개 이상
                if (numOfSdcard > 1) {
                    handler.sendMessage(handler.obtainMessage(MSG_FINISH, ENSURE_SDCARD_UNMOUNTED));
                }
            }
        }
        /**
         * Picks how restrictions get applied. For SAMSUNG_MODEL, a license is activated and the
         * restrictions wait for the license-status broadcast; for LG_MODEL they are applied at
         * once; any other manufacturer ends the session as unsupported.
         */
        public void checkMdmDevice(){
            if (Build.MANUFACTURER.equals(SAMSUNG_MODEL)) {
                // A separate local manager is used for license activation; the restrictions later
                // go through the knoxManager field created in the constructor.
                KnoxManager knoxManager = new KnoxManager(activityRef.get());
                knoxManager.activateKPELicense();
                IntentFilter intentFilterLicenseStatus = new IntentFilter();
                intentFilterLicenseStatus.addAction("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
                registerReceiver(knoxLicenseCheckReceiver, intentFilterLicenseStatus);
            } else if (Build.MANUFACTURER.equals(LG_MODEL)) {
                registerDeviceEventReceiver();
            } else {
                activityRef.get().disconnectVMI(IS_NOT_SUPPORT_DEVICE);
            }
        }
        /**
         * An error-code extra of 0 lets the restrictions be applied. Any other value, including
         * the default -1 when the extra is missing, ends the session as unsupported.
         */
        private BroadcastReceiver knoxLicenseCheckReceiver = new BroadcastReceiver() {
            private int DEFAULT_ERROR_CODE = -1;

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
                    int licenseCheckRet = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", DEFAULT_ERROR_CODE);
                    if (licenseCheckRet == 0) {
                        registerDeviceEventReceiver();
                    } else {
                        activityRef.get().disconnectVMI(IS_NOT_SUPPORT_DEVICE);
                    }
                }
            }
        };
        /**
         * When AdminReceiver is not an active device admin, the system prompt is launched with
         * REQ_ACTIVE_ADMIN and onActivityResult continues the chain. When it is already active,
         * the chain continues directly with checkMdmDevice.
         */
        public void activeAdmin(){
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName componentName = new ComponentName(getApplicationContext(), AdminReceiver.class);
            // Check if active administrator
            if (!devicePolicyManager.isAdminActive(componentName)) {
                // Active administrator
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "This service requires this administrator to be activated.");
                startActivityForResult(intent, REQ_ACTIVE_ADMIN);
            } else {
                checkMdmDevice();
            }

        }
    }

    /**
     * Only posts MSG_FINISH, so it can be called from any thread; the teardown itself runs on the
     * handler's thread.
     */
    public void disconnectVMI(int errCode) {
        handler.sendMessage(handler.obtainMessage(MSG_FINISH, errCode));
    }

    /**
     * Forwards an APDU to native code. A nonzero result stores the single byte 0xFF in apduRet, so
     * the waiting processCommandApdu returns at once instead of waiting out its timeout.
     */
    void queueToSendApdu(int length, byte [] blob) {
        int retV = writeNfcEvent(length, blob);
        if(retV != 0){
            apduRet = new byte[1];
            apduRet[0] = (byte) 0xff;
        }
    }

    /**
     * Stores the response that processCommandApdu's polling thread is waiting for; apduRet is
     * volatile, so the poller sees the write.
     */
    void queueToSendApduRet(byte [] blob) {
        apduRet = blob;
    }

    void queueToGetClientJsonData() {
        handler.sendMessage(handler.obtainMessage(MSG_GET_CLIENT_JSON_DATA));
    }
    /**
     * Builds {"username": ...}, or {} when the extra is absent. getBytes uses the platform default
     * charset, which is UTF-8 on Android.
     */
    void getClientJsonData() {
        Intent intent = getIntent();
        JSONObject jsonBlob = new JSONObject();
        String username = intent.getStringExtra("username");
        if (username != null) {
            try {
                jsonBlob.put("username", username);
            } catch (JSONException e) {
            }
        }
        byte[] blob = jsonBlob.toString().getBytes();
        queueToSendClientJsonData(blob.length, blob);
    }

    /**
     * Returns at once if a client thread already exists. It builds the option string, calls
     * createClient, and only when that returns 0 opens the loading screen and starts ClientThread
     * to run the session.
     */
    void startClientThread() {
        if (clientThread != null) {
            return;
        }

        Intent intent = getIntent();

        {
            String audioOutOpts;

            {
                // The intent must carry audioOut and audioIn extras; a missing one makes equals be
                // called on null and throw.
                String format = intent.getStringExtra("audioOut");

                if (format.equals(AudioPlayer.FORMAT_NONE)) {
                    audioOutOpts = "";
                } else {
                    audioOutOpts = "-aav-audio-out " + format;
                }
            }

            String audioInOpts;

            {
                String format = intent.getStringExtra("audioIn");

                if (format.equals(AudioRecorder.FORMAT_NONE)) {
                    audioInOpts = "";
                } else {
                    audioInOpts = "-aav-audio-in " + format;
                }
            }

            String exclusiveOpt = intent.getBooleanExtra("exclusive", false) ? "-aav-exclusive" : "";
            // The boolean is appended as the text "true" or "false".
            String useFCMPushOpt = "-use-fcm-push-forwarding " +  intent.getBooleanExtra("useFcmPushForwarding", false);

            // String concatenation turns a missing extra into the literal text "null" in the
            // option.
            String fcmClientTokenOpt = "-aav-fcm-token " + intent.getStringExtra("fcmToken");
            String devUUIdOpt =  "-aav-uuid " + intent.getStringExtra("uuid");
            String devOsOpt =  "-aav-dev-os " + intent.getStringExtra("devOs");
            // With defaults and no audio or exclusive options, the result reads like "-aav
            // -use-fcm-push-forwarding false ... -aids - -aav-lcd <lcd>   -compress 3 -quality 5
            // -aav-uuid <uuid> -aav-dev-os <os>"; empty options leave extra spaces between tokens.
            String opts = String.format("-aav %s %s %s %s -aav-lcd %s %s %s -compress %d -quality %d %s %s %s",
                    useFCMPushOpt, "-aav-fcm-server-key YOUR_FCM_SERVER_KEY", fcmClientTokenOpt, "-aids -",
                    intent.getStringExtra("lcd"), audioOutOpts, audioInOpts,
                    intent.getIntExtra("compression", 3), intent.getIntExtra("quality", 5), exclusiveOpt, devUUIdOpt, devOsOpt);

            int retV = createClient(
                    intent.getStringExtra("addr"),
                    intent.getStringExtra("username"),
                    intent.getStringExtra("password"),
                    opts
            );

            // If createClient fails, neither the loading screen nor the client thread is started;
            // the code is passed on to MSG_FINISH, which acts only while the client is marked as
            // running.
            if (retV != 0) {
                setClientRunningState(true);
                handler.sendMessage(handler.obtainMessage(MSG_FINISH, retV));
                return;
            }
        }

        // loading screen
        Intent intentLoadingActivity = new Intent(this, LoadingActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing loading screen back to the top instead of
        // stacking another one.
        intentLoadingActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intentLoadingActivity);

        // Username and password are passed along so that ClientThread can save them when runClient
        // returns a positive result.
        clientThread = new ClientThread(this, intent.getStringExtra("username"), intent.getStringExtra("password"));
        clientThread.start();

        setClientRunningState(true); // when activate the ClientProc, set the running state to true.
    }

    /**
     * Asks the native loop to stop, waits for ClientThread to leave runClient, and only then frees
     * the native client, so it is not freed while still running. If join is interrupted,
     * destroyClient is skipped and only logged; the thread reference is cleared either way.
     */
    void stopClientThread() {
        if (clientThread == null) {
            return;
        }

        queueToStopClient();
        try {
            clientThread.join();
            destroyClient();
        } catch (Exception e) {
            loge("stopClientThread, e: %s", e.getMessage());
        }

        clientThread = null;
    }

    /**
     * Written and read by startClientThread and the MSG_FINISH case. It gates teardown so that it
     * runs once per session.
     */
    boolean                      clientRunning;
    void setClientRunningState(boolean clientRunning) {this.clientRunning = clientRunning;}
    boolean getClientRunningState() {return this.clientRunning;}

    /**
     * Window flags are applied before setContentView, and sensor and location listeners are
     * registered before the client starts. Sensor events wait for a drawable in
     * tryToSendSensorEvent; location events are forwarded as they arrive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Hides the status and navigation bars with sticky immersive mode, so a swipe shows the
        // bars only for a moment.
        if (intent.getBooleanExtra("fullScreen", false)) {
            Window w = getWindow();
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide navigation
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION; // needed with SYSTEM_UI_FLAG_HIDE_NAVIGATION
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; // sticky immersive mode
                                                           // on API Lv >= 19

            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            w.getDecorView().setSystemUiVisibility(flags);
        }

        setContentView(R.layout.activity_aav_client_viewer);

        scrView = findViewById(R.id.scrView);

        if (intent.getBooleanExtra("sensorRedirection", false)) {
            registerSensorListeners();
        }

        if (intent.getBooleanExtra("locationRedirection", false)) {
            registerLocationListener();
        }

        startClientThread();
    }

    /**
     * When backBtnProtected is set, each press sends an ESC press and release to the remote side.
     * A second press within 2000 ms also leaves the activity, so that press sends ESC as well.
     */
    @Override
    public void onBackPressed() {
        if (!backBtnProtected) {
            super.onBackPressed();
        } else {
            queueToSendKeyEvent(KEY_ESC, true);
            queueToSendKeyEvent(KEY_ESC, false);

            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }

            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, BACK_WARNING_MSG, Toast.LENGTH_SHORT).show();

            // A Handler created on the main thread resets the flag after 2000 ms.
            new Handler().postDelayed(() -> doubleBackToExitPressedOnce=false, 2000);
        }
    }

    /**
     * Listeners stop first so that no new sensor or location events reach native code, then the
     * client thread stops, then the bitmap and audio are released. It runs from MSG_FINISH and
     * again from onDestroy; each step checks for null or an empty slot, so the second run does
     * nothing.
     */
    void stopThreadsAndCleanUp() {
        unregisterSensorListeners();
        unregisterLocationListener();

        stopClientThread();

        if (scrBm != null) {
            scrBm.recycle();
            scrBm = null;
        }

        // The view drops the recycled bitmap so it never draws a recycled one. Its drawable goes
        // too: setImageBitmap(null) would leave a drawable, and ScrView takes one to mean a bitmap.
        scrView.setImageDrawable(null);
        stopAudioPlayer();
        stopAudioRecorder();
    }

    /**
     * onDestroy also runs the cleanup, covering an activity destroyed without MSG_FINISH.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopThreadsAndCleanUp();

        // Closes a loading screen that is still open because the session ended before the first
        // frame.
        if (loadingActivity != null) {
            loadingActivity.finish();
            loadingActivity = null;
        }
    }

    /**
     * Returns 0 on success; any other value goes to MSG_FINISH as the finish code.
     */
    native int createClient(String addr, String username, String password, String options);

    /**
     * Blocks on ClientThread for the session. A positive result saves the credentials, and the
     * result always becomes the MSG_FINISH code.
     */
    native int runClient();

    native void queueToStopClient();

    native void queueToSendKeyEvent(int keyCode, boolean pressed);

    native void destroyClient(); // free the client proc

    /**
     * pointsInfo holds numOfPoints triplets of (pressure << 8 | pointer id, x, y) in bitmap
     * coordinates.
     */
    native void queueToSendTouchEvent(int action, int numOfPoints, short[] pointsInfo);

    native void queueToSendSettingEvent(int settingType, int value);

    /**
     * sensorIds is a bitmask of updated slots; sensorValues holds three floats per slot.
     */
    native void queueToSendSensorEvent(int sensorIds, float[] sensorValues);

    native void queueToSendLocationEvent(double latitude, double longitude, double altitude, long timeInMillis);

    native void queueToSendAudioInData(short[] buf, int nSamples);

    /**
     * A result of zero or less ends AudioPlayer's loop.
     */
    native int readAudioOutData(short[] buf);

    native void writeDummyAudioOutData();

    /**
     * A nonzero result makes queueToSendApdu store the 0xFF failure byte.
     */
    native int writeNfcEvent(int length, byte[] blob);

    /**
     * Called with (-1, jpeg length, jpeg) on success and (0, 0, null) on any failure or missing
     * permission.
     */
    native void writePictureEvent(int retV, int length, byte[] blob);

    native void queueToSendClientJsonData(int blobLen, byte[] blob);

    /**
     * Setting type used by replaceScrBm, with value 0 to hide the status bar and 1 to show it.
     */
    static final int SETTING_HIDE_STATUS_BAR = 0;

    /**
     * Shows scrBm stretched to fill the view and sends touches back in bitmap coordinates through
     * inverseTransform. The constructor casts its context to ViewerActivity, so inflating it
     * anywhere else throws ClassCastException.
     */
    static public class ScrView extends ImageView {
        /**
         * Caps pointers per event. Extra pointers in a MOVE are not sent.
         */
        static final int MAX_NUM_TOUCH_POINTS = 10; // Enough for practice

        ViewerActivity activity;
        /**
         * Inverse of the current image matrix. It stays the identity until tryToSetTransform first
         * runs.
         */
        final Matrix                 inverseTransform = new Matrix();
        final float[]                pointerXy        = new float[2];
        /**
         * Points at whichever buffer sent the last MOVE, so the next MOVE is written into the
         * other buffer and compared with it without copying.
         */
        short[] touchPointsPrev; // For avoiding duplicating MOVE event
        int                          touchNumPointsPrev;
        /**
         * Three shorts per pointer, giving 30 entries for 10 pointers.
         */
        final short[] touchPoints1     = new short[MAX_NUM_TOUCH_POINTS * 3];
        final short[] touchPoints2     = new short[touchPoints1.length];


        public ScrView(Context context, AttributeSet attrs) {
            super(context, attrs);
            activity = (ViewerActivity) context;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            tryToSetTransform();
        }

        /**
         * Scales x and y independently, so the aspect ratio is not kept. A 720x1280 bitmap in a
         * 1080x2160 view scales by 1.5 and 1.6875, and the inverse maps a touch at (540,1080) to
         * (360,640). It returns early when no drawable is set, so it is safe to call from
         * onSizeChanged before the first frame.
         */
        void tryToSetTransform() {
            if (getDrawable() == null) {
                return;
            }
            int scrViewW = getWidth();
            int scrViewH = getHeight();
            Bitmap scrBm = activity.scrBm;
            int scrW = scrBm.getWidth();
            int scrH = scrBm.getHeight();

            setScaleType(ScaleType.MATRIX);
            Matrix m = new Matrix();
            m.preScale((float) scrViewW / scrW, (float) scrViewH / scrH);
            setImageMatrix(m);
            m.invert(inverseTransform);
        }

        /**
         * Returns false before the first frame, so the touch is not consumed. Actions other than
         * down, pointer down, move, pointer up and up are consumed without being sent.
         */
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouchEvent(MotionEvent event) {
            if (getDrawable() == null) {
                return false;
            }
            int actionMasked = event.getActionMasked();
            switch (actionMasked) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    break;

                default:
                    return true;
            }

            int start;
            int end;

            // A MOVE reports every pointer up to the cap. Other actions report only the pointer
            // that changed, one triplet.
            if (actionMasked == MotionEvent.ACTION_MOVE) {
                start = 0;
                end = Math.min(event.getPointerCount(), MAX_NUM_TOUCH_POINTS);
            } else {
                // The pointer index sits in the action's upper bits. POINTER_DOWN for index 1 is
                // 0x0105, and shifting by 8 gives 1; for plain DOWN and UP the index is 0.
                start = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                end = 1;
            }

            short[] dstBuf;

            // Writes into whichever buffer does not hold the previous MOVE: touchPoints1 unless
            // the last MOVE used it.
            if (touchPointsPrev == null || touchPointsPrev != touchPoints1) {
                dstBuf = touchPoints1;
            } else {
                dstBuf = touchPoints2;
            }

            // Copies end triplets starting at pointer start; for non-MOVE actions end is 1, so one
            // pass runs.
            for (int src = start, dst = 0, remain = end; ; ) {
                // Pressure is scaled to 0 to 100 and capped, then packed above the pointer id.
                // Pressure 0.42 on pointer 1 gives 42 << 8 | 1 = 10753; the cap keeps the largest
                // value, 25600, inside a short.
                int touchPressure = (int) (event.getPressure(src) * 100);

                touchPressure = Math.min(touchPressure, 100);
                dstBuf[dst++] = (short) ((touchPressure << 8) | event.getPointerId(src));
                pointerXy[0] = event.getX(src);
                pointerXy[1] = event.getY(src);
                // Converts view coordinates to bitmap coordinates; the cast to short truncates any
                // fraction.
                inverseTransform.mapPoints(pointerXy);
                dstBuf[dst++] = (short) pointerXy[0];
                dstBuf[dst++] = (short) pointerXy[1];

                if (--remain == 0) {
                    break;
                }

                src++;

            }

            if (actionMasked == MotionEvent.ACTION_MOVE) {
                // See if this move change anything
                if (touchPointsPrev != null && touchNumPointsPrev == end) {
                    // See if it changes anything by comparing it with
                    // the previous event.
                    int i;

                    // Compares from the last value back to the first. If all values match the
                    // previous MOVE, the event is consumed without being sent.
                    for (i = end * 3 - 1; i >= 0; i--) {
                        if (dstBuf[i] != touchPointsPrev[i]) {
                            break;
                        }
                    }

                    if (i < 0) {
                        return true;
                    }
                }

                touchPointsPrev = dstBuf;
                touchNumPointsPrev = end;
            } else {
                // Any non-MOVE clears the history, so the next MOVE is always sent.
                touchPointsPrev = null;
            }

            // The whole 30-entry buffer is passed, and end tells how many triplets are valid.
            activity.queueToSendTouchEvent(actionMasked, end, dstBuf);

            return true;
        }
    }

    /**
     * Runs the blocking session loop off the main thread and posts MSG_FINISH with its result. An
     * exception is only logged, and then no finish message is posted.
     */
    private class ClientThread extends Thread {
        Context context;
        String userId, userPw;

        public ClientThread(Context context, String userId, String userPw) {
            this.context = context;
            this.userId = userId;
            this.userPw = userPw;
        }

        @Override
        public void run(){
            try {
                int retV = runClient();
                if (retV > 0) {
                    // Credentials are stored only when runClient returns a positive value.
                    AppConfig.appConf(context).saveIDPw(userId, userPw);
                }
                handler.sendMessage(handler.obtainMessage(MSG_FINISH, retV));
            } catch (Exception e) {
                loge("clientThread, e: %s", e.getMessage());
            }
        }
    }

    /**
     * Array position is the sensor's slot: its bit in sensorIds and its three-float block in
     * sensorValues. Slot 4 holds -1 and is skipped, so its bit is never set. The gyroscope, for
     * example, uses bit 0x2 and values 3 to 5.
     */
    static final int             MAX_NUM_SENSORS  = 8;
    static final int[] supportedSensorTypes            = {
            Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_ORIENTATION,
            -1,
            Sensor.TYPE_PROXIMITY,
            Sensor.TYPE_LIGHT,
            Sensor.TYPE_PRESSURE
    };
    /**
     * Sends are throttled to at most one per 400 ms of elapsed real time.
     */
    static final int             MIN_DT_IN_MS_TO_SEND_SENSOR_EVENT = 400;
    final SensorEventListener[] sensorListeners                    = new SensorEventListener[MAX_NUM_SENSORS];
    int                          sensorIds;
    final float[]                sensorValues                      = new float[3 * MAX_NUM_SENSORS];
    long             tSentSensorEvent = 0;

    /**
     * Sends the latest values of every slot, marks in sensorIds which slots changed since the last
     * send, then clears the mask. Sent at 10000 ms, a gyroscope event at 10200 only sets bit 0x2;
     * an accelerometer event at 10450 sends mask 0x3.
     */
    void tryToSendSensorEvent() {
        // Before the first frame nothing is sent, but bits and values keep accumulating and go out
        // with the first send.
        if (scrView.getDrawable() == null) {
            return;
        }
        long t = SystemClock.elapsedRealtime();

        if (t < tSentSensorEvent + MIN_DT_IN_MS_TO_SEND_SENSOR_EVENT) {
            return;
        }

        tSentSensorEvent = t;
        queueToSendSensorEvent(sensorIds, sensorValues);
        sensorIds = 0;
    }

    class SensorListener implements SensorEventListener {
        int id;

        SensorListener(int id) {
            this.id = id;
        }

        @Override
        public void onSensorChanged(SensorEvent e) {
            // Marks this slot as updated for the next send; the values below overwrite the slot's
            // previous ones.
            sensorIds |= 1 << id;

            float[] values = e.values;
            int     nValues = values.length;
            int i = id * 3;

            sensorValues[i++] = values[0];
            // Sensors with fewer than three values, such as light with one, have the missing
            // entries padded with 0.
            sensorValues[i++] = nValues > 1 ? values[1] : 0.0f;
            sensorValues[i++] = nValues > 2 ? values[2] : 0.0f;
            tryToSendSensorEvent();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Do nothing, as we do not handle accuracy.
        }
    }

    SensorManager getSensorMgr() {
        return (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Registers one listener per available sensor type at SENSOR_DELAY_NORMAL. A missing sensor
     * leaves its slot null, and unregisterSensorListeners skips it.
     */
    void registerSensorListeners() {
        SensorManager sm = getSensorMgr();

        for (int i = 0; i < MAX_NUM_SENSORS; i++) {
            int type = supportedSensorTypes[i];

            if (type == -1) {
                continue;
            }

            Sensor s = sm.getDefaultSensor(type);

            if (s == null) {
                continue;
            }

            SensorListener sensorListener = new SensorListener(i);

            sm.registerListener(
                    sensorListener,
                    s,
                    SensorManager.SENSOR_DELAY_NORMAL
            );
            sensorListeners[i] = sensorListener;
        }

        sensorIds = 0;
    }

    void unregisterSensorListeners() {
        SensorManager sm = getSensorMgr();

        for (int i = 0; i < MAX_NUM_SENSORS; i++) {
            SensorEventListener sensorListener = sensorListeners[i];

            if (sensorListener != null) {
                sm.unregisterListener(sensorListener);
                sensorListeners[i] = null;
            }
        }
    }

    /**
     * Provider order fixes each listener's slot in locListeners.
     */
    static final String[] locProviders = {
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER
    };
    final LocListener[] locListeners = new LocListener[locProviders.length];

    class LocListener implements LocationListener {
        /**
         * Tracks the provider's state; tryToSendLocationEvent ignores fixes while it is false.
         */
        boolean enabled = true;

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            enabled = true;
        }

        @Override
        public void onProviderDisabled(String provider) {
            enabled = false;
        }

        @Override
        public void onLocationChanged(Location loc) {
            tryToSendLocationEvent(this, loc);
        }
    }

    LocationManager getLocMgr() {
        return (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Forwards a fix only from a listener stored in locListeners whose provider is enabled. A
     * match breaks out of the loop; reaching the last slot without one returns. With two slots, a
     * match at slot 1 breaks before the return check and the fix is sent.
     */
    void tryToSendLocationEvent(LocListener locListener, Location loc) {
        for (int i = 0; i < locListeners.length; i++) {
            LocListener listener = locListeners[i];

            if (listener != null && listener.enabled && listener == locListener) {
                break;
            }

            if (i + 1 == locListeners.length) {
                return;
            }
        }

        queueToSendLocationEvent(loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), loc.getTime());
    }

    /**
     * Without fine or coarse location permission it returns before registering any listener. A
     * provider whose request throws, such as one the device lacks, is skipped and its slot stays
     * null. Zero time and distance ask for every update the provider produces.
     */
    void registerLocationListener() {
        LocationManager locMgr = getLocMgr();

        for (int i = 0; i < locListeners.length; i++) {
            LocListener listener = new LocListener();

            try {
                if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locMgr.requestLocationUpdates(locProviders[i], 0, 0, listener);
                }
                else {
                    return;
                }
            } catch (Exception e) {
                continue;
            }

            locListeners[i] = listener;
        }
    }

    void unregisterLocationListener() {
        LocationManager locMgr = getLocMgr();

        for (int i = 0; i < locListeners.length; i++) {
            LocListener listener = locListeners[i];

            if (listener != null) {
                locMgr.removeUpdates(listener);
                locListeners[i] = null;
            }
        }
    }

    // AudioRecorder and AudioPlayer are started from replaceScrBm()
    AudioPlayer    audioPlayer;
    AudioRecorder  audioRecorder;


    /**
     * Does nothing when audio output is "None" or a player already exists.
     */
    void startAudioPlayerIfRequired() {
        Intent intent = getIntent();
        String format = intent.getStringExtra("audioOut");
        if (format.equals(AudioPlayer.FORMAT_NONE)) {
            return;
        }
        if (audioPlayer != null) {
            return;
        }
        audioPlayer = new AudioPlayer(this,format);
        audioPlayer.start();
    }

    void stopAudioPlayer() {
        if (audioPlayer == null) {
            return;
        }

        audioPlayer.stop();
        audioPlayer = null;
    }

     /**
      * With "None" nothing happens. If the permission is denied, a request is made and
      * onRequestPermissionsResult calls back here once it is granted; if it is granted, a recorder
      * is started unless one already exists.
      */
     void startAudioRecorderIfRequired() {
        Intent intent = getIntent();
        String format = intent.getStringExtra("audioIn");

        if (format.equals(AudioRecorder.FORMAT_NONE)) {
            return;
        }

        // Request micro permission
        if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
            Utils.microPermissionCheck(this);
        }

        // Make sure the permission.RECORD_AUDIO is granted
        else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            if (audioRecorder != null) {
                return;
            }

            audioRecorder = new AudioRecorder(this,format);
            audioRecorder.start();
        }
    }

    void stopAudioRecorder() {
        if (audioRecorder == null) {
            return;
        }

        audioRecorder.stop();
        audioRecorder = null;
    }

    /**
     * Pulls 16-bit PCM from native code on its own thread and writes it to a streaming AudioTrack
     * until stopped.
     */
    static public class AudioPlayer {



        static final String FORMAT_NONE = "None";

        /**
         * Candidate {sample rate, channel count} pairs tried in getSupportedFormats.
         */
        private static final int[][] allFormats = {
                { 12000, 1 },
                { 24000, 1 },
                { 48000, 1 },
                { 12000, 2 },
                { 24000, 2 },
                { 48000, 2 }
        };

        private static int toAudioTrackChannelConfig(int nChannels) {
            return nChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        }

        /**
         * getMinBufferSize returns a negative error for unsupported settings, so only pairs with a
         * non-negative size are listed, as "rate,channels" after "None". When "48000,2" is
         * supported, opus variants such as "48000,2,opus-64k" follow it.
         */
        public static ArrayList<String> getSupportedFormats() {
            ArrayList<String>    formats = new ArrayList<>();

            formats.add(FORMAT_NONE);



           // Returns the minimum buffer size required for the successful creation of an AudioTrack object
            for (int[] format : allFormats) {
                int freq = format[0];
                int nChannels = format[1];
                if (AudioTrack.getMinBufferSize(freq,toAudioTrackChannelConfig(nChannels),AudioFormat.ENCODING_PCM_16BIT) >= 0) {
                    String formatStr = String.format("%d,%d", freq, nChannels);

                    formats.add(formatStr);

                    if (formatStr.equals("48000,2")) {
                        formats.add(formatStr + "," + "opus-64k");
                        formats.add(formatStr + "," + "opus-128k");
                    }
                }
            }

            return formats;
        }

        AudioTrack     track;
        ViewerActivity activity;
        short[] buf;
        Thread         thread;
        boolean        doStop;

        /**
         * Reads only the first two fields, so "48000,2,opus-64k" gives 48000 Hz and 2 channels
         * here. Any count other than 1 plays as stereo. The 2048-short buffer gives a 4096-byte
         * track buffer.
         */
        AudioPlayer(ViewerActivity activity, String format){
            this.activity = activity;
            String[] fs = format.split(",");
            int freq = Integer.parseInt(fs[0]);
            int nChannels = Integer.parseInt(fs[1]);
            buf = new short[2048];
            track = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    freq,
                    toAudioTrackChannelConfig(nChannels),
                    AudioFormat.ENCODING_PCM_16BIT,
                    buf.length * 2,
                    AudioTrack.MODE_STREAM
            );
        }

        void start() {
            doStop = false;
            // The track starts playing before the thread begins feeding it.
            track.play();

            thread = new Thread() {
                @Override
                public void run() {
                    try {
                        for (;;) {
                            int read = activity.readAudioOutData(buf);

                            if (doStop || read <= 0) {
                                break;
                            }

                            // read counts shorts, and write takes the same unit.
                            track.write(buf, 0, read);
                        }
                    } catch (Exception e) {
                        loge("AudioPlayer thread, e: %s", e.getMessage());
                    }
                }
            };
            thread.start();
        }

        /**
         * doStop is set before the dummy data is written, so once readAudioOutData returns, the
         * loop sees the flag and exits. join waits for the thread before release frees the track
         * it writes to.
         */
        void stop() {
            doStop = true;
            activity.writeDummyAudioOutData();
            track.stop();

            try {
                thread.join();
            } catch (Exception e) {
                loge("AudioPlayer.stop, e: %s", e.getMessage());
            }

            track.release();
        }
    }

    /**
     * Records 16-bit mono from the microphone on its own thread and forwards each non-empty chunk
     * to native code.
     */
    static public class AudioRecorder {
        private static final int[] allFrequencies = { 48000 };

        /**
         * At least 2048 bytes, and negative error codes are passed through. A minimum of 1024
         * gives 2048 bytes, or 1024 shorts; a minimum of 3840 stays 3840.
         */
        static int getBufSize(int freq) {
            int minBufSize = AudioRecord.getMinBufferSize(
                    freq,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
            );

            return minBufSize >= 0 ?
                    Math.max(minBufSize, 2048) :
                    minBufSize;
        }

        static final String FORMAT_NONE = "None";

        /**
         * On a device supporting 48000 Hz this lists "None", "48000", "48000,opus-64k" and
         * "48000,opus-128k".
         */
        public static ArrayList<String> getSupportedFormats() {
            ArrayList<String> formats = new ArrayList<>();

            formats.add(FORMAT_NONE);

            for (int freq : allFrequencies) {
                if (getBufSize(freq) >= 0) {
                    String formatStr = String.format("%d", freq);

                    formats.add(formatStr);
                    if (formatStr.equals("48000")) {
                        formats.add(formatStr + "," + "opus-64k");
                        formats.add(formatStr + "," + "opus-128k");
                    }
                }
            }

            return formats;
        }

        short[] buf;
        AudioRecord    record;
        ViewerActivity activity;
        Thread thread;
        boolean        doStop;

        /**
         * startAudioRecorderIfRequired constructs it only after RECORD_AUDIO is reported as
         * granted.
         */
        @SuppressLint("MissingPermission")
        AudioRecorder(ViewerActivity activity, String format) {
            this.activity = activity;
            int freq = Integer.parseInt(format.split(",")[0]);
            // The buffer size is in bytes, so halving it gives the number of 16-bit samples; the
            // record buffer uses the same byte count.
            buf = new short[getBufSize(freq) / 2];

            record = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    freq,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    buf.length * 2
            );
        }

        void start() {
            doStop = false;
            record.startRecording();
            thread = new Thread() {
                @Override
                public void run() {
                    try {
                        for (;;) {
                            int nSamples = record.read(buf, 0, buf.length);

                            // A negative read is an error code and ends the loop; a read of 0 is
                            // skipped.
                            if (doStop || nSamples < 0) {
                                break;
                            }

                            if (nSamples > 0) {
                                activity.queueToSendAudioInData(buf, nSamples);
                            }
                        }
                    } catch (Exception e) {
                        loge("AudioRecorder thread, e: %s", e.getMessage());
                    }
                }
            };
            thread.start();
        }

        /**
         * Unlike AudioPlayer.stop, the record is stopped and released before the join, so the
         * thread's next read returns and the loop sees doStop.
         */
        void stop() {
            doStop = true;
            record.stop();
            record.release();

            try {
                thread.join();
            } catch (Exception e) {
                loge("AudioRecorder.stop, e: %s", e.getMessage());
            }
        }
    }
    /**
     * Card-emulation service. Each command APDU goes to native code through queueToSendApdu on a
     * new ViewerActivity object, and the service thread then blocks until apduRet is filled or the
     * poll thread times out.
     */
    public static class NfcService extends HostApduService {

        @Override
        public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
            // Cleared first so that a response left from an earlier APDU is not returned for this
            // one.
            apduRet = null;
            ViewerActivity activity = new ViewerActivity();
            activity.queueToSendApdu(apdu.length, apdu);
            // Joining blocks until a response arrives or about 5 s pass, and the reply is whatever
            // apduRet holds then.
            Thread thread = new Thread(new apduTimeoutThread());
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
            }

            return apduRet;
        }

        /**
         * Reports deactivation as the DEACTIVATED prefix followed by the reason as 4 big-endian
         * bytes; reason 1 gives FF FF 00 00 00 01, six bytes.
         */
        @Override
        public void onDeactivated(int reason) {
            // In order to recognize that communication is disconnected,
            // the client needs to know the connect or disconnect status of the HostApduService.
            byte[] SWState = DEACTIVATED;
            byte[] reasonToByte = ByteBuffer.allocate(4).putInt(reason).array();
            byte[] result = new byte[SWState.length + reasonToByte.length];
            System.arraycopy(SWState, 0, result, 0, SWState.length);
            System.arraycopy(reasonToByte, 0, result, SWState.length, reasonToByte.length);

            ViewerActivity activity = new ViewerActivity();
            activity.queueToSendApdu(result.length, result);
        }

        /**
         * Polls every 10 ms. After 501 sleeps, about 5 s, it stores the single byte APDU_RET_FAIL,
         * 0xFF, as the response.
         */
        private class apduTimeoutThread implements Runnable {
            @Override
            public void run() {
                int timeOutCnt = 0;
                try {
                    while (apduRet == null) {
                        if (timeOutCnt > 500) {
                            byte[] retFromSWS = new byte[1];
                            retFromSWS[0] = (byte) APDU_RET_FAIL;
                            apduRet = retFromSWS;
                            return;
                        }

                        Thread.sleep(10);
                        timeOutCnt++;
                    }
                } catch (InterruptedException e) {

                }
            }
        }

        /**
         * Each byte becomes two uppercase hex digits, and the spaces from the format are then
         * removed, so {0x0A, 0xFF} gives "0AFF".
         */
        public String byteArrayToHexString(byte[] aidBytes) {
            StringBuilder builder = new StringBuilder();
            for (byte b : aidBytes) {
                builder.append(String.format("%02X ", b));
            }
            return builder.toString().replaceAll(" ", "");
        }

        /**
         * Collects the first attribute of every aid-filter tag in R.xml.aid_list. The first next()
         * moves past the start of the document, and a parse error returns whatever was collected
         * until then.
         */
        public static List<String> getAidsFromMetadata() {
            List<String> aids = new ArrayList<>();
            XmlResourceParser parser = BaseApplication.getAppContext().getResources().getXml(R.xml.aid_list);
            if(parser == null){
                return aids;
            }
            try {
                parser.next();
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String tagName = parser.getName();
                        if (tagName.equals("aid-filter")) {
                            aids.add(parser.getAttributeValue(0));
                        }
                    }
                    eventType = parser.next();
                }
            } catch (Exception e) {
                // do nothing
            } finally {
                parser.close();
            }
            return aids;
        }
    }

    static final Semaphore semaphore = new Semaphore(1);
    /**
     * Two-byte prefix that marks a deactivation notice in onDeactivated's payload.
     */
    final static byte[] DEACTIVATED = {(byte) 0xFF, (byte) 0xFF};
    /**
     * Shared by the APDU writers and the poll thread; null means the response is still pending.
     */
    static volatile byte[] apduRet = null;
    /**
     * Cast to a byte this is 0xFF, the same byte queueToSendApdu stores on failure.
     */
    final static int APDU_RET_FAIL = -1;
    /**
     * Key code sent twice by onBackPressed, as a press and a release.
     */
    final static int KEY_ESC = 0xFF1B;
    final static int KEY_RIGHT = 0xFF53;
    final static int KEY_LEFT = 0xFF51;
    final static int KEY_RETURN = 0xFF0D;
    final static int KEY_UP = 0xFF52;
    final static int KEY_DOWN = 0xFF54;
}
