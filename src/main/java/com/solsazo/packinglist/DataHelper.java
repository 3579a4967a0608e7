/*
 * Stores packing checklists and location and luggage attribute lists as XML files in the app's
 * storage folder, and moves them between memory, disk, sync payloads and e-mail. A checklist is
 * parsed into a Checklist through fromXml and written back from toXml. Attribute lists live in
 * files prefixed "system_", and the list scans skip those files. Sync content wraps one list, the
 * weight preference and both attribute files in a single root element, and incoming sync content
 * is split back into attributes and a list. After a load or sync, updateCount recomputes the
 * checked and total counts from the categories.
 */
package com.solsazo.packinglist;

import android.content.Context;
import android.content.SharedPreferences;

import com.solsazo.common.DateTime;
import com.solsazo.common.FileUtility;
import com.solsazo.common.Utility;
import com.solsazo.services.ListContentXmlFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DataHelper extends com.solsazo.common.DataHelper {
    /**
     * Called with the attribute type after saveAttribute finishes without an exception; while
     * null, no one is notified.
     */
    private OnAttributeSavedListener onAttributeSavedListener = null;
    FileUtility fileUtility = null;

    public DataHelper(Context context) {
        super(context);
        fileUtility = new FileUtility(context);
    }

    public void setOnAttributeSavedListener(OnAttributeSavedListener listener) {
        onAttributeSavedListener = listener;
    }

    /**
     * Scans the folder named by fileType under root and turns each non-system XML file into a
     * Checklist named after the file, with the file's modification time and byte size. listFiles
     * returns null when the path is not a readable folder; that case shows an alert and returns an
     * empty list.
     */
    public ArrayList<Checklist> getCheckLists(String fileType) {
        File f = new File(root.getPath() + File.separator + fileType);
        File[] files = f.listFiles();
        String fileName = null;
        String checkListName = null;
        ArrayList<Checklist> checkLists = new ArrayList<Checklist>();

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                fileName = files[i].getName();

                // The "system_" prefix marks attribute files. The name is cut at its last dot, so
                // "trip.xml" becomes a checklist named "trip".
                if (!fileName.startsWith("system_") && fileName.length() > 0 && fileName.contains(".xml")) {
                    checkListName = fileName.substring(0, fileName.lastIndexOf('.'));
                    Checklist checklist = new Checklist(checkListName);
                    loadList(checkListName, checklist);
                    checklist.setLastModified(new DateTime(files[i].lastModified()));
                    checklist.setSize(files[i].length());
                    checkLists.add(checklist);
                }
            }
        }
        else {
            applicationUtility.showAlertDialog(applicationUtility.getText(R.string.messageFailToLoadList));
        }
        return checkLists;
    }

    /**
     * Clears the categories before parsing, creating the list first if it is null, so categories
     * from an earlier load are dropped. Any read or parse error is only printed, which leaves the
     * checklist with no categories and zero counts.
     */
    public void loadList(String fileName, Checklist checkList) {
        if (!fileName.endsWith(".xml"))
        {
            fileName = fileName + ".xml";
        }

        if (checkList.getCategories() == null)
        {
            checkList.setCategories(new ArrayList<Category>());
        }

        checkList.getCategories().clear();

        try {
            File file = new File(FULLPATH + File.separator + fileName);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document document = dBuilder.parse(file);
            // normalize merges adjacent text nodes, so fromXml sees each text value as a single
            // node.
            document.getDocumentElement().normalize();
            checkList.fromXml(document.getDocumentElement());
            updateCount(checkList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Calls getItemCount with false for the total and true for the checked count, passing the
     * SHOW_ACTIVE_ONLY preference (default false) to both. With no categories, both counts are set
     * to 0.
     */
    private void updateCount(Checklist checkList){
        SharedPreferences preferences = applicationUtility.getPreferences();
        boolean showActive = preferences.getBoolean(Preferences.SHOW_ACTIVE_ONLY, false);
        int totalItem = 0;
        int checkedItem = 0;
        if (checkList.getCategories() != null && checkList.getCategories().size() > 0) {
            for (Category category : checkList.getCategories())
            {
                totalItem += category.getItemCount(false, showActive);
                checkedItem += category.getItemCount(true,showActive);
            }
        }

        checkList.setCheckedCount(checkedItem);
        checkList.setTotalCount(totalItem);
    }

    /**
     * Default save: notifies the list-saved listener and shows an error dialog on failure.
     */
    public boolean saveList(String fileName, Checklist checkList) {
        return saveList(fileName, checkList, true, true);
    }

    /**
     * Writes only when root is writable and checkAvailableSpace accepts the serialized text.
     * Otherwise it returns false with no dialog and no event. FileWriter replaces any existing
     * file of that name. The listener runs only after a successful write and only if invokeEvent
     * is true. An exception returns false, and shows the dialog only if showErrorDialog is true.
     */
    public boolean saveList(String fileName, Checklist checkList, boolean invokeEvent, boolean showErrorDialog) {
        try {
            if (!fileName.endsWith(".xml")) {
                fileName = fileName + ".xml";
            }

            StringBuilder str = new StringBuilder();
            str.append(checkList.toXml());

            if (root.canWrite() && checkAvailableSpace(str.toString())) {
                File file = new File(FULLPATH, fileName);
                FileWriter writer = new FileWriter(file);
                BufferedWriter out = new BufferedWriter(writer);
                out.write(str.toString());
                out.close();
            }
            else {
                return false;
            }

            if (invokeEvent && onListSavedListener != null) {
                onListSavedListener.onListSaved();
            }
            return true;
        }
        catch (Exception ex) {
            if (showErrorDialog) {
                applicationUtility.showAlertDialog(applicationUtility.getText(R.string.messageFailToSaveList));
            }
            return false;
        }
    }

    /**
     * Reads "system_<type string>.xml". It uses "item" elements when there are any; otherwise it
     * uses elements named after the type string itself. It returns null if the file cannot be read
     * or parsed, so callers must expect null as well as an empty list.
     */
    public static ArrayList<Attribute> loadAttribute(int type){
        ArrayList<Attribute> attributes = null;
        String fileName = null;
        try {
            fileName = "system_" + Attribute.getAttributeTypeString(type) + ".xml";
            File file = new File(FULLPATH + fileName);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document document = dBuilder.parse(file);
            document.getDocumentElement().normalize();

            NodeList nodeList = document.getElementsByTagName("item");
            if (nodeList.getLength() > 0) {
                attributes = parseAttribute(type, document.getElementsByTagName("item"));
            }
            else{
                attributes = parseAttribute(type, document.getElementsByTagName(Attribute.getAttributeTypeString(type)));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return attributes;
    }

    /**
     * Builds a Location for the location type, a Luggage for the luggage type, and a plain
     * Attribute for any other type. Each is filled from its element, keeping node order;
     * non-element nodes are skipped.
     */
    private static ArrayList<Attribute> parseAttribute(int type, NodeList nodeList) {
        ArrayList<Attribute> attributes = new ArrayList<Attribute>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Attribute attribute = null;
                switch (type) {
                    case Attribute.ATTRIBUTE_LOCATION:
                        attribute = new Location();
                        break;
                    case Attribute.ATTRIBUTE_LUGGAGE:
                        attribute = new Luggage();
                        break;
                    default:
                        attribute = new Attribute();
                        break;
                }

                attribute.fromXml(node);
                attributes.add(attribute);
            }
        }

        return attributes;
    }

    /**
     * For a type string T, wraps every attribute's XML in <Ts>…</Ts> and replaces system_T.xml. A
     * null or empty list does nothing, so an existing file is never overwritten with an empty
     * root. Any exception shows the save-failure alert and skips the listener.
     */
    public void saveAttribute(ArrayList<Attribute> attributes, int type) {
        if (attributes != null && attributes.size() > 0) {
            try {
                StringBuilder str = new StringBuilder();
                String rootElement = Attribute.getAttributeTypeString(type);
                str.append("<" + rootElement + "s>");

                for (Attribute attribute : attributes) {
                    str.append(attribute.toXml());
                }
                str.append("</" + rootElement + "s>");

                if (root.canWrite()) {
                    File file = new File(FULLPATH, "system_" + rootElement + ".xml");
                    FileWriter writer = new FileWriter(file);
                    BufferedWriter out = new BufferedWriter(writer);
                    out.write(str.toString());
                    out.close();
                }

                if (onAttributeSavedListener != null) {
                    onAttributeSavedListener.onAttributeSaved(type);
                }
            } catch (Exception ex) {
                applicationUtility.showAlertDialog(applicationUtility.getText(R.string.messageFailToSaveList));
            }
        }
    }

    /**
     * Imports sync content in two stages. First, the configuration element's attributes are merged
     * into the current application lists (fromWebApp) or replace both the stored files and the
     * in-memory lists. Second, the first packingList element is loaded into checkList and saved
     * under listName with downloadFileName as its id, with no event or dialog. It returns
     * saveList's result when the list has categories, true when there is no list or no categories,
     * and false on any exception.
     */
    public boolean setContentFromSyncing(String listName, String downloadFileName, String content, Checklist checkList, boolean fromWebApp) {
        try {
            if (!listName.endsWith(".xml")){
                listName = listName + ".xml";
            }

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(content));

            Document doc = dBuilder.parse(is);
            NodeList nodeList = doc.getElementsByTagName(ListContentXmlFormat.ConfigurationElement.ElementName);

            if (nodeList != null && nodeList.getLength() > 0){
                // Only the first configuration element is read, and within it only the first
                // locations and luggages elements.
                NodeList locationList = ((Element)nodeList.item(0)).getElementsByTagName("locations");
                NodeList luggageList = ((Element)nodeList.item(0)).getElementsByTagName("luggages");

                if (fromWebApp) {
                    mergeAttributes(locationList, Attribute.ATTRIBUTE_LOCATION, PackingListApplication.getLocations(false));
                    mergeAttributes(luggageList, Attribute.ATTRIBUTE_LUGGAGE, PackingListApplication.getLuggages(false));
                }
                else{
                    // Replacement happens only when the incoming section exists, so a missing
                    // section leaves the current attributes untouched.
                    if (locationList != null && locationList.getLength() > 0) {
                        ArrayList<Attribute> locations = parseAttribute(Attribute.ATTRIBUTE_LOCATION, ((Element) locationList.item(0)).getElementsByTagName("item"));
                        saveAttribute(locations, Attribute.ATTRIBUTE_LOCATION);
                        PackingListApplication.setLocations(locations);
                    }
                    if (luggageList != null && luggageList.getLength() > 0) {
                        ArrayList<Attribute> luggages = parseAttribute(Attribute.ATTRIBUTE_LUGGAGE, ((Element) luggageList.item(0)).getElementsByTagName("item"));
                        saveAttribute(luggages, Attribute.ATTRIBUTE_LUGGAGE);
                        PackingListApplication.setLuggages(luggages);
                    }
                }
            }

            nodeList = doc.getElementsByTagName("packingList");
            if (nodeList != null && nodeList.getLength() > 0) {
                // Trip fields are emptied first, so any field fromXml leaves unset stays empty
                // instead of keeping its value from the previous load.
                checkList.setDepartureDate(null);
                checkList.setReturnDate(null);
                checkList.setDestination("");
                checkList.setFlightInfo("");
                checkList.setNote("");

                checkList.fromXml(nodeList.item(0));
                updateCount(checkList);
                if (checkList != null && checkList.getCategories() != null && checkList.getCategories().size() > 0) {
                    checkList.setId(downloadFileName);
                    return saveList(listName, checkList, false, false);
                }
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Appends each incoming attribute whose name, compared case-insensitively, is not already in
     * the list. The list passed in is changed in place and then saved whole. Example: existing
     * [Home, Car] and incoming [car, Office] give [Home, Car, Office].
     */
    private void mergeAttributes(NodeList nodeList, int type, ArrayList<Attribute> attributes){
        if (nodeList != null && nodeList.getLength() > 0) {
            ArrayList<Attribute> mergeAttributes = parseAttribute(type, ((Element) nodeList.item(0)).getElementsByTagName("item"));

            for(Attribute attribute : mergeAttributes){
                if (getAttributePosition(attributes, attribute) < 0){
                    attributes.add(attribute);
                }
            }

            saveAttribute(attributes, type);
        }
    }

    /**
     * Result shape: root element, then the list content, then a configuration element holding the
     * weight-in-pounds flag ("True" or "False", default true) followed by the location and luggage
     * file contents. setContentFromSyncing reads the attributes back from this configuration
     * element.
     */
    public String getContentForSyncing(String listName, String fileName){
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("<" + ListContentXmlFormat.ElementName + ">");
            sb.append(readContentFromFile(listName, fileName));
            sb.append("<" + ListContentXmlFormat.ConfigurationElement.ElementName + ">");
            sb.append("<" + ListContentXmlFormat.ConfigurationElement.Packing.IsweightinpoundElement.ElementName +">");
            boolean isWeightInpound = applicationUtility.getPreferences().getBoolean(Preferences.WEIGHT_OPTION, true);
            sb.append(isWeightInpound ? "True" : "False");
            sb.append("</" + ListContentXmlFormat.ConfigurationElement.Packing.IsweightinpoundElement.ElementName +">");
            sb.append(readContentFromFile(FULLPATH, "system_location"));
            sb.append(readContentFromFile(FULLPATH, "system_luggage"));
            sb.append("</" + ListContentXmlFormat.ConfigurationElement.ElementName + ">");
            sb.append("</" + ListContentXmlFormat.ElementName + ">");

        }catch(Exception ex){
            // On failure, whatever was built so far is returned
        }

        return sb.toString();
    }

    /**
     * Renames an attribute in every list file by plain text replacement of both quote styles,
     * location='Old' and location="Old". Any type other than location is treated as luggage. Names
     * are HTML-encoded so they match how they appear inside XML attribute values. Example:
     * renaming location "Car" to "Van" turns location="Car" into location="Van". Each file is
     * rewritten even when nothing matched.
     */
    public void updateExistingList(String currentName, Attribute newAttribute, int type) {
        File f = new File(FULLPATH);
        File[] files = f.listFiles();
        String checkListName = null;
        String attributeType = type == Attribute.ATTRIBUTE_LOCATION ? "location" : "luggage";
        // The null check in the loop condition makes an unreadable folder run zero times. A
        // failure on one file shows an alert, and the loop moves on to the next file.
        for(int i=0; files != null && i<files.length; i++){
            checkListName = files[i].getName();
            if(checkListName.startsWith("system_") || !checkListName.endsWith(".xml"))
                continue;

            try {
                String content = fileUtility.readFileToString(FULLPATH + checkListName);
                String oldTag = attributeType + "='" + Utility.HtmlEncode(currentName) + "'";
                String newTag = attributeType + "='" + Utility.HtmlEncode(newAttribute.getName()) + "'";
                content = content.replace(oldTag, newTag);

                oldTag = attributeType + "=\"" + Utility.HtmlEncode(currentName) + "\"";
                newTag = attributeType + "=\"" + Utility.HtmlEncode(newAttribute.getName()) + "\"";
                content = content.replace(oldTag, newTag);

                fileUtility.writeStringToFile(content, FULLPATH + checkListName);
            }
            catch(Exception ex){
                applicationUtility.showAlertDialog(applicationUtility.getText(R.string.messageFailToSaveList));
            }
        }
    }

    /**
     * Builds a plain-text body and passes it to sendEmail with the list name and the path of the
     * list's XML file; nothing is sent when the list has no categories. The body has header lines
     * for a non-empty destination, the dates and the note. Each category appears as "[name]"
     * followed by indented items and notes, then a blank line, and a total line ends the body.
     * Example: item "Socks", quantity 3, location "Bedroom", empty luggage gives "    Socks(3) -
     * Bedroom".
     */
    public void sendList(Checklist checklist) {
        // Recounting first makes the total line follow the current show-active preference.
        updateCount(checklist);
        if (checklist.getCategories() != null && checklist.getCategories().size() > 0) {
            StringBuilder sb = new StringBuilder();

            if (checklist.getDestination() != null && !checklist.getDestination().equalsIgnoreCase("")) {
                sb.append(applicationUtility.getText(R.string.labelDestination) + checklist.getDestination() + "\n");
            }

            if (checklist.getDepartureDate() != null) {
                sb.append(applicationUtility.getText(R.string.labelDepartureDate) + DateTime.format(DateTime.DateTimeFormatType.LongDate, checklist.getDepartureDate()) + "\n");
            }

            if (checklist.getReturnDate() != null) {
                sb.append(applicationUtility.getText(R.string.labelReturnDate) + DateTime.format(DateTime.DateTimeFormatType.LongDate, checklist.getReturnDate()) + "\n");
            }

            if (checklist.getNote() != null && !checklist.getNote().equalsIgnoreCase("")) {
                sb.append(applicationUtility.getText(R.string.labelNote) + checklist.getNote() + "\n");
            }

            for (Category category : checklist.getCategories()) {
                sb.append("[" + category.getName() + "]\n");

                if (category.getNote() != null && !category.getNote().equalsIgnoreCase("")) {
                    sb.append("    " + category.getNote() + "\n");
                }

                if (category.getItems() != null && category.getItems().size() > 0) {
                    for (Item item : category.getItems()) {
                        sb.append("    " + item.getName());
                        if (item.getQuantity() > 0) {
                            sb.append("(" + Integer.toString(item.getQuantity()) + ")");
                        }
                        // A location named "OTHER", in any case, is treated as no location and
                        // left out.
                        if (item.getLocation() != null && item.getLocation().getName() != null && !item.getLocation().getName().equalsIgnoreCase("OTHER")) {
                            sb.append(" - " + item.getLocation().getName());
                        }
                        if (item.getLuggage() != null && item.getLuggage().getName() != null && !item.getLuggage().getName().equalsIgnoreCase("")) {
                            sb.append(" - " + item.getLuggage().getName());
                        }

                        sb.append("\n");

                        if (item.getNote() != null && !item.getNote().equalsIgnoreCase("")) {
                            sb.append("        " + item.getNote() + "\n");
                        }
                    }
                }

                sb.append("\n");
            }

            sb.append(applicationUtility.getText(R.string.labelTotalNumberOfItems) + checklist.getTotalCount() + "\n");
            applicationUtility.sendEmail(null, checklist.getName(), sb.toString(), FULLPATH + checklist.getName() + ".xml");
        }
    }

    /**
     * Linear, case-insensitive name search that returns the first matching index or -1. getName is
     * called on every entry, so entry names must be non-null.
     */
    public static int getAttributePosition(ArrayList<Attribute> attributes, Attribute attribute) {
        for(int i=0; i<attributes.size(); i++){
            if (attributes.get(i).getName().equalsIgnoreCase(attribute.getName())){
                return i;
            }
        }

        return -1;
    }

    /**
     * Same search as the overload above, using a bare name instead of an Attribute.
     */
    public static int getAttributePosition(ArrayList<Attribute> attributes, String attributeName) {
        for(int i=0; i<attributes.size(); i++){
            if (attributes.get(i).getName().equalsIgnoreCase(attributeName)){
                return i;
            }
        }

        return -1;
    }
}
