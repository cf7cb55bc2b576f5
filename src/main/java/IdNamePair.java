/*
 * Holds an integer id with a name and turns them into bytes: a two-byte id, then the name as
 * DataOutputStream's length-prefixed modified UTF-8.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

// encapsulates a pair consisting of an integer id and a name
public final class IdNamePair{
    
    int id;
    String name;
    
    public IdNamePair(){
        this.name = "";
        this.id = 0;
    }
    
    public IdNamePair(String name, int id){
        this.name = name;
        this.id = id;
    }
    
    public final byte[] toBytes(){
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
                
        try{
        	// Only the low 16 bits of id are kept, so 70000 is written as 4464.
        	dos.writeShort(this.id);
        	// If this write fails, only the id bytes are returned.
        	dos.writeUTF(this.name);
        }catch(Exception ex){
            // write errors are ignored
        }
        
        return bos.toByteArray();
    }
    
    
    public final String toString(){
        StringBuffer item = new StringBuffer();
        item.append("ID: ").append(this.id).append("  Name: ").append(this.name);
        return item.toString();
    }
}
