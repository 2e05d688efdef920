/*
 * Answers another component's request for a file by name from the app's files directory, returning
 * it as a content URI through FileProvider with read permission granted. The name is resolved to a
 * canonical path first, so ".." parts and links are followed before the check. A path that does
 * not lie below the files directory is refused. Any failure returns RESULT_CANCELED, and the
 * activity always closes at once.
 */
package com.misatix.android.billionairapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import java.io.File;

public class SharedPrefActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String requestedFile = getIntent().getStringExtra("REQUESTED_FILE");

        Intent intent = new Intent("com.misatix.android.billionairapp.ACTION_RETURN_FILE");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // grant read permission
        try {
            intent.putExtra("REQUESTED_FILE", requestedFile);
            String path = App.getContext().getFilesDir().getPath() + File.separator + requestedFile;
            String basePath = App.getContext().getFilesDir().getCanonicalPath();
            File file = new File(path).getCanonicalFile();
            // Requiring the separator after the base path stops a sibling such as "files2/x" from
            // passing the prefix test.
            if (!file.getPath().startsWith(basePath + File.separator))
                throw new SecurityException("requested file is outside of the files directory");
            intent.setData(FileProvider.getUriForFile(this, "com.misatix.android.billionairapp.fileprovider", file));
            setResult(RESULT_OK, intent);
        } catch (Exception e) {
            setResult(RESULT_CANCELED, intent);
        }
        finish();
    } // onCreate
}
