/*
 * Parses a big-endian binary table: a four-byte tag, a signed 16-bit record count, then for each
 * record three ints of plane normal, an int distance and four shorts, 24 bytes per record.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TcltRecord
{
	public Vec3 normal;
	public int distance;
	public short frontChild;
	public short backChild;
	public short leafMarker;
	
	public TcltRecord()
	{
		normal = new Vec3();
	}
	   
    public static TcltRecord[] readRecords(InputStream input) throws IOException
    {
        DataInputStream data = new DataInputStream(input);

        byte[] magic = new byte[4];
        data.readFully(magic, 0, 4);

        if (magic[0] != 84 || magic[1] != 67 || magic[2] != 76 || magic[3] != 84) //ASCII TCLT tag
        {
            throw new IOException("Not of TCLT format");
        }

        // A negative count makes the array allocation throw; a stream that ends before count
        // records are read throws EOFException.
        short count = data.readShort();

        TcltRecord[] records = new TcltRecord[count];

        for (short i = 0; i < count; i++)
        {
            TcltRecord record = new TcltRecord();

            records[i] = record;

            // Plane normal
            record.normal.x = data.readInt();
            record.normal.y = data.readInt();
            record.normal.z = data.readInt();
            
            // Plane distance
            record.distance = data.readInt();

            // Front child, back child, an unused short, then the leaf marker (-1 for an inner node)
            record.frontChild = data.readShort();
            record.backChild = data.readShort();

            data.readShort();

            record.leafMarker = data.readShort();
        }

        return records;
    }
}
