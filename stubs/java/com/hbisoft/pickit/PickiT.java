// Stand-in for the outside library PickiT (not served by any registry): a small working
// replacement written from this app's own calls. It copies a picked content Uri into a
// temporary folder under the cache directory and gives back the copy's path.
package com.hbisoft.pickit;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PickiT
{
    private static final String TEMP_FOLDER = "Temp";

    private final Context context;

    public PickiT(Context context)
    {
        this.context = context;
    }

    public String getPath(Uri uri)
    {
        if (uri == null)
            return null;
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        String name = new File(displayName(uri)).getName();
        if (name.isEmpty())
            name = "file";
        File dir = new File(context.getCacheDir(), TEMP_FOLDER);
        File out = new File(dir, name);
        try (InputStream in = context.getContentResolver().openInputStream(uri))
        {
            if (in == null || !dir.isDirectory() && !dir.mkdirs())
                return null;
            try (OutputStream os = new FileOutputStream(out))
            {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1)
                    os.write(buf, 0, n);
            }
            return out.getAbsolutePath();
        }
        catch (Exception e)
        {
            out.delete();
            return null;
        }
    }

    private String displayName(Uri uri)
    {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null))
        {
            if (c != null && c.moveToFirst())
            {
                int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                String name = i >= 0 ? c.getString(i) : null;
                if (name != null && !name.isEmpty())
                    return name;
            }
        }
        catch (Exception e)
        {
            // no name from the provider: fall back to the Uri's own last segment
        }
        String last = uri.getLastPathSegment();
        return last == null ? "" : last;
    }

    public void deleteTemporaryFile(Context context)
    {
        delete(new File(context.getCacheDir(), TEMP_FOLDER));
    }

    private static void delete(File f)
    {
        File[] children = f.listFiles();
        if (children != null)
            for (File c : children)
                delete(c);
        f.delete();
    }
}
