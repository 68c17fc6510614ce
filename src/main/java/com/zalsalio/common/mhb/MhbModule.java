/*
 * A React Native module that lets JavaScript find, fetch and decrypt ticket files that the MHB
 * instance on MainActivity manages. Ticket keys are the SharedPreferences keys that start with
 * File_Ticket_. checkMHBFiles records the SDK version in sdkVer, then opens the first key on the
 * main thread. openMhbFile has the stream written into the external files directory and unzips it
 * with a password that sdkVer selects. It reads the first entry as text, deletes both files,
 * resolves the promise with the key and emits the text as onMHBDataSuccess.
 */
package com.zalsalio.common.mhb;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.calvazo.mhbsdk.MHB;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import tw.ylhealth.org.h2uclub.expert.MainActivity;

public class MhbModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    private final static String ALGORITHM_NAME="PBKDF2WithHmacSHA1";
    private static final String TAG = "RNH2uMhb";
    /**
     * Read inside the fetch callback. 0 selects the fixed-string-plus-password scheme, and any
     * other value selects getFilePassword.
     */
    private Integer sdkVer = 0;
    final ReactApplicationContext context;

    public MhbModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
        // Registration is what makes onHostResume fire for this module.
        context.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void onHostResume() {
        // Fires on every host resume, with no payload, whether or not an MHB screen was actually
        // opened.
        this.context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onMHBScreenOpened", null);
    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {

    }

    @ReactMethod
    public void countMHBFiles(Promise promise) {
        // Counts matching preference keys only, without checking whether any file behind them
        // exists.
        promise.resolve (getMHBFiles().size());
    }

    @ReactMethod
    public void checkMHBFiles(Integer verType,Promise promise) {
        // Stored before the post so the fetch callback later sees this call's version.
        sdkVer=verType;
        new Handler(Looper.getMainLooper()).post(() -> {
            List<String> mhbFiles=getMHBFiles();
            if (mhbFiles.size()> 0) {
                // Only one key is opened per call: whichever the preference map yields first,
                // since map iteration order is unspecified. Other tickets stay for later calls.
                openMhbFile(mhbFiles.get(0),promise);
            } else {
                // The rejection code is "empty" when no key has the ticket prefix.
                promise.reject("empty", "空的產製檔案");
            }
        });
    }

    @ReactMethod
    public void openMHBScreen() {
        new Handler(Looper.getMainLooper()).post(() -> {
            MainActivity activity = (MainActivity) getCurrentActivity();

            // Start failures reach JavaScript only as the onMHBScreenFailured event with the SDK
            // error code. Success emits nothing.
            activity.getMhbInstance().startProc(new MHB.StartProcCallback() {
                @Override
                public void onStarProcSuccess() {
                }

                @Override
                public void onStartProcFailure(String errorCode) {
                    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("onMHBScreenFailured", errorCode);
                }
            });
        });
    }

    private List<String> getMHBFiles() {
        // The preferences file is named after the application package, so the keys must live there
        // to be found.
        SharedPreferences sharedPrefs = context.getApplicationContext().getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        Map<String, ?> prefsMap = sharedPrefs.getAll();
        List<String> cardFiles=new ArrayList<>();
        //只取以 File_Ticket_ 開頭的檔案
        for (String key : prefsMap.keySet()) {
            // The prefix match is case-sensitive, and the stored values are ignored.
            if(key.startsWith("File_Ticket_")) {
                cardFiles.add(key);
            }
        }
        return cardFiles;
    }

    /**
     * Overwrites target. Both streams are closed in the finally block even when the copy throws,
     * and the exception still propagates to the caller.
     */
    private void writeToFile(InputStream in, File target) throws IOException {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(in);
            bos = new BufferedOutputStream(new FileOutputStream(target));
            StreamUtil.copyStreams(bis, bos);
        } finally {
            StreamUtil.closeStream(bis);
            StreamUtil.closeStream(bos);
        }
    }

    private String readJsonFile(String filePath) {
        final StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(filePath), "UTF-8")
        )) {
            // Lines are joined with no separator, so "{\n\"a\":1\n}" comes back as "{\"a\":1}".
            for (String line; (line = reader.readLine()) != null; ) {
                builder.append(line);
            }
            reader.close();
        } catch (Exception e) {
            Log.e(TAG, "writeToFile error.", e);
            // Any read failure becomes unchecked, so the catch in onFetchDataSuccess handles it
            // like a decryption failure.
            throw new IllegalStateException(e);
        }
        return builder.toString();
    }

    private void openMhbFile(String file_key,Promise promise) {
        MainActivity activity = (MainActivity) getCurrentActivity();

        activity.getMhbInstance().fetchData(file_key, new MHB.FetchDataCallback() {

            @Override
            public void onFetchDataSuccess(FileInputStream fileInputStream, String password) {
                // The downloaded archive is stored under the ticket key's name in the external
                // files directory.
                AtomicFile atomicFile = new AtomicFile(new File(context.getExternalFilesDir(null), file_key));
                // Stays empty until the first entry's name is known.
                String jsonFileName = "";
                try {
                    writeToFile(fileInputStream, atomicFile.getBaseFile());
                    ZipFile zipFile = new ZipFile(atomicFile.getBaseFile());
                    // A password is set only for a valid, encrypted archive. Otherwise extraction
                    // is attempted without one.
                    if (zipFile.isValidZipFile() && zipFile.isEncrypted()) {
                        zipFile.setPassword((sdkVer==0?"MHB_API_KEY_PLACEHOLDER" + password:getFilePassword(password)).toCharArray());
                    }

                    List fileHeaders = zipFile.getFileHeaders();

                    // All entries are extracted but only the first is read and deleted. In an
                    // archive with a.json and b.txt, b.txt remains on disk.
                    if (fileHeaders.size() > 0) {
                        zipFile.extractAll(Objects.requireNonNull(context.getExternalFilesDir(null)).getPath());
                        FileHeader fileHeader = (FileHeader) fileHeaders.get(0);
                        jsonFileName = fileHeader.getFileName();
                        String json=readJsonFile(new File(context.getExternalFilesDir(null), jsonFileName).getPath());
                        deleteOldFiles(atomicFile.getBaseFile(), new File(context.getExternalFilesDir(null), jsonFileName));
                        // The promise carries only the key. The file contents reach JavaScript
                        // through the event emitted right after.
                        promise.resolve(file_key);
                        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("onMHBDataSuccess", json);
                    } else {
                        // An empty archive is thrown so it takes the same cleanup and rejection
                        // path as other failures.
                        throw new IOException("The archive has no entries.");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "openMhbFile onFetchDataSuccess error.", e);
                    deleteOldFiles(atomicFile.getBaseFile(), new File(context.getExternalFilesDir(null), jsonFileName));
                    // Every failure in this callback, including a wrong password, is reported to
                    // JavaScript with code "205".
                    promise.reject("205", "無法解密產製的檔案");
                }
            }

            @Override
            public void onFetchDataFailure(String errorCode) {
                promise.reject(errorCode, "無法取得產製的檔案");
            }
        });

    }

    private void deleteOldFiles(File... files) {
        for (File f : files) {
            // The result of delete is ignored, so files that were never created do not stop the
            // loop.
            f.delete();
        }
    }

    /**
     * Derives the archive password. The salt is the SDK-supplied password as ASCII bytes, run
     * through 1000 iterations into a 256-bit key. The 32 key bytes encode to 44 Base64 characters,
     * and trim removes the newline that Base64.DEFAULT appends. If the algorithm or key spec
     * fails, an empty string is returned.
     */
    public static String getFilePassword(String salt) {
        String retStr = "";
        SecretKeyFactory factory = null;
        try {
            byte[] bytes = salt.getBytes(StandardCharsets.US_ASCII);
            factory = SecretKeyFactory.getInstance(ALGORITHM_NAME);
            PBEKeySpec spec = new PBEKeySpec(
                    "MHB_API_KEY_PLACEHOLDER".toCharArray(),
                    bytes,
                    1000,
                    256
                    );
            SecretKey key = null;
            key = factory.generateSecret(spec);
            retStr = Base64.encodeToString(key.getEncoded(), Base64.DEFAULT).trim();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "getFilePassword getInstance error.", e);
        } catch (InvalidKeySpecException e) {
            Log.e(TAG, "getFilePassword generateSecret error.", e);
        }
        return retStr;
    }
}
