/*
 * Describes one vehicle account, as filled by Gson from a server reply or built directly with the
 * long constructor. Most fields map to JSON keys through @SerializedName. The last top-up, latest
 * transactions and selection flag have no annotation and are set through setters. getSpent reads
 * latestTnx to total recent unstatemented spending. Because the class is Serializable, it can be
 * passed whole between components, and its transaction list goes along with it.
 */
package com.quamera.vcc.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Vehicle implements Serializable {

    @SerializedName("vehNo")
    private String vehicleNumber;
    @SerializedName("iulbl")
    private String iuNumber;
    @SerializedName("ownerID")
    private String ownerId;
    @SerializedName("vanAcc")
    private String canAccountNumber;
    /**
     * Balance and sign-up amount are longs. Their unit comes from the server and is not converted
     * here.
     */
    @SerializedName("vanCurBal")
    private long currentBalance;
    @SerializedName("signupamt")
    private long signedUpAmount;
    @SerializedName("svcstatus")
    private String serviceStatus;
    @SerializedName("svcstatusMsg")
    private String displayedStatus;
    @SerializedName("svcregno")
    private String registrationNumber;
    @SerializedName("netsRemarks")
    private String netsRemarks;
    @SerializedName("ltaRemarks")
    private String ltaRemarks;
    @SerializedName("regDate")
    private String registrationDate;
    @SerializedName("trmDate")
    private String terminationDate;
    @SerializedName("effDate")
    private String effectiveRegistrationDate;
    @SerializedName("effTrmDate")
    private String effectiveTerminationDate;
    @SerializedName("sofType")
    private String sourceFundType;
    @SerializedName("maskedCardNo")
    private String maskedCardNo;
    @SerializedName("cardExpDate")
    private String cardExpiryDate;
    @SerializedName("grRefNum")
    private String giroReferenceNumber;
    @SerializedName("svcType")
    private String serviceType;

    /**
     * Not set by the constructor. It is filled only by Gson from svcstatusMsgColor or by
     * setStatusColor, so it is null otherwise.
     */
    @SerializedName("svcstatusMsgColor")
    private String statusColor;

    private String lastTopUpDate;

    /**
     * Unlike the long balance fields, this is an int, and it is 0 until set.
     */
    private int lastTopUpAmount;

    /**
     * The input to getSpent. It is null until setLatestTnx or Gson assigns it.
     */
    private List<Transaction> latestTnx;

    /**
     * Selection state, not part of the server data. It starts false and is changed only through
     * setSelected.
     */
    private boolean isSelected = false;


    /**
     * Sets the twenty server-side fields in the same order as their declarations. statusColor, the
     * top-up fields, latestTnx and isSelected are left at their defaults.
     */
    public Vehicle(String vehicleNumber, String iuNumber, String ownerId, String canAccountNumber, long currentBalance, long signedUpAmount, String serviceStatus, String displayedStatus, String registrationNumber, String netsRemarks, String ltaRemarks, String registrationDate, String terminationDate, String effectiveRegistrationDate, String effectiveTerminationDate, String sourceFundType, String maskedCardNo, String cardExpiryDate, String giroReferenceNumber, String serviceType) {
        this.vehicleNumber = vehicleNumber;
        this.iuNumber = iuNumber;
        this.ownerId = ownerId;
        this.canAccountNumber = canAccountNumber;
        this.currentBalance = currentBalance;
        this.signedUpAmount = signedUpAmount;
        this.serviceStatus = serviceStatus;
        this.displayedStatus = displayedStatus;
        this.registrationNumber = registrationNumber;
        this.netsRemarks = netsRemarks;
        this.ltaRemarks = ltaRemarks;
        this.registrationDate = registrationDate;
        this.terminationDate = terminationDate;
        this.effectiveRegistrationDate = effectiveRegistrationDate;
        this.effectiveTerminationDate = effectiveTerminationDate;
        this.sourceFundType = sourceFundType;
        this.maskedCardNo = maskedCardNo;
        this.cardExpiryDate = cardExpiryDate;
        this.giroReferenceNumber = giroReferenceNumber;
        this.serviceType = serviceType;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    public String getIuNumber() {
        return iuNumber;
    }

    public void setIuNumber(String iuNumber) {
        this.iuNumber = iuNumber;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getCanAccountNumber() {
        return canAccountNumber;
    }

    public void setCanAccountNumber(String canAccountNumber) {
        this.canAccountNumber = canAccountNumber;
    }

    public long getCurrentBalance() {
        return currentBalance;
    }

    public void setCurrentBalance(long currentBalance) {
        this.currentBalance = currentBalance;
    }

    public long getSignedUpAmount() {
        return signedUpAmount;
    }

    public void setSignedUpAmount(long signedUpAmount) {
        this.signedUpAmount = signedUpAmount;
    }

    public String getServiceStatus() {
        return serviceStatus;
    }

    public void setServiceStatus(String serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    public String getDisplayedStatus() {
        return displayedStatus;
    }

    public void setDisplayedStatus(String displayedStatus) {
        this.displayedStatus = displayedStatus;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }

    public String getNetsRemarks() {
        return netsRemarks;
    }

    public void setNetsRemarks(String netsRemarks) {
        this.netsRemarks = netsRemarks;
    }

    public String getLtaRemarks() {
        return ltaRemarks;
    }

    public void setLtaRemarks(String ltaRemarks) {
        this.ltaRemarks = ltaRemarks;
    }

    public String getRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(String registrationDate) {
        this.registrationDate = registrationDate;
    }

    public String getTerminationDate() {
        return terminationDate;
    }

    public void setTerminationDate(String terminationDate) {
        this.terminationDate = terminationDate;
    }

    public String getEffectiveRegistrationDate() {
        return effectiveRegistrationDate;
    }

    public void setEffectiveRegistrationDate(String effectiveRegistrationDate) {
        this.effectiveRegistrationDate = effectiveRegistrationDate;
    }

    public String getEffectiveTerminationDate() {
        return effectiveTerminationDate;
    }

    public void setEffectiveTerminationDate(String effectiveTerminationDate) {
        this.effectiveTerminationDate = effectiveTerminationDate;
    }

    public String getSourceFundType() {
        return sourceFundType;
    }

    public void setSourceFundType(String sourceFundType) {
        this.sourceFundType = sourceFundType;
    }

    public String getMaskedCardNo() {
        return maskedCardNo;
    }

    public void setMaskedCardNo(String maskedCardNo) {
        this.maskedCardNo = maskedCardNo;
    }

    public String getCardExpiryDate() {
        return cardExpiryDate;
    }

    public void setCardExpiryDate(String cardExpiryDate) {
        this.cardExpiryDate = cardExpiryDate;
    }

    public String getGiroReferenceNumber() {
        return giroReferenceNumber;
    }

    public void setGiroReferenceNumber(String giroReferenceNumber) {
        this.giroReferenceNumber = giroReferenceNumber;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getStatusColor() {
        return statusColor;
    }

    public void setStatusColor(String statusColor) {
        this.statusColor = statusColor;
    }

    public String getLastTopUpDate() {
        return lastTopUpDate;
    }

    public void setLastTopUpDate(String lastTopUpDate) {
        this.lastTopUpDate = lastTopUpDate;
    }

    public int getLastTopUpAmount() {
        return lastTopUpAmount;
    }

    public void setLastTopUpAmount(int lastTopUpAmount) {
        this.lastTopUpAmount = lastTopUpAmount;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Sums the amounts of unstatemented transactions from the last 31 days.
     */
    public long getSpent() {
        // Stays 0 when the list is null or empty, or when no transaction passes all three filters.
        long total = 0;

        if (this.latestTnx != null && latestTnx.size() > 0) {
            Calendar calendar = Calendar.getInstance();
            // The cutoff is this moment minus 31 calendar days, in the device's default time zone,
            // so it includes the time of day and not just the date.
            calendar.add(Calendar.DATE, -31);
            // A new SimpleDateFormat is made on every call. It is not thread-safe, so do not move
            // it into a shared static field.
            // ASCII digits, as the transaction times have, whatever the device's locale.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
            // The cutoff is turned into a string so it can be compared directly with the
            // transaction time strings. Each field in the pattern is fixed-width and ordered from
            // year down to second, so comparing characters orders the strings the same way as the
            // times they describe.
            String before31DaysDate = simpleDateFormat.format(calendar.getTime());

            for (Transaction transaction : latestTnx) {
                // Only transactions whose statement flag is exactly 0 are summed. Any other value
                // is skipped.
                if (transaction.getStatementFlag() == 0) {
                    // A null or empty time is skipped, which avoids a null compareTo on the next
                    // line.
                    if (!TextUtils.isEmpty(transaction.getTransactionTime())) {
                        // The test uses >= 0, so a transaction stamped exactly at the cutoff is
                        // counted. The comparison is correct only if the transaction times use the
                        // same yyyyMMdd-HHmmss layout.
                        if (transaction.getTransactionTime().compareTo(before31DaysDate) >= 0) {
                            total += transaction.getAmount();
                        }
                    }
                }
            }
        }

        return total;
    }

    public List<Transaction> getLatestTnx() {
        return latestTnx;
    }

    public void setLatestTnx(List<Transaction> latestTnx) {
        this.latestTnx = latestTnx;
    }
}
