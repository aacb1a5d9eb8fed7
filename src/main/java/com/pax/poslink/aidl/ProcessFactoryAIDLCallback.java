/*
 * Builds transaction processors: for the "AIDL" comm type it wraps an AIDLCallbackConnection in a
 * ProcessAIDL, using the context, connect parameters and callback given at construction plus a
 * package resolved from the comm settings; other comm types go to the default factory. The two
 * create overloads match, but protocolType reaches only the default path.
 */
package com.pax.poslink.aidl;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ProcessBase;
import com.pax.poslink.ProcessFactoryDefault;
import com.pax.poslink.internal.CommSettingHelper;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.poslink.ProcessFactoryAndroid;

public class ProcessFactoryAIDLCallback extends ProcessFactoryDefault {

    private Context context;
    private AIDLCallbackConnection.ConnectParam param;
    private AIDLCallbackConnection.AIDLCallback callback;

    public ProcessFactoryAIDLCallback(Context context, AIDLCallbackConnection.ConnectParam param,
            AIDLCallbackConnection.AIDLCallback callback) {
        this.context = context;
        this.param = param;
        this.callback = callback;
    }

    @Override
    public ProcessBase create(String commType, CommSetting cs) {
        ProcessBase result;
        if ("AIDL".equals(commType)) {
            // The target package is resolved from the settings on every call, so changed settings
            // take effect for the next processor.
            String destPackage = ProcessFactoryAndroid.getDefaultPackage(CommSettingHelper.resolve(context, cs));
            // Each processor gets its own new connection; processors never share one.
            result = new ProcessAIDL(new AIDLCallbackConnection(context, param, destPackage, callback));
        } else {
            result = super.create(commType, cs);
        }
        return result;
    }

    @Override
    public ProcessBase create(String commType, CommSetting cs, ProtocolType protocolType) {
        ProcessBase result;
        if ("AIDL".equals(commType)) {
            String destPackage = ProcessFactoryAndroid.getDefaultPackage(CommSettingHelper.resolve(context, cs));
            result = new ProcessAIDL(new AIDLCallbackConnection(context, param, destPackage, callback));
        } else {
            result = super.create(commType, cs, protocolType);
        }
        return result;
    }
}
