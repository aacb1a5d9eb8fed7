/*
 * Drives a networked EPX pinpad by exchanging XML over HTTP. Request objects are serialized
 * through Simple XML annotations and custom converters, then posted by EpxPinPadTask to a URL
 * built from app settings. The reply is parsed into a response type that matches the request type,
 * and the outcome is reported to mDeviceListener. Sales, refunds and device checks go to the
 * pinpad, while void and batch close run as CreditCardOperationTask calls that return JSON. The
 * device URL is cached in a static field until resetConnectionSettings clears it, so the next
 * request reads the settings again.
 */
package com.velmeren.Devices.EPX;

import android.text.TextUtils;

import com.activeandroid.util.Log;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Devices.TransactionInfo;
import com.velmeren.Devices.TransactionReceiptData;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CreditCards.CreditCardOperationTask;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.XmlTask;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.convert.Convert;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

public class EpxDeviceController extends PaymentDeviceController {

    public static final String TAG = "EPX_PINPAD";

    /**
     * Created eagerly and handed out by getInstance, so every caller shares one controller and one
     * listener slot.
     */
    private static final EpxDeviceController sInstance = new EpxDeviceController();

    /**
     * Settings keys for the pinpad host and port, read by getCurrentDeviceURL. DEFAULT_PORT is
     * used when no port has been stored.
     */
    public static final String IP_ADDRESS_KEY = "EPX_PINPAD_IP_ADDRESS_KEY";
    public static final String PORT_KEY = "EPX_PINPAD_PORT_KEY";
    public static final int DEFAULT_PORT = 6200;

    public static PaymentDeviceController getInstance() {
        return sInstance;
    }

    /**
     * Compared against AUTH_RESP to decide whether a transaction was approved.
     */
    public static final String SUCCESS_RESULT_CODE = "00";

    /**
     * When AUTH_RESP holds this code, sendTransactionRequest replaces the device's response text
     * with a fixed termination message.
     */
    public static final String ERROR_RESULT_CODE = "S0";

    /**
     * Maps each transaction kind to the command code written into TRAN_TYPE. UNKNOWN writes its
     * own name and is the type a device check sends.
     */
    public enum EpxRequestType {
        UNKNOWN("UNKNOWN"),
        AUTH_AND_CAPTURE("CCR1"),
        RETURN_UNLINKED("CCR9"),
        VOID("CCRX"),
        BATCH_CLOSE("CCRZ");

        private String mCode;

        EpxRequestType(String code) {
            mCode = code;
        }

        public String getCommandCode() {
            return mCode;
        }

        /**
         * Matching ignores case because the input is upper-cased before comparison: "ccrx"
         * resolves to VOID. A null or empty input, or any code not in the list, yields UNKNOWN
         * rather than an exception.
         */
        public static EpxRequestType fromString(String value) {
            if (TextUtils.isEmpty(value)) {
                return UNKNOWN;
            }
            for (EpxRequestType requestType : EpxRequestType.values()) {
                if (requestType.getCommandCode().equals(value.toUpperCase())) {
                    return requestType;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Reads SI_SIGNATURE_REQUIRED. Only an exact "Y" gives true; any other text, or a failure
     * reading the node, gives false. Writing is a no-op, so this converter only serves parsing.
     */
    public static class SignatureStatusConverter implements Converter<Boolean> {
        public SignatureStatusConverter() {}

        @Override
        public Boolean read(InputNode node) {
            try {
                return node.getValue().equals("Y");
            } catch (Exception e) {
                // noinspection UnnecessaryBoxing
                return Boolean.FALSE;
            }
        }

        @Override
        public void write(OutputNode node, Boolean value) {}
    }

    /**
     * Converts TRAN_TYPE in both directions. On read, unrecognized or unreadable values become
     * UNKNOWN instead of failing the whole response.
     */
    public static class RequestTypeConverter implements Converter<EpxRequestType> {
        public RequestTypeConverter() {}

        @Override
        public EpxRequestType read(InputNode node) {
            try {
                return EpxRequestType.fromString(node.getValue());
            } catch (Exception e) {
                return EpxRequestType.UNKNOWN;
            }
        }

        @Override
        public void write(OutputNode node, EpxRequestType value) {
            node.setValue(value.getCommandCode());
        }
    }

    /**
     * Reads amounts leniently: text that cannot be parsed as a double becomes 0.0, so one bad
     * amount does not reject the response.
     */
    public static class DoubleConverter implements Converter<Double> {
        public DoubleConverter() {}

        @Override
        public Double read(InputNode node) {
            try {
                return Double.parseDouble(node.getValue());
            } catch (Exception e) {
                return 0.0;
            }
        }

        @Override
        public void write(OutputNode node, Double value) {
            // "#.00" always writes two decimals but no leading zero for amounts under a dollar,
            // e.g. 0.5 becomes ".50". The decimal separator is always a period.
            DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.US));
            // Money.roundToCents runs before formatting, so the string always shows the value
            // rounded to whole cents.
            node.setValue(df.format(Money.roundToCents(value)));
        }
    }

    /**
     * Parses AUTH_TRAN_DATE_GMT using a 12-hour clock with an AM/PM marker, so "07:26:14 PM"
     * becomes 19:26:14. The clock time is read as GMT. A parse failure is logged and yields null,
     * so the response still parses with a null transactionDateGmt.
     */
    public static class AuthDateConverter implements Converter<Date> {
        public AuthDateConverter() {}

        @Override
        public Date read(InputNode node) {
            Date result = null;
            try {
                String authDateValue = node.getValue();
                // i.e.: 06/08/2015 07:26:14 PM
                DateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                result = format.parse(authDateValue);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "Error parsing date");
            }
            Log.d(TAG, String.format("Date: %s", result));
            return result;
        }

        @Override
        public void write(OutputNode node, Date value) {}
    }

