/*
 * Runs a MIDP time tracker that keeps clients and work events in memory vectors and stores them
 * through PreferenceStore as length-prefixed byte records. One commandAction dispatcher drives
 * every screen. The constructor shows a loading screen and hands setup to run on a second thread.
 * run restores saved data, builds every list and form, and then shows the splash. Moving forward
 * pushes the screen being left onto screenStack and Back pops it, while currentMode records which
 * operation the later screens belong to. Reports are rows of cell vectors, either drawn on a
 * TextGridCanvas or handed to a ReportSender; a running timer's start is persisted so it survives
 * a restart.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Serves as the command listener for every screen it builds and as the Runnable that does startup
 * away from the constructor's thread.
 */
public class TimeTracker extends MIDlet implements Runnable, CommandListener {

    /**
     * Help section titles. helpMenu lists only the non-empty ones, and a chosen row index is used
     * directly to pick the title here and the text in helpTexts, so both arrays must keep the same
     * order and length.
     */
    private static String[] tabTitles = {"Clients/Projects", "Events", "Viewing Events", "Email Data", "Settings"};

    /**
     * One help page per entry of tabTitles, held at the same position.
     */
    private static final String[] helpTexts = {"To track an event you need to assign it a client/project.\n\nTo create a new client/project select 'Client/Project > New Client/Project'. Enter a name for your client/project and select 'Save'.\n\nTo edit an existing client/project name select 'Client/Project > Edit Client/Project'. Select the client/project you want to edit, update the name and select 'Save'.\n\nTo delete a client/project select 'Client/Project > Delete Client/Project'. Select the client/project you want to delete, and confirm deletion. Note. all events associated with the client will also be deleted.",
                                               "To track an event you need to have created a client/project to assign it to, see the Clients/Project help section for details on how to do this.\n\nTo create a new event select 'Events > New Event'. Select the client/project you want to assign it to, then the type of event that you are adding. The next form allows you to edit the date for event, the time spent on it and type of event. When you've finished select 'Save'.\n\nTo time an event as it happens select the 'New Timed Event' option,  select the client the event is for and enter the event details as you would for a standard event. The timing for this event will begin. To stop timing an event select the 'Stop Timing' option from the main menu,  this will save the event with the time it took automatically filled in.  You can only run one Timed Event at a time.\n\nTo edit an existing event select 'Events > Edit Event'. Select the client/project and then the event you want to edit. The next form allows you to edit the event. Select 'Save' when you have finished.\n\nTo delete an event select 'Events > Delete Event'. Select the client/project and then the event you want to delete. Confirm the deletion to delete the event.",
                                               "There are a number of different ways in which you can view your event data. These are accessed through the View Events menu.\n\nThis Month/Last Month\nThese display all events for a selected client/project for the current month or previous month.\n\nDate Range\nThis view displays the events for a selected client/project for a selected start and end date range.\n\nDate Range (all)\nThis view displays the total event time for all clients/projects for a selected start and end date range.\n\nNote. A date range view includes the events that lie on both the selected start and end dates.",
                                               "You can email your event data straight to your inbox using the Email Data option.\n\nFirst enter your email address and select 'Continue'. Next select the data view (and client/project) you want to email and select 'Continue'.\n\nThe application will then try to connect to the internet and send your data.\n\nYour handset must be correctly setup in order to use this function, please contact your network provider for support on setting up your phone.\n\nFor the email export you will only be charged for the cost of the data transfer.\n\n",
                                               "The settings page allows you to change the display format of the date."
    };

    /**
     * Rows offered by eventTypeList. The chosen name becomes a new event's default description, or
     * the stored timedType that a timed event later saves as its description.
     */
    private static final String[] eventTypes = {"Consultancy", "Design", "Training", "Production", "Labour", "Travel", "Entertainment"};
    
    private String aboutText = "This application is brought to you by Northwind Apps.\n\nFor more information visit www.northwind.example or contact us on mobile@northwind.example";
    private String noClientsText = "You must have at least one client to use this function. Please select Clients > New Client from the main menu to create a new client.";
    private String noRecordsText = "This client does not currently have any event records.";
    private String emailHelpText = "Enter your email address below and select 'Continue' to send you mileage data to your email address.\n\n";
    private String duplicateClientText = "Sorry, a client with that name already exists.";

    // Application modes
    private int currentMode = 0x11;

    /**
     * IdNamePair entries, re-sorted by name each time saveClients runs. A clientPicker row index
     * is a direct index into this vector.
     */
    private Vector clients;
    /**
     * Every EventRecord for all clients; saveEvents re-sorts it newest first before each write.
     */
    private Vector events;
    /**
     * The selected client's events in the same order as the recordPicker rows, rebuilt by
     * showRecordPicker; selectedRecordIndex indexes into it.
     */
    private Vector clientEvents;
    /**
     * Next client id to assign. It only grows and is saved under clients_last_uid, so ids of
     * deleted clients are not handed out again after a restart.
     */
    private int nextClientId;
    /**
     * Next event id, handled the same way as nextClientId but saved under event_last_uid.
     */
    private int nextEventId;
    /**
     * Set together with selectedClientId and selectedClientName when a clientPicker row is chosen.
     * It no longer matches once saveClients re-sorts the vector, which is why edit paths rebuild
     * the picker.
     */
    private int selectedClientIndex;
    private int selectedClientId;
    /**
     * Row chosen in recordPicker, used as an index into clientEvents by the edit and delete paths.
     */
    private int selectedRecordIndex;
    private String selectedClientName;
    /**
     * Captured once in run and only used as the default end date of dateRangeForm.
     */
    private Calendar now;
    private String emailAddress;
    /**
     * Indexed by Calendar.MONTH, which runs from 0 for January to 11 for December.
     */
    private String[] monthNames = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    private Display display;
    private Command exitCommand;
    private Command backCommand;
    private Command continueCommand;
    private Command cancelCommand;
    private Command saveCommand;
    private Command yesCommand;
    private Command noCommand;
    private Command selectCommand;
    private Command viewCommand;
    private Command sendCommand;

    /**
     * Shown at launch and again while a report is being sent; Cancel on it stops the ReportSender.
     */
    private SplashScreen loadingScreen;
    private SplashScreen splashScreen;

    /**
     * Entries are matched by trimmed, lower-cased text rather than by position, because Stop
     * Timing sits at index 0 only while a timer runs and shifts every other row.
     */
    private List mainMenu;
    private List viewEventsMenu;
    private List editEventsMenu;
    private List clientsMenu;
    /**
     * Recreated on each showClientPicker call, so the s == clientPicker test in commandAction
     * always refers to the newest list.
     */
    private List clientPicker;
    /**
     * Recreated by showRecordPicker; its rows line up one to one with clientEvents.
     */
    private List recordPicker;
    private List helpMenu;
    /**
     * Shared by the New Event and New Timed Event paths; currentMode decides what a selection
     * does.
     */
    private List eventTypeList;

    private Alert aboutAlert;
    private Alert noClientsAlert;
    private Alert noRecordsAlert;

    private Image exitIcon;
    private Image aboutIcon;
    private Image helpIcon;
    private Image editIcon;
    private Image viewIcon;
    private Image clientsIcon;
    private Image clientIcon;
    private Image sendIcon;
    private Image settingsIcon;
    private Image watchIcon;

    private Form clientForm;
    /**
     * Reused for every delete confirmation. Its single item is replaced before each use, so item 0
     * must always exist.
     */
    private Form confirmForm;
    private Form eventForm;
    private Form emailForm;
    private Form helpForm;
    private Form settingsForm;
    private Form dateRangeForm;
    private TextField clientNameField;
    private TextField durationHoursField, durationMinsField;
    private TextField emailField;
    private TextField descriptionField;
    private DateField eventDateField;
    private DateField startDateField, endDateField;
    /**
     * Canvas that shows the on-screen reports; it is cleared and refilled with rows for each view.
     */
    private TextGridCanvas reportForm;
    private ChoiceGroup dateFormatChoice;

    /**
     * Screens to return to. Each forward step pushes the screen being left and Back pops one.
     * Continue on some screens, and every resume through startApp, empty it back to mainMenu.
     */
    private Stack screenStack;

    private boolean emailEnabled = true;
    private String listPrefix = "";
    /**
     * Picks month-first over day-first in formatDate; saved under us_date.
     */
    private boolean usDateFormat = false;

    /**
     * The sender currently running, if any; Cancel on loadingScreen stops it and drops the
     * reference.
     */
    private ReportSender reportSender;
    /**
     * Set as run's last step. startApp ignores resumes until then because screenStack and mainMenu
     * do not exist before run creates them.
     */
    private boolean started = false;

