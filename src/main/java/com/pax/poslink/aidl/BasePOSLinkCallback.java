/*
 * Callback whose onFinish receives a response typed as a BaseResponse subclass.
 */
package com.pax.poslink.aidl;

import com.pax.poslink.base.BaseResponse;

public interface BasePOSLinkCallback<T extends BaseResponse> {
    void onFinish(T response);
}
