/*
 * Checks that Vehicle.getSpent adds up the transaction stamped now and leaves out one from 2020
 * while the default locale is Arabic.
 */
package com.quamera.vcc.model;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VehicleSpendingTest {

    @Test
    public void theLast31DaysAreSpentOnADeviceThatWritesNativeDigits() {
        Locale device = Locale.getDefault();
        // An Arabic default can make default-locale number and date formatting write non-ASCII
        // digits. The stamp is made with Locale.US, so only the code under test meets that locale.
        Locale.setDefault(Locale.forLanguageTag("ar"));
        try {
            String now = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            Vehicle vehicle = new Gson().fromJson("{}", Vehicle.class);
            List<Transaction> transactions = new Gson().fromJson("[{\"statementFlag\": 0, \"transactionTime\": \"" + now
                    + "\", \"amount\": 250}, {\"statementFlag\": 0, \"transactionTime\": \"20200101-120000\", \"amount\": 900}]",
                    new TypeToken<List<Transaction>>() { }.getType());
            vehicle.setLatestTnx(transactions);
            assertEquals(250, vehicle.getSpent());
        } finally {
            // Restores the device locale even on failure, so later tests in the same JVM keep
            // their locale.
            Locale.setDefault(device);
        }
    }
}
