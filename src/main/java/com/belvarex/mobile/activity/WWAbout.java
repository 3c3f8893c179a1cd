/*
 * Shows the installed version name and, outside production, adds the environment name in upper
 * case in brackets after it. A long press on the version text writes the database out through a
 * ProgressBackgroundTask and reports the result in a toast.
 */
package com.belvarex.mobile.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dratanex.util.LogIt;
import com.dratanex.util.ProgressBackgroundTask;
import com.belvarex.mobile.Env;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.nlnl.R;

public class WWAbout extends WWActivity
{
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about);

        TextView versionView = (TextView) findViewById(R.id.versiontext);

        // Stays empty if the package lookup fails, so the version view then shows no text.
        String tmpstr = "";
        try
        {
            tmpstr = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // For example, in a non-production environment named test, the version name gets "
            // (TEST)" added to it.
            if (!Env.isProduction()) tmpstr += " ("+Env.getEnv().toString().toUpperCase()+")" ;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        versionView.setText(tmpstr);

        versionView.setOnLongClickListener(new View.OnLongClickListener()
        {
            public boolean onLongClick (View v)
            {
                // write out a copy of the database
                copyDataBase();
                return true;
            }
        });
    }

    private void copyDataBase ()
    {
        new ProgressBackgroundTask(this)
        {

            @Override
            public void work ()
                throws Exception
            {
                WWApplication.writeOutDB();
            }

            @Override
            public void done ()
            {
                // done reads failed() to log the exception and to pick the "Failed." or "It is
                // done." toast.
                if (failed()) LogIt.e(this, getException());
                Toast.makeText(getContext(), failed() ? "Failed." : "It is done.", Toast.LENGTH_SHORT).show();
            }

        };
    }
}
