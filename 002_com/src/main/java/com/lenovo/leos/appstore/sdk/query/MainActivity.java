/*
 * Demo activity for the SDK. It builds a sample Application, gets its dialog once and shows it on
 * each button tap, then logs every installed app's package name, version name, version code and
 * label. doQuery shows the asynchronous query path with a listener that only logs, and onCreate
 * does not call it.
 */
package com.lenovo.leos.appstore.sdk.query;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lenovo.leos.appstore.sdk.query.utils.LogHelper;

import java.util.Iterator;
import java.util.List;

public class MainActivity extends Activity {
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        Button btn = (Button) findViewById(R.id.button);
        Application application = new Application();
        application.setPackageName("rexsee.noza");
        application.setVersionCode("60");
        application.setVersion("1.1.333skdjflskdjflksdjflksdjfldjf");
        application.setUpdateDesc("1.dskjfksdjfldjfldsjflj\n2.sdlkjflsdjflksdjflksdjflkj\n3.sdljflsdjflskdjfljd");
        // The dialog is non-null because the package name and version were both set above; without
        // them dialog.show would throw on tap.
        final Dialog dialog = DialogHelper.getDialog(this, application);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.show();
            }

        });

        
        printAppInfo();
    }
    
    private void doQuery() {
    	// createInstance must come first because it initialises the network session that the query
    	// uses.
    	QueryAppUpdateAPI queryAppUpdateAPI = QueryAppUpdateAPI.createInstance(this);
        QueryAppUpdateAPI.UpdateListener updateListener = new QueryAppUpdateAPI.UpdateListener() {
            
            @Override
            public void onComplete(boolean ret, Application updateData) {
                LogHelper.e("TT", "ret=" + ret);
                LogHelper.e("TT", "updateData=" + updateData);
            }
        };
        queryAppUpdateAPI.manualQueryAppUpdate(this, "com.jiuyan.infashion", "22", updateListener);
    }
    
    private void printAppInfo() {
        // The flag only controls which extra details are loaded; the list holds every installed
        // application.
        List<ApplicationInfo> appInfoList = getPackageManager().getInstalledApplications(PackageManager.GET_ACTIVITIES);
        
        for (Iterator<ApplicationInfo> it = appInfoList.iterator(); it.hasNext();) {
            ApplicationInfo appInfo = (ApplicationInfo) it.next();
            String pkgName = appInfo.packageName;
            
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(pkgName, PackageManager.GET_CONFIGURATIONS);
                // The label lookup passes processName as a package name; when no package has that
                // name, it throws and the catch logs it before moving on to the next app.
                CharSequence c = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(appInfo.processName, PackageManager.GET_META_DATA));
                LogHelper.d("TT", "PkgName=" + pi.packageName + " vn=" + pi.versionName + " Vc=" + pi.versionCode + " name=" + c);
            } catch (Exception e) {
                LogHelper.e("TT", "", e);
            }
            
        }
    }
    
}