    /**
     * Built fresh each time a timer starts; Continue on it is recognised by reference in
     * commandAction.
     */
    private Form timingForm;
    /**
     * Epoch milliseconds when the running timer began; zero means no timer. It is saved with
     * timedClientId, timedType and timedClientName so timing continues across application
     * restarts.
     */
    private long timedStartMillis = 0;
    /**
     * Set when Stop Timing is chosen, just before saveEventRecord reads it.
     */
    private long timedStopMillis = 0;
    /**
     * Duration of the last stopped timer. saveEventRecord computes it and the Saved alert shows
     * it.
     */
    private long timedHours = 0;
    private long timedMinutes = 0;
    /**
     * -1 means no timer. Client ids start at zero, so -1 never equals a real client's id, and the
     * delete check lets any client go.
     */
    private int timedClientId = -1;
    private String timedClientName = "";
    private String timedType = "";
    
    //------------------------------------------------------------------------
    private ExitScreen exitScreen;

    //------------------------------------------------------------------------
    public TimeTracker() {

        // Display for this MIDlet, used by every setCurrent call below.
        display = Display.getDisplay(this);

        exitCommand = new Command("Exit", Command.EXIT, 0);

        loadingScreen = new SplashScreen("/loading.png", 15, 8);
        // Shown at once so something is on screen while run loads data on its own thread.
        loadingScreen.start();
        display.setCurrent(loadingScreen);

        //start thread
        new Thread(this).start();

    }

    //------------------------------------------------------------------------
    public void run() {

        // All state is created here on the thread started by the constructor. startApp relies on
        // the started flag to know when this has finished.
        screenStack = new Stack();
        nextClientId = 0;
        nextEventId = 0;

        // The saved address is only used to prefill emailField below.
        emailAddress = PreferenceStore.readString(PreferenceStore.readBytes("email_address"));

        clients = new Vector();
        events = new Vector();
        now = Calendar.getInstance();

        // Each load replaces its vector only when saved data exists, and restores its id counter
        // so new ids carry on after the saved ones.
        loadClients();
        loadEvents();

        // us_date holds the boolean byte written by the settings Save branch.
        if (PreferenceStore.hasKey("us_date")) {
            usDateFormat = PreferenceStore.readBoolean(PreferenceStore.readBytes("us_date"));
        }

        // The timed_time key marks saved timer state. A saved start of zero means the last timer
        // was stopped, which keeps Stop Timing off the menu below.
        if (PreferenceStore.hasKey("timed_time")) {
            timedStartMillis = PreferenceStore.readLong(PreferenceStore.readBytes("timed_time"));
            timedClientId = PreferenceStore.readInt(PreferenceStore.readBytes("timed_cid"));
            timedType = PreferenceStore.readString(PreferenceStore.readBytes("timed_type"));
            timedClientName = PreferenceStore.readString(PreferenceStore.readBytes("timed_cname"));
        }


        // Commands are told apart in commandAction by reference, so each one must be created once
        // and shared across screens.
        backCommand = new Command("Back", Command.BACK, 0);
        continueCommand = new Command("Continue", Command.SCREEN, 0);
        cancelCommand = new Command("Cancel", Command.BACK, 1);
        saveCommand = new Command("Save", Command.SCREEN, 1);
        yesCommand = new Command("Yes", Command.SCREEN, 0);
        noCommand = new Command("No", Command.BACK, 0);
        selectCommand = new Command("Select", Command.SCREEN, 0);
        viewCommand = new Command("View", Command.SCREEN, 0);
        sendCommand = new Command("Send", Command.SCREEN, 0);

        //create reportForm
        reportForm = new TextGridCanvas();
        // Back on the report canvas pops screenStack like any other Back.
        reportForm.addCommand(backCommand);
        reportForm.setCommandListener(this);

        // If one icon fails, the icons after it stay null too. List.append accepts a null image,
        // so the menus still build.
        try {
            clientsIcon = Image.createImage("/icons/clients.png");
            clientIcon = Image.createImage("/icons/client.png");
            exitIcon = Image.createImage("/icons/exit.png");
            aboutIcon = Image.createImage("/icons/about.png");
            helpIcon = Image.createImage("/icons/help.png");
            editIcon = Image.createImage("/icons/edit.png");
            viewIcon = Image.createImage("/icons/view.png");
            sendIcon = Image.createImage("/icons/send.png");
            settingsIcon = Image.createImage("/icons/settings.png");
            watchIcon = Image.createImage("/icons/watch.png");
        } catch (Exception ex){
            System.out.println("Unable to load icons:" + ex.toString());
            ex.printStackTrace();
        }

        mainMenu = new List("Time Tracker", List.IMPLICIT);
        mainMenu.addCommand(exitCommand);
        mainMenu.setCommandListener(this);
        // Stop Timing goes first so that its handler can remove it with delete(0) and the check on
        // Continue can look only at index 0.
        if (timedStartMillis > 0) {
            mainMenu.insert(0, "Stop Timing", watchIcon);
        }
        mainMenu.append(listPrefix + "Clients", clientsIcon);
        mainMenu.append(listPrefix + "Events", editIcon);
        mainMenu.append(listPrefix + "View Events", viewIcon);
        if (emailEnabled ) {
            mainMenu.append(listPrefix + "Email Data", sendIcon);
        }
        mainMenu.append(listPrefix + "Settings", settingsIcon);
        mainMenu.append(listPrefix + "Help", helpIcon);
        mainMenu.append(listPrefix + "About", aboutIcon);
        mainMenu.append(listPrefix + "Exit", exitIcon);


        aboutAlert = new Alert("About My Time Tracker", aboutText, null, AlertType.INFO);
        // FOREVER alerts stay until the user dismisses them.
        aboutAlert.setTimeout(Alert.FOREVER);

        noClientsAlert = new Alert("No Clients", noClientsText, null, AlertType.INFO);
        noClientsAlert.setTimeout(Alert.FOREVER);

        noRecordsAlert = new Alert("No Event Records", noRecordsText, null, AlertType.INFO);
        noRecordsAlert.setTimeout(Alert.FOREVER);

        confirmForm = new Form("Are you sure?");
        confirmForm.addCommand(yesCommand);
        confirmForm.addCommand(noCommand);
        confirmForm.setCommandListener(this);
        // Placeholder item so the delete(0) calls before each confirmation always have an item to
        // replace.
        confirmForm.append("Are you sure?");

        viewEventsMenu = new List("View Events", List.IMPLICIT);
        viewEventsMenu.addCommand(backCommand);
        viewEventsMenu.setCommandListener(this);
        viewEventsMenu.append(listPrefix + "This Month", viewIcon);
        viewEventsMenu.append(listPrefix + "Last Month", viewIcon);
        viewEventsMenu.append(listPrefix + "Date Range", viewIcon);
        viewEventsMenu.append(listPrefix + "Date Range (all clients)", viewIcon);

        editEventsMenu = new List("Edit Events", List.IMPLICIT);
        editEventsMenu.addCommand(backCommand);
        editEventsMenu.setCommandListener(this);
        editEventsMenu.append(listPrefix + "New Event", editIcon);
        editEventsMenu.append(listPrefix + "New Timed Event", editIcon);
        editEventsMenu.append(listPrefix + "Edit Event", editIcon);
        editEventsMenu.append(listPrefix + "Delete Event", editIcon);

        clientsMenu = new List("Clients", List.IMPLICIT);
        clientsMenu.addCommand(backCommand);
        clientsMenu.setCommandListener(this);
        clientsMenu.append(listPrefix + "New Client", clientsIcon);
        clientsMenu.append(listPrefix + "Edit Client", clientsIcon);
        clientsMenu.append(listPrefix + "Delete Client", clientsIcon);

        clientForm = new Form ("New Client");
        clientForm.addCommand(cancelCommand);
        clientForm.addCommand(saveCommand);
        clientForm.setCommandListener(this);

        clientNameField = new TextField("Client Name", "", 30, TextField.ANY);
        clientForm.append(clientNameField);

        eventForm = new Form("New Event");
        eventForm.addCommand(cancelCommand);
        eventForm.addCommand(saveCommand);
        eventForm.setCommandListener(this);

        eventDateField = new DateField("Date", DateField.DATE);
        durationHoursField = new TextField("Duration (Hours)", "", 2, TextField.NUMERIC);
        durationMinsField = new TextField("Duration (Mins)", "", 2, TextField.NUMERIC);
        descriptionField = new TextField("Description", "", 50, TextField.ANY);
        eventForm.append(eventDateField);
        eventForm.append(durationHoursField);
        eventForm.append(durationMinsField);
        eventForm.append(descriptionField);

        settingsForm = new Form("Settings");
        settingsForm.addCommand(saveCommand);
        settingsForm.addCommand(cancelCommand);
        settingsForm.setCommandListener(this);
        dateFormatChoice = new ChoiceGroup("Date Format", Choice.EXCLUSIVE);
        dateFormatChoice.append("DD/MM/YY", null);
        dateFormatChoice.append("MM/DD/YY", null);
        // Preselects the saved format: index 1 is month-first, index 0 is day-first.
        dateFormatChoice.setSelectedIndex((usDateFormat ? 1 : 0), true);
        settingsForm.append(dateFormatChoice);

        dateRangeForm = new Form("Select Date Range");
        dateRangeForm.addCommand(backCommand);
        dateRangeForm.addCommand(viewCommand);
        dateRangeForm.setCommandListener(this);
        startDateField = new DateField("Start Date", DateField.DATE);
        endDateField = new DateField("End Date", DateField.DATE);
        dateRangeForm.append(startDateField);
        dateRangeForm.append(endDateField);
        // The date range defaults to the past year: start is today one year back and end is the
        // time captured in now.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, (cal.get(Calendar.YEAR) - 1));
        startDateField.setDate(cal.getTime());
        endDateField.setDate(now.getTime());

        if (emailEnabled ) {
            emailForm = new Form("Email Data");
            emailForm.addCommand(backCommand);
            emailForm.addCommand(continueCommand);
            emailForm.setCommandListener(this);
            emailForm.append(emailHelpText);
            // Prefilled with the stored address so the user only has to confirm it.
            emailField = new TextField("Email Address", emailAddress, 40, TextField.EMAILADDR);
            emailForm.append(emailField);
        } else {
            //remove entry for email from tab titles
            tabTitles[3] = "";
        }

        helpMenu = new List("Help", List.IMPLICIT);
        helpMenu.addCommand(backCommand);
        helpMenu.setCommandListener(this);

        //create help menu
        for (int i = 0; i < tabTitles.length; i++){
            // Blank titles are skipped, so a disabled section gets no help entry.
            if (tabTitles[i].length() > 0){
                helpMenu.append(tabTitles[i], helpIcon);
            }
        }

        eventTypeList = new List("Event Type", List.IMPLICIT);
        eventTypeList.addCommand(backCommand);
        eventTypeList.setCommandListener(this);
        for (int i = 0; i < eventTypes.length; i++){
            // The trailing space is removed again by the trim applied when commandAction reads a
            // row.
            eventTypeList.append(eventTypes[i] + " ", editIcon);
        }

        splashScreen = new SplashScreen("/splash.png");
        splashScreen.setFullScreenMode(true);
        splashScreen.delay = 4000;
        splashScreen.skippable = true;
        splashScreen.start();
        splashScreen.midlet = this;
        // The splash replaces the loading screen only once every screen above exists, so any
        // command the user reaches has its targets ready.
        display.setCurrent(splashScreen);

        // Marks setup as finished so later startApp calls may reset navigation.
        started = true;

    }

