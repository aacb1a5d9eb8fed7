/*
 * Pushes value-added-service data to the terminal in a "VASPUSHDATA" management request and
 * returns the result synchronously. The request carries a VAS mode and an optional
 * GoogleSmartTapPushService that holds scalar fields and three lists: new services, service
 * updates and service usages. VasPushDataRequest.pack copies each part into the matching nested
 * ManageRequest type, element by element, and attaches the copy to the request. vasPushData then
 * creates a PosLink, calls init(commSetting) after packing, runs ProcessTrans and wraps the result
 * in a response holding only the result code and text.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;

import java.util.ArrayList;
import java.util.List;

public class VasPushData extends FullIntegrationBase {

    /**
     * Blocks the calling thread until ProcessTrans returns; there is no callback or executor here.
     */
    public static VasPushDataResponse vasPushData(Context context, VasPushDataRequest vasPushDataRequest, CommSetting commSetting) {
        PosLink posLink = new PosLink(context);
        posLink.SetCommSetting(commSetting);

        posLink.ManageRequest = vasPushDataRequest.pack();
        // 初始化模式
        init(commSetting);
        final ProcessTransResult ptr = posLink.ProcessTrans();
        final VasPushDataResponse response = new VasPushDataResponse();
        response.setProcessTransResult(ptr);
        response.unpack(posLink.ManageResponse);
        return response;
    }

    public static class VasPushDataRequest extends BaseRequest<ManageRequest> {
        private String vasMode = "";
        /**
         * Optional; when null, pack sends only the transaction type and VAS mode.
         */
        private GoogleSmartTapPushService googleSmartTapPushService;

        public String getVasMode() {
            return vasMode;
        }

        public void setVasMode(String vasMode) {
            this.vasMode = vasMode;
        }

        public GoogleSmartTapPushService getGoogleSmartTapPushService() {
            return googleSmartTapPushService;
        }

        public void setGoogleSmartTapPushService(GoogleSmartTapPushService googleSmartTapPushService) {
            this.googleSmartTapPushService = googleSmartTapPushService;
        }

        @Override
        protected ManageRequest pack() {
            ManageRequest r = new ManageRequest();
            r.TransType = r.ParseTransType("VASPUSHDATA");
            r.VASMode = vasMode;
            // 组织 google smart Tap
            if (googleSmartTapPushService != null) {
                // This local shadows the field: this.googleSmartTapPushService is the caller's
                // model, and the local is the new ManageRequest copy being filled.
                ManageRequest.GoogleSmartTapPushService googleSmartTapPushService = new ManageRequest.GoogleSmartTapPushService();
                googleSmartTapPushService.GoogleSmartTapCap = this.googleSmartTapPushService.getGoogleSmartTapCap();
                googleSmartTapPushService.CollectID = this.googleSmartTapPushService.getCollectId();
                googleSmartTapPushService.EndTap = this.googleSmartTapPushService.getEndTap();
                googleSmartTapPushService.Security = this.googleSmartTapPushService.getSecurity();
                // 组织新服务
                List<ManageRequest.GoogleSmartTapPushService.NewService> newServices = new ArrayList<>();
                // Each list getter must return non-null. The defaults are empty lists, which give
                // empty lists in the request, but passing null to a list setter makes the matching
                // loop throw NullPointerException.
                for (GoogleSmartTapPushService.NewService newService1 : this.googleSmartTapPushService.getNewServices()) {
                    ManageRequest.GoogleSmartTapPushService.NewService newService2 =
                            new ManageRequest.GoogleSmartTapPushService.NewService();
                    newService2.Uri = newService1.getUri();
                    newService2.Title = newService1.getTitle();
                    newService2.Type = newService1.getType();
                    newServices.add(newService2);
                }
                // Order is preserved: the i-th caller entry becomes the i-th request entry, so two
                // NewService entries give a NewServices list of size 2 in the same order.
                googleSmartTapPushService.NewServices = newServices;
                // 组织服务更新
                List<ManageRequest.GoogleSmartTapPushService.ServiceUpdate> serviceUpdates = new ArrayList<>();
                for (GoogleSmartTapPushService.ServiceUpdate serviceUpdate1 : this.googleSmartTapPushService.getServiceUpdates()) {
                    ManageRequest.GoogleSmartTapPushService.ServiceUpdate serviceUpdate2 = new ManageRequest.GoogleSmartTapPushService.ServiceUpdate();
                    serviceUpdate2.UpdateID = serviceUpdate1.getUpdateId();
                    serviceUpdate2.UpdateOperation = serviceUpdate1.getUpdateOperation();
                    serviceUpdate2.UpdatePayload = serviceUpdate1.getUpdatePayload();
                    serviceUpdates.add(serviceUpdate2);
                }
                googleSmartTapPushService.ServiceUpdates = serviceUpdates;
                // 组织服务用途
                List<ManageRequest.GoogleSmartTapPushService.ServiceUsage> serviceUsages = new ArrayList<>();
                for (GoogleSmartTapPushService.ServiceUsage serviceUsage1 : this.googleSmartTapPushService.getServiceUsages()) {
                    ManageRequest.GoogleSmartTapPushService.ServiceUsage serviceUsage2 = new ManageRequest.GoogleSmartTapPushService.ServiceUsage();
                    serviceUsage2.Describe = serviceUsage1.getDescribe();
                    serviceUsage2.State = serviceUsage1.getState();
                    serviceUsage2.Title = serviceUsage1.getTitle();
                    // usageId is copied into UsageID; the other three fields copy across under
                    // matching names.
                    serviceUsage2.UsageID = serviceUsage1.getUsageId();
                    serviceUsages.add(serviceUsage2);
                }
                googleSmartTapPushService.ServiceUsages = serviceUsages;
                r.GoogleSmartTapPushServiceData = googleSmartTapPushService;
            }
            return r;
        }
    }

    public static class VasPushDataResponse extends BaseResponse<ManageResponse> {
        @Override
        protected void unpack(ManageResponse type) {
            // A null response leaves resultCode and resultTxt unchanged.
            if (type == null) {
                return;
            }
            resultCode = type.ResultCode;
            resultTxt = type.ResultTxt;
        }
    }

    /**
     * Caller-side model of the push service. Every string defaults to "" and every list to an
     * empty ArrayList, so a fresh instance packs as empty values and empty lists.
     */
    public static class GoogleSmartTapPushService {
        private String security = "";
        private String googleSmartTapCap = "";
        private String collectId = "";
        private List<ServiceUsage> serviceUsages = new ArrayList<>();
        private List<ServiceUpdate> serviceUpdates = new ArrayList<>();
        private List<NewService> newServices = new ArrayList<>();
        private String endTap = "";

        public String getSecurity() {
            return security;
        }

        public void setSecurity(String security) {
            this.security = security;
        }

        public String getGoogleSmartTapCap() {
            return googleSmartTapCap;
        }

        public void setGoogleSmartTapCap(String googleSmartTapCap) {
            this.googleSmartTapCap = googleSmartTapCap;
        }

        public String getCollectId() {
            return collectId;
        }

        public void setCollectId(String collectId) {
            this.collectId = collectId;
        }

        /**
         * Returns the stored list itself, so entries can be added through it without calling the
         * setter; pack reads whatever the list holds when it runs.
         */
        public List<ServiceUsage> getServiceUsages() {
            return serviceUsages;
        }

        /**
         * Stores the given list reference, not a copy; a null list makes pack throw when it
         * iterates.
         */
        public void setServiceUsages(List<ServiceUsage> serviceUsages) {
            this.serviceUsages = serviceUsages;
        }

        public List<ServiceUpdate> getServiceUpdates() {
            return serviceUpdates;
        }

        public void setServiceUpdates(List<ServiceUpdate> serviceUpdates) {
            this.serviceUpdates = serviceUpdates;
        }

        public List<NewService> getNewServices() {
            return newServices;
        }

        public void setNewServices(List<NewService> newServices) {
            this.newServices = newServices;
        }

        public String getEndTap() {
            return endTap;
        }

        public void setEndTap(String endTap) {
            this.endTap = endTap;
        }

        /**
         * One NewServices entry; type, title and uri are sent unchanged as Type, Title and Uri.
         */
        public static class NewService {
            private String type = "";
            private String title = "";
            private String uri = "";

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getUri() {
                return uri;
            }

            public void setUri(String uri) {
                this.uri = uri;
            }
        }

        /**
         * One ServiceUpdates entry; id, operation and payload are passed through as UpdateID,
         * UpdateOperation and UpdatePayload.
         */
        public static class ServiceUpdate {
            private String updateId = "";
            private String updateOperation = "";
            private String updatePayload = "";

            public String getUpdateId() {
                return updateId;
            }

            public void setUpdateId(String updateId) {
                this.updateId = updateId;
            }

            public String getUpdateOperation() {
                return updateOperation;
            }

            public void setUpdateOperation(String updateOperation) {
                this.updateOperation = updateOperation;
            }

            public String getUpdatePayload() {
                return updatePayload;
            }

            public void setUpdatePayload(String updatePayload) {
                this.updatePayload = updatePayload;
            }
        }

        /**
         * One ServiceUsages entry; all four strings default to "", so an entry with no setters
         * called still packs without null fields.
         */
        public static class ServiceUsage {
            private String usageId = "";
            private String state = "";
            private String title = "";
            private String describe = "";

            public String getUsageId() {
                return usageId;
            }

            public void setUsageId(String usageId) {
                this.usageId = usageId;
            }

            public String getState() {
                return state;
            }

            public void setState(String state) {
                this.state = state;
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getDescribe() {
                return describe;
            }

            public void setDescribe(String describe) {
                this.describe = describe;
            }
        }
    }
}
