/*
 * Queries an alerts XML feed by zip code and reads AlertItem elements from the document field
 * after init loads the URL. hasAlert only reports whether at least one item exists, while
 * getAlertMessages turns each item into an AlertData. Each method runs init itself, so checking
 * and then fetching requests the feed twice. Errors are logged and become false or null rather
 * than being thrown.
 */
package com.obrabex.android.utilities.weather;

import com.obrabex.android.utilities.Converter;
import com.obrabex.android.utilities.JLog;
import com.obrabex.android.utilities.weather.data.AlertData;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AlertDAO extends URLDAO {
    private final static String TAG = "AlertDAO";
    private final static String URL = "http://api.wunderground.com/auto/wui/geo/AlertsXML/index.xml?query=";
    /**
     * Any failure in loading or reading leaves alerts null, so the method returns false instead of
     * throwing.
     */
    public boolean hasAlert(final String zipCode) {
        NodeList alerts = null;
        try {
            init( URL + zipCode);
            alerts = document.getDocumentElement().getElementsByTagName("AlertItem");
        } catch(Exception e) {
            JLog.e(TAG, "Error checking for alerts");
            JLog.e(TAG, "An error has occurred: ", e);
        }
        return ( alerts != null && alerts.getLength() > 0 );
    }

    /**
     * Returns null both when there are no items and when anything fails. The array is built only
     * after the loop, so one item lacking message, date, expires or description text makes
     * getFirstChild return null. The loop then throws and the alerts already read are discarded.
     */
    public AlertData[] getAlertMessages(final String zipCode) throws Exception {
        Element alertElement = null;
        Node textNode = null;
        String messageText = null;
        String epoch = null;
        String exp = null;
        String description = null;
        AlertData[] alerts = null;
        AlertData alertData = null;

        try {
            init( URL + zipCode);
            Element root = document.getDocumentElement();
            NodeList alertNodes = root.getElementsByTagName("AlertItem");
            ArrayList<AlertData> alertList = new ArrayList<AlertData>();

            for(int i = 0; i < alertNodes.getLength(); i++) {
                alertElement = (Element)alertNodes.item(i);
                textNode = alertElement.getElementsByTagName("message").item(0);
                messageText = textNode.getFirstChild().getNodeValue();

                textNode = alertElement.getElementsByTagName("date").item(0);
                epoch = textNode.getFirstChild().getNodeValue();

                textNode = alertElement.getElementsByTagName("expires").item(0);
                exp = textNode.getFirstChild().getNodeValue();

                textNode = alertElement.getElementsByTagName("description").item(0);
                description = textNode.getFirstChild().getNodeValue();

                // Only significance may be empty. A missing text child leaves warn null, and the
                // alert counts as a warning only for the value w in either case.
                textNode =  alertElement.getElementsByTagName("significance").item(0);
                textNode = textNode.getFirstChild();
                String warn = null;
                if(textNode != null) warn = textNode.getNodeValue();
                alertData = new AlertData();
                alertData.setAlertText(messageText);
                // Both feed date strings pass through Converter.convertDate, and the results are
                // stored as strings via String.valueOf.
                alertData.setEpochCreateTime(String.valueOf(Converter.convertDate(epoch)));
                alertData.setExpirationTime(String.valueOf(Converter.convertDate(exp)));
                alertData.setWarning(warn != null && warn.equalsIgnoreCase("w"));
                alertData.setDescription(description);
                alertList.add(alertData);
            }
            if(alertList.size() > 0) {
                alerts = alertList.toArray(new AlertData[0]);
            }
        } catch(Exception e) {
            JLog.e(TAG, "An error has occurred: ", e);
        }
        return alerts;
    }

    /**
     * Manual check against a fixed zip code: prints each alert's creation time, text and warning
     * flag, or No Alerts.
     */
    public static void main(final String[] args) throws Exception {
        AlertDAO alert = new AlertDAO();
        if(alert.hasAlert("31807")) {
            AlertData[] alerts = alert.getAlertMessages("31807");
            for(AlertData alertText : alerts) {
                System.out.println(alertText.getEpochCreateTime());
                System.out.println(alertText.getAlertText());
                System.out.println(alertText.isWarning());
            }
        } else {
            System.out.println("No Alerts");
        }
    }
}