    // --------------------------------------------------------------------------------------------------//
    // Start CLIENT methods ----------------------------------------------------------------------------//
    // --------------------------------------------------------------------------------------------------//

    private void deleteClient() {

        //get client
        IdNamePair client = (IdNamePair)clients.elementAt(selectedClientIndex);

        //collect the events for the client
        EventRecord eventRecord;
        // Events are gathered first and removed in a second pass, because removing from events
        // while its Enumeration walks it would skip the element after each removal. This local
        // clientEvents shadows the field and leaves recordPicker's list untouched.
        Vector clientEvents = new Vector();
        Enumeration e = events.elements();
        while (e.hasMoreElements()) {
            eventRecord = (EventRecord)e.nextElement();
            if (eventRecord.clientId == client.id) {
                clientEvents.addElement(eventRecord);
            }
        }
        e = clientEvents.elements();
        while (e.hasMoreElements()) {
            eventRecord = (EventRecord)e.nextElement();
            events.removeElement(eventRecord);
        }

        //now remove client
        clients.removeElementAt(selectedClientIndex);

        //persist the vectors
        saveClients();
        // Both vectors are rewritten so no saved event still carries the removed client's id.
        saveEvents();

    }

    /**
     * Trims the field in place so the stored name has no surrounding spaces. An empty or all-space
     * name shows an alert and returns false.
     */
    private boolean validateClientName() {

        clientNameField.setString(clientNameField.getString().trim());
        if (clientNameField.getString().length() <= 0) {
            showAlert("Input Error", "Please input a name for your client");
            return false;
        }
        return true;

    }

    /**
     * Compares trimmed, lower-cased names, so " Garden Project " matches "garden project". Shows
     * the duplicate alert and returns true on the first match.
     */
    private boolean isDuplicateClientName() {

        String name = clientNameField.getString().trim().toLowerCase();

        String dupName;
        IdNamePair idName;
        int currentIndex = 0;
        Enumeration e = clients.elements();
        while (e.hasMoreElements()) {
            idName = (IdNamePair)e.nextElement();
            dupName = idName.name.trim().toLowerCase();
            // New-client mode 0x11 checks every client. Edit mode 0x12 skips the client at
            // selectedClientIndex, so keeping a name or only changing its case passes. Any other
            // mode checks nothing.
            if (currentMode == 0x11 || (currentMode == 0x12 && currentIndex != selectedClientIndex)) {
                if (name.equals(dupName)) {
                    showAlert("Duplicate Client", duplicateClientText);
                    return true;
                }
            }
            currentIndex++;
        }
        return false;

    }

    private void saveClients() {

        //prepare client details for storage
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        // Sorting first makes both the stored order and the in-memory order alphabetical. Earlier
        // indexes into clients may then point at a different client.
        sortClients();

        byte[] bytes = null;
        Enumeration e = clients.elements();
        while (e.hasMoreElements()) {
            IdNamePair client = (IdNamePair)e.nextElement();
            bytes = client.toBytes();
            try {
                // Each record is a four-byte length followed by the bytes from toBytes;
                // loadClients reads this framing back.
                dos.writeInt(bytes.length);
                dos.write(bytes, 0, bytes.length);
            } catch (IOException ioe) {
                System.out.println(ioe.toString());
                ioe.printStackTrace();
            } finally {
                bytes = null;
            }
        }
        // The whole list is rewritten under one key each time, along with the id counter.
        PreferenceStore.writeBytes(baos.toByteArray(), "clients");
        PreferenceStore.writeInt(nextClientId, "clients_last_uid");

    }

    /**
     * Returns true when a clients entry exists, even if some records fail to decode. Returns false
     * when there is no entry or its bytes are null. clients is only replaced once the entry is
     * found.
     */
    private boolean loadClients() {

        if (PreferenceStore.hasKey("clients_last_uid")) {
            nextClientId = PreferenceStore.readInt(PreferenceStore.readBytes("clients_last_uid"));
        }

        if (PreferenceStore.hasKey("clients")) {

            clients = new Vector();

            byte[] data = PreferenceStore.readBytes("clients");
            if (data == null) {
                return false;
            }

            //decode clients record store
            try {

                int recSize;
                int totalSize = data.length;
                int curSize = 0;
                IdNamePair client;
                byte[] d;

                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

                // curSize grows by 4 for each length and by the bytes actually read, so the loop
                // ends at the end of the data. For example, one record with a 9-byte body takes 13
                // bytes and ends the loop after one pass.
                while (curSize < totalSize) {
                    recSize = dis.readInt();
                    curSize += 4;
                    d = new byte[recSize];
                    curSize += dis.read(d, 0, recSize);
                    client = new IdNamePair();
                    DataInputStream recordStream = new DataInputStream(new ByteArrayInputStream(d));
                    try {
                        // The body is a short id followed by a UTF name. A decode failure is
                        // swallowed and the pair, filled as far as decoding got, is still added.
                        client.id = recordStream.readShort();
                        client.name = recordStream.readUTF();
                    } catch (Exception e) {}
                    clients.addElement(client);
                }

            } catch (IOException ioe) {
                System.out.println(ioe.toString());
                ioe.printStackTrace();
            }

            return true;

        }

        return false;

    }

    /**
     * Builds a fresh list on each call so it shows current names in current order; row i
     * corresponds to clients.elementAt(i), and the clientPicker handler relies on that.
     */
    private void showClientPicker() {

        clientPicker = new List("Select Client", List.IMPLICIT);
        clientPicker.addCommand(backCommand);
        clientPicker.setCommandListener(this);

        //populate
        Enumeration e = clients.elements();
        while (e.hasMoreElements()) {
            IdNamePair client = (IdNamePair)e.nextElement();
            clientPicker.append(listPrefix + client.name + " ", clientIcon);
        }

        display.setCurrent(clientPicker);

    }

    // --------------------------------------------------------------------------------------------------//
    // END CLIENT methods ------------------------------------------------------------------------------//
    // --------------------------------------------------------------------------------------------------//

    // --------------------------------------------------------------------------------------------------//
    // START EVENT methods --------------------------------------------------------------------------------//
    // --------------------------------------------------------------------------------------------------//

