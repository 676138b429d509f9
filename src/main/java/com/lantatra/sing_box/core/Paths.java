/*
 * Resolves the plugin's on-disk locations from the application context: the files directory as
 * base, a sing-box subfolder of it as the working directory holding last_config.json, and the
 * cache directory as temp. writeLastConfig and readLastConfig store and load that one file, with
 * writes going to a .tmp sibling first and then renamed over the target. Every method derives its
 * path afresh from the context, so no state is shared.
 */
package com.lantatra.sing_box.core;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

/**
 * Resolves every on-disk location the plugin uses. Every call reads the given Context.
 */
public final class Paths {

    // A stateless resolver over Context-derived directories; one instance serves every caller.
    public static final Paths INSTANCE = new Paths();

    private Paths() {
    }

    /**
     * The app's private files directory (`Context.getFilesDir()`).
     */
    public File baseDir(Context context) {
        // Going through the application context makes the result the same whichever Context the
        // caller passes.
        Context appContext = context.getApplicationContext();
        return appContext.getFilesDir();
    }

    /**
     * The libbox working directory under [baseDir].
     */
    public File workingDir(Context context) {
        return new File(baseDir(context), "sing-box");
    }

    /**
     * The libbox temp directory (`Context.getCacheDir()`).
     */
    public File tempDir(Context context) {
        Context appContext = context.getApplicationContext();
        return appContext.getCacheDir();
    }

    public File lastConfigFile(Context context) {
        return new File(workingDir(context), "last_config.json");
    }

    /**
     * Saves the last config through a temporary file, falling back to a direct write when the
     * rename fails.
     */
    public void writeLastConfig(Context context, String configContent) {
        File file = lastConfigFile(context);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // The temp file sits next to the target, as last_config.json.tmp, so the rename stays
        // within one directory.
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        FilesKt.writeText(tmp, configContent, Charsets.UTF_8);
        // renameTo reports failure by returning false, not by throwing. In that case the content
        // is written straight to the target and the leftover temp file is deleted.
        if (!tmp.renameTo(file)) {
            FilesKt.writeText(file, configContent, Charsets.UTF_8);
            tmp.delete();
        }
    }

    /**
     * Reads the last saved config, or `null` when none has been saved or it is blank.
     */
    public String readLastConfig(Context context) {
        try {
            File file = lastConfigFile(context);
            // A missing file, or a directory at that path, returns null without opening anything.
            if (!file.isFile()) {
                return null;
            }
            Charset charset = Charsets.UTF_8;
            InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), charset);
            String content;
            try {
                StringWriter stringWriter = new StringWriter();
                char[] buffer = new char[8192];
                // Copies the file in chunks of 8192 chars until read returns -1 at end of stream.
                for (int read = inputStreamReader.read(buffer); read >= 0; read = inputStreamReader.read(buffer)) {
                    stringWriter.write(buffer, 0, read);
                }
                content = stringWriter.toString();
            } catch (Throwable e) {
                // On a read failure the reader and error go to closeFinally, and the error is rethrown,
                // so the close below is skipped on that path.
                CloseableKt.closeFinally(inputStreamReader, e);
                throw e;
            }
            inputStreamReader.close();
            if (StringsKt.isBlank(content)) {
                return null;
            }
            return content;
        } catch (Throwable e) {
            // Any failure, including opening the stream, is rethrown as the same throwable through
            // sneakyThrow.
            throw sneakyThrow(e);
        }
    }

    // Rethrows I/O failures unchecked, as the signature declares none.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable leaves as is. The
        // RuntimeException return type is never produced; it only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
