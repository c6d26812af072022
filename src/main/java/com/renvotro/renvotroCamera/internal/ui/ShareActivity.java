/*
 * onCreate opens a chooser for an ACTION_SEND intent that carries one file through the app's
 * FileProvider. It then finishes at once, so this screen never shows content of its own.
 */
package com.renvotro.renvotroCamera.internal.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.renvotro.renvotroCamera.R;
import com.renvotro.renvotroCamera.internal.ConstantFlag;

import java.io.File;

/**
 * Hands the exported GIF (operation_key "Gif") or the clip to Android's share sheet, then closes.
 */
public class ShareActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any other operation value, or none at all, shares the video stored under VIDEO_KEY.
        boolean gif = "Gif".equals(getIntent().getStringExtra(ConstantFlag.OPERATION_KEY));
        File file = new File(getIntent().getStringExtra(gif ? ConstantFlag.GIF_KEY : ConstantFlag.VIDEO_KEY));
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(gif ? "image/gif" : "video/mp4");
        // The authority is the package name plus ".fileprovider" and must match the app's declared
        // provider. The read grant lets the chosen app open the content URI.
        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file));
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, getString(R.string.share)));
        finish();
    }
}