    private void saveEventRecord() {

        EventRecord eventRecord;

        // Mode 0x24 reaches here only when a timer is stopped, so the duration comes from the
        // stored start and stop times instead of the form.
        if (currentMode == 0x24) {
            long hours = 0;
            long minutes = 0;
            // Converts elapsed milliseconds to whole minutes, dropping seconds, then splits them
            // into hours and the remaining minutes. For example, 9,300,000 ms is 155 minutes,
            // which gives 2 hours and 35 minutes.
            long millis = (timedStopMillis - timedStartMillis);
            minutes = millis / (1000 * 60);
            hours = (minutes / 60);
            minutes = (minutes - (hours * 60));
            timedHours = hours;
            timedMinutes = minutes;

            Date timedStartDate = new Date(timedStartMillis);
            // The date becomes midnight of the day timing started, even if it ran past midnight.
            Calendar cal = dayOf(timedStartDate);

            // The timed type becomes the event's description, and nextEventId is advanced after
            // its value is used as the id.
            eventRecord = new EventRecord(timedClientId, (int)timedHours, (int)timedMinutes, cal.getTime(), timedType, nextEventId++);
            events.addElement(eventRecord);
        } else {
            // validateEventInput has already turned blank duration fields into 0, so parseInt
            // receives numeric text.
            eventRecord = new EventRecord(selectedClientId, Integer.parseInt(durationHoursField.getString()), Integer.parseInt(durationMinsField.getString()), eventDateField.getDate(), descriptionField.getString(), nextEventId++);
            events.addElement(eventRecord);
        }
        // Persists the full list, which also re-sorts events.
        saveEvents();

    }

    private void saveEvents() {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        // Sorting before the write keeps the stored order newest first, which is also the order
        // reports and pickers list events in.
        sortEvents();

        byte[] bytes = null;
        Enumeration e = events.elements();
        while (e.hasMoreElements()) {
            EventRecord eventRecord = (EventRecord)e.nextElement();
            bytes = eventRecord.toBytes();
            try {
                dos.writeInt(bytes.length);
                dos.write(bytes, 0, bytes.length);
            } catch (IOException ioe) {
                System.out.println(ioe.toString());
                ioe.printStackTrace();
            } finally {
                bytes = null;
            }
        }
        // Stored under "event", with the id counter under "event_last_uid".
        PreferenceStore.writeBytes(baos.toByteArray(), "event");
        PreferenceStore.writeInt(nextEventId, "event_last_uid");

    }

    /**
     * Same structure and return rules as loadClients, using the event keys.
     */
    private boolean loadEvents() {

        if (PreferenceStore.hasKey("event_last_uid")) {
            nextEventId = PreferenceStore.readInt(PreferenceStore.readBytes("event_last_uid"));
        }

        if (PreferenceStore.hasKey("event")) {

            events = new Vector();

            byte[] data = PreferenceStore.readBytes("event");
            if (data == null) {
                return false;
            }

            //decode events record store
            try {

                int recSize;
                int totalSize = data.length;
                int curSize = 0;
                EventRecord eventRecord;
                byte[] d;

                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

                while (curSize < totalSize) {
                    recSize = dis.readInt();
                    curSize += 4;
                    d = new byte[recSize];
                    curSize += dis.read(d, 0, recSize);
                    eventRecord = new EventRecord();
                    DataInputStream recordStream = new DataInputStream(new ByteArrayInputStream(d));
                    try {
                        // The decoder expects an int id, int clientId, int hours, int minutes,
                        // long date in milliseconds and then a UTF description, in that order.
                        eventRecord.id = recordStream.readInt();
                        eventRecord.clientId = recordStream.readInt();
                        eventRecord.hours = recordStream.readInt();
                        eventRecord.minutes = recordStream.readInt();
                        eventRecord.date = new Date(recordStream.readLong());
                        eventRecord.description = recordStream.readUTF();
                        // Syncing calendar to the date lets formatDate in showRecordPicker show
                        // the event's day.
                        eventRecord.calendar.setTime(eventRecord.date);
                    } catch (Exception e) {}
                    events.addElement(eventRecord);
                }

            } catch (IOException ioe) {
                System.out.println(ioe.toString());
                ioe.printStackTrace();
            }

            return true;

        }

        return false;

    }

    /**
     * Fills blank duration fields with 0, trims the description in place, then requires 0–23
     * hours, 0–59 minutes and a non-zero total. For example, blank hours with 30 minutes becomes
     * 0h 30m and passes, while 0 and 0 fails the last check.
     */
    private boolean validateEventInput() {

        if (durationHoursField.getString().trim().length() <= 0) {
            durationHoursField.setString("0");
        }
        if (durationMinsField.getString().trim().length() <= 0) {
            durationMinsField.setString("0");
        }
        descriptionField.setString(descriptionField.getString().trim());
        if (Integer.parseInt(durationHoursField.getString()) < 0 || Integer.parseInt(durationHoursField.getString()) > 23) {
            showAlert("Input Error", "Please input an hour duration between 0 and 23 for your client.");
            return false;
        } else if (Integer.parseInt(durationMinsField.getString()) < 0 || Integer.parseInt(durationMinsField.getString()) > 59) {
            showAlert("Input Error", "Please input a minute duration between 0 and 59 for your client.");
            return false;
        } else if (Integer.parseInt(durationMinsField.getString()) <= 0 && Integer.parseInt(durationHoursField.getString()) <= 0) {
            showAlert("Input Error", "Please input a duration for your client.");
            return false;
        }

        return true;

    }

    /**
     * Lists the selected client's events in events order and fills clientEvents in step, so row i
     * and clientEvents.elementAt(i) are the same record.
     */
    private void showRecordPicker() {

        recordPicker = new List("Select Record", List.IMPLICIT);
        recordPicker.addCommand(backCommand);
        recordPicker.setCommandListener(this);

        clientEvents = new Vector();

        //populate
        EventRecord eventRecord = null;
        Enumeration e = events.elements();
        while (e.hasMoreElements()) {
            eventRecord = (EventRecord)e.nextElement();
            if (eventRecord.clientId == selectedClientId) {
                clientEvents.addElement(eventRecord);
                recordPicker.append(listPrefix + formatDate(eventRecord.calendar) + " " + eventRecord.hours + "h " + eventRecord.minutes + "m" + " ", editIcon);
            }
        }

        // With no events, the clientPicker pushed just before is popped again. After the alert is
        // dismissed, Back from the picker then returns to the menu that opened it.
        if (clientEvents.size() > 0) {
            display.setCurrent(recordPicker);
        } else {
            screenStack.pop();
            display.setCurrent(noRecordsAlert);
        }

    }

    /**
     * Returns rows of three cells: an optional title row, a header row, one row per event of
     * clientId whose day falls from startDate's day to endDate's day inclusive, and a total row.
     * When masked is true, header and total cells get an asterisk prefix.
     */
    private Vector buildEventReport(boolean masked, String title, Date startDate, Date endDate, int clientId) {

        Vector row;
        EventRecord eventRecord = null;
        Vector eventData = new Vector();
        Calendar cal = dayOf(startDate);
        Calendar end = dayOf(endDate);
        int minutesTotal = 0;
        String maskIndicator = "";
        if (masked) {
            maskIndicator = "*";
        }
        // The title row is padded to three cells so every row has the same width.
        if (title != null) {
            row = new Vector();
            row.addElement(title);
            row.addElement("");
            row.addElement("");
            eventData.addElement(row);
        }
        row = new Vector();
        row.addElement(maskIndicator + "Date");
        row.addElement(maskIndicator + "Time");
        row.addElement(maskIndicator + "Desc.");
        eventData.addElement(row);

        Enumeration e = events.elements();
        while (e.hasMoreElements()) {
            eventRecord = (EventRecord)e.nextElement();
            Calendar evCal = dayOf(eventRecord.date);
            // dayOf removes the time of day, and the equals tests make both ends inclusive, so an
            // event on the start or end day is counted.
            if ((eventRecord.clientId == clientId) && (evCal.after(cal) || evCal.equals(cal)) && (evCal.before(end) || evCal.equals(end))) {
                row = new Vector();
                row.addElement(formatDate(evCal));
                row.addElement(Integer.toString(eventRecord.hours) + "h " + Integer.toString(eventRecord.minutes) + "m");
                row.addElement(eventRecord.description);
                eventData.addElement(row);
                // The total is kept in minutes and split only for display.
                minutesTotal = (minutesTotal + (eventRecord.hours * 60) + (eventRecord.minutes));
            }
        }
        row = new Vector();
        row.addElement(maskIndicator + "Total");
        // For example, events of 1h 30m and 2h 45m total 255 minutes, shown as 4h 15m.
        row.addElement(maskIndicator + Integer.toString(minutesTotal / 60) + "h " + Integer.toString(minutesTotal % 60) + "m");
        row.addElement("");
        eventData.addElement(row);
        return eventData;

    }