    /**
     * The base reply shape is parsed non-strictly, so unknown elements are ignored. The six id and
     * date elements have no required=false, so a reply missing any of them throws during parsing.
     * TRAN_TYPE and the signature flag are optional and keep their defaults when absent.
     */
    @Root(name="RESPONSE", strict=false)
    public static class EpxResponse {
        @Element(name="CUST_NBR")
        public String customerId;

        @Element(name="DBA_NBR")
        public String dbaId;

        @Element(name="MERCH_NBR")
        public String merchantId;

        @Element(name="TERMINAL_NBR")
        public String terminalId;

        @Element(name="LOCAL_DATE")
        public String localDate;

        @Element(name="LOCAL_TIME")
        public String localTime;

        @Element(name="TRAN_TYPE", required=false)
        @Convert(RequestTypeConverter.class)
        public EpxRequestType requestType = EpxRequestType.UNKNOWN;

        @Element(name="SI_SIGNATURE_REQUIRED", required=false)
        @Convert(SignatureStatusConverter.class)
        public Boolean signatureRequired = false;

        /**
         * Carries no annotation, so Simple XML neither reads nor writes it. fromXml fills it after
         * a successful parse so the original text can travel with the result.
         */
        public String rawXML;

        /**
         * Logs the raw text and then parses it non-strictly with a fresh serializer. Parse errors
         * propagate to the caller, which is EpxPinPadTask.onReceivedResponse.
         */
        public static EpxResponse fromXml(String xml) throws Exception {
            log(TAG, String.format("EpxResponse raw xml: %s", xml));
            StringReader reader = new StringReader(xml);
            EpxResponse response = EpxPinPadTask.getSerializer().read(EpxResponse.class, reader, false);
            if (response != null) {
                log(TAG, "EpxResponse parsed successfully");
                response.rawXML = xml;
            }
            return response;
        }

