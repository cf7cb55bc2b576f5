import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

// one logged work event: its client, duration, date and description
public final class EventRecord{

    int id;
    int clientId;
    int hours;
    int minutes;
    Date date;
    String description;
    // kept on the same moment as date
    Calendar calendar;

    public EventRecord(){
        this.date = new Date();
        this.description = "";
        this.calendar = Calendar.getInstance();
        this.calendar.setTime(this.date);
    }

    public EventRecord(int clientId, int hours, int minutes, Date date, String description, int id){
        this();
        this.clientId = clientId;
        this.hours = hours;
        this.minutes = minutes;
        this.date = date;
        this.description = description;
        this.id = id;
        this.calendar.setTime(date);
    }

    /**
     * The layout is read back by TimeTracker.loadEvents: int id, int client id, int hours, int
     * minutes, the date as long millis, then the description as writeUTF output.
     */
    public final byte[] toBytes(){
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        try{
            dos.writeInt(this.id);
            dos.writeInt(this.clientId);
            dos.writeInt(this.hours);
            dos.writeInt(this.minutes);
            dos.writeLong(this.date.getTime());
            dos.writeUTF(this.description);
        }catch(Exception ex){
            // write errors are ignored
        }

        return bos.toByteArray();
    }
}
