/*
 * Builds a list of every application installed on the device and hands it to Unity as one string
 * through UnitySendMessage. It uses the package manager of the activity given to the constructor.
 */
package com.renlelin;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class AndroidUtilities
{

    private Activity mActivity;


    public AndroidUtilities(Activity currentActivity)
    {
        this.mActivity = currentActivity;
    }


    /**
     * Sends one line per app in the form packageName, tab, label, with lines joined by newlines
     * and no trailing newline. For example, two apps give "a.b\tA\nc.d\tC". The pre-increment of i
     * puts a separator only before the second and later entries.
     */
    public void getInstalledApps(String receiver, String method) {

        StringBuilder sb = new StringBuilder();

        final PackageManager pm = mActivity.getPackageManager();

        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        int i = 0;
        for (ApplicationInfo app : packages) {

            if(++i > 1) {
                sb.append('\n');
            }
            
            sb.append(app.packageName);
            sb.append('\t');
            sb.append(pm.getApplicationLabel(app));
        }

        UnityPlayer.UnitySendMessage(receiver, method, sb.toString());
    }
}
