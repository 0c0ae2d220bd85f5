import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One plot of the town map: its type, its building level and what it is doing.
 */
public class Plot {
    byte type = 0;
    /**
     * Passes of construction left; 0 when the plot is idle.
     */
    short state = 0;
    byte level = 0;
    //a task from this plot is running
    boolean busy = false;
    boolean marked = false;
    /**
     * Amounts left of each product slot of a land plot; -1 is unlimited.
     */
    short[] limits = {-1, -1, -1};
    //income banked in finished spans, 2000 for one full span at rate 20
    int produced = 0;
    int rate = 0;
    //passes left in the current span of 1050
    short remaining = 1050;
    short elapsed = 0;
    byte product = -1;
    int[] stock = new int[13];
    byte frame = 0;
    boolean reversing = false;

    public Plot(int type) {
        this.type = (byte) type;
    }

    void write(DataOutputStream out) throws IOException {
        out.writeByte(type);
        out.writeShort(state);
        out.writeByte(level);
        out.writeBoolean(busy);
        out.writeBoolean(marked);
        out.writeInt(produced);
        out.writeInt(rate);
        out.writeShort(remaining);
        out.writeShort(elapsed);
        out.writeByte(product);
        out.writeByte(frame);
        for (int k = 0; k < 13; k++) {
            out.writeInt(stock[k]);
        }
        for (int k = 0; k < 3; k++) {
            out.writeShort(limits[k]);
        }
    }

    void read(DataInputStream in) throws IOException {
        type = in.readByte();
        state = in.readShort();
        level = in.readByte();
        busy = in.readBoolean();
        marked = in.readBoolean();
        produced = in.readInt();
        rate = in.readInt();
        remaining = in.readShort();
        elapsed = in.readShort();
        product = in.readByte();
        frame = in.readByte();
        for (int k = 0; k < 13; k++) {
            stock[k] = in.readInt();
        }
        for (int k = 0; k < 3; k++) {
            limits[k] = in.readShort();
        }
    }
}