    /**
     * Two-column summary with one row per client in clients order, including clients with no time
     * in the range, shown as 0h 0m. The grand total is the sum of those rows. Each client rescans
     * every event.
     */
    private Vector buildClientReport(boolean masked, String title, Date startDate, Date endDate) {

        Vector row;
        IdNamePair idName;
        Vector clientData = new Vector();
        Calendar cal = dayOf(startDate);
        Calendar end = dayOf(endDate);
        int clientMinutesTotal = 0;
        int totalMinutesTotal = 0;
        String maskIndicator = "";
        if (masked) {
            maskIndicator = "*";
        }
        if (title != null) {
            row = new Vector();
            row.addElement(title);
            row.addElement("");
            clientData.addElement(row);
        }
        row = new Vector();
        row.addElement(maskIndicator + "Client");
        row.addElement(maskIndicator + "Total Time");
        clientData.addElement(row);

        Enumeration clientEnum = clients.elements();
        while (clientEnum.hasMoreElements()) {
            idName = (IdNamePair)clientEnum.nextElement();
            int clientId = idName.id;
            clientMinutesTotal = 0;
            Enumeration eventEnum = events.elements();
            EventRecord eventRecord = null;
            while (eventEnum.hasMoreElements()) {
                eventRecord = (EventRecord)eventEnum.nextElement();
                Calendar evCal = dayOf(eventRecord.date);
                if ((eventRecord.clientId == clientId) && (evCal.after(cal) || evCal.equals(cal)) && (evCal.before(end) || evCal.equals(end))) {
                    clientMinutesTotal = (clientMinutesTotal + (eventRecord.hours * 60) + (eventRecord.minutes));
                }
            }
            // The grand total adds each client's subtotal once, after that client's scan.
            totalMinutesTotal += clientMinutesTotal;
            row = new Vector();
            row.addElement(idName.name);
            row.addElement(Integer.toString(clientMinutesTotal / 60) + "h " + Integer.toString(clientMinutesTotal % 60) + "m");
            clientData.addElement(row);
        }
        row = new Vector();
        row.addElement(maskIndicator + "Total");
        row.addElement(maskIndicator + Integer.toString(totalMinutesTotal / 60) + "h " + Integer.toString(totalMinutesTotal % 60) + "m");
        clientData.addElement(row);
        return clientData;

    }

    /**
     * Works out the date range for the current email mode, builds the rows and hands them with the
     * entered address to a new ReportSender. The caller has already put loadingScreen with Cancel
     * on screen.
     */
    private void showReport() {

        Vector reportRows = new Vector();
        Calendar cal = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        //decide what type of report to send
        // Last Month
        if (currentMode == 0x82) {
            // Start is midnight on the first of the current month, moved back one month below.
            cal.setTime(new Date());
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.AM_PM, Calendar.AM);
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            // January has no previous month in the same year, so it wraps to December of the year
            // before.
            if (cal.get(Calendar.MONTH) == Calendar.JANUARY) {
                cal.set(Calendar.MONTH, Calendar.DECEMBER);
                cal.set(Calendar.YEAR, (cal.get(Calendar.YEAR) - 1));
            } else {
                cal.set(Calendar.MONTH, (cal.get(Calendar.MONTH) - 1));
            }
            end.setTime(new Date());
            end.set(Calendar.DAY_OF_MONTH, 1);
            end.set(Calendar.AM_PM, Calendar.AM);
            end.set(Calendar.HOUR, 0);
            end.set(Calendar.MINUTE, 0);
            end.set(Calendar.SECOND, 0);
            end.set(Calendar.MILLISECOND, 0);
            Date endDate = end.getTime();
            // End is midnight on the first of this month minus one hour, which is 23:00 on the
            // previous month's last day; dayOf later treats that as the whole day. In March, for
            // example, the range runs from 1 February to the last day of February.
            endDate.setTime(endDate.getTime() - 3600000);
            end.setTime(endDate);
            reportRows = buildEventReport(false, selectedClientName + " - " + formatDate(cal) + " - " + formatDate(end), cal.getTime(), end.getTime(), selectedClientId);
                // This Month
        } else if (currentMode == 0x81) {
            cal.setTime(new Date());
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.AM_PM, Calendar.AM);
            cal.set(Calendar.HOUR, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            end.setTime(new Date());
            end.set(Calendar.DAY_OF_MONTH, 1);
            end.set(Calendar.AM_PM, Calendar.AM);

            // End moves to the first of next month; December wraps to January of the following
            // year.
            if (cal.get(Calendar.MONTH) == Calendar.DECEMBER) {
                end.set(Calendar.MONTH, Calendar.JANUARY);
                end.set(Calendar.YEAR, (cal.get(Calendar.YEAR) + 1));
            } else {
                end.set(Calendar.MONTH, (cal.get(Calendar.MONTH) + 1));
            }
            end.set(Calendar.HOUR, 0);
            end.set(Calendar.MINUTE, 0);
            end.set(Calendar.SECOND, 0);
            end.set(Calendar.MILLISECOND, 0);
            Date endDate = end.getTime();
            // Stepping back one hour puts end on this month's last day, so every day of the month
            // is inside the range.
            endDate.setTime(endDate.getTime() - 3600000);
            end.setTime(endDate);
            reportRows = buildEventReport(false, selectedClientName + " - " + formatDate(cal) + " - " + formatDate(end), cal.getTime(), end.getTime(), selectedClientId);
        } else if (currentMode == 0x83) {
            // Date range modes take both ends straight from dateRangeForm, which
            // validateDateSelection has already checked.
            cal.setTime(startDateField.getDate());
            end.setTime(endDateField.getDate());
            reportRows = buildEventReport(false, selectedClientName + " - " + formatDate(cal) + " - " + formatDate(end), cal.getTime(), end.getTime(), selectedClientId);
            // Date Range for ALL Clients
        } else if (currentMode == 0x84) {
            cal.setTime(startDateField.getDate());
            end.setTime(endDateField.getDate());
            reportRows = buildClientReport(false, "All clients - " + formatDate(cal) + " - " + formatDate(end), cal.getTime(), end.getTime());
        }

