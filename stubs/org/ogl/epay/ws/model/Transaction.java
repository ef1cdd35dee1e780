// Stand-in for the model class of the GHL e-Pay app (org.ogl.epay): the transaction the app is
// handed with the intent org.ogl.epay.activity.WEB_SERVICE and hands back as its result.
package org.ogl.epay.ws.model;

import java.io.Serializable;

public class Transaction implements Serializable {

    private String productCode, txnType, merchantId, operatorId, terminalId, msisdn;
    private String retTransRef, orgTransRef, transRef, transDateTime;
    private String customField1, customField2, customField3, customField4, customField5;
    private String pinNumber, pinExpiryDate, responseCode, errorMessage;
    private Double value;
    private int transTraceId;

    public Transaction(String productCode, String txnType) {
        this.productCode = productCode;
        this.txnType = txnType;
    }

    public void setValue(Double value) { this.value = value; }
    public void setMerchantId(String merchantId) { this.merchantId = merchantId; }
    public void setOperatorId(String operatorId) { this.operatorId = operatorId; }
    public void setRetTransRef(String retTransRef) { this.retTransRef = retTransRef; }
    public void setTerminalId(String terminalId) { this.terminalId = terminalId; }
    public void setMsisdn(String msisdn) { this.msisdn = msisdn; }
    public void setTransTraceId(int transTraceId) { this.transTraceId = transTraceId; }
    public void setCustomField5(String customField5) { this.customField5 = customField5; }
    public void setTxnType(String txnType) { this.txnType = txnType; }
    public void setOrgTransRef(String orgTransRef) { this.orgTransRef = orgTransRef; }

    // The e-Pay app reads the amount asked, and fills in these on the transaction it hands back.
    public Double getValue() { return value; }
    public void setResponseCode(String responseCode) { this.responseCode = responseCode; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }

    public String getOrgTransRef() { return orgTransRef; }
    public String getRetTransRef() { return retTransRef; }
    public String getTransDateTime() { return transDateTime; }
    public int getTransTraceId() { return transTraceId; }
    public String getCustomField1() { return customField1; }
    public String getCustomField2() { return customField2; }
    public String getCustomField3() { return customField3; }
    public String getCustomField4() { return customField4; }
    public String getCustomField5() { return customField5; }
    public String getPinNumber() { return pinNumber; }
    public String getPinExpiryDate() { return pinExpiryDate; }
    public String getTransRef() { return transRef; }
    public String getResponseCode() { return responseCode; }
    public String getErrorMessage() { return errorMessage; }
}
