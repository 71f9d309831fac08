/*
 * Base for lifecycle-driven providers; every hook is a no-op except onCreate, which reads two
 * SdkUtils config values and passes them to setters that subclasses may override.
 */
package sdk.login;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import app.wechat.SdkUtils;

public class LifecycleBase  {

    public void setUuidPrefix(String prefix) {

    }

    public void setAuthorizeTypes(String authorizeTypes) {

    }

    public void attachBaseContext(Context baseContext) {

    }

    public void onAppCreate(Application application) {

    }

    public void onCreate(Activity activity) {
        setUuidPrefix(SdkUtils.getConfigValue(activity, "UUID_PREFIX"));
        setAuthorizeTypes(SdkUtils.getConfigValue(activity, "Authorize_Type_List"));
    }
}
