package com.garrobex.mobile.vivv.camera.video.shadercam;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads shader sources from the assets folder.
 */
public class ShaderUtils {

    /**
     * Returns the asset's text with a line break after every line, so preprocessor lines such as
     * #extension stay on their own lines.
     */
    public static String getStringFromFileInAssets(Context ctx, String filename) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(ctx.getAssets().open(filename)));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line).append('\n');
        }
        reader.close();
        return builder.toString();
    }
}
