/*
 * Walks the user through setting up a companion Python app: onResume checks whether the package
 * named by qpy_app_id is installed and whether the aipylibs_mp3 asset already exists under
 * OUTPUT_PATH, then sets the button to install the app, extract the asset, or launch the app.
 * Extraction goes through a storage permission check: the button copies at once if permission is
 * granted, otherwise it requests permission and onRequestPermissionsResult copies on approval.
 * copyAssets recurses over the asset tree and hands single files to copyFile, which reports
 * success and starts OPEN_AIPY_ACTION. The extracted file's existence is the only record that
 * setup finished.
 */
package org.mimetor.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "main_activity";
    /**
     * Matched in onRequestPermissionsResult to recognise this activity's own storage request.
     */
    private static final int WRITE_EXTERNAL_REQUEST_CODE = 3446;
    /**
     * Computed once when the class loads, from the external storage root.
     */
    private final static String OUTPUT_PATH = Environment.getExternalStorageDirectory().getPath() + "/qpython/.lib_cache";
    /**
     * Implicit action with no package set, so whichever installed app declares it receives
     * jumpToQPy's intent.
     */
    private static final String OPEN_AIPY_ACTION = "org.qpython.qpy.OPEN_AIPY_FRAGMENT";

    /**
     * Assigned in onCreate and read in onResume, which the lifecycle always runs afterwards.
     */
    private Button button;
    private ImageView qpy,plus,aipy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTranslucent();
        button = findViewById(R.id.btn_install);
        qpy = findViewById(R.id.qpy);
        plus = findViewById(R.id.plus);
        aipy = findViewById(R.id.aipy);
        findViewById(R.id.about).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.aipy_org)));
            startActivity(intent);
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checked on every resume, so returning from the store, the permission dialog or the
        // launched app refreshes the screen state.
        boolean isQPyInstall = isQpyInstall();
        // The extracted asset's presence marks setup as done; its contents are not checked.
        boolean libIsExtracted = new File(OUTPUT_PATH,getString(R.string.aipylibs_mp3)).exists();

        if (!isQPyInstall){
            button.setText(R.string.install_qpy);
            qpy.setImageResource(R.drawable.img_home_noqpy);
            plus.setVisibility(View.GONE);
            aipy.setVisibility(View.GONE);
            button.setOnClickListener(v -> linkToStore());
        } else if (!libIsExtracted) {
            button.setText(R.string.install_pkg);
            qpy.setImageResource(R.drawable.img_home_qpy);
            plus.setVisibility(View.GONE);
            aipy.setVisibility(View.GONE);
            button.setOnClickListener(v -> {
                int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                switch (permission) {
                    case PackageManager.PERMISSION_DENIED:
                        // Below API 23 nothing is requested, so a denied result makes the click do
                        // nothing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    WRITE_EXTERNAL_REQUEST_CODE);
                        }
                        break;
                    case PackageManager.PERMISSION_GRANTED:
                        copyAssets(getString(R.string.aipylibs_mp3), OUTPUT_PATH);
                        break;
                }
            });
        }else {
            button.setText(R.string.start_qpython);
            qpy.setImageResource(R.drawable.img_home_qpy);
            plus.setVisibility(View.VISIBLE);
            aipy.setVisibility(View.VISIBLE);
            button.setOnClickListener(v -> startActivity(getPackageManager().getLaunchIntentForPackage(getString(R.string.qpy_app_id))));
        }
    }

    /**
     * An asset path that lists no children is treated as a file; otherwise its folder is made
     * under outPath and each child is copied recursively. For example, a folder "x" holding "a"
     * creates outPath/x and then copies "x/a" to outPath/x/a.
     */
    private void copyAssets(String path, String outPath) {
        AssetManager assetManager = this.getAssets();
        String[] files;
        try {
            files = assetManager.list(path);
            if (files.length == 0){
                copyFile(path, outPath);
            }else {
                String fullPath = outPath + "/" + path;
                File dir = new File(fullPath);
                if (!dir.exists()) {
                    // mkdir makes only the last path segment, so parent folders must already
                    // exist.
                    if (!dir.mkdir()) {
                        Log.e(TAG, "No create external directory: " + dir);
                    }
                }
                for (String file : files) {
                    copyAssets(path + "/" + file, outPath);
                }
            }
        } catch (IOException ex) {
            // A listing failure ends the whole copy; nothing is retried.
            Log.e(TAG, "I/O Exception", ex);
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * filename may contain subfolders, which copyAssets has already created under outPath.
     */
    private void copyFile(String filename, String outPath) {
        AssetManager assetManager = this.getAssets();
        try {
            File libCache = new File(outPath);
            // As with the folder case, only the last segment is created, so the qpython parent
            // must already exist for the write to succeed.
            if (libCache.exists() == false)
                libCache.mkdir();
            // The streams are closed even when a read or write fails partway.
            try (InputStream in = assetManager.open(filename);
                 OutputStream out = new FileOutputStream(new File(libCache,filename))) {
                //于是我们新建一个字节数组，用来存放字节数据
                byte[] buffer = new byte[1024];
                // Holds the byte count of each read; the last chunk is usually short, so only that
                // many bytes are written, e.g. 2500 bytes go out as 1024, 1024, 452.
                int read;
                //循环从输入流读取 buffer字节
                while ((read = in.read(buffer)) != -1) {
                    //将读取的输入流写入到输出流
                    out.write(buffer, 0, read);
                }
                //关闭输入流
                in.close();
                //刷新输出流
                out.flush();
                //关闭输出流
                out.close();
            }
            // Runs once per copied file, so a folder asset shows the toast and starts the action
            // for each file.
            Toast.makeText(this, R.string.release_suc, Toast.LENGTH_SHORT).show();
            jumpToQPy();
        } catch (Exception e) {
            // A failed copy leaves no partial file, which onResume would take as installed.
            if (e instanceof IOException) new File(outPath, filename).delete();
            // Failures that are not IOException, such as no app handling OPEN_AIPY_ACTION, keep
            // the written file, so the next resume treats the asset as extracted.
            Log.e(TAG, e.getMessage());
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void linkToStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Hard-coded store link, separate from the qpy_app_id resource used for the
        // installed-package check.
        intent.setData(Uri.parse("market://details?id=org.qpython.qpy"));
        startActivity(intent);
    }

    private void jumpToQPy(){
        Intent intent = new Intent();
        intent.setAction(OPEN_AIPY_ACTION);
        startActivity(intent);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case WRITE_EXTERNAL_REQUEST_CODE:
                // The results array can be empty when the request is cancelled, hence the length
                // guard.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    copyAssets(getString(R.string.aipylibs_mp3), OUTPUT_PATH);
                } else {
                    Toast.makeText(this, R.string.permission_deny, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }


    private boolean isQpyInstall() {
        PackageManager packageManager = getPackageManager();
        try {
            // NameNotFoundException is the only sign of absence; the returned info is not used.
            packageManager.getPackageInfo(getString(R.string.qpy_app_id), PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void setTranslucent() {
        // Lets the layout draw behind the system bars while keeping stable insets.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

}
