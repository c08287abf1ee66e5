/*
 * Dialog button handler for exporting to a file. It writes the tree as UTF-8 JSON into the app's
 * private files directory, then offers that file to other apps through a share chooser. Each
 * export overwrites the previous file.
 */
package handlers;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.familytree.util.FamilyTreeUtils;

import com.blogspot.fentaro.familytree.MainActivity;
import com.blogspot.fentaro.familytree.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the tree's JSON to files/family_tree.json and shares that file through the FileProvider.
 */
public final class ExportFileListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ExportFileListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final File file = new File(activity.getFilesDir(), "family_tree.json");
        // If writing fails, the method returns without a message and nothing is shared.
        try {
            final FileOutputStream os = new FileOutputStream(file);
            os.write(FamilyTreeUtils.tree.toString().getBytes(StandardCharsets.UTF_8));
            os.close();
        } catch (IOException ex) {
            return;
        }
        // The authority is the package name plus ".file", which must match the FileProvider the
        // app declares.
        final Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".file", file);
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/json");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The app that receives the intent gets read access to this content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }
}
