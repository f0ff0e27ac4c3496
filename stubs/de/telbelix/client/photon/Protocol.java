// Replacement for the load-balancing client library (not served): the wire format shared by TPeer
// (through the library's own TConnect) and the stand-in chat server (standin.ChatServer). Our own
// design within what TConnect reads: a 9-byte header first.
// - Control frame, exactly 9 bytes: 0xF0, kind (HELLO, WELCOME, PING, PONG, BYE), int32 value, 0 0 0.
// - Message frame: 0x01, int32 total length (header included), reliable flag, channel, 'T', type
//   (REQUEST 'Q': op + params; RESPONSE 'R': op + int16 return code + debug message + params;
//   EVENT 'E': code + params). TConnect hands on the bytes from 'T' to the end.
// - params: int16 count + (byte key, value) pairs. A value is a tag and its data: '*' null, 'b' byte,
//   'i' int32, 's' int32 length + UTF-8, 'I' int[], 'h' map (int16 count + key/value pairs).
package de.telbelix.client.photon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class Protocol {
    public static final byte CONTROL = (byte) 0xF0;
    public static final byte HELLO = 1, WELCOME = 2, PING = 3, PONG = 4, BYE = 5;
    public static final byte REQUEST = 'Q', RESPONSE = 'R', EVENT = 'E';

    /** Operation codes: -27 (join the lobby) is fixed by ChatClient, the others are ours. */
    public static final byte JOIN_LOBBY = -27, AUTH = 10, CREATE = 11, JOIN = 12, LEAVE = 13, RAISE_EVENT = 14;
    /** Event codes the server raises: a player joined / left (ChatClient's -1 and -2). */
    public static final byte EV_JOIN = -1, EV_LEAVE = -2;
    /** Parameter keys: -11 and -2 are fixed by ChatClient, the others are ours. */
    public static final byte CONTENT = -11, ACTOR_NR = -2, ROOM_NAME = 1, PLAYER_NAME = 2, APP_ID = 3,
            APP_VERSION = 4, ROOM_LIST = 5, ACTOR_LIST = 6, EVENT_CODE = 7, TARGET_ACTORS = 8, MAX_PLAYERS = 9;
    /** Return codes. */
    public static final short RC_OK = 0, RC_FAILED = 1, RC_NO_ROOM = 2, RC_FULL = 3;

    private static final int HEADER = 9;

    private Protocol() {
    }

    /** A decoded frame: a control frame (code = kind, value), a request or event (code, params) or a response. */
    public static final class Body {
        public byte type;
        public byte code;
        public int value;
        public short returnCode;
        public String debugMessage;
        public TypedHashMap<Byte, Object> params = new TypedHashMap<Byte, Object>();
    }

    public static byte[] control(byte kind, int value) {
        byte[] b = new byte[HEADER];
        b[0] = CONTROL;
        b[1] = kind;
        b[2] = (byte) (value >>> 24);
        b[3] = (byte) (value >>> 16);
        b[4] = (byte) (value >>> 8);
        b[5] = (byte) value;
        return b;
    }

    public static byte[] request(byte op, Map<Byte, Object> params) throws IOException {
        return message(REQUEST, op, (short) 0, null, params);
    }

    public static byte[] response(byte op, short returnCode, String debugMessage, Map<Byte, Object> params) throws IOException {
        return message(RESPONSE, op, returnCode, debugMessage, params);
    }

    public static byte[] event(byte code, Map<Byte, Object> params) throws IOException {
        return message(EVENT, code, (short) 0, null, params);
    }

    private static byte[] message(byte type, byte code, short returnCode, String debugMessage, Map<Byte, Object> params) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] { 0x01, 0, 0, 0, 0, 0, 0, 'T', type });
        out.writeByte(code);
        if (type == RESPONSE) {
            out.writeShort(returnCode);
            write(out, debugMessage);
        }
        out.writeShort(params == null ? 0 : params.size());
        if (params != null) {
            for (Map.Entry<Byte, Object> e : params.entrySet()) {
                out.writeByte(e.getKey());
                write(out, e.getValue());
            }
        }
        byte[] b = bytes.toByteArray();
        int n = b.length;
        b[1] = (byte) (n >>> 24);
        b[2] = (byte) (n >>> 16);
        b[3] = (byte) (n >>> 8);
        b[4] = (byte) n;
        return b;
    }

    /** Reads one frame and returns what TConnect hands on: a whole control frame, or a message from 'T'. Null at the end of the stream. */
    public static byte[] readFrame(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] head = new byte[HEADER];
        try {
            data.readFully(head);
        } catch (EOFException e) {
            return null;
        }
        if (head[0] == CONTROL) {
            return head;
        }
        int length = ((head[1] & 0xFF) << 24) | ((head[2] & 0xFF) << 16) | ((head[3] & 0xFF) << 8) | (head[4] & 0xFF);
        if (length < HEADER) {
            throw new IOException("Invalid message length: " + length);
        }
        byte[] b = Arrays.copyOf(head, length);
        data.readFully(b, HEADER, length - HEADER);
        return Arrays.copyOfRange(b, 7, length);
    }

    /** Decodes what readFrame (or TConnect) hands on. */
    public static Body decode(byte[] b) throws IOException {
        Body body = new Body();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        if (b.length == HEADER && b[0] == CONTROL) {
            in.readByte();
            body.type = CONTROL;
            body.code = in.readByte();
            body.value = in.readInt();
            return body;
        }
        if (in.readByte() != 'T') {
            throw new IOException("not a message");
        }
        body.type = in.readByte();
        body.code = in.readByte();
        if (body.type == RESPONSE) {
            body.returnCode = in.readShort();
            body.debugMessage = (String) read(in);
        } else if (body.type != REQUEST && body.type != EVENT) {
            throw new IOException("unknown message type " + body.type);
        }
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            byte key = in.readByte();
            body.params.put(key, read(in));
        }
        return body;
    }

    private static void write(DataOutputStream out, Object v) throws IOException {
        if (v == null) {
            out.writeByte('*');
        } else if (v instanceof Byte) {
            out.writeByte('b');
            out.writeByte((Byte) v);
        } else if (v instanceof Integer) {
            out.writeByte('i');
            out.writeInt((Integer) v);
        } else if (v instanceof String) {
            byte[] s = ((String) v).getBytes(StandardCharsets.UTF_8);
            out.writeByte('s');
            out.writeInt(s.length);
            out.write(s);
        } else if (v instanceof int[]) {
            int[] a = (int[]) v;
            out.writeByte('I');
            out.writeInt(a.length);
            for (int i : a) {
                out.writeInt(i);
            }
        } else if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            out.writeByte('h');
            out.writeShort(m.size());
            for (Map.Entry<?, ?> e : m.entrySet()) {
                write(out, e.getKey());
                write(out, e.getValue());
            }
        } else {
            throw new IOException("cannot send a " + v.getClass().getName());
        }
    }

    private static Object read(DataInputStream in) throws IOException {
        int tag = in.readByte();
        switch (tag) {
            case '*':
                return null;
            case 'b':
                return in.readByte();
            case 'i':
                return in.readInt();
            case 's': {
                byte[] s = new byte[in.readInt()];
                in.readFully(s);
                return new String(s, StandardCharsets.UTF_8);
            }
            case 'I': {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readInt();
                }
                return a;
            }
            case 'h': {
                HashMap<Object, Object> m = new HashMap<Object, Object>();
                for (int n = in.readUnsignedShort(); n > 0; n--) {
                    Object key = read(in);
                    m.put(key, read(in));
                }
                return m;
            }
            default:
                throw new IOException("unknown value tag " + tag);
        }
    }
}
