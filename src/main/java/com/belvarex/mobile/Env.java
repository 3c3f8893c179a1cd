package com.belvarex.mobile;

import android.os.Environment;

import com.dratanex.util.LogIt;
import com.belvarex.mobile.nlnl.R;
import com.belvarex.mobile.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Enum to represent the WWW environment
 */
public enum Env {
    PROD,
    QA,
    QAT2,
    PSQA,
    DEVSTAGE2,
    DEVSTAGE4,
    DEVSTAGE5,
    DEVSTAGE6,
    DEVSTAGE7,
    TRANSDEVSTAGE1;

    private static final String CONFIG_FILENAME = Environment.getExternalStorageDirectory() + File.separator + "servers.cfg";

    private static final Env env = getEnvFromConfig();


    @Override
    public String toString() {
        return super.toString().toLowerCase();
    }

    public static Env from(String name) throws IllegalArgumentException {
        String s = name.toUpperCase().trim();
        return (StringUtil.isEmpty(s) || s.equals("WWW") || s.startsWith(PROD.name())) ? PROD : valueOf(s);
    }

    public static Env getEnv() {
        return env;
    }

    public static boolean isProduction() {
        return env == PROD;
    }

    private static Env getEnvFromConfig() {
        RandomAccessFile serverConfig = null;
        Env env = null;

        try {
            serverConfig = new RandomAccessFile(CONFIG_FILENAME, "r");
            byte[] buffer = new byte[(int) serverConfig.length()];

            serverConfig.readFully(buffer);
            env = from(new String(buffer));
        } catch (IOException e) {
            // Ignore, fall back to the build configuration
        } catch (IllegalArgumentException iae) {
            LogIt.e(Env.class, iae);
            // Ignore, it just means we have the name of an invalid env so fall back to the build configuration
        } finally {
            if (serverConfig != null) {
                try {
                    serverConfig.close();
                } catch (IOException ioe) {
                    // Can't do anything at this point
                }
            }
        }

        // Just in case we were unable to get it from servers.cfg, check build config...
        if (env == null) {
            try {
                env = from(WWApplication.getInstance().getString(R.string.TargetServer));
            } catch (Exception e) {
                env = PROD;
            }
        }

        return env;
    }

}
