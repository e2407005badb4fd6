/*
 * Loads images stored as .rsp resources: an 8-byte header holding a check value and a
 * little-endian payload length, followed by PNG data that lacks its first 16 bytes. loadImage and
 * loadImageWithPalette read the payload into buffer from offset 16, transform every eighth byte
 * from there on, write pngHeader into the gap and pass the bytes to Image.createImage. The palette
 * variant can first overwrite the PLTE chunk from a .pal file. buffer, pos and dataLength are
 * instance state reused by every call, so one loader must decode one image at a time; reset drops
 * that state.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
    private InputStream stream;
    private InputStream paletteStream;
    private int dataLength;
    private byte[] buffer;
    private int pos;
    // PNG signature followed by the IHDR chunk header, restored over the stripped file start
    private static byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82};

    private int readInt() {
        // Reads four bytes at pos as a little-endian int and moves pos on by 4. Adding 256 and
        // masking with 0xFF maps each signed byte to 0..255, so byte -1 gives 255, and bytes
        // 16,0,0,0 give 16.
        return (this.buffer[this.pos++] + 256 & 0xFF) + ((this.buffer[this.pos++] + 256 & 0xFF) << 8) + ((this.buffer[this.pos++] + 256 & 0xFF) << 16) + ((this.buffer[this.pos++] + 256 & 0xFF) << 24);
    }

    public final void reset() {
        this.pos = 0;
        this.buffer = null;
        this.dataLength = 0;
        this.stream = null;
        this.paletteStream = null;
    }

    public final Image loadImage(String name) {
        int dotIdx;
        // Everything from the first dot is dropped, so "a.png" and "a.b.c" both become "a".
        if ((dotIdx = name.indexOf(".")) > -1) {
            name = name.substring(0, dotIdx);
        }
        try {
            // A missing resource gives null here, not an exception.
            this.stream = this.getClass().getResourceAsStream(name + ".rsp");
            if (this.stream == null) {
                return null;
            }
            this.buffer = new byte[8];
            new DataInputStream(this.stream).readFully(this.buffer, 0, 8);
            this.pos = 0;
            // The first header int must equal this fixed value, or no image is built.
            if (this.readInt() != 808594993) {
                return null;
            }
            // The second header int is the payload length; 16 is added to leave room for
            // pngHeader, so a 1000-byte payload gives a 1016-byte buffer filled from offset 16.
            this.dataLength = this.readInt() + 16;
            this.buffer = new byte[this.dataLength];
            new DataInputStream(this.stream).readFully(this.buffer, 16, this.dataLength - 16);
            this.pos = 0;
            this.stream.close();
        } catch (IOException ex) {
            // A short or failed read leaves no whole image to build.
            return null;
        }
        // Changes bytes 16, 24, 32 and so on: subtract 170, flip all eight bits, keep the low
        // byte. A stored 0xAA becomes 0xFF and 0xAB becomes 0xFE.
        for (int i = 16; i < this.dataLength; i += 8) {
            this.buffer[i] = (byte) (((this.buffer[i] - 170) ^ 0xFF) & 0xFF);
        }
        // Fills the 16 bytes the payload read left empty.
        for (int i = 0; i < 16; i++) {
            this.buffer[i] = ImageLoader.pngHeader[i];
        }
        // Image.createImage throws if the rebuilt bytes do not decode; nothing here catches that.
        return Image.createImage(buffer, 0, dataLength);
    }

    /**
     * Overwrites the PNG PLTE data with /pal/<name>.pal. length is the big-endian chunk length plus
     * 4, so the CRC after the data is replaced too; a chunk length of 48 copies 52 bytes.
     */
    private void applyPalette(String name) {
        int plte = 0;
        // The first place the bytes P, L, T, E appear is taken as the chunk type; the 4-byte
        // length sits just before it.
        for (int i = 0; i < this.dataLength; i++) {
            if (this.buffer[i] == 80 && this.buffer[i + 1] == 76 && this.buffer[i + 2] == 84 && this.buffer[i + 3] == 69) {
                plte = i;
                break;
            }
        }
        // 0 stands for no chunk found, and the image keeps its palette.
        if (plte == 0) {
            return;
        }
        int length = (((this.buffer[plte - 4] & 0xFF) << 24) | ((this.buffer[plte - 3] & 0xFF) << 16) | ((this.buffer[plte - 2] & 0xFF) << 8) | (this.buffer[plte - 1] & 0xFF)) + 4;
        byte[] palette = null;
        try {
            this.paletteStream = this.openResource("/pal/" + name + ".pal");
            if (this.paletteStream == null) {
                return;
            }
            palette = new byte[length];
            new DataInputStream(this.paletteStream).readFully(palette, 0, length);
            this.paletteStream.close();
        } catch (IOException ex) {
            // The image keeps its own palette.
            return;
        }
        // Writing starts after the 4-byte type field, so the chunk data is replaced and then its
        // CRC.
        for (int i = 0; i < length; i++) {
            this.buffer[plte + 4 + i] = palette[i];
        }
    }

    /**
     * A missing resource still yields a wrapper, holding null; the failure shows on its first
     * read, not here.
     */
    public final DataInputStream openStream(String path) {
        return new DataInputStream(this.getClass().getResourceAsStream(path));
    }

    /**
     * Same decode as loadImage. A non-negative paletteIndex only turns the palette swap on; the
     * .pal file is chosen by name.
     */
    public final Image loadImageWithPalette(String name, int paletteIndex) {
        int index = name.indexOf(".");
        if (index > -1) {
            name = name.substring(0, index);
        }
        try {
            this.stream = this.openResource(name + ".rsp");
            if (this.stream == null) {
                return null;
            }
            this.buffer = new byte[8];
            new DataInputStream(this.stream).readFully(this.buffer, 0, 8);
            this.pos = 0;
            if (this.readInt() != 808594993) {
                return null;
            }
            this.dataLength = this.readInt() + 16;
            this.buffer = new byte[this.dataLength];
            new DataInputStream(this.stream).readFully(this.buffer, 16, this.dataLength - 16);
            this.pos = 0;
            this.stream.close();
        } catch (IOException ex) {
            // A short or failed read leaves no whole image to build.
            return null;
        }
        for (int i = 16; i < this.dataLength; i += 8) {
            this.buffer[i] = (byte) (((this.buffer[i] - 170) ^ 0xFF) & 0xFF);
        }
        for (int i = 0; i < 16; i++) {
            this.buffer[i] = ImageLoader.pngHeader[i];
        }
        if (paletteIndex >= 0) {
            this.applyPalette(name);
        }
        // Asks for a collection before createImage allocates the decoded image.
        System.gc();
        return Image.createImage(buffer, 0, dataLength);
    }

    private InputStream openResource(String path) {
        return this.getClass().getResourceAsStream(path);
    }
}