        // emailField exists only when emailEnabled is set, and the 0x8x modes are only reached
        // through emailForm.
        reportSender = new ReportSender(reportRows, emailField.getString(), this);
        reportSender.start();

    }

    /**
     * Continue on this form falls to the last Continue case in commandAction, which empties
     * screenStack and returns to mainMenu.
     */
    public final void showMessage(String title, String message) {

        Form form = new Form(title);
        form.append(message);
        form.addCommand(continueCommand);
        form.setCommandListener(this);
        display.setCurrent(form);

    }

    /**
     * Writes all four timer values every time. After a stop it runs with a start of zero, so the
     * next launch finds no running timer.
     */
    private void saveTimedState() {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeLong(timedStartMillis);
        } catch(Exception e) {
            System.out.println(e.toString());
        }
        PreferenceStore.writeBytes(baos.toByteArray(), "timed_time");
        PreferenceStore.writeInt(timedClientId, "timed_cid");
        PreferenceStore.writeString(timedType, "timed_type");
        PreferenceStore.writeString(timedClientName, "timed_cname");

    }

    // --------------------------------------------------------------------------------------------------//
    // END EVENT methods ------------------------------------------------------------------------------//
    // --------------------------------------------------------------------------------------------------//

    private void showExitScreen() {
        // The exit screen takes the splash screen's size. If either image fails to load, the
        // screen is still shown without it.
        exitScreen = new ExitScreen(this, splashScreen.getWidth(), splashScreen.getHeight());
        try {
            exitScreen.logo = Image.createImage("/handyx.png");
            exitScreen.message = Image.createImage("/handyx_msg.png");
        } catch (Exception e) {}
        display.setCurrent(exitScreen);
    }
    // --------------------------------------------------------------------------------------------------//
    // MIDLET LIFECYCLE METHODS ------------------------------------------------------------------------//
    // --------------------------------------------------------------------------------------------------//

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}

    public final void exitApp() {
        // Calling destroyApp before notifyDestroyed runs the usual MIDP shutdown step when the
        // MIDlet ends itself.
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Dispatches on the command first and the source screen second, so the order of the branches
     * matters. Back and Cancel are caught before the settingsForm test, and settingsForm is caught
     * before the general Save branch. currentMode codes: 0x1x clients (1 new, 2 edit, 3 delete),
     * 0x2x events (1 new, 2 edit, 3 delete, 4 timed), 0x4x on-screen views and 0x8x emailed views
     * (1 this month, 2 last month, 3 date range, 4 all clients).
     */
    public void commandAction(Command c, Displayable s) {

        if (c == exitCommand) {
            
            // Both the Exit command and the Exit menu entry lead to the exit screen.
            showExitScreen();

        } else if (c == continueCommand) {

            // Adds Stop Timing only if it is not already first, then empties the stack because the
            // timer flow ends at mainMenu.
            if (s == timingForm) {
                if (!mainMenu.getString(0).trim().equals("Stop Timing")) {
                    mainMenu.insert(0, "Stop Timing", watchIcon);
                }
                while (!screenStack.empty()) {
                    screenStack.pop();
                }
                display.setCurrent(mainMenu);
            } else if (s == emailForm) {
                // Saves the address in lower case and sets the email flag 0x80. It then reuses
                // viewEventsMenu, whose handler reads that bit to choose the 0x8x modes.
                if (clients.size() > 0) {
                    currentMode = 0x80;
                    screenStack.push(s);
                    PreferenceStore.writeString(emailField.getString().toLowerCase(), "email_address");
                    viewEventsMenu.setTitle("Send Event");
                    display.setCurrent(viewEventsMenu);
                } else {
                    display.setCurrent(noClientsAlert);
                }
            } else {
                while (!screenStack.empty()) {
                    screenStack.pop();
                }
                display.setCurrent(mainMenu);
            }

        } else if (c == backCommand || c == cancelCommand) {

            if (s == loadingScreen) {

                // Cancel stops the sender at once instead of waiting for it to end. The reference
                // is then dropped so the sender can be collected.
                try {
                    reportSender.cancel();
                } catch (Exception e) {}

                reportSender = null;
                System.gc();

                // After cancelling a send, the whole navigation is reset instead of stepping back
                // one screen.
                while (!screenStack.empty()) {
                    screenStack.pop();
                }
                display.setCurrent(mainMenu);
            } else {
                // Any other Back or Cancel returns to the last pushed screen. Each forward step
                // pushes exactly one, which keeps the stack in step.
                display.setCurrent((Displayable)screenStack.pop());
            }

        } else if (s == settingsForm) {

            // Only Save gets this far, because Cancel on this form is handled by the Back branch
            // above.
            if (c == saveCommand) {

                if (dateFormatChoice.getSelectedIndex() == 0) {
                    usDateFormat = false;
                } else {
                    usDateFormat = true;
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                try {
                    dos.writeBoolean(usDateFormat);
                } catch(Exception e) {
                    System.out.println(e.toString());
                }
                // Stored as a single boolean byte under us_date, which run reads on the next
                // launch.
                PreferenceStore.writeBytes(baos.toByteArray(), "us_date");

                display.setCurrent((Displayable)screenStack.pop());

            }

        } else if (c == saveCommand) {

            // The new client gets the next id. saveClients sorts the list, and the pop returns to
            // clientsMenu.
            if (currentMode == 0x11) {
                if (validateClientName() && !isDuplicateClientName()) {
                    IdNamePair client = new IdNamePair(clientNameField.getString(), nextClientId++);
                    clients.addElement(client);
                    saveClients();
                    display.setCurrent((Displayable)screenStack.pop());
                }
            } else if (currentMode == 0x12) {
                // The name is changed in place and saved, which may reorder clients. The old
                // clientPicker is popped and rebuilt so the list shows the new order.
                if (validateClientName() && !isDuplicateClientName()) {
                    IdNamePair client = (IdNamePair)clients.elementAt(selectedClientIndex);
                    client.name = clientNameField.getString();
                    clients.setElementAt(client, selectedClientIndex);
                    saveClients();
                    screenStack.pop();
                    showClientPicker();
                }
            } else if (currentMode == 0x21) {
                // The stack holds editEventsMenu, clientPicker and eventTypeList on top. The two
                // pops discard the picker and type list, and the third shows editEventsMenu.
                if (validateEventInput()) {
                    saveEventRecord();
                    screenStack.pop();
                    screenStack.pop();
                    display.setCurrent((Displayable)screenStack.pop());
                }
            } else if (currentMode == 0x22) {
                if (validateEventInput()) {
                    // The record is edited in place and moved to the end of events, and saveEvents
                    // then re-sorts it by its new date.
                    EventRecord eventRecord = (EventRecord)clientEvents.elementAt(selectedRecordIndex);
                    events.removeElement(eventRecord);
                    eventRecord.hours = Integer.parseInt(durationHoursField.getString());
                    eventRecord.minutes = Integer.parseInt(durationMinsField.getString());
                    // A new Date is built from the field's millis so later field changes do not
                    // alter the record.
                    eventRecord.date = new Date(eventDateField.getDate().getTime());
                    eventRecord.calendar.setTime(eventRecord.date);
                    eventRecord.description = descriptionField.getString();
                    events.addElement(eventRecord);
                    saveEvents();
                    // The recordPicker entry is popped and the list rebuilt, because the edit may
                    // have changed the rows and the clientEvents order.
                    screenStack.pop();
                    showRecordPicker();
                }
            }

        } else if (c == yesCommand && s == confirmForm) {

            if (currentMode == 0x13) {
                // Pops clientPicker, then pops and shows clientsMenu.
                deleteClient();
                screenStack.pop();
                display.setCurrent((Displayable)screenStack.pop());
            } else if (currentMode == 0x23) {
                // Pops recordPicker, then pops and shows clientPicker, so another record can be
                // picked.
                EventRecord eventRecord = (EventRecord)clientEvents.elementAt(selectedRecordIndex);
                events.removeElement(eventRecord);
                saveEvents();
                screenStack.pop();
                display.setCurrent((Displayable)screenStack.pop());
            }

        } else if (c == noCommand && s == confirmForm) {

            // No returns to the picker that opened the confirmation.
            display.setCurrent((Displayable)screenStack.pop());

        } else if (s == dateRangeForm && (c == viewCommand || c == sendCommand)) {

            // Only a valid range proceeds: email modes show the loading screen and send, and view
            // modes draw the report on screen.
            boolean validated = validateDateSelection();
            if (validated) {
                if (currentMode == 0x83 || currentMode == 0x84) {
                    loadingScreen.addCommand(cancelCommand);
                    loadingScreen.setCommandListener(this);
                    display.setCurrent(loadingScreen);
                    showReport();
                } else {
                    buildAndShowDateRangeReport();
                }

            }

        } else if (c == List.SELECT_COMMAND || c == selectCommand) {

            // Row text is trimmed before matching, which strips the trailing space added to picker
            // and type rows.
            List cur = (List)s;
            int index = cur.getSelectedIndex();
            String option = cur.getString(index).trim();

            if (s == mainMenu) {

                if (option.toLowerCase().equals("clients")) {

                    currentMode = 0x10;
                    screenStack.push(s);
                    display.setCurrent(clientsMenu);

                } else if (option.toLowerCase().equals("events")) {

                    // Events need at least one client, because every event path starts from the
                    // client picker.
                    if (clients.size() > 0) {
                        currentMode = 0x20;
                        screenStack.push(s);
                        display.setCurrent(editEventsMenu);
                    } else {
                        display.setCurrent(noClientsAlert);
                    }

                } else if (option.toLowerCase().equals("view events")) {

                    if (clients.size() > 0) {
                        currentMode = 0x40;
                        screenStack.push(s);
                        viewEventsMenu.setTitle("View Event");
                        display.setCurrent(viewEventsMenu);
                    } else {
                        display.setCurrent(noClientsAlert);
                    }

                }  else if (option.toLowerCase().equals("email data") && emailEnabled) {

                    // 0x80 alone means the email flow has begun but no view has been chosen yet.
                    currentMode = 0x80;
                    screenStack.push(s);
                    display.setCurrent(emailForm);


                } else if (option.toLowerCase().equals("settings")) {

                    // Settings changes no mode; Save and Cancel there both just pop back.
                    screenStack.push(s);
                    display.setCurrent(settingsForm);

                } else if (option.toLowerCase().equals("help")) {

                    screenStack.push(s);
                    display.setCurrent(helpMenu);

                } else if (option.toLowerCase().equals("about")) {

                    display.setCurrent(aboutAlert);

                } else if (option.toLowerCase().equals("exit")) {

                    showExitScreen();

                } else if (option.toLowerCase().equals("stop timing")) {

                    // Mode 0x24 makes saveEventRecord use the timer times. Stop Timing is at index
                    // 0 while a timer runs, so delete(0) removes it.
                    currentMode = 0x24;
                    timedStopMillis = new Date().getTime();
                    saveEventRecord();
                    mainMenu.delete(0);
                    // The timer fields are cleared and saved. timedClientName is kept so the
                    // message below can name the client, and timedHours and timedMinutes still
                    // hold the duration just computed.
                    timedStartMillis = 0;
                    timedClientId = -1;
                    timedType = "";
                    saveTimedState();
                    String msg = "New timed event saved for" + timedClientName + "\nDuration:" + timedHours + "h" + timedMinutes + "m";
                    Alert alert = new Alert("Saved", msg, null, AlertType.INFO);
                    display.setCurrent(alert);
                }

            } else if (s == clientsMenu) {

                if (option.toLowerCase().equals("new client")) {

                    currentMode = 0x11;
                    screenStack.push(s);
                    clientNameField.setString("");
                    display.setCurrent(clientForm);

                } else if (option.toLowerCase().equals("edit client")) {

                    if (clients.size() > 0) {
                        currentMode = 0x12;
                        screenStack.push(s);
                        showClientPicker();
                    } else {
                        display.setCurrent(noClientsAlert);
                    }

                } else if (option.toLowerCase().equals("delete client")) {

                    if (clients.size() > 0) {
                        currentMode = 0x13;
                        screenStack.push(s);
                        showClientPicker();
                    } else {
                        display.setCurrent(noClientsAlert);
                    }

                }

            } else if (s == editEventsMenu) {

                // The menu is pushed for all four choices. Any row other than the first three
                // means Delete Event (0x23), and every choice continues through the client picker.
                screenStack.push(s);

                if (option.toLowerCase().equals("new event")) {
                    currentMode = 0x21;
                    eventForm.setTitle("New Event");
                } else if (option.toLowerCase().equals("new timed event")) {
                    currentMode = 0x24;
                } else if (option.toLowerCase().equals("edit event")) {
                    currentMode = 0x22;
                    eventForm.setTitle("Edit Event");
                } else {
                    currentMode = 0x23;
                }
                showClientPicker();

            } else if (s == viewEventsMenu) {

                screenStack.push(s);

                if (option.toLowerCase().equals("this month")) {
                    // The 0x80 bit shows whether this menu was reached from emailForm. From there
                    // currentMode is 0x80, so This Month becomes 0x81; from the main menu it is
                    // 0x40 and becomes 0x41.
                    currentMode = (((currentMode & 0x80) == 0x80) ? 0x81 : 0x41);
                    showClientPicker();
                } else if (option.toLowerCase().equals("last month")) {
                    currentMode = (((currentMode & 0x80) == 0x80) ? 0x82 : 0x42);
                    showClientPicker();
                } else if (option.toLowerCase().equals("date range")) {
                    currentMode = (((currentMode & 0x80) == 0x80) ? 0x83 : 0x43);
                    showClientPicker();
                } else if (option.toLowerCase().equals("date range (all clients)")) {
                    // All-clients needs no client, so it goes straight to dateRangeForm with Send
                    // for email or View for screen. Removing a command the form does not hold has
                    // no effect.
                    currentMode = (((currentMode & 0x80) == 0x80) ? 0x84 : 0x44);
                    if (currentMode == 0x84) {
                        dateRangeForm.removeCommand(viewCommand);
                        dateRangeForm.addCommand(sendCommand);
                    } else {
                        dateRangeForm.removeCommand(sendCommand);
                        dateRangeForm.addCommand(viewCommand);
                    }
                    display.setCurrent(dateRangeForm);
                }

            } else if (s == clientPicker) {

                // Pushed before branching; branches that refuse to continue pop it again before
                // showing their alert.
                screenStack.push(s);
                selectedClientIndex = index;
                selectedClientId = ((IdNamePair)clients.elementAt(index)).id;
                selectedClientName = ((IdNamePair)clients.elementAt(index)).name;
                if (currentMode == 0x13) {
                    // A client with a running timer cannot be deleted. With no timer,
                    // timedClientId is -1 and never matches.
                    if (selectedClientId != timedClientId) {
                        IdNamePair client = (IdNamePair)clients.elementAt(index);
                        // Replaces the placeholder or the previous question with one naming this
                        // client.
                        confirmForm.delete(0);
                        String message = "Are you sure you want to delete" + client.name + " this will remove all data associated with them?";
                        confirmForm.append(message);
                        display.setCurrent(confirmForm);
                    } else {
                        screenStack.pop();
                        showAlert("Error", "Sorry, you cannot delete" + selectedClientName + " as you are currently timing an event for them.");
                    }

                } else if (currentMode == 0x12) {
                    IdNamePair client = (IdNamePair)clients.elementAt(index);
                    clientNameField.setString(client.name);
                    display.setCurrent(clientForm);

                } else if (currentMode == 0x21) {

                    display.setCurrent(eventTypeList);

                } else if (currentMode == 0x24) {

                    // Only one timer may run at a time, and a start of zero means none is running.
                    if (timedStartMillis <= 0) {
                        display.setCurrent(eventTypeList);
                    } else {
                        screenStack.pop();
                        showAlert("Error", "Sorry, you are already timing an event. Select 'Stop Timing' from the main menu to stop the event");
                    }

                } else if ((currentMode == 0x22) || (currentMode == 0x23)) {

                    // Edit and delete both go through the same list of this client's records.
                    showRecordPicker();

                } else if ((currentMode == 0x41) || (currentMode == 0x42)) {

                    Calendar cal = Calendar.getInstance();
                    Calendar end = Calendar.getInstance();
                    Date endDate;
                    // Builds the same month ranges as showReport. Last month runs from the first
                    // of the previous month to 23:00 on its last day.
                    if (currentMode == 0x42) {
                        cal.setTime(new Date());
                        cal.set(Calendar.DAY_OF_MONTH, 1);
                        cal.set(Calendar.AM_PM, Calendar.AM);
                        cal.set(Calendar.HOUR, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);

                        if (cal.get(Calendar.MONTH) == Calendar.JANUARY) {
                            cal.set(Calendar.MONTH, Calendar.DECEMBER);
                            cal.set(Calendar.YEAR, (cal.get(Calendar.YEAR) - 1));
                        } else {
                            cal.set(Calendar.MONTH, (cal.get(Calendar.MONTH) - 1));
                        }

                        end.setTime(new Date());
                        end.set(Calendar.DAY_OF_MONTH, 1);
                        end.set(Calendar.AM_PM, Calendar.AM);
                        end.set(Calendar.HOUR, 0);
                        end.set(Calendar.MINUTE, 0);
                        end.set(Calendar.SECOND, 0);
                        end.set(Calendar.MILLISECOND, 0);
                        endDate = end.getTime();
                        endDate.setTime(endDate.getTime() - 3600000);
                        end.setTime(endDate);
                    } else {
                        cal.setTime(new Date());
                        cal.set(Calendar.DAY_OF_MONTH, 1);
                        cal.set(Calendar.AM_PM, Calendar.AM);
                        cal.set(Calendar.HOUR, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);

                        end.setTime(new Date());
                        end.set(Calendar.DAY_OF_MONTH, 1);

                        // This month runs from the first of the month to one hour before the first
                        // of next month, with December wrapping into the next year.
                        if (cal.get(Calendar.MONTH) == Calendar.DECEMBER) {
                            end.set(Calendar.MONTH, Calendar.JANUARY);
                            end.set(Calendar.YEAR, (cal.get(Calendar.YEAR) + 1));
                        } else {
                            end.set(Calendar.MONTH, (cal.get(Calendar.MONTH) + 1));
                        }
                        end.set(Calendar.AM_PM, Calendar.AM);
                        end.set(Calendar.HOUR, 0);
                        end.set(Calendar.MINUTE, 0);
                        end.set(Calendar.SECOND, 0);
                        end.set(Calendar.MILLISECOND, 0);
                        endDate = end.getTime();
                        endDate.setTime(endDate.getTime() - 3600000);
                        end.setTime(endDate);
                    }

                    // Diagnostic output of the computed range on the console.
                    System.out.println("Start:" + formatDateTime(cal));
                    System.out.println("End:" + formatDateTime(end));

                    reportForm.clear();
                    // The title names the start month and year, which is the whole range for both
                    // month views.
                    reportForm.setTitle(selectedClientName + " - " + monthNames[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.YEAR));
                    // Masked rows mark the header and total cells for the canvas, and no title row
                    // is added because the canvas title already has one.
                    reportForm.setRows(buildEventReport(true, null, cal.getTime(), end.getTime(), selectedClientId));
                    display.setCurrent(reportForm);

                } else if ((currentMode == 0x81) || (currentMode == 0x82)) {

                    // Emailed month views compute their range inside showReport.
                    loadingScreen.addCommand(cancelCommand);
                    loadingScreen.setCommandListener(this);
                    display.setCurrent(loadingScreen);
                    showReport();

                } else if (currentMode == 0x43) {

                    // The single-client date range continues on dateRangeForm with View for screen
                    // or Send for email.
                    dateRangeForm.removeCommand(sendCommand);
                    dateRangeForm.addCommand(viewCommand);
                    display.setCurrent(dateRangeForm);

                } else if (currentMode == 0x83) {

                    dateRangeForm.removeCommand(viewCommand);
                    dateRangeForm.addCommand(sendCommand);
                    display.setCurrent(dateRangeForm);

                }
            } else if (s == recordPicker) {
                screenStack.push(s);
                selectedRecordIndex = index;
                if (currentMode == 0x23) {
                    confirmForm.delete(0);
                    confirmForm.append("Are you sure you want to delete this event record?");
                    display.setCurrent(confirmForm);
                } else if (currentMode == 0x22) {
                    // selectedRecordIndex indexes clientEvents, which was built in the same order
                    // as the list rows.
                    EventRecord eventRecord = (EventRecord)clientEvents.elementAt(selectedRecordIndex);
                    IdNamePair client = (IdNamePair)clients.elementAt(selectedClientIndex);
                    eventDateField.setDate(eventRecord.date);
                    durationHoursField.setString(Integer.toString(eventRecord.hours));
                    durationMinsField.setString(Integer.toString(eventRecord.minutes));
                    descriptionField.setString(eventRecord.description);
                    // Uses selectedClientIndex, which still matches because saveClients has not
                    // run since the client was picked.
                    eventForm.setTitle("Edit Event -" + client.name);
                    display.setCurrent(eventForm);
                }
            } else if (s == eventTypeList) {
                screenStack.push(s);
                // New Event prefills today's date, empty durations and the chosen type name as the
                // description.
                if (currentMode == 0x21) {
                    eventDateField.setDate(new Date());
                    durationHoursField.setString("");
                    durationMinsField.setString("");
                    descriptionField.setString(option);
                    eventForm.setTitle("New Event" + selectedClientName);
                    display.setCurrent(eventForm);
                } else {

                    //start timing the event
                    timedStartMillis = new Date().getTime();
                    timedClientId = selectedClientId;
                    timedType = option;
                    timedClientName = selectedClientName;
                    timingForm = new Form("Event Started");
                    timingForm.addCommand(continueCommand);
                    timingForm.setCommandListener(this);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date(timedStartMillis));
                    String msg = "Timing for " + timedClientName + " started at " + formatDateTime(cal) + "\n\nTo stop this timing select 'Stop Timing' from the main menu, the timing will continue even if you close the application.";
                    timingForm.append(msg);
                    // Saved before the form is shown, so closing the application straight away
                    // still keeps the timer.
                    saveTimedState();
                    display.setCurrent(timingForm);
                }
            } else if (s == helpMenu) {
                screenStack.push(s);
                // The row index is used directly on tabTitles and helpTexts; a new form is built
                // for each visit.
                helpForm = new Form(tabTitles[index]);
                helpForm.addCommand(backCommand);
                helpForm.setCommandListener(this);
                helpForm.append(helpTexts[index]);
                display.setCurrent(helpForm);
            }

        }

    }

    /**
     * Shows mainMenu without touching screenStack.
     */
    public final void showMainMenu() {

        display.setCurrent(mainMenu);

    }

    /**
     * With a FOREVER timeout the user must dismiss the alert, after which the display returns to
     * the screen that was current before it.
     */
    private void showAlert(String title, String message) {

        Alert alert = new Alert(title, message, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);

    }

    /**
     * Zero-pads day and month to two digits and adds the full year from Calendar.YEAR. For
     * example, day 5 of March gives 05/03/ followed by the year, or 03/05/ in US order.
     */
    private String formatDate(Calendar cal) {

        String dateString = "";
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = (cal.get(Calendar.MONTH) + 1);
        if (usDateFormat) {
            if (month < 10) {
                dateString += "0";
            }
            dateString += month + "/";
            if (day < 10) {
                dateString += "0";
            }
            dateString += day + "/" + cal.get(Calendar.YEAR);
        } else {
            if (day < 10) {
                dateString += "0";
            }
            dateString += day + "/";
            if (month < 10) {
                dateString += "0";
            }
            dateString += month + "/" + cal.get(Calendar.YEAR);
        }
        return dateString;

    }

    /**
     * Midnight of the date's day. Dates keep the time of day they were set at, so ranges compare
     * days: an event at 23:30 on a range's end day is inside it.
     */
    private Calendar dayOf(Date date) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;

    }

    /**
     * Adds HOUR, the 12-hour clock field, and MINUTE as plain numbers, so 14:07 gives 2:7 after
     * the date.
     */
    private String formatDateTime(Calendar cal) {

        String dateString = formatDate(cal);
        return dateString + " " + cal.get(Calendar.HOUR) + ":" + cal.get(Calendar.MINUTE);

    }

    /**
     * Draws the on-screen date range views: 0x43 for the selected client and 0x44 summing all
     * clients. Titles spell out months with monthNames, and any other mode does nothing.
     */
    private void buildAndShowDateRangeReport() {

        reportForm.clear();
        Calendar cal = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        cal.setTime(startDateField.getDate());
        end.setTime(endDateField.getDate());

        if (currentMode == 0x43) {
            reportForm.setTitle(cal.get(Calendar.DAY_OF_MONTH) + " " + monthNames[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.YEAR) + " - " + end.get(Calendar.DAY_OF_MONTH) + " " + monthNames[end.get(Calendar.MONTH)] + " " + end.get(Calendar.YEAR));
            reportForm.setRows(buildEventReport(true, null, startDateField.getDate(), endDateField.getDate(), selectedClientId));
            display.setCurrent(reportForm);
        } else if (currentMode == 0x44) {
            reportForm.setTitle(cal.get(Calendar.DAY_OF_MONTH) + " " + monthNames[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.YEAR) + " - " + end.get(Calendar.DAY_OF_MONTH) + " " + monthNames[end.get(Calendar.MONTH)] + " " + end.get(Calendar.YEAR));
            reportForm.setRows(buildClientReport(true, null, startDateField.getDate(), endDateField.getDate()));
            display.setCurrent(reportForm);
        }

    }

    /**
     * Compares whole days, so equal start and end dates pass as a one-day range.
     */
    private boolean validateDateSelection() {

        Calendar cal = dayOf(startDateField.getDate());
        Calendar end = dayOf(endDateField.getDate());

        if (cal.before(end) || cal.equals(end)) {
            return true;
        }
        showAlert("Error", "Your start date must be before your end date.");
        return false;

    }


    /**
     * Insertion sort by lower-cased name. Each client goes before the first sorted client whose
     * name compares greater, or at the end, so equal names keep their order. For example, b, A, c
     * becomes A, b, c.
     */
    private void sortClients() {

        IdNamePair idNamePair;
        Vector sortedClients = new Vector();
        Enumeration e1 = clients.elements();
        while (e1.hasMoreElements()) {
            idNamePair = (IdNamePair)e1.nextElement();
            int index = 0;
            boolean inserted = false;
            Enumeration e2 = sortedClients.elements();
            while (e2.hasMoreElements() && !inserted) {
                IdNamePair sortedIdName = (IdNamePair)e2.nextElement();
                if (sortedIdName.name.toLowerCase().compareTo(idNamePair.name.toLowerCase()) > 0) {
                    sortedClients.insertElementAt(idNamePair, index);
                    inserted = true;
                }
                index++;
            }
            if (!inserted) {
                sortedClients.addElement(idNamePair);
            }
        }
        // The sorted entries are copied into a new vector assigned to clients, replacing the old
        // object.
        clients = new Vector();
        Enumeration e2 = sortedClients.elements();
        while (e2.hasMoreElements()) {
            clients.addElement(e2.nextElement());
        }

    }

    /**
     * Orders events newest first. Each event goes before the first sorted event with an earlier
     * date, or at the end, so equal dates keep their order. For example, events on the 1st, 3rd
     * and 2nd become 3rd, 2nd, 1st.
     */
    private void sortEvents() {

        EventRecord eventRecord;
        Vector sortedEvents = new Vector();
        Calendar evCal;
        Calendar sortedCal;
        Enumeration e1 = events.elements();
        while (e1.hasMoreElements()) {
            eventRecord = (EventRecord)e1.nextElement();
            evCal = Calendar.getInstance();
            evCal.setTime(eventRecord.date);
            int index = 0;
            boolean inserted = false;
            Enumeration e2 = sortedEvents.elements();
            while (e2.hasMoreElements() && !inserted) {
                EventRecord sortedEvent = (EventRecord)e2.nextElement();
                sortedCal = Calendar.getInstance();
                sortedCal.setTime(sortedEvent.date);
                if (sortedCal.before(evCal)) {
                    sortedEvents.insertElementAt(eventRecord, index);
                    inserted = true;
                }
                index++;
            }
            if (!inserted) {
                sortedEvents.addElement(eventRecord);
            }
        }
        events = new Vector();
        Enumeration e2 = sortedEvents.elements();
        while (e2.hasMoreElements()) {
            events.addElement(e2.nextElement());
        }

    }

    /**
     * Runs on first start and on every resume. Before run finishes, started is false and the
     * loading screen stays; after that each resume resets navigation to mainMenu.
     */
    public void startApp() {
        if(started){
            while (!screenStack.isEmpty()) {
                screenStack.pop();
            }
            display.setCurrent(mainMenu);
        }
    }
    
}