        /**
         * Joins LOCAL_DATE and LOCAL_TIME into one string and parses it as six date digits
         * (MMddyy) followed by six 24-hour time digits (HHmmss), in the device's default time
         * zone. A null field or a malformed string makes the parse throw, and the method returns
         * null.
         */
        public Date getLocalTimestamp() {
            try {
                String dateString = localDate + localTime;
                return new SimpleDateFormat("MMddyyHHmmss", Locale.US).parse(dateString);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * The bare request carries only TRAN_TYPE. performOperation sends it with UNKNOWN for a device
     * check, and subclasses add transaction fields under the same DETAIL root.
     */
    @Root(name="DETAIL", strict=false)
    public static class EpxRequest {
        @Element(name="TRAN_TYPE")
        @Convert(RequestTypeConverter.class)
        public EpxRequestType requestType = EpxRequestType.UNKNOWN;

        public EpxRequest() {}

        public EpxRequest(EpxRequestType requestType) {
            this.requestType = requestType;
        }

        /**
         * If serialization throws, the stack trace is printed and whatever the writer holds,
         * possibly an empty string, is still returned and sent.
         */
        public String toXml() {
            Serializer serializer = EpxPinPadTask.getSerializer();
            StringWriter writer = new StringWriter();
            try {
                serializer.write(this, writer);
            } catch (Exception e) {
                e.printStackTrace();
            }
            log(TAG, "EpxRequest xml: " + writer.toString());
            return writer.toString();
        }
    }

    /**
     * Adds an amount and optional invoice and transaction ids. Optional elements left null are
     * omitted from the XML, which is why sales and refunds here carry only TRAN_TYPE and AMOUNT.
     */
    @Root(name="DETAIL", strict=false)
    public static class EpxTransactionRequest extends EpxRequest {
        @Element(name="AMOUNT")
        @Convert(DoubleConverter.class)
        public Double amount;

        @Element(name="INVOICE_NBR", required=false)
        public String invoiceId;

        @Element(name="TRAN_GUID", required=false)
        public String transactionId;

        /**
         * Converts integer cents to dollars: 1250 becomes 12.5, which DoubleConverter later writes
         * as "12.50".
         */
        public EpxTransactionRequest(EpxRequestType requestType, int amountCents) {
            super(requestType);
            this.amount = Money.roundToCents(((double)amountCents) / 100.0);
        }
    }

    /**
     * Every transaction field is optional, so a reply carrying only the base elements still
     * parses. The fields it lacks then keep their defaults: amount and tipAmount stay 0.0 and the
     * rest stay null. sendTransactionRequest treats a null authResponseCode as an unparsable
     * reply.
     */
    @Root(name="RESPONSE", strict=false)
    public static class EpxTransactionResponse extends EpxResponse {
        @Element(name="AUTH_RESP", required=false)
        public String authResponseCode;

        @Element(name="AUTH_RESP_TEXT", required=false)
        public String authResponseText;

        @Element(name="MSG_VERSION", required=false)
        public String responseVersion;

        @Element(name="AUTH_AMOUNT_REQUESTED", required=false)
        @Convert(DoubleConverter.class)
        public Double amountRequested;

        @SuppressWarnings("FieldCanBeLocal")
        @Element(name="AUTH_AMOUNT", required=false)
        @Convert(DoubleConverter.class)
        public Double amount = 0.0;

        @SuppressWarnings("FieldCanBeLocal")
        @Element(name="TIP_AMT", required=false)
        @Convert(DoubleConverter.class)
        public Double tipAmount = 0.0;

        @Element(name="CURRENCY_CODE", required=false)
        public String currencyCode;

        @Element(name="AUTH_MASKED_ACCOUNT_NBR", required=false)
        public String maskedCard;

        @Element(name="AUTH_TRAN_DATE_GMT", required=false)
        @Convert(AuthDateConverter.class)
        public Date transactionDateGmt;

        @Element(name="AUTH_GUID", required=false)
        public String transactionId;

        @Element(name="TRAN_NBR", required=false)
        public String transactionNumber;

        @Element(name="AUTH_CODE", required=false)
        public String authCode;

        @Element(name="BATCH_ID", required=false)
        public String batchId;

        @Element(name="AUTH_CARD_TYPE", required=false)
        public String authCardType;

        // EMV props
        @Element(name="SI_EMV_AID", required=false)
        public String emvAid;

        @Element(name="SI_EMV_TSI", required=false)
        public String emvTsi;

        @Element(name="SI_EMV_TVR", required=false)
        public String emvTvr;

        @Element(name="SI_EMV_APP_LABEL", required=false)
        public String emvAppLabel;

        /**
         * Mirrors EpxResponse.fromXml but reads the transaction subtype. EpxPinPadTask picks this
         * parser whenever the request was an EpxTransactionRequest.
         */
        public static EpxTransactionResponse fromXml(String xml) throws Exception {
            log(TAG, String.format("EpxTransactionResponse raw xml: %s", xml));
            StringReader reader = new StringReader(xml);
            EpxTransactionResponse response = EpxPinPadTask.getSerializer().read(EpxTransactionResponse.class, reader, false);
            if (response != null) {
                log(TAG, "EpxTransactionResponse parsed successfully");
                response.rawXML = xml;
            }
            return response;
        }

        /**
         * Joins customer, merchant, DBA and terminal ids with hyphens in that order. String.format
         * renders any null id as the text "null".
         */
        public String getTerminalMIDKey() {
            try {
                return String.format("%s-%s-%s-%s", customerId, merchantId, dbaId, terminalId);
            } catch (Exception e) {
                return terminalId;
            }
        }

        /**
         * Prefers the EMV application label when the card reports one; otherwise it maps the
         * one-letter AUTH_CARD_TYPE code to a brand name.
         */
        public String getDecodedCardType() {
            if (TextUtils.isEmpty(emvAppLabel)) {
                return EpxTransactionResponse.decodedCardType(this.authCardType);
            }
            return this.emvAppLabel;
        }

        /**
         * Card type codes:
         * V - Visa
         * M - MasterCard
         * S - AMEX
         * R - Discover
         */
        private static String decodedCardType(String authCardType) {
            // A missing code gives an empty string. A code outside the four listed is returned
            // unchanged instead of being mapped.
            if (authCardType == null) {
                return "";
            }
            if (authCardType.equals("V")) {
                return "VISA";
            }
            else if (authCardType.equals("M")) {
                return "MASTERCARD";
            }
            else if (authCardType.equals("S")) {
                return "AMEX";
            }
            else if (authCardType.equals("R")) {
                return "DISCOVER";
            }
            return authCardType;
        }
    }

    /**
     * Wraps one request and one HTTP exchange with the pinpad. It supplies the XmlTask body,
     * headers, URL and timeout, parses the reply, and forwards either the parsed response or an
     * exception to its EventListener.
     */
    private static class EpxPinPadTask extends XmlTask {
        public interface EventListener {
            void onResponseReceived(EpxPinPadTask task, EpxResponse response);
            void onError(EpxPinPadTask task, Exception exception);
        }

        /**
         * Timeouts in milliseconds. getTimeout uses the shorter one for UNKNOWN requests (device
         * checks) and the longer one for every other type, since sales and refunds wait on the
         * customer at the pinpad.
         */
        public static final int EPX_DEFAULT_OPERATION_TIMEOUT_MS = 15000;
        public static final int EPX_DEFAULT_TRANSACTION_TIMEOUT_MS = 60000;

        private EpxRequest mRequest;
        private EventListener mListener;
        private String mRequestURL;

        private static Serializer getSerializer() {
            return new Persister(new AnnotationStrategy());
        }

        @Override
        protected String getRequestBody() {
            return mRequest.toXml();
        }

        @Override
        protected Map<String, String> getRequestHeaders() {
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", "iCR");
            headers.put("Content-Type", "application/xml");
            headers.put("Host", "localhost");
            headers.put("Connection", "close");
            // Serializes the request a second time to count its bytes. The header therefore
            // matches the body sent by getRequestBody as long as toXml produces the same text for
            // the same request.
            headers.put("Content-Length", String.valueOf(getRequestBody().getBytes().length));
            return headers;
        }

        @Override
        public int getTimeout() {
            if (mRequest.requestType == EpxRequestType.UNKNOWN) {
                return EPX_DEFAULT_OPERATION_TIMEOUT_MS;
            }
            return EPX_DEFAULT_TRANSACTION_TIMEOUT_MS;
        }

        @Override
        public String getUrl() {
            return mRequestURL;
        }

        public EpxPinPadTask(EpxRequest request, String url, EventListener listener) {
            // mRequest must be set before execution, because getRequestBody, getRequestHeaders and
            // getTimeout all read it.
            super(1, null);
            mRequest = request;
            mListener = listener;
            mRequestURL = url;
        }

        /**
         * The parser is chosen by the request's class, not by the reply. A parse exception is
         * passed to the listener's onError, so the caller gets exactly one callback either way.
         */
        @Override
        protected void onReceivedResponse(String xml) {
            try {
                EpxResponse result;
                if (mRequest instanceof EpxTransactionRequest) {
                    result = EpxTransactionResponse.fromXml(xml);
                } else {
                    result = EpxResponse.fromXml(xml);
                }
                if (mListener != null) {
                    mListener.onResponseReceived(this, result);
                }
            } catch (Exception e) {
                if (mListener != null) {
                    mListener.onError(this, e);
                }
            }
        }

        @Override
        protected void onError(Exception error) {
            // The base class handles the error first, and then the listener learns of the failure
            // through the same onError path that parse failures use.
            super.onError(error);

            if (mListener != null) {
                mListener.onError(this, error);
            }
        }
    }

    /**
     * Static, so it is shared across the singleton and survives between requests. A null value
     * makes the next send rebuild it from Settings.
     */
    private static String mCurrentRequestURL;

    public static void resetConnectionSettings() {
        mCurrentRequestURL = null;
    }

    private String getCurrentDeviceURL() throws Exception {
        String ip = Settings.getString(IP_ADDRESS_KEY);
        if (TextUtils.isEmpty(ip)) {
            log(TAG, "No EPX terminal IP address in iCR Settings");
            throw new Exception("No EPX terminal IP address in iCR Settings");
        }
        return String.format("http://%s:%s", ip, Settings.getInt(PORT_KEY, DEFAULT_PORT));
    }

    /**
     * Only DEVICE_CHECK and BATCH_CLOSE are accepted by performOperation; any other operation is
     * answered as not supported.
     */
    @Override
    public boolean isOperationSupported(DeviceOperation operation) {
        return (operation == DeviceOperation.DEVICE_CHECK)
                || (operation == DeviceOperation.BATCH_CLOSE);
    }

    /**
     * No network traffic happens here. The two status updates run in order, CONNECTED then
     * INITIALIZED, so the device counts as ready at once, and problems show up only on the first
     * request.
     */
    @Override
    public void connect() {
        log(TAG, "\n\n------------------------------------------------------------------------------" +
                        "\nConnect...");
        setDeviceStatus(DeviceStatus.CONNECTED, getLocalizedString(R.string.pinpad_connected));
        setDeviceStatus(DeviceStatus.INITIALIZED, getLocalizedString(R.string.pinpad_initialized));
    }

    @Override
    public void disconnect() {
        log(TAG, "Disonnect\n----------------------------------");
    }

    @Override
    public void beginSaleWithAmount(int cents) {
        log(TAG, "----------------------------------");
        log(TAG, String.format(Locale.US, "New sale with cents: %d", cents));
        log(TAG, "----------------------------------");
        setDeviceStatus(DeviceStatus.PROGRESS, getLocalizedString(R.string.pinpad_processing_payment));
        sendTransactionRequest(new EpxTransactionRequest(EpxRequestType.AUTH_AND_CAPTURE, cents));
    }

    @Override
    public void beginRefundWithAmount(int cents, String sourceTransactionId) {
        log(TAG, "----------------------------------");
        log(TAG, String.format(Locale.US, "New refund with cents: %d", cents));
        log(TAG, "----------------------------------");
        setDeviceStatus(DeviceStatus.PROGRESS, getLocalizedString(R.string.pinpad_processing_refund));
        sendTransactionRequest(new EpxTransactionRequest(EpxRequestType.RETURN_UNLINKED, cents));
    }

    @Override
    public void beginVoidWithAmount(int cents, String sourceTransactionId) {
        // Void is reported as not supported whenever a listener is attached
        if (mDeviceListener != null) {
            mDeviceListener.onTransactionCompleted(null, getLocalizedString(R.string.pinpad_void_not_supported));
            return;
        }

        // This path goes to the payment service through CreditCardOperationTask, not to the
        // pinpad. The JSON reply's isSuccess flag decides whether the completion carries no
        // message or the service's message.
        setDeviceStatus(DeviceStatus.PROGRESS, getLocalizedString(R.string.pinpad_processing_void));

        new CreditCardOperationTask(CreditCardOperationTask.CreditCardOperation.Void) {
            @Override
            protected boolean isReceivedResponseValid(JSONObject response) {
                // Pretty-prints the JSON with four-space indentation for the log. A JSON error
                // here is only printed and does not stop the outcome handling below.
                try {
                    LogManager.log("CreditCardOperationTask response: %s", response.toString(4));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The outcome comes from isSuccess and message. If either is missing or has the
                // wrong type, the resulting exception goes to onError, which reports its message
                // as the failure.
                try {
                    if (response.getBoolean("isSuccess")) {
                        mDeviceListener.onTransactionCompleted(null, null);
                    }
                    else {
                        String errorMessage = response.getString("message");
                        mDeviceListener.onTransactionCompleted(null, errorMessage);
                    }
                } catch (Exception e) {
                    onError(e);
                }
                // Validity itself is left to the base task. The override is used to report the
                // outcome as soon as the reply arrives.
                return super.isReceivedResponseValid(response);
            }

            @Override
            protected void onError(Exception error) {
                mDeviceListener.onTransactionCompleted(null, error.getMessage());
            }
        }.execute();
    }

    @Override
    public void cancelTransaction() {
        super.cancelTransaction();
    }

    @Override
    public void performOperation(DeviceOperation operationCode, Object params) {
        if (mDeviceListener == null) {
            return;
        }
        if (!isOperationSupported(operationCode)) {
            mDeviceListener.onOperationCompleted(
                    false,
                    getLocalizedString(R.string.pinpad_operation_not_supported),
                    null
            );
            return;
        }
        // Batch close is handled by the payment service, while a device check is a bare
        // UNKNOWN-typed request to the pinpad. These two ifs cover the only supported operations.
        if (operationCode == DeviceOperation.BATCH_CLOSE) {
            performBatchCloseTask();
        }
        if (operationCode == DeviceOperation.DEVICE_CHECK) {
            sendOperationRequest(new EpxRequest(EpxRequestType.UNKNOWN));
        }
    }

    /**
     * Has the same structure as the void task, but reports through onOperationCompleted and passes
     * the service's isSuccess flag as the success argument.
     */
    private void performBatchCloseTask() {
        new CreditCardOperationTask(CreditCardOperationTask.CreditCardOperation.CloseBatch) {
            @Override
            protected boolean isReceivedResponseValid(JSONObject response) {
                try {
                    LogManager.log("CreditCardOperationTask response: %s", response.toString(4));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    if (response.getBoolean("isSuccess")) {
                        mDeviceListener.onOperationCompleted(true, null, null);
                    }
                    else {
                        String errorMessage = response.getString("message");
                        mDeviceListener.onOperationCompleted(false, errorMessage, null);
                    }
                } catch (Exception e) {
                    onError(e);
                }
                return super.isReceivedResponseValid(response);
            }

            @Override
            protected void onError(Exception error) {
                mDeviceListener.onOperationCompleted(false, error.getMessage(), null);
            }
        }.execute();
    }

    /**
     * Serves device checks. The pinpad only needs to answer with a parseable RESPONSE; any reply
     * with a non-empty MERCH_NBR counts as success whatever its TRAN_TYPE.
     */
    private void sendOperationRequest(EpxRequest request) {

        if (mCurrentRequestURL == null) {
            try {
                mCurrentRequestURL = getCurrentDeviceURL();
            } catch (Exception e) {
                // A missing IP address is reported through onOperationCompleted, since this
                // path serves device checks.
                mDeviceListener.onOperationCompleted(false, e.getMessage(), null);
                return;
            }
        }
        log(TAG, String.format("Sending %s(%s) request to device URL: %s",
                request.requestType.name(),
                request.requestType.getCommandCode(),
                mCurrentRequestURL
        ));
        EpxPinPadTask task = new EpxPinPadTask(request, mCurrentRequestURL, new EpxPinPadTask.EventListener() {
            @Override
            public void onResponseReceived(EpxPinPadTask task, EpxResponse response) {
                if (mDeviceListener != null) {
                    // A null response or an empty merchant id is treated as an unreadable reply
                    // and reported as a failed operation.
                    if (response != null && !TextUtils.isEmpty(response.merchantId)) {
                        switch (response.requestType) {
                            case UNKNOWN:
                            case BATCH_CLOSE:
                            default:
                                mDeviceListener.onOperationCompleted(true, null, null);
                                break;
                        }
                    } else {
                        mDeviceListener.onOperationCompleted(false, "Could not parse response.", null);
                    }
                }
            }

            @Override
            public void onError(EpxPinPadTask task, Exception exception) {
                if (mDeviceListener != null) {
                    mDeviceListener.onOperationCompleted(false, exception.getMessage(), null);
                }
            }
        });
        task.execute();
    }

    /**
     * Resolves the device URL if none is cached, then posts the transaction. A missing IP address
     * is reported as a failed transaction instead of a failed operation.
     */
    private void sendTransactionRequest(EpxTransactionRequest request) {
        if (mCurrentRequestURL == null) {
            try {
                mCurrentRequestURL = getCurrentDeviceURL();
            } catch (Exception e) {
                notifyListenerOnTransactionError(e.getMessage());
                return;
            }
        }
        EpxPinPadTask task = new EpxPinPadTask(request, mCurrentRequestURL, new EpxPinPadTask.EventListener() {
            @Override
            public void onResponseReceived(EpxPinPadTask task, EpxResponse response) {
                // The reply must be the transaction subtype and carry AUTH_RESP. If either check
                // fails, control falls through to the generic parse error below.
                if (response != null && response instanceof EpxTransactionResponse) {
                    EpxTransactionResponse transactionResponse = (EpxTransactionResponse) response;
                    if (transactionResponse.authResponseCode != null) {
                        String authResponseCode = transactionResponse.authResponseCode;
                        // "00" builds a TransactionInfo for the listener. Any other code is
                        // reported as an error built from the code and a message: for "S0" the
                        // fixed termination text, otherwise the device's AUTH_RESP_TEXT.
                        if (authResponseCode.equals(SUCCESS_RESULT_CODE)) {
                            mDeviceListener.onTransactionCompleted(getTransactionInfo(transactionResponse), null);
                        } else {
                            String errorMessage = transactionResponse.authResponseText;
                            if (authResponseCode.equals(ERROR_RESULT_CODE)) {
                                errorMessage = "Transaction has been terminated or is not supported";
                            }
                            notifyListenerOnTransactionError(formattedErrorMessage(errorMessage, authResponseCode));
                        }
                        return;
                    }
                }
                notifyListenerOnTransactionError("Could not parse response");
            }

            @Override
            public void onError(EpxPinPadTask task, Exception exception) {
                notifyListenerOnTransactionError(exception.getMessage());
            }
        });
        task.execute();
    }

    /**
     * Sends a failed completion with a null TransactionInfo. A null message becomes the localized
     * unknown-error string, and nothing happens when no listener is attached.
     */
    private void notifyListenerOnTransactionError(String errorMessage) {
        if (mDeviceListener != null) {
            if (errorMessage == null) {
                errorMessage = getLocalizedString(R.string.error_unknown);
            }
            mDeviceListener.onTransactionCompleted(null, errorMessage);
        }
    }

    @Override
    protected String getResponseCodesJsonFileName() {
        return "epx_response_codes";
    }

    /**
     * Copies the approved reply into the app's TransactionInfo. The masked card number is
     * formatted by TransactionReceiptData, and the card type follows getDecodedCardType's
     * EMV-label-first rule.
     */
    private TransactionInfo getTransactionInfo(EpxTransactionResponse response) {
        if (response == null) {
            return null;
        }
        TransactionInfo transactionInfo = new TransactionInfo();
        // The only caller passes replies whose code is already "00", so this evaluates to true
        // there, and authResponseCode is known to be non-null.
        transactionInfo.mIsSuccessful = response.authResponseCode.equals(SUCCESS_RESULT_CODE);
        transactionInfo.mResultMessage = response.authResponseText;

        // These come from AUTH_AMOUNT and TIP_AMT, which default to 0.0 when the reply omits them.
        transactionInfo.mApprovedAmount = response.amount;
        transactionInfo.mTipAmount = response.tipAmount;

        transactionInfo.mTransactionId = response.transactionId;
        transactionInfo.mAuthorizationCode = response.authCode;
        transactionInfo.mMaskedPan = TransactionReceiptData.formattedMaskedPan(response.maskedCard);
        transactionInfo.mCardType = response.getDecodedCardType();

        // Keeps the unparsed XML, which fromXml stored after a successful parse.
        transactionInfo.mRawResponse = response.rawXML;

        return transactionInfo;
    }
}
